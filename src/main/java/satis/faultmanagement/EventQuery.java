/*
 * Builds and runs a SQL query over the Events or Alarms table, joined to the object, parameter and
 * location tables. The constructor fixes the select, from and order clauses, and callers then add
 * EventFilter objects. When execute calls getSQL, each filter walks the query and appends its own
 * where and from fragments through addWhereClause and addFromClause. execute maps each row to an
 * Event, fills in location parent names for one object type, and keeps an event only if every
 * filter accepts it. For count queries it returns a single Integer instead.
 */
package satis.faultmanagement;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;

import org.jboss.logging.Logger;

import satis.clientfe.Event;
import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.faultmanagement.filter.AlarmFilter;
import satis.faultmanagement.filter.EventFilter;
import satis.server.ServerHelper;

public class EventQuery
{
	/**
	 * Object type that triggers the location-parent lookup in execute.
	 */
	private static int CARRIER_TYPE = 75;

	private static Logger log = Logger.getLogger(EventQuery.class);

	boolean isAlarm = false;
	boolean onlyCount = false;
	boolean inverseOrder = false;

	public EventQuery(boolean isAlarm, boolean onlyCount, boolean inverseOrder)
	{
		this.isAlarm = isAlarm;
		// Alarm queries always carry an AlarmFilter in addition to the caller's filters.
		if(isAlarm)
		{
			fromClause = new StringBuffer("from Alarms event ");
			addFilter(new AlarmFilter());
		}
		else
		{
			fromClause = new StringBuffer("from Events event ");
		}

		// The inner join drops events whose node has no objecttable row, while the outer joins
		// keep events with no parameter or location, whose name columns then read as null.
		fromClause.append(
				"inner join objecttable object on (event.nodeid=object.nodeid) "
				+ "left outer join pollingparam param on (event.paramid=param.nodeid) "
				+ "left outer join objecttable location ON (event.location=location.nodeid)"
				);

		this.onlyCount = onlyCount;
		this.inverseOrder = inverseOrder;

		// fill in order by clause
		if(!onlyCount)
		{
			if(inverseOrder)
			{
				orderClause = new StringBuffer("order by event.timeup desc,event.timedown desc");
			}
			else
			{
				orderClause = new StringBuffer("order by event.timeup asc,event.timedown asc");
			}
		}
		else
		{
			// Count queries get an empty order clause rather than null, so getSQL appends only a
			// space for it.
			orderClause = new StringBuffer("");
		}

		// fill in select clause
		if(onlyCount)
		{
			selectClause = new StringBuffer("select count(*) ");
		}
		else
		{
			// The column positions here are the indexes read in execute, from 1 for id to 18 for
			// timeDown, so adding or reordering a column means updating those getXxx calls.
			selectClause = new StringBuffer(""
					+ "SELECT event.id"
					+ ",event.nodeID"
					+ ",event.paramID"
					+ ",event.severity"
					+ ",event.status"
					+ ",event.category"
					+ ",event.sender"
					+ ",event.time"
					+ ",event.message"
					+ ",object.name"
					+ ",object.model"
					+ ",object.type"
					+ ",event.location"
					+ ",location.name"
					+ ",param.name"
					+ ",event.isAlarm,"
					+ "event.timeUp,"
					+ "event.timeDown"
					);
		}
	}

	/**
	 * Filters added here are walked into the SQL and are later used again to accept or reject each
	 * row in Java.
	 */
	PriorityQueue<EventFilter> filters = new PriorityQueue<EventFilter> ();
	public StringBuffer query;

	public void addFilter(EventFilter filter)
	{
		filters.add(filter);
	}

	/**
	 * Walking the filters mutates whereClause and fromClause, so a second call would append their
	 * fragments twice; execute a given EventQuery only once.
	 */
	private String getSQL()
	{
		// init sql string
		final StringBuffer sql = new StringBuffer(selectClause);

		// let each filter add its clauses to this query
		for(final EventFilter filter : filters)
		{
			filter.walk(this);
		}

		// append fromClause
		sql.append(' ');
		sql.append(fromClause);

		// append whereClause
		sql.append(' ');
		sql.append(whereClause);

		// add the order clause
		if(orderClause != null)
		{
			sql.append(' ');
			sql.append(orderClause);
		}

		return sql.toString();
	}

	protected StringBuffer whereClause = new StringBuffer(1024);
	protected StringBuffer fromClause = null;

	protected StringBuffer orderClause = null;
	protected StringBuffer selectClause = null;

	/**
	 * The first fragment is prefixed with WHERE and later ones with AND; for example, two filters
	 * give " WHERE a AND b".
	 */
	public void addWhereClause(String where)
	{
		if(whereClause.length() > 0)
		{
			whereClause.append(" AND ");
		}
		else
		{
			whereClause.append(" WHERE ");
		}

		whereClause.append(where);
	}

	public void addFromClause(String from)
	{
		fromClause.append(' ');
		fromClause.append(from);
	}

	/**
	 * The limit counts rows read before the Java filtering, so rows that a filter rejects still
	 * use up the limit.
	 */
	public Object execute(Connection con, long limit) throws SQLException
	{
		Statement st = null;

		final String sql = getSQL();

		final StringBuffer message = new StringBuffer("query (");
		message.append(sql);
		message.append(')');

		ResultSet res = null;
		try
		{
			st = con.createStatement();

			long start = System.currentTimeMillis();

			res = st.executeQuery(sql);

			long stop = System.currentTimeMillis();
			message.append(" oracle time=");
			message.append(stop - start);
			start = stop;
			message.append(" time to read=");

			Object result = null;
			if(!onlyCount)
			{
				final List<Event> evs = new ArrayList<Event> ();
				final VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
				// res.next() runs before the limit test; a limit of 0 stops at once, and a
				// negative limit never reaches zero, so all rows are read.
				while(res.next() && limit-- != 0)
				{
					// Column 11 (object.model) is passed as the address type, and the object type
					// from column 12 is set separately below.
					Event event = new Event(//
							// id,nodeid,paramid,sever,status,category,sender,time,message,addrtype,isAlarm
							res.getLong(1)
							, // id
							res.getLong(2)
							, // objectID
							res.getLong(3)
							, // paramID
							res.getInt(4)
							, // severity
							res.getInt(5)
							, // status
							res.getString(6)
							, // category
							res.getString(7)
							, // sender
							res.getLong(8)
							, // time
							res.getString(9)
							, // message
							res.getInt(11) // addr type - 'model'
							, res.getBoolean(16) // isAlarm
							);
					event.setNodeName(res.getString(10));//name as node
					event.setParamName(res.getString(15));//name as param
					// getLong returns 0 for SQL NULL, so an event without a location gets location
					// ID 0 rather than null.
					event.setLocationID(new Long(res.getLong(13)));
					event.setLocationName(res.getString(14));
					event.setType(res.getInt(12)); // object type
					long t = res.getLong(17);
					// A zero timeUp or timeDown, including one read from SQL NULL, becomes null.
					event.setTimeUp(t == 0 ? null : new Long(t));
					t = res.getLong(18);
					event.setTimeDown(t == 0 ? null : new Long(t));

					if((event.getType() == EventQuery.CARRIER_TYPE)
							&& (event.getLocationID() != null))
					{ // специальная ветка для показа родительского узла локации
						// Only the first logical object returned for the location is used, and the
						// name of its parent node is reported.
						Vector<LogicalNodesConf> ls = proxy.getLogicalsObjectForObject(event.getLocationID(), 2, "root");
						if((ls != null) && (ls.size() > 0))
						{
							LogicalNodesConf l = ls.get(0);
							LogicalNodesConf p = proxy.getNode(l.getParent(), "root");
							if(p != null)
							{
								event.setLocationParentName(p.getName());
							}
						}
					}

					// test against filters
					boolean add = true;
					for(final EventFilter filter : filters)
					{
						if(!filter.accept(event))
						{
							add = false;
							break;
						}
					}
					if(add)
					{
						evs.add(event);
					}
				}
				result = evs;
			}
			else
			{
				int count = 0;
				// A count query that returns no row yields 0.
				if(res.next())
				{
					count = res.getInt(1);
				}

				result = Integer.valueOf(count);
			}
			res.close();

			stop = System.currentTimeMillis();
			message.append(stop - start);
			log.info(message);

			return result;
		}
		catch(SQLException e)
		{
			// The failing SQL is logged before the exception is rethrown, and the finally block
			// still closes the result set and statement.
			log.error(sql);
			throw e;
		}
		finally
		{
			if(res != null)
			{
				try
				{
					res.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(st != null)
			{
				try
				{
					st.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
