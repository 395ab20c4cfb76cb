package satis.spectrum.sm;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoring.GeneralOperation;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.SystemConf;
import satis.server.ServerHelper;
import satis.spectrum.lm.SystemManager;
import satis.xmlconf.Datas;
import satis.xmlconf.XMLSystemConf;

/**
 * The spectrum data server: reads back what SpectrumServlet stored (bands, last and fault
 * spectra, carriers, their poll data) and keeps noise points and masks, through the DBMediator.
 * Band, section, transponder, carrier and section carrier IDs are logical IDs; a section's noise
 * points are kept under the section's logical ID, as the servlet reads them. Spectra go out as
 * Deflate-compressed serialized objects (SystemUtil.getObject, SystemUtil.compress).
 */
@Stateless(name = "SpectrumManagerBean")
@SecurityDomain("satis")
@Remote(SpectrumManager.class)
@RemoteBindings({
		@RemoteBinding(jndiBinding = "SpectrumManagerRemote"),
		@RemoteBinding(jndiBinding = "SpectrumManager", invokerName = "SatisInvokerConnector") })
public class SpectrumManagerBean implements SpectrumManager {

	Logger log = Logger.getLogger(SpectrumManagerBean.class);

	@Resource
	SessionContext sessionContext;

	private DBMediator mediator = DBMediatorAbstract.getInstance();

	private VirtualStorageProxy tree() {
		return ServerHelper.getVirtualStorage();
	}

	/** The SystemConf rows of an object, by name. */
	private HashMap<String, String> getConf(Long objectID) {
		HashMap<String, String> conf = new HashMap<String, String>();
		EntityManager manager = ServerHelper.getPersistanceManager();
		ObjectTable object = manager.find(ObjectTable.class, objectID);
		if (object != null && object.getSystemConf() != null) {
			for (SystemConf c : object.getSystemConf()) {
				conf.put(c.getName(), c.getValue());
			}
		}
		return conf;
	}

	private static Long toLong(String value) {
		try {
			return Long.valueOf(value);
		} catch (Exception exc) {
			return null;
		}
	}

	/** A band as SpectrumServlet describes it, from the band's and its transponder's parameters. */
	private Band readBand(Long bandID, Map<String, String> conf, Long sectionID, boolean withCarriers, Statement st) throws Exception {
		Band band = new Band();
		band.setBandID(bandID);
		band.setSectionID(sectionID);
		band.setActive("0".equals(conf.get("Active")));
		band.setMinFr(SpectrumServlet.getDouble(conf.get("minfr"), 0));
		band.setMaxFr(SpectrumServlet.getDouble(conf.get("maxfr"), 0));
		band.setStep(SpectrumServlet.getDouble(conf.get("stepfr"), 0));
		band.setSAID(toLong(conf.get("said")));
		band.setCMID(toLong(conf.get("cmid")));
		band.setAQFreq(SpectrumServlet.getDouble(conf.get("aqfrequency"), 0));
		band.setRadioCenterFreq(SpectrumServlet.getDouble(conf.get("rf"), 0));
		band.setInterCenterFreq(SpectrumServlet.getDouble(conf.get("cf"), 0));
		band.setInverted("0".equals(conf.get("isinverted")));
		band.setAtten(SpectrumServlet.getDouble(conf.get("sigkoef"), 0));
		band.setAvgPoints((int) SpectrumServlet.getDouble(conf.get("movingpoints"), 0));
		LogicalNodesConf section = tree().getNode(sectionID, "root");
		if (section != null) {
			Long transponderID = toLong(getConf(section.getObjectID()).get("tid"));
			band.setTransponderID(transponderID);
			LogicalNodesConf transponder = transponderID == null ? null : tree().getNode(transponderID, "root");
			if (transponder != null) {
				HashMap<String, String> t = getConf(transponder.getObjectID());
				band.setShiftFreq(SpectrumServlet.getDouble(t.get("txcf"), 0) - SpectrumServlet.getDouble(t.get("rxcf"), 0));
			}
		}
		// the section carriers of the band, as the servlet lists them (object IDs)
		band.setCarriers(withCarriers ? mediator.getSectionCarriersByBand(st, bandID, getGroup()) : null);
		return band;
	}

	private String getGroup() {
		return GeneralOperation.getCallerGroup(sessionContext);
	}

	private Noise readNoise(Map<String, String> conf) {
		Noise noise = new Noise(0);
		String[] names = { "noiseconst", "noiseline", "noisequad", "noisecub" };
		for (int i = 0; i < names.length; i++) {
			noise.setKoef(i, SpectrumServlet.getDouble(conf.get(names[i]), 0));
		}
		return noise;
	}

	/** The active spectrum of a band, or null when none is stored. */
	private SpectrumDataContainer readLastSpectrum(Statement st, Long bandID, boolean withNoise) throws Exception {
		LogicalNodesConf node = tree().getNode(bandID, "root");
		if (node == null) {
			return null;
		}
		SpectrumRes res = mediator.getSpectrumLastForBand(st, bandID);
		if (res.freq == null || res.freq.length == 0) {
			return null;
		}
		HashMap<String, String> conf = getConf(node.getObjectID());
		return container(readBand(bandID, conf, node.getParent(), false, st), res, withNoise ? readNoise(conf) : null);
	}

	private static SpectrumDataContainer container(Band band, SpectrumRes res, Noise noise) {
		SpectrumDataContainer data = new SpectrumDataContainer();
		data.setBand(band);
		data.setSign(res.avgSign);
		data.setTime(res.time);
		if (noise != null) {
			data.setDelSign(res.delSign);
			data.setNoise(noise);
		}
		return data;
	}

	private static byte[] pack(Object object) throws RemoteException {
		try {
			return SystemUtil.compress(SystemUtil.getObject(object));
		} catch (Exception exc) {
			throw new RemoteException(exc.getMessage(), exc);
		}
	}

	public ArrayList<Long> getSectionsForTransponder(final Long TID) throws RemoteException {
		final ArrayList<Long> sections = new ArrayList<Long>();
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				sections.addAll(mediator.getSectionsByTransponder(st, TID, getGroup()));
			}
		});
		return sections;
	}

	public ArrayList<Band> getSectionBands(final Long ID, final boolean withCarriers) throws RemoteException {
		final ArrayList<Band> bands = new ArrayList<Band>();
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				HashMap<Long, HashMap<String, String>> children = mediator.getChildrenParameters(st, ID, null);
				for (Map.Entry<Long, HashMap<String, String>> child : children.entrySet()) {
					LogicalNodesConf node = tree().getNode(child.getKey(), "root");
					if (node != null && node.getType() == SystemUtil.BAND) {
						bands.add(readBand(child.getKey(), child.getValue(), ID, withCarriers, st));
					}
				}
			}
		});
		return bands;
	}

	/** objectID: the section holding the band. */
	public Band getBand(final Long objectID, final Long bandID, final boolean withCarriers) throws RemoteException {
		final Band[] band = new Band[1];
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				HashMap<String, String> conf = mediator.getChildrenParameters(st, objectID, null).get(bandID);
				if (conf != null) {
					band[0] = readBand(bandID, conf, objectID, withCarriers, st);
				}
			}
		});
		return band[0];
	}

	/** The result holds the last spectra of the transponder's sections' bands by section. */
	public HashMap<Long, ArrayList<SpectrumDataContainer>> getLastSpectrumForTransponder(final Long transponderID, final boolean withNoise) throws RemoteException {
		final HashMap<Long, ArrayList<SpectrumDataContainer>> spectra = new HashMap<Long, ArrayList<SpectrumDataContainer>>();
		final ArrayList<Long> sections = getSectionsForTransponder(transponderID);
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				for (Long sectionID : sections) {
					ArrayList<SpectrumDataContainer> list = new ArrayList<SpectrumDataContainer>();
					for (LogicalNodesConf band : tree().getNodesDownLevel(sectionID, "root")) {
						SpectrumDataContainer data = readLastSpectrum(st, band.getID(), withNoise);
						if (data != null) {
							list.add(data);
						}
					}
					spectra.put(sectionID, list);
				}
			}
		});
		return spectra;
	}

	/** An ArrayList of the bands' last SpectrumDataContainers, packed. */
	public byte[] getLastSpectrumForBands(final ArrayList<?> array) throws RemoteException {
		final ArrayList<SpectrumDataContainer> list = new ArrayList<SpectrumDataContainer>();
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				for (Object id : array) {
					SpectrumDataContainer data = readLastSpectrum(st, Long.valueOf(id.toString()), true);
					if (data != null) {
						list.add(data);
					}
				}
			}
		});
		return pack(list);
	}

	public HashMap<Long, Band> getSectionBandsForCarrier(Long carrierID) throws RemoteException {
		HashMap<Long, Band> bands = new HashMap<Long, Band>();
		Vector<LogicalNodesConf> sectionCarriers = tree().getNodesDownLevel(carrierID, "root");
		if (sectionCarriers != null) {
			for (LogicalNodesConf sectionCarrier : sectionCarriers) {
				Long bandID = toLong(getConf(sectionCarrier.getObjectID()).get("bandid"));
				LogicalNodesConf band = bandID == null ? null : tree().getNode(bandID, "root");
				if (band != null) {
					bands.put(band.getParent(), getBand(band.getParent(), bandID, false));
				}
			}
		}
		return bands;
	}

	/** The band's last SpectrumDataContainer (with its noise), packed; null when none is stored. */
	public byte[] getLastSpectrumForBand(final Long bandID) throws RemoteException {
		final SpectrumDataContainer[] data = new SpectrumDataContainer[1];
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				data[0] = readLastSpectrum(st, bandID, true);
			}
		});
		return data[0] == null ? null : pack(data[0]);
	}

	/** The object's "comment" parameter, else its parent's (the section's). */
	public String getComment(Long objectID) throws RemoteException {
		LogicalNodesConf node = tree().getNode(objectID, "root");
		if (node == null) {
			return null;
		}
		String comment = getConf(node.getObjectID()).get("comment");
		if (comment == null && node.getParent() != null) {
			LogicalNodesConf parent = tree().getNode(node.getParent(), "root");
			if (parent != null) {
				comment = getConf(parent.getObjectID()).get("comment");
			}
		}
		return comment;
	}

	public Carrier getCarrier(Long carrierID) throws RemoteException {
		LogicalNodesConf node = tree().getNode(carrierID, "root");
		if (node == null) {
			return null;
		}
		HashMap<String, String> conf = getConf(node.getObjectID());
		Carrier carrier = new Carrier();
		carrier.setLogicalID(carrierID);
		carrier.setNodeID(node.getObjectID());
		carrier.setName(node.getName());
		carrier.setSeverity(node.getSeverity());
		carrier.setActive("0".equals(conf.get("Active")));
		carrier.setRxFrequency(SpectrumServlet.getDouble(conf.get("rxfrequency"), 0));
		carrier.setRxRate(SpectrumServlet.getDouble(conf.get("rxrate"), 0));
		carrier.setModulationType((int) SpectrumServlet.getDouble(conf.get("modtype"), 0));
		carrier.setCoding(SpectrumServlet.getInteger(conf.get("coding"), 0));
		carrier.setCodingRate(conf.get("codingrate"));
		carrier.setOverheadType(SpectrumServlet.getInteger(conf.get("overheadtype"), 0));
		carrier.setOverhead(conf.get("overhead"));
		carrier.setRollOffFactor(SpectrumServlet.getDouble(conf.get("rollofffactor"), SystemUtil.defaultRollOffFactor));
		carrier.setRussat("0".equals(conf.get("russat")));
		carrier.setCalcByTurbo(SpectrumServlet.YES.equals(ServerCacher.getInstance().getConfParam("iscalcbyturbo")));
		return carrier;
	}

	public SectionCarrier getSectionCarrier(Long sectionCarrierID) throws RemoteException {
		LogicalNodesConf node = tree().getNode(sectionCarrierID, "root");
		if (node == null) {
			return null;
		}
		HashMap<String, String> conf = getConf(node.getObjectID());
		SectionCarrier sectionCarrier = new SectionCarrier();
		sectionCarrier.setLogicalID(sectionCarrierID);
		sectionCarrier.setNodeID(node.getObjectID());
		sectionCarrier.setName(node.getName());
		sectionCarrier.setSeverity(node.getSeverity());
		sectionCarrier.setActive("0".equals(conf.get("Active")));
		sectionCarrier.setBandID(toLong(conf.get("bandid")));
		sectionCarrier.setCarrier(getCarrier(node.getParent()));
		return sectionCarrier;
	}

	public ArrayList<Carrier> getCarriers(ArrayList<Long> carrierIDs) throws RemoteException {
		ArrayList<Carrier> carriers = new ArrayList<Carrier>();
		for (Long id : carrierIDs) {
			carriers.add(getCarrier(id));
		}
		return carriers;
	}

	public ArrayList<SectionCarrier> getSectionCarriers(ArrayList<Long> sectionCarrierIDs) throws RemoteException {
		ArrayList<SectionCarrier> sectionCarriers = new ArrayList<SectionCarrier>();
		for (Long id : sectionCarrierIDs) {
			sectionCarriers.add(getSectionCarrier(id));
		}
		return sectionCarriers;
	}

	/** nodeID: the section carrier's object; its lastcarriers row. */
	public HashMap<String, String> getCarrierPollingData(final Long nodeID) throws RemoteException {
		final ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				data.add(mediator.getCarrierPollingData(st, nodeID));
			}
		});
		return data.get(0);
	}

	/** The band's newest range spectra (newest first), packed as an ArrayList of SpectrumDataContainers. */
	public byte[] getLastSpectrums(final Long nodeID, final Long range, Long device) throws RemoteException {
		final ArrayList<SpectrumDataContainer> list = new ArrayList<SpectrumDataContainer>();
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				LogicalNodesConf node = tree().getNode(nodeID, "root");
				Band band = readBand(nodeID, getConf(node.getObjectID()), node.getParent(), false, st);
				for (SpectrumRes res : mediator.getSpectrums(st, nodeID, range.intValue(), null, null)) {
					list.add(container(band, res, null));
				}
			}
		});
		return pack(list);
	}

	/** nodeID: the transponder; fault_time: the stored time of the fault spectrum. */
	public CompressedSpectrum getFaultSpectrum(final Long nodeID, final long fault_time) throws RemoteException {
		final Object[][] row = new Object[1][];
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				row[0] = mediator.getFaultSpectrum(st, nodeID, fault_time);
			}
		});
		if (row[0] == null) {
			return null;
		}
		// maxfr, minfr, a0..a3, spectrum, regions, sectionid, bandid, mask
		Object[] r = row[0];
		CompressedSpectrum spectrum = new CompressedSpectrum();
		spectrum.setMaxFr((Double) r[0]);
		spectrum.setMinFr((Double) r[1]);
		spectrum.setNoise(new Noise(0, new double[] { (Double) r[2], (Double) r[3], (Double) r[4], (Double) r[5] }));
		spectrum.setSpectrum((byte[]) r[6]);
		if (r[7] != null) {
			spectrum.setRegions(new ArrayList<Region>((List<Region>) SystemUtil.getObject((byte[]) r[7])));
		}
		spectrum.setSectionID((Long) r[8]);
		spectrum.setBandID((Long) r[9]);
		spectrum.setMask((byte[]) r[10]);
		spectrum.setTime(fault_time);
		return spectrum;
	}

	/**
	 * No code here reaches a live spectrum analyser (a device outside the server): it answers as a
	 * missing device does.
	 */
	private static RemoteException noAnalyzer(Long id) {
		return new RemoteException("Spectrum analyzer is not available: " + id);
	}

	public byte[] getSpectrumImmediately(Long nodeID, Datas range, long device) throws RemoteException {
		throw noAnalyzer(nodeID);
	}

	public byte[] getSpectrumImmediately(Long spectrumAnalyzerID, Long rangeID, double startFreq, double stopFreq, double rbw, Datas settings, long device) throws RemoteException {
		throw noAnalyzer(spectrumAnalyzerID);
	}

	public byte[] getSpectrumImmediately(Long spectrumAnalyzerID, double startFreq, double stopFreq, double rbw, Datas settings, long device) throws RemoteException {
		throw noAnalyzer(spectrumAnalyzerID);
	}

	public void unlockSA(Long objectID, long device) throws RemoteException {
		throw noAnalyzer(objectID);
	}

	/** The node's configuration (its object's, by logical nodeID). */
	public Datas getConnectionParameters(Long nodeID, Long deviceID) throws RemoteException {
		LogicalNodesConf node = tree().getNode(nodeID, "root");
		if (node == null) {
			return null;
		}
		return ((XMLSystemConf) ServerHelper.getBean("XMLSystemConf")).getConf(node.getObjectID());
	}

	/** Saves each section carrier's band (bandid) and Active through SystemManager, which switches the object too. */
	public void updateSectionCarriers(ArrayList<SectionCarrier> carriers) throws RemoteException {
		SystemManager manager = ServerCacher.getInstance().getSystemManager();
		try {
			for (SectionCarrier c : carriers) {
				HashMap<String, String> p = new HashMap<String, String>();
				p.put("bandid", String.valueOf(c.getBandID()));
				p.put("Active", c.isActive() ? "0" : "1");
				saveParameters(manager, c.getNodeID(), p);
			}
		} catch (RemoteException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new RemoteException(exc.getMessage(), exc);
		}
	}

	/** Carriers of the transponder nodeID, through SystemManager (which keeps their section carriers). */
	public void updateCarriers(ArrayList<Carrier> added, Long nodeID, ArrayList<Carrier> modified, ArrayList<Long> removed) throws RemoteException {
		SystemManager manager = ServerCacher.getInstance().getSystemManager();
		try {
			if (removed != null) {
				for (Long id : removed) {
					manager.remove(id, true);
				}
			}
			if (added != null) {
				for (Carrier c : added) {
					LogicalNodesConf node = new LogicalNodesConf();
					node.setName(c.getName());
					node.setType(SystemUtil.CARRIER);
					node.setSystemType(SystemUtil.CARRIER);
					node.setParent(nodeID);
					Datas datas = manager.getDefaultParameters(SystemUtil.CARRIER);
					SystemUtil.setParameters(datas, carrierParameters(c));
					manager.addNode(node, datas);
				}
			}
			if (modified != null) {
				for (Carrier c : modified) {
					saveParameters(manager, c.getNodeID(), carrierParameters(c));
				}
			}
		} catch (RemoteException exc) {
			throw exc;
		} catch (Exception exc) {
			throw new RemoteException(exc.getMessage(), exc);
		}
	}

	/** Sets the given parameters in the object's configuration and saves it as a client does. */
	private static void saveParameters(SystemManager manager, Long objectID, HashMap<String, String> parameters) throws Exception {
		Datas datas = manager.getParameters(objectID);
		SystemUtil.setParameters(datas, parameters);
		manager.saveObjectConf(objectID, datas);
	}

	private static HashMap<String, String> carrierParameters(Carrier c) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("Active", c.isActive() ? "0" : "1");
		p.put("rxfrequency", Double.toString(c.getRxFrequency()));
		p.put("rxrate", Double.toString(c.getRxRate()));
		p.put("modtype", Integer.toString(c.getModulationType()));
		p.put("coding", Integer.toString(c.getCoding()));
		p.put("codingrate", c.getCodingRate());
		p.put("overheadtype", Integer.toString(c.getOverheadType()));
		p.put("overhead", c.getOverhead());
		return p;
	}

	/** Starting a scan is the live analyser's work, which no code here reaches. */
	public void updateSectionSpectrum(Long objectID, int type) throws RemoteException {
		throw noAnalyzer(objectID);
	}

	public void addNoisePoints(final Long ID, final double[] freqs, final double[] levels) throws RemoteException {
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				mediator.insertNoisePoints(conn, ID, freqs, levels);
			}
		});
	}

	/** Sets the levels of the stored points at the given frequencies. */
	public void setNoisePoints(final Long ID, final double[] freqs, final double[] levels) throws RemoteException {
		final double[][] points = getNoisePoints(ID);
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				mediator.updateNoisePoints(conn, ID, freqs, levels, points[0], points[1]);
			}
		});
	}

	/** Removes, for each frequency, the stored point nearest to it. */
	public void removeNoisePoints(final Long ID, final double[] freqs) throws RemoteException {
		final double[] stored = getNoisePoints(ID)[0];
		if (stored.length == 0) {
			return;
		}
		final double[] nearest = new double[freqs.length];
		for (int i = 0; i < freqs.length; i++) {
			int k = SystemUtil.findXPlace(stored, freqs[i]);
			if (k + 1 < stored.length && Math.abs(stored[k + 1] - freqs[i]) < Math.abs(stored[k] - freqs[i])) {
				k++;
			}
			nearest[i] = stored[k];
		}
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				mediator.removeNoisePoints(conn, ID, nearest);
			}
		});
	}

	/** {freqs, levels}, by frequency. */
	public double[][] getNoisePoints(final Long ID) throws RemoteException {
		final double[][] points = new double[2][];
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				int count = mediator.getNoisePointCount(st, ID);
				points[0] = new double[count];
				points[1] = new double[count];
				mediator.readNoisePoints(st, ID, points[0], points[1]);
			}
		});
		return points;
	}

	public HashMap<Integer, HashMap<Integer, BandDevice>> getBandsDevices() throws RemoteException {
		return ServerCacher.getInstance().getBandsDevices();
	}

	/** Per band ID: "freq" and "sign" (double[]) give the manual mask to store. */
	public void saveMask(final HashMap<Long, HashMap<String, Object>> masks) throws RemoteException {
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				long time = System.currentTimeMillis();
				for (Map.Entry<Long, HashMap<String, Object>> mask : masks.entrySet()) {
					mediator.insertMask(conn, false, mask.getKey(), (double[]) mask.getValue().get("freq"), (double[]) mask.getValue().get("sign"), time);
				}
			}
		});
	}

	/**
	 * Makes the band's last spectrum, taken relative to the noise, its manual mask; the analyser sa_id is
	 * not reached (see getSpectrumImmediately).
	 */
	public void saveMask(final Long node_ID, Long sa_id, final Noise noise, double rbw, double actime) throws RemoteException {
		mediator.workWithDB(new Executor() {
			public void doIt(Connection conn, Statement st) throws Exception {
				SpectrumRes last = mediator.getSpectrumLastForBand(st, node_ID);
				mediator.copySpectrumToMask(st, last.time, node_ID, noise, null, null);
			}
		});
	}

	/** The carriers that have a section carrier in the band. */
	public List<Carrier> getCarriers(final long bandID) {
		final ArrayList<Long> ids = new ArrayList<Long>();
		try {
			mediator.workWithDB(new Executor() {
				public void doIt(Connection conn, Statement st) throws Exception {
					for (String parent : mediator.getCarriersByBand(st, bandID, "ParentID").values()) {
						Long id = Long.valueOf(parent);
						if (!ids.contains(id)) {
							ids.add(id);
						}
					}
				}
			});
			return getCarriers(ids);
		} catch (RemoteException exc) {
			log.error(exc);
			throw new EJBException(exc);
		}
	}
}
