/*
 * Serves monitoring data to remote clients as a stateless session bean backed by the monitoringDB
 * persistence unit, with plain JDBC for one bulk read. Parameter descriptions come from
 * polling-parameter rows, each optionally overridden by attributes of a matching module element in
 * the object model's defaultMain.xml file. A single parameter's series is read by time window,
 * given a severity per sample from the states table, and enriched by getPollingParamConf with
 * threshold and interval settings. Series for several parameters are instead merged onto one
 * sorted time axis, forward-filled and thinned to rows where something changes. State history
 * turns alarm events into open and close boundaries, sorts them, sweeps them with per-state
 * counters and compresses the result into paired time and status arrays, which the aggregated
 * variant sums into total time per status.
 */
package satis.clientfe.server;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.clientfe.PoolBeanFE;
import satis.monitoringdata.MonitoringConstants.ConfTypeConstants;
import satis.monitoringdata.MonitoringConstants.TypesConstants;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollData;
import satis.monitoringdata.PollingParam;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;
import satis.server.XMLHelper;

/**
 * Besides the logger, the only fields are container-injected, so each call builds its result from
 * its arguments, the clock and stored data alone.
 */
@Stateless(name = "PoolBeanFEBean")
@SecurityDomain("satis")
@Remote(PoolBeanFE.class)
@RemoteBindings ({
		@RemoteBinding(jndiBinding = "PoolBeanFERemote"),
		@RemoteBinding(jndiBinding = "PoolBeanFE",invokerName="SatisInvokerConnector")
})
public class PoolBeanFEBean implements PoolBeanFE {
	
	// One boundary of a state interval used by the sweep in getStatesHistory: time is where the
	// interval opens or closes, status first holds the interval's own state and is then replaced
	// by the combined state after this boundary.
	private class States implements Comparable<States> {
		long time;
		/**
		 * Running counts of intervals open after this boundary, one per state: s0 for -1, s1 for
		 * 0, s2 for 1, s3 for 2 and s4 for 3; each entry copies them from the previous entry
		 * before applying its own change.
		 */
		int s0 = 0;
		int s1 = 0;
		int s2 = 0;
		int s3 = 0;
		int s4 = 0;
		int status = -1;

		/**
		 * True for the end of an interval, which decrements its state's counter instead of
		 * incrementing it.
		 */
		boolean isClose = false;

		/**
		 * Orders by time and, at equal times, puts openings before closings, so an interval
		 * starting exactly where another ends is counted before the other is released and the
		 * counters never dip between them; Collections.sort is stable, so equal entries keep their
		 * insertion order.
		 */
		public int compareTo(States o) {
			if (o.time == time) {
				if (!isClose && o.isClose)
					return -1;
				if (isClose && !o.isClose)
					return 1;
				return 0;
			} else {
				if (time < o.time)
					return -1;
				return 1;
			}
		}

		public String toString() {
			return "time = " + time + "(" + s0 + "," + s1 + "," + s2 + "," + s3 + "," + s4 + ")"
					+ " isClose=" + isClose + " state=" + status;
		}
	}

	@Resource
	SessionContext sessionContext;

	// Set by the container through setPersistentContext; transaction-scoped, so entities loaded in
	// one call are not carried into the next.
	EntityManager manager;

	private static Logger log = Logger.getLogger(PoolBeanFEBean.class);

	@PersistenceContext (type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
	public void setPersistentContext(EntityManager manager) {
		this.manager = manager;
	}

	// Describes every POLL_PARAM-type polling parameter of the logical, using the shared
	// getPollName builder.
	public Hashtable getPollName(Long logicalID) {
		Query query = manager.createNamedQuery("PollingParam.selectPollingParamForLogical");
		query.setParameter("logicalID", logicalID);
		List<satis.monitoringdata.PollingParam> params = query.getResultList();

		return getPollName(params, ConfTypeConstants.POLL_PARAM);
	}

	// Same as getPollName but with the named query for the logical's default parameters.
	public Hashtable getPollNameBasic(Long logicalID) {
		Query query = manager.createNamedQuery("PollingParam.selectDefaultPollingParamForLogical");
		query.setParameter("logicalID", logicalID);
		List<satis.monitoringdata.PollingParam> params = query.getResultList();

		return getPollName(params, ConfTypeConstants.POLL_PARAM);
	}

	// Same query as getPollName, but the builder keeps only entries of type code 83.
	public Hashtable getConfPollName(Long logicalID) {
		Query query = manager.createNamedQuery("PollingParam.selectPollingParamForLogical");
		query.setParameter("logicalID", logicalID);
		List<satis.monitoringdata.PollingParam> params = query.getResultList();

		return getPollName(params, 83);
	}

	// Builds seven index-aligned vectors under the keys put at the end; every accepted parameter
	// adds exactly one element to each, so position i in all of them describes the same parameter.
	// Returns null for an empty list or when the first entry, its object or the object's model is
	// null. The configuration file is chosen once, from the first entry's object model, and
	// applied to every entry.
	private Hashtable getPollName(List<satis.monitoringdata.PollingParam> params, int type) {
		if (params == null || params.size() < 1)
			return null;

		// получаем первый пулинг параметр
		PollingParam paramFirst = params.get(0);
		if (paramFirst == null)
			return null;

		// получаем объект
		ObjectTable object = paramFirst.getObjectTable();
		if (object == null)
			return null;

		// получаем описание опроса
		Types model = object.getModelType();
		if (model == null)
			return null;

		// поулчаем кофигурационный файл для опроса
		File confFile = LocalesHelper.getConfFile("defaultMain.xml", model.getConfTableName());
		Document doc = null;
		// When the file is missing doc stays null, findPollElement then returns null and every
		// value falls back to the database row.
		if (confFile != null && confFile.exists())
			doc = XMLHelper.loadXMLDocument(confFile);

		// таблица параметров
		// содержание:
		// id - массив ИД параметров (PollingParam)
		// name - массив наименованимй для параметров
		// sequence - массив позиций для отображения параметров
		// caption - массив названий для параметров
		// default - массив флагов отображений
		// alias - массив алиасов для параметров
		// dimension - массив единиц измерения для параметров

		Hashtable<String, Vector> paramsDesc = new Hashtable<String, Vector>();
		Vector<Long> paramID = new Vector<Long>();
		Vector<String> paramName = new Vector<String>();
		Vector<String> paramCaption = new Vector<String>();
		Vector<Integer> paramSeq = new Vector<Integer>();
		Vector<Integer> paramDef = new Vector<Integer>();
		Vector<String> paramAlias = new Vector<String>();
		Vector<String> paramDim = new Vector<String>();

		for (int i = 0; i < params.size(); i++) {
			PollingParam param = params.get(i);
			// Entries whose active flag equals 1 are skipped; the type test below keeps only the
			// requested type.
			if (param.getActive() == 1)
				continue;

			// отсеиваем общую конфигурацию и НЕ актинвые параметры
			if (param.getType() != type)
				continue;

			paramID.add(param.getNodeID());
			paramName.add(param.getName());

			// нужно читать конфигурационный файл для получения дополнительных
			// параметров к описанию
			Element moduleE = findPollElement(doc, param.getName());
			if (moduleE == null) {
				paramCaption.add(param.getCaption());
				paramSeq.add(new Integer(param.getPosition()));
				// is default
				paramDef.add(new Integer(param.getIsDefault()));
				paramAlias.add(param.getAlias());
				if (param.getDimension() != null) {
					paramDim.add(param.getDimension());
				} else {
					paramDim.add("");
				}
			} else {
				// isdefault
				String xmlDefault = moduleE.getAttribute("isDefault");
				// getAttribute returns an empty string for a missing attribute, so the length test
				// is what selects the fallback; for example isDefault="x" throws
				// NumberFormatException and the row's isDefault is used.
				if (xmlDefault != null && xmlDefault.length() > 0)
					try {
						paramDef.add(new Integer(xmlDefault));
					} catch (NumberFormatException e) {
						paramDef.add(new Integer(param.getIsDefault()));
					}
				else
					paramDef.add(new Integer(param.getIsDefault()));
				// position index
				String xmlPosition = moduleE.getAttribute("index");
				if (xmlPosition != null && xmlPosition.length() > 0)
					try {
						paramSeq.add(new Integer(xmlPosition));
					} catch (NumberFormatException e) {
						paramSeq.add(new Integer(param.getPosition()));
					}
				else
					paramSeq.add(new Integer(param.getPosition()));
				// caption
				String xmlCaption = moduleE.getAttribute("caption");
				if (xmlCaption != null && xmlCaption.length() > 0)
					paramCaption.add(xmlCaption);
				else
					paramCaption.add(param.getCaption());
				// alias
				String xmlAlias = moduleE.getAttribute("alias");
				if (xmlAlias != null && xmlAlias.length() > 0)
					paramAlias.add(xmlAlias);
				else
					paramAlias.add(param.getAlias());
				// Dimension has the reverse precedence: the row's value wins, the XML attribute
				// spelled dimention is used only when the row has none, and an empty string fills
				// the slot otherwise.
				if (param.getDimension() != null) {
					paramDim.add(param.getDimension());
				} else {				
					// dimension
					String xmlDim = moduleE.getAttribute("dimention");
					if (xmlDim != null && xmlDim.length() > 0)
						paramDim.add(xmlDim);
					else
						paramDim.add("");
				}
			}
		}

		paramsDesc.put("id", paramID);
		paramsDesc.put("name", paramName);
		paramsDesc.put("sequence", paramSeq);
		paramsDesc.put("caption", paramCaption);
		paramsDesc.put("default", paramDef);
		paramsDesc.put("alias", paramAlias);
		paramsDesc.put("dimension", paramDim);
		return paramsDesc;
	}

	// пурается найти элемент описания параметра
	// по имени из конфигурационого файла опроса
	private Element findPollElement(Document doc, String name) {
		if (doc == null)
			return null;
		Element module = null;
		NodeList list = doc.getElementsByTagName("module");
		for (int i = 0; i < list.getLength(); i++) {
			Element temp = (Element) list.item(i);
			if (name.equals(temp.getAttribute("name")))
				module = temp;
		}
		return module;
	}

	// The named query yields one row holding the minimum and maximum poll time for the parameter;
	// each key is only added when its value is non-null, so a parameter without data gives an
	// empty table.
	public Hashtable getTimeInterval(Long id) {

		Query query = manager.createNamedQuery("PollData.getTimeInterval");
		query.setParameter("pollID", id);

		// The query getSingleResult() returns an array, with 0 index time min
		// and 1 index time max
		Object row[] = (Object[]) query.getSingleResult();
		Hashtable ret = new Hashtable();
		if (row != null && row[0] != null)
			ret.put("start", (Long) row[0]);
		if (row[1] != null)
			ret.put("end", (Long) row[1]);
		return ret;
	}

	// Window of 3600000 * 24 = 86,400,000 ms, i.e. the 24 hours ending now.
	public Hashtable getLastDayData(Long id) {
		long end = System.currentTimeMillis();
		long start = System.currentTimeMillis() - (long) 3600000 * 24;

		return getDataForInterval(id, start, end);
	}

	// Builds a map from raw value to display text out of the option elements below the child named
	// Value of the parameter's module element. Returns null when the parameter, object, model,
	// file, Value element or options are absent. Options lacking a value attribute or text are
	// skipped. Any RuntimeException, including one raised when no module element carries the
	// parameter's name, is printed and the method returns what it had built, normally null.
	private Hashtable<String, String> getOptionsForPollingPram(Long id) {
		Hashtable<String, String> options = null;
		try {
			PollingParam p = manager.find(PollingParam.class, id);
			if (p == null)
				return null;
			ObjectTable object = p.getObjectTable();
			if (object == null)
				return null;
			// получаем описание опроса
			Types model = object.getModelType();
			if (model == null)
				return null;
			// поулчаем кофигурационный файл для опроса
			File confFile = LocalesHelper.getConfFile("defaultMain.xml", model.getConfTableName());
			Document doc = null;
			if (confFile != null && confFile.exists())
				doc = XMLHelper.loadXMLDocument(confFile);
			if (doc != null) {
				Element pXML = findPollElement(doc, p.getName());
				NodeList child = pXML.getChildNodes();
				Element xmlDescr = null;
				for (int i = 0; i < child.getLength(); i++) {
					Node n = child.item(i);
					if (n instanceof Element) {
						Element e = (Element) n;
						if (e.getAttribute("name").equals("Value")) {
							xmlDescr = e;
							break;
						}
					}
				}
				if (xmlDescr != null) {
					// getElementsByTagName searches all descendants of the Value element, not only
					// its direct children.
					NodeList opt = xmlDescr.getElementsByTagName("option");
					if (opt.getLength() > 0) {
						options = new Hashtable<String, String>();
						for (int i = 0; i < opt.getLength(); i++) {
							Element o = (Element) opt.item(i);
							String val = o.getAttribute("value");
							if (val != null && val.length() > 0) {
								String text = XMLHelper.getText(o);
								if (text != null && text.length() > 0)
									options.put(val, text);
							}
						}
						return options;
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return options;
	}
	
	private Hashtable<String, String> getOptionsForPollingPramConf(Long id,String name) {
		Hashtable<String, String> options = null;
		try {
			PollingParam p = manager.find(PollingParam.class, id);
			if (p == null)
				return null;
			ObjectTable object = p.getObjectTable();
			if (object == null)
				return null;
			// получаем описание опроса
			Types model = object.getModelType();
			if (model == null)
				return null;
			// поулчаем кофигурационный файл для опроса
			File confFile = LocalesHelper.getConfFile("defaultMain.xml", model.getConfTableName());
			Document doc = null;
			if (confFile != null && confFile.exists())
				doc = XMLHelper.loadXMLDocument(confFile);
			if (doc != null) {
				Element pXML = findPollElement(doc, p.getName());
				NodeList child = pXML.getChildNodes();
				Element xmlDescr = null;
				for (int i = 0; i < child.getLength(); i++) {
					Node n = child.item(i);
					if (n instanceof Element) {
						Element e = (Element) n;
						if (e.getAttribute("name").equals(name)) {
							xmlDescr = e;
							break;
						}
					}
				}
				if (xmlDescr != null) {
					NodeList opt = xmlDescr.getElementsByTagName("option");
					if (opt.getLength() > 0) {
						options = new Hashtable<String, String>();
						for (int i = 0; i < opt.getLength(); i++) {
							Element o = (Element) opt.item(i);
							String val = o.getAttribute("value");
							if (val != null && val.length() > 0) {
								String text = XMLHelper.getText(o);
								if (text != null && text.length() > 0)
									options.put(val, text);
							}
						}
						return options;
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return options;
	}

	// Same 24-hour window as getLastDayData, applied to several parameters at once.
	public Hashtable getLastDayDataConf(Long ids[]) {
		long end = System.currentTimeMillis();
		long start = System.currentTimeMillis() - (long) 3600000 * 24;

		return getPollConfDataForInterval(ids,start,end);
	}
	
	
	// Returns a table keyed by each id, each entry holding times, values and status. The per-id
	// series are merged onto a sorted union of times, each series is forward-filled onto that
	// axis, rows where no series changed are removed, and every value is flagged by whether it
	// differs from the row before. An empty ids array returns an empty table, because times never
	// gets created.
	public Hashtable getPollConfDataForInterval(Long ids[], long start,long end) {	
		Hashtable allRes = new Hashtable();
		Vector times = null;
		// Keeps the resampled value vectors in ids order so that the duplicate-row pass can remove
		// the same row from all series together.
		Object valuesAll[] = new Object[ids.length];
		for (Long id : ids) {
			Hashtable res = getPollConfDataForInterval(id, start, end);
			allRes.put(id, res);
			// Both vectors are ascending because the SQL orders by time, so cursor m only moves
			// forward. Example: times [10,30] and times1 [20,30,40]: 20 is inserted before 30 at
			// index 1, 30 is found equal, and 40 runs off the end and is appended, giving
			// [10,20,30,40].
			if (times != null) {
				// слияние веторов времен
				Vector<Long> times1 = (Vector) res.get("times");
				log.trace("read data " + times1.size());
				int m = 0;
				for (int i = 0; i < times1.size(); i++) {
					long t1 = times1.get(i).longValue();
					int j;
					for (j = m; j < times.size(); j++) {
						long t = ((Long) times.get(j)).longValue();
						if (t >= t1) {
							if (t == t1)
								break;
							// else
							if (t > t1) {
								times.add(j, new Long(t1));
								break;
							}
						}
					}
					if (j == times.size())
						times.add(times.size(), new Long(t1));
					m = j;
				}
			} else {
				times = new Vector();
				times.addAll((Vector) res.get("times"));
			}
		}
		if (times == null)
			return allRes;
		// переинтерполяция
		for (int k = 0; k < ids.length; k++) {
			Hashtable res = (Hashtable) allRes.get(ids[k]);
			Vector<Long> times1 = (Vector) res.get("times");
			Vector<String> values1 = (Vector) res.get("values");
			Vector<String> values = new Vector<String>(times.size());
			String prevVal = "n/a";
			int m = 0;
			for (int i = 0; i < times.size(); i++) {
				long t = ((Long) times.get(i)).longValue();
				for (int j = m; j < times1.size(); j++) {
					long t1 = times1.get(j).longValue();
					if (t == t1) {
						prevVal = values1.get(j);
						m = j;
						break;
					}
				}
				values.add(prevVal);
			}
			// Every id's table now references the same merged times vector, so the removals below
			// apply to all of them at once.
			res.put("times", times);
			res.put("values", values);
			valuesAll[k] = values;
		}
		// удаление одинаковых по строкам
		for (int i = 1; i < times.size(); i++) {
			boolean doRemove = true;
			for (int j = 0; j < valuesAll.length; j++) {
				Vector<String> values = (Vector) valuesAll[j];
				if (values.get(i - 1).equals(values.get(i)) == false) {
					doRemove = false;
					break;
				}
			}
			if (doRemove) {
				times.remove(i);
				for (int j = 0; j < valuesAll.length; j++) {
					Vector<String> values = (Vector) valuesAll[j];
					values.remove(i);
				}
				i--;
			}
		}
		// определение статуса для кадого значения рассчитанных интреполяцией
		// значений
		for (Long id : ids) {
			Hashtable res = (Hashtable) allRes.get(id);
			Vector<String> values = (Vector) res.get("values");
			Vector<Integer> severityes = new Vector<Integer>(values.size());
			String prev = null;
			for (int i = 0; i < values.size(); i++) {
				String val = values.get(i);
				int severity = -1;
				if (prev != null && val.equals(prev) == false)
					severity = 2;
				severityes.add(severity);
				prev = val;
			}
			res.put("status", severityes);
		}
		return allRes;
	}
	
	// Reads one parameter's raw samples in ascending time with JDBC and translates values through
	// the option map. A null database value becomes an empty string. On any exception the
	// statement and connection are closed and the samples read so far are still returned.
	private Hashtable getPollConfDataForInterval(Long id, long start, long end) {
		Hashtable<String, String> options = getOptionsForPollingPram(id);

		Vector<Long> times = new Vector<Long>(10000, 1000);
		Vector<String> values = new Vector<String>(10000, 1000);
		Connection con = ServerHelper.getConnection();
		PreparedStatement st = null;
		try {
			log.trace("select p.time,p.value from polldata p where p.time>=" + start + " and p.time<=" + end
					+ " and p.id=" + id + " order by time");
			st = con
					.prepareStatement("select p.time,p.value from polldata p where p.time>=? and p.time<=? and p.id=? order by time");
			st.setFetchSize(10000);
			st.setLong(1, start);
			st.setLong(2, end);
			st.setLong(3, id);
			ResultSet res = st.executeQuery();
			long minTime = Long.MAX_VALUE;

			while (res.next()) {
				long time = res.getLong(1);
				String val = res.getString(2);
				if (val == null)
					val = "";
				// Only non-empty values are looked up; values without a mapped option stay as
				// stored.
				if (val.length() > 0 && options != null) {
					String tmp = options.get(val);
					if (tmp != null)
						val = tmp;
				}

				times.add(new Long(time));
				values.add(val);

				if (time < minTime)
					minTime = time;
			}
			res.close();
			st.close();
			log.trace("read for " + id + " count=" + values.size());
			con.close();
		} catch (Exception e) {
			if (st != null)
				try {
					st.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			try {
				con.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		Hashtable ret = new Hashtable();
		ret.put("times", times);
		ret.put("values", values);
		ret.put("current", new Long(System.currentTimeMillis()));
		return ret;
	}
	

	// Reads the series, then adds threshold, interval and dimension settings into the same table
	// through getPollingParamConf.
	public Hashtable getDataForInterval(Long id, long start, long end) {
		long startStat = System.currentTimeMillis();
		Hashtable res = getDataForInterval1(id, start, end);
		if (res != null)
			getPollingParamConf(id, res);

		log.trace("time to get poll data a = " + (System.currentTimeMillis() - startStat) + " start="
				+ start + " end=" + end);
		return res;
	}

	// Returns times, values and status vectors of equal length plus the current time. Each
	// distinct poll status is resolved to a severity only once per call, the answer being cached
	// in statusToSeverity. With no samples in the window, a parameter of type code 83 contributes
	// one point from its last poll; any other yields empty vectors.
	private Hashtable getDataForInterval1(Long id, long start, long end) {
		// Get the polldata for specific time stamp
		Hashtable<String, String> options = null;

		Query query = manager.createNamedQuery("PollData.selectInterval");
		query.setParameter("pollID", id);
		query.setParameter("startTime", start);
		query.setParameter("endTime", end);
		query.setHint("org.hibernate.fetchSize", new Integer(10000));
		List<satis.monitoringdata.PollData> poll = query.getResultList();

		Vector<Long> times = new Vector<Long>(10000, 1000);
		Vector<String> values = new Vector<String>(10000, 1000);
		Vector<Integer> severitys = new Vector<Integer>(10000, 1000);	
		Hashtable<Integer,Integer> statusToSeverity = new Hashtable<Integer,Integer>();
		// Only the first row is used: rows are ordered by node descending, then paramName
		// descending, then by the distance of the type from 5, so the ordering alone decides which
		// matching rule supplies the severity.
		Query queryStatus = manager.createNativeQuery("SELECT s.severity FROM states s,objecttable o,pollingparam p WHERE s.status=:status and p.nodeid=:paramID and o.nodeid=p.parentid AND (s.paramName=' ' OR s.paramName=p.name) AND (s.type in (5,o.model)) AND s.node IN (0,o.nodeID) ORDER BY s.node DESC, s.paramName DESC, ABS(s.type-5)");
		

		if (poll.size() > 0) {
			for (int i = 0; i < poll.size(); i++) {
				PollData data = poll.get(i);
				times.add(new Long(data.getTime()));
				String val = data.getValue();
				// A stored null is reported as the string "NULL".
				if (val == null) {
					values.add("NULL");
				} else {
					// Here just check if there are options in the options map
					if (options != null) {
						String tmp = options.get(val);
						if (tmp != null) {
							values.add(tmp);
						} else
							values.add(val);
					} else
						values.add(val);
				}
				
				Integer severity = statusToSeverity.get(data.getStatus());
				if(severity == null){	
					queryStatus.setParameter("status", data.getStatus());
					queryStatus.setParameter("paramID", id);
					java.util.List rows = queryStatus.getResultList();
					// A status matching no row caches -1, so the native query is not repeated for
					// it.
					if(rows != null && rows.size() > 0){
						severity = Integer.parseInt(rows.get(0).toString());
						statusToSeverity.put(data.getStatus(),severity);
					}
					else{
						severity = new Integer(-1);
						statusToSeverity.put(data.getStatus(),severity);
					}
				}
				severitys.add(severity);
			}
		} else {
			// Fallback for a window without samples; only type code 83 is filled from the
			// parameter entity itself.
			PollingParam p = manager.find(PollingParam.class, id);
			if (p != null && p.getType() == 83) {
				String value = p.getLastPoll();
				long time = p.getTime();
				times.add(new Long(time));
				severitys.add(new Integer(p.getSeverity()));
				if (value != null) {
					if (options != null) {
						String tmp = options.get(value);
						if (tmp != null) {
							values.add(tmp);
						} else
							values.add(value);
					} else
						values.add(value);
				} else
					values.add("NULL");
			}
		}

		@SuppressWarnings("unchecked")
		Hashtable ret = new Hashtable();
		ret.put("times", times);
		ret.put("values", values);
		ret.put("status", severitys);
		ret.put("current", new Long(System.currentTimeMillis()));

		return ret;
	}

	// Finds the parameter's object type and model and its dimension with a native query, then
	// dispatches: carrier objects to getPollingParamCarrier, controller models to
	// getPollingParamController, anything else to getPollingParamGeneral. Non-numeric ids or codes
	// print the error and leave the result untouched. The dimension is put after dispatch, so a
	// non-null column value ends up under Dimension even though the general path removes that key.
	private void getPollingParamConf(Long id, Hashtable result) {
		Query selectObjectQuery = manager
				.createNativeQuery("select o.nodeid,o.type,o.model,p.dimension from ObjectTable o,PollingParam p where p.parentid=o.nodeid and p.nodeid="
						+ id);
		java.util.List rows = selectObjectQuery.getResultList();
		if (rows == null || rows.size() < 1)
			return; 
		Object row[] = (Object[]) rows.get(0);
		String sObkectID = row[0].toString();
		String sType = row[1].toString();
		String sModel = row[2].toString();
		String dimension = null;
		if (row[3] != null) {
			dimension = row[3].toString();
		}
		Long objectID = null;
		int type, model;
		try {
			objectID = new Long(sObkectID);
			type = Integer.parseInt(sType);
			model = Integer.parseInt(sModel);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return;
		}
		switch (type) {
		case TypesConstants.GENERAL_CARRIER_TYPE:
			getPollingParamCarrier(objectID, id, model, result);
			break;
		default:
			switch (model) {
			case TypesConstants.CONTROLLER_TYPE:
				getPollingParamController(objectID, id, result);
				break;
			default:
				getPollingParamGeneral(objectID, id, result);
				break;
			}
			break;
		}
		if (dimension != null)
			result.put("Dimension", dimension);
	}

	// Copies every PollConf name and value of the parameter as stored, then the object's
	// minrecordsinterval and spectrhigh SystemConf entries under Interval and spectrhigh. The
	// demodulator model copies the lowest, low, high and highest keys to capitalized keys and uses
	// spectrhigh as Normal; every other model converts them into absolute levels.
	private void getPollingParamCarrier(Long objectID, Long id, int model, Hashtable result) {
		Query query = manager.createNativeQuery("SELECT name,value FROM PollConf WHERE id=" + id);
		java.util.List rows = query.getResultList();
		for (int i = 0; i < rows.size(); i++) {
			Object row[] = (Object[]) rows.get(i);
			if (row[0] != null && row[1] != null)
				result.put(row[0], row[1]);
		}

		query = manager.createNativeQuery("SELECT name,value FROM SystemConf WHERE id=" + objectID
				+ " and name in ('minrecordsinterval','spectrhigh')");
		rows = query.getResultList();
		for (int i = 0; i < rows.size(); i++) {
			Object row[] = (Object[]) rows.get(i);
			String name = (String) row[0];
			if (name != null && name.equals("minrecordsinterval"))
				result.put("Interval", (String) row[1]);
			if (name != null && name.equals("spectrhigh"))
				result.put("spectrhigh", (String) row[1]);
		}

		switch (model) {
		case TypesConstants.DEMODULATOR_CARRIER_TYPE:
			String temp = (String) result.get("lowest");
			if (temp != null)
				result.put("Lowest", temp);
			temp = (String) result.get("low");
			if (temp != null)
				result.put("Low", temp);
			temp = (String) result.get("high");
			if (temp != null)
				result.put("High", temp);
			temp = (String) result.get("highest");
			if (temp != null)
				result.put("Highest", temp);
			temp = (String) result.get("spectrhigh");
			if (temp != null)
				result.put("Normal", temp);
			break;
		default:
			getPollingParamCarrierGeneral(objectID, result);
		}
	}

	// Turns the stored limits into absolute levels around spectrhigh: lower ones are subtracted,
	// upper ones added. Example: spectrhigh -40 with lowest 10, low 5, high 3 and highest 8 gives
	// Normal -40.0, Lowest -50.0, Low -45.0, High -37.0 and Highest -32.0. Without a parsable
	// spectrhigh nothing is added; an unparsable limit is only skipped.
	private void getPollingParamCarrierGeneral(Long objectID, Hashtable result) {
		// значение нормы
		String temp = (String) result.get("spectrhigh");
		if (temp == null)
			return;

		double spectrhigh = 0;
		try {
			spectrhigh = Double.parseDouble(temp);
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
			return;
		}
		result.put("Normal", Double.toString(spectrhigh));

		// нижние уровни отсчитываются вниз от нормы, верхние - вверх
		temp = (String) result.get("lowest");
		if (temp != null) {
			try {
				double lowest = Double.parseDouble(temp);
				lowest = spectrhigh - lowest;
				result.put("Lowest", Double.toString(lowest));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		temp = (String) result.get("low");
		if (temp != null) {
			try {
				double low = Double.parseDouble(temp);
				low = spectrhigh - low;
				result.put("Low", Double.toString(low));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		temp = (String) result.get("high");
		if (temp != null) {
			try {
				double high = Double.parseDouble(temp);
				high = spectrhigh + high;
				result.put("High", Double.toString(high));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		temp = (String) result.get("highest");
		if (temp != null) {
			try {
				double highest = Double.parseDouble(temp);
				highest = spectrhigh + highest;
				result.put("Highest", Double.toString(highest));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	}

	// Uses the general settings, then multiplies a numeric Interval by 60, for example "5" becomes
	// "300"; a non-numeric Interval is left as it is.
	private void getPollingParamController(Long objectID, Long id, Hashtable result) {
		getPollingParamGeneral(objectID, id, result);
		String interval = (String) result.get("Interval");
		if (interval != null) {
			try {
				long i = Long.parseLong(interval);
				i *= 60;
				interval = Long.toString(i);
				result.put("Interval", interval);
			} catch (NumberFormatException e) {
			}
		}
	}

	// Copies the parameter's PollConf pairs, drops any Dimension key, then reads the object's
	// Interval. getSingleResult throws when there is no row or more than one, and that case, like
	// any other exception, simply leaves Interval unset.
	private void getPollingParamGeneral(Long objectID, Long id, Hashtable result) {
		Query query = manager.createNativeQuery("SELECT name,value FROM PollConf WHERE id=" + id);
		java.util.List rows = query.getResultList();
		for (int i = 0; i < rows.size(); i++) {
			Object row[] = (Object[]) rows.get(i);
			if (row[0] != null && row[1] != null)
				result.put(row[0], row[1]);
		}

		if (result.containsKey("Dimension"))
			result.remove("Dimension");

		query = manager.createNativeQuery("SELECT value FROM SystemConf WHERE id=" + objectID
				+ " and name='Interval'");
		String inreval = null;
		try {
			inreval = (String) query.getSingleResult();
		} catch (Exception e) {
			// интервал не задан
		}
		if (inreval != null)
			result.put("Interval", inreval);
	}

	// Returns the type name of the Types row whose id equals the parameter's type code.
	public String getPollType(Long id) {
		satis.monitoringdata.PollingParam poll = manager.find(PollingParam.class, id);

		// return the poll type such as int, text, real etc.
		Types type = manager.find(Types.class, poll.getType());
		return type.getTypeName();
	}

	public Hashtable getLastPoll(Long id) {
		return null;
	}

	// Describes the POLL_PARAM-type parameters belonging to the object with this node id.
	public Hashtable getPollNameByParentID(Long id) {
		Query query = manager.createNamedQuery("PollingParam.selectPollingParamForObject");
		query.setParameter("nodeID", id);
		List<satis.monitoringdata.PollingParam> params = query.getResultList();

		return getPollName(params, ConfTypeConstants.POLL_PARAM);
	}

	public Hashtable getDataForIntervalAll(Long id, long start, long end) {
		return getDataForInterval(id, start, end);
	}

	// Same 24-hour window as getLastDayData, passed through getDataForIntervalAll.
	public Hashtable getLastDayDataAll(Long id) {
		long end = System.currentTimeMillis();
		long start = System.currentTimeMillis() - (long) 3600000 * 24;

		return getDataForIntervalAll(id, start, end);
	}

	public Hashtable getLogicalPollName(Long id) {
		return getPollName(id);

	}

	public Hashtable getLogicalPollNameBasic(Long id) {
		return getPollNameBasic(id);
	}

	// Takes the earliest start and the latest end over all ids. Ids without data contribute
	// nothing, so if none has data start stays Long.MAX_VALUE and end Long.MIN_VALUE and the
	// caller receives start greater than end.
	public Hashtable getTimeInterval(Vector ids) {
		Hashtable ret = new Hashtable();
		long start = Long.MAX_VALUE;
		long end = Long.MIN_VALUE;
		for (int i = 0; i < ids.size(); i++) {
			Long id = (Long) ids.get(i);
			Hashtable result = getTimeInterval(id);
			Long startTemp = (Long) result.get("start");
			Long endTemp = (Long) result.get("end");
			if (startTemp != null && startTemp.longValue() < start)
				start = startTemp.longValue();
			if (endTemp != null && endTemp.longValue() > end)
				end = endTemp.longValue();
		}
		ret.put("start", new Long(start));
		ret.put("end", new Long(end));
		return ret;
	}

	// Returns a Vector holding a long array of times and an int array of statuses in pairs:
	// entries 2k and 2k+1 are the start and end of segment k, and both status slots hold that
	// segment's status. A baseline interval of status 0 spans the window, the span before the
	// object's creation time has status 3, and each qualifying event adds one interval in its
	// mapped state. The sweep picks the combined status by priority 3, then -1, then 1, then 2,
	// and 0 when none of those is open.
	@Override
	public Collection getStatesHistory(Long objectID, long timeStart, long timeEnd) {
		ObjectTable object = manager.find(ObjectTable.class, objectID);
		// выбираем все интервалы состояний объекта
		List<States> all;

		// An object created after the window ends gets a single status-3 interval covering the
		// whole window and no event query.
		if (object.getCreationTime() > timeEnd) {
			// открываем фиктивное состояние
			all = new ArrayList<States>(2);
			States s = new States();
			s.time = timeStart;
			s.status = 3;
			all.add(s);
			// участок неопределенного состояния заканчивается
			s = new States();
			s.time = timeEnd;
			s.isClose = true;
			s.status = 3;
			all.add(s);
		} else {

			// Takes the object's alarm events and events with status -1010 that end inside the
			// window or are still open (timeDown = 0) and started no later than timeEnd, excluding
			// zero-length ones.
			Query query = manager
					.createNativeQuery("select e.timeDown,e.timeUp,e.status,e.severity from Events e where e.nodeID=:objectID and (e.timeDown>=:startTime OR e.timeDown=0)"
							+ "  AND e.timeUp<=:endTime "
							+ "and (e.isAlarm=1 or e.status=-1010) and e.timeDown<>e.timeUp");
			query.setHint("org.hibernate.fetchSize", new Integer(10000));
			query.setParameter("objectID", objectID);
			query.setParameter("startTime", timeStart);
			query.setParameter("endTime", timeEnd);

			java.util.List<Object[]> historyList = query.getResultList();

			all = new ArrayList<States>(historyList.size() * 2 + 4);
			States s = new States();
			if (object.getCreationTime() > timeStart) {
				s.isClose = false;
				s.status = 3;
				s.time = timeStart;
				all.add(s);

				s = new States();
				s.time = object.getCreationTime();
				s.isClose = true;
				s.status = 3;
				all.add(s);

				s = new States();
				s.time = object.getCreationTime();
				s.isClose = false;
				s.status = 0;
				all.add(s);
			} else {
				s = new States();
				s.time = timeStart;
				s.isClose = false;
				s.status = 0;
				all.add(s);
			}

			if (historyList.size() > 0) {
				for (int i = 0; i < historyList.size(); i++) {
					Object row[] = historyList.get(i);

					Long timeDown = new Long(0);
					if (row[0] != null)
						timeDown = new Long(row[0].toString());
					Long timeUP = new Long(row[1].toString());
					Integer status = new Integer(row[2].toString());
					Integer severity = new Integer(row[3].toString());
					if (timeDown.equals(timeUP))
						continue;

					// An event still open closes at timeEnd; one that began before the window is
					// clipped to timeStart.
					if (timeDown.longValue() == 0L)
						timeDown = timeEnd;
					if (timeUP.longValue() < timeStart)
						timeUP = timeStart;

					// Status -1010 maps to 3, status -5 to -1 maps to -1, severity 1 to 3 maps to
					// 1, severity 4 maps to 2, and anything else to 0, which only adds to the
					// baseline count.
					int state = 0;
					if (status.intValue() == -1010) {
						state = 3;
					} else if (status.intValue() >= -5 && status.intValue() <= -1) {
						state = -1;
					} else if (severity.intValue() > 0 && severity.intValue() < 4) {
						state = 1;
					} else if (severity.intValue() == 4) {
						state = 2;
					}

					s = new States();
					s.time = timeUP;
					s.isClose = false;
					s.status = state;
					all.add(s);

					s = new States();
					s.time = timeDown;
					s.isClose = true;
					s.status = state;
					all.add(s);
				}
			}

			// Closes the baseline interval; at timeEnd any opening sorts before it and closings
			// keep insertion order.
			s = new States();
			s.time = timeEnd;
			s.isClose = true;
			s.status = 0;
			all.add(s);
		}

		// сортировка (при равном времени открывающий состояние идет раньше
		// закрывающего)
		Collections.sort(all);

		// интервалы разделены и отсрртированы
		// обходим массив интервалов с накапливанием значения состояния
		int count = 0;
		States prev = null;

		// count ends up as the number of segments: the first entry counts once and every change of
		// combined status counts again. Example: window 0 to 100 with a state-2 event from 30 to
		// 60 gives boundaries at 0, 30, 60 and 100 with statuses 0, 2, 0, 0, so count is 3.
		for (int i = 0; i < all.size(); i++) {
			States s = all.get(i);
			int direct = s.isClose ? -1 : 1;

			if (prev != null) {
				s.s0 = prev.s0;
				s.s1 = prev.s1;
				s.s2 = prev.s2;
				s.s3 = prev.s3;
				s.s4 = prev.s4;
			}

			switch (s.status) {
			case -1:
				s.s0 += direct;
				break;
			case 0:
				s.s1 += direct;
				break;
			case 1:
				s.s2 += direct;
				break;
			case 2:
				s.s3 += direct;
				break;
			case 3:
				s.s4 += direct;
				break;
			}
			s.status = 0;

			if (s.s4 > 0) {
				s.status = 3;
			} else if (s.s0 > 0) {
				s.status = -1;
			} else if (s.s2 > 0) {
				s.status = 1;
			} else if (s.s3 > 0) {
				s.status = 2;
			}
			if (prev != null) {
				if (s.status != prev.status)
					count++;
			} else
				count++;
			prev = s;
		}

		// Two slots per segment; the traced example yields times [0,30,30,60,60,100] and statuses
		// [0,0,2,2,0,0].
		long timeH[] = null; // массив времен
		int statusH[] = null; // массив статусов
		timeH = new long[count * 2];
		statusH = new int[count * 2];

		if (count > 0) {
			// хранение будет парами, а множество точек построения для диграммы
			prev = all.get(0);
			count = 0;
			timeH[count * 2] = prev.time;
			statusH[count * 2] = prev.status;
			statusH[count * 2 + 1] = prev.status;

			// The first entry opens segment 0 before the loop and the last entry also sets the end
			// of the final segment after it; a last entry that changes the status (the closing of
			// an object not yet created) opens the zero-length segment count reserved for it.
			for (int i = 1; i < all.size(); i++) {
				States s = all.get(i);
				if (s.status != prev.status) {
					// закрываем предыдущее
					timeH[count * 2 + 1] = s.time;
					// открываем новый
					count++;
					timeH[count * 2] = s.time;
					statusH[count * 2] = s.status;
					statusH[count * 2 + 1] = s.status;
				}
				prev = s;
			}

			prev = all.get(all.size() - 1);
			timeH[count * 2 + 1] = prev.time;
		}

		Vector v = new Vector(2);
		v.add(timeH);
		v.add(statusH);

		return v;
	}

	// Replaces the two arrays with total time per status in index order 0, 1, 2, 3, -1, labelled
	// by the returned states array. Summing each difference of neighbouring times works because
	// the gap between one segment's end and the next segment's start is always zero.
	@Override
	public Collection getStatesHistoryAggregated(Long objectID, long timeStart, long timeEnd) {
		Vector v = (Vector) getStatesHistory(objectID, timeStart, timeEnd);
		
		long timeH[] = (long[]) v.get(0);
		long times[] = new long[5];
		
		int state[] = (int[]) v.get(1);
		int states[] = new int[5];
		states[1] = 1;
		states[2] = 2;
		states[3] = 3;
		states[4] = -1;
		
		// Index (state + 5) % 5 puts -1 in slot 4 and 0 to 3 in their own slots; any out-of-range
		// state is counted as -1. Example: the traced arrays give 70 for status 0 and 30 for
		// status 2.
		for (int i = 0; i + 1 < timeH.length; i++) {
			if(state[i]<0 || state[i]>3)
				state[i] = -1;
			
			//для суммирования нужно перевести класс в "сумируемую" форму
			times[(state[i]+5)%5] += timeH[i + 1] - timeH[i];
		}
		
		v.set(0,times);
		v.set(1,states);
				
		return v;
	}

}
