/*
 * Fills SVG mnemonic diagrams of a monitored object with values read from the database. Two static
 * factories choose a concrete subclass from the logical node's system type, its Types row, or
 * whether a mnemo.svg or mnemo.xml conf file exists. In fillObjectParameters, the main path writes
 * the object's name, type and status parameters. It then walks the SVG with pollNames to collect
 * marked element ids, and runs one query per category (poll, system, systemdef, polldb), writing
 * each result through SVGHelper.changeParameter under keys shaped "objectID.kind.name". pollNames
 * accepts only ids whose first segment equals the object id, which is the form setRealID gives ids
 * built from satis:id attributes.
 */
package satis.svg;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.ejb.SessionContext;
import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.data.DimensionHelper;
import satis.data.DimensionValue;
import satis.data.MonitoringValueException;
import satis.locale.LCL;
import satis.monitoringdata.DeviceConf;
import satis.monitoringdata.MonitoringConstants;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollConf;
import satis.monitoringdata.PollingParam;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.Types;
import satis.server.LocalesHelper;
import satis.server.ServerHelper;

public abstract class SVGMnemoAbstract 
{
	/**
	 * Shared by every query method; both fields are set only by the constructor and never replaced
	 * afterwards.
	 */
	protected SessionContext ctx = null;
	protected EntityManager manager = null;
	
	public SVGMnemoAbstract( SessionContext context, EntityManager manager )
	{
		ctx = context;
		this.manager = manager;
	}

	/**
	 * Returns the stored context as is; nothing in this body throws the declared exception.
	 */
	protected SessionContext getContext() throws SVGMnemoException
	{		
		return ctx;
	}
	
	/**
	 * Resolves the caller's group from userName, fetches the logical node visible to that group,
	 * and loads the Types row keyed by the node's system type. A controller-type model yields the
	 * controller map and any other type the plain default map. The node's system type must have a
	 * Types row, because EntityManager.find returns null for an unknown key.
	 */
	public static SVGDefaultMap getSVGDefaultMapInstance( SessionContext context, EntityManager manager, Long logicalid, String userName ) 
	{
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
		String callerGroup = virtual.getGroup( userName );
	    LogicalNodesConf nodeConf = virtual.getNode(logicalid, callerGroup);
	    Types model = manager.find(Types.class, nodeConf.getSystemType());                
	    if ( model.getType() == MonitoringConstants.TypesConstants.CONTROLLER_TYPE )
	    {
	    	return new SVGDefaultControllerMap( context, manager );
	    }
	    return new SVGDefaultMap( context, manager );
	}
		
	/**
	 * Checks run in a fixed order and the first match wins, mixing tests on the node's system type
	 * with tests on the model's type. For example, a node with system type 1027 whose model type
	 * is 97 gets SVGSwitchView, because the model-type test comes before the 1027 test. If no test
	 * matches, a card view is used when a conf file exists, and otherwise the default map.
	 */
	public static SVGMnemo getSVGMnemoInstance( SessionContext context, EntityManager manager, Long logicalid, String userName ) 
	{
		VirtualStorageProxy virtual = ServerHelper.getVirtualStorage();
		String callerGroup = virtual.getGroup( userName );
	    LogicalNodesConf nodeConf = virtual.getNode(logicalid, callerGroup);
	    Types model = manager.find(Types.class, nodeConf.getSystemType());
	    
	    if ( nodeConf.getSystemType() == 4002 )
		{		
			return new SVGChanelView( context, manager );
		}
	    else if (model.getType() == 97)
		{
			return new SVGSwitchView( context, manager );
		}
	    else if (model.getType() == 100)
		{
			return new SVGRouterView( context, manager );
		}
	    else if ( model.getType() == 4005 )
		{
			return new SVGServerView( context, manager );
		}
	    else if ( nodeConf.getSystemType() == 1027 )
		{
			return new SVGDuplexChannelView( context, manager );
		}
	    else if ( nodeConf.getSystemType() == 1029 )
		{
			return new SVGDuplexInternetChannelView( context, manager );
		}
	    
	    // mnemo.svg is looked for before mnemo.xml, both under the model's conf table name; either
	    // one leads to the same card class.
	    File mnemoFile = LocalesHelper.getConfFile("mnemo.svg", model.getConfTableName(), context );
		if ( mnemoFile.exists() )
		{
			return new SVGMnemoCard( context, manager );
		}
		mnemoFile = LocalesHelper.getConfFile("mnemo.xml", model.getConfTableName(), context );
		if ( mnemoFile.exists() )
		{
			return new SVGMnemoCard( context, manager );
		}
	    
	    return new SVGDefaultMap( context, manager );
	}
	
	protected EntityManager getDBConnection() throws SVGMnemoException
	{
		return manager;
	}
	
	/**
	 * Only entries 1 and 2 are used, as the property keys for the type part and the name part of
	 * an element id.
	 */
	private static final String[] keyParts = { "dev", "type", "name" };
	/**
	 * Splits an element id on its first two dots, but only when the part before the first dot
	 * equals the object id. Example with objectID 42: "42.poll.cpu.load" gives type "poll" and
	 * name "cpu.load", since everything after the second dot is the name. "42.time" gives only
	 * type "time". "7.poll.x" or an id without a dot gives empty properties.
	 */
	private static Properties getNameAndTypeFromKey( Long objectID, String key )
	{
		Properties props = new Properties(); 
		int dotIndex = key.indexOf('.');
		int secondDotIndex = (dotIndex != -1) ? (key.indexOf('.', dotIndex+1)) : (-1);
		if ( dotIndex != -1 )
		{
			String dev = key.substring(0, dotIndex);
			// The comparison is on the decimal string of the id, so a prefix such as "042" does
			// not match 42.
			if ( dev.equals(objectID.toString()) )
			{
				if ( secondDotIndex != -1 )
				{
					props.put(keyParts[1], key.substring(dotIndex+1,secondDotIndex));
					props.put(keyParts[2], key.substring(secondDotIndex+1));
				}
				else
				{
					props.put(keyParts[1], key.substring(dotIndex+1));
				}
			}
		}
		return props;
	}
	
	/**
	 * Sorts the element ids marked satis:parameter="yes" into lists by their type part. "system"
	 * names go to systemVal and "systemdef" names go to systemDefVal. A marked element is a leaf and its
	 * children are not searched. Ids of other objects, unknown types and ids without a name are
	 * ignored, and a name that repeats is added again.
	 */
	protected void pollNames( Element e, Long objectID, 
			Vector<String> pollVal, 
			Vector<String> pollDBVal, 
			Vector<String> systemDefVal, 
			Vector<String> systemVal )
	{		
		NodeList list = e.getChildNodes();
		for ( int i=0; i<list.getLength(); i++ )
		{
			Node n = list.item(i);
			if ( n instanceof Element )
			{
				Element c = (Element)n;
				String isParam = c.getAttributeNS("satis", "parameter");
				// getAttributeNS returns an empty string when the attribute is absent, so unmarked
				// elements fall to the recursive branch instead of failing.
				if ( isParam.equals("yes") )
				{
					String paramKey = c.getAttribute("id");
					if ( paramKey.length() > 0 )
					{
						Properties p = getNameAndTypeFromKey(objectID,paramKey);
						String name = p.getProperty(keyParts[2]);
						String type = p.getProperty(keyParts[1]);
						if ( name != null && type != null )
						{
							if ( type.equals("poll") )
							{
								pollVal.add(name);
							}
							else if ( type.equals("polldb") )
							{
								pollDBVal.add(name);
							}
							else if ( type.equals("system") )
							{
								systemVal.add(name);
							}
							else if ( type.equals("systemdef") )
							{
								systemDefVal.add(name);
							}
						}
					}
				}
				else
				{
					pollNames( c, objectID, 
						pollVal, 
						pollDBVal, 
						systemDefVal, 
						systemVal );
				}
			}
		}
	}
	
	/**
	 * Builds one native SQL query for all requested names. Each name is put in single quotes with
	 * inner quotes doubled, so names [a, O'B] become "in ('a','O''B')". The left outer join keeps
	 * parameters that have no MnemoCardName conf row; their title column is then null. With a null
	 * or empty list nothing is queried or written, not even the time parameter.
	 */
	protected void getPollValue( Long objectID, Document doc, Vector<String> names ) throws SVGMnemoException
	{
		String lang = LocalesHelper.getCallerLanguage(ctx);
		try 
		{
			long startT = (new Date()).getTime();
			StringBuffer sqlPoll = new StringBuffer();
			long maxtime = -1; 
			if ( names != null && names.size() >= 1 )
			{
				sqlPoll.append("select p.name, p.caption, p.time, p.lastPoll, p.dimension, p.status, p.severity, p.active, c.value from PollingParam p left outer join PollConf c on c.id=p.nodeID and c.name='MnemoCardName' where p.parentID="); 				
				sqlPoll.append(objectID);
				sqlPoll.append(" and p.name in (");
				for ( int i=0; i<names.size(); i++ )
				{
					String key = names.get(i);
	
	    			sqlPoll.append("'"); 				
	    			sqlPoll.append(key.replace("'", "''")); 				
	    			if ( i < names.size()-1 )
	    			{
	    				sqlPoll.append("',"); 				
	    			}
	    			else
	    			{
	    				sqlPoll.append("')"); 				    				
	    			}
				}
				Query query = manager.createNativeQuery(sqlPoll.toString());
		                List<Object[]> result = query.getResultList();
				for ( int i=0; i<result.size(); i++ )
				{
					Object[] data = result.get(i);
				        String name = (String)data[0];	
					    String caption = (String)data[1];
						// Column order follows the select list above; time is read through Number
						// because native queries may return different numeric types.
						Long time = ((Number)data[2]).longValue();
						String val = (String)data[3];
						String edim = (String)data[4];
						String status = data[5].toString();
						String severity = data[6].toString();
						String active = data[7].toString();
						String title = (String)data[8];
					System.out.println( "getPollValue: "+name+" / "+caption+" / "+title);
						
					// Title precedence: MnemoCardName conf value, then the parameter caption, then
					// the bare parameter name.
					if ( title == null || title.length() == 0 )
					{	
						if ( caption != null && caption.length() > 0 )
						{
							title = caption;
						}
						else
						{	
							title = name;
						}	
					}	
						// The literal string "NULL" stored as a value is shown as empty, just like
						// a database null.
						if ( val == null || "NULL".equals(val) )
						{
							val = "";
						}

						if ( edim != null )
						{	
							// When a dimension class exists, the raw value is reformatted through
							// it. If setMeasure fails, the raw string is kept, but the unit is
							// still written to the dimensionpoll key.
							DimensionValue dimVal = DimensionHelper.getDimentionValueClass(edim, lang);
							if ( dimVal != null )
							{	
								try 
								{
									dimVal.setMeasure(val);
									val = dimVal.toString();
								} 
								catch (MonitoringValueException e) 
								{
									e.printStackTrace();
								} 
								SVGHelper.changeParameter( doc, objectID+"."+"dimensionpoll"+"."+name, dimVal.getUnit() );
							}	
						}	
						// Every returned row fills five or six keys that share the
						// "objectID.kind.name" shape collected by pollNames, for example
						// "42.status.cpu" and "42.poll.cpu".
						SVGHelper.changeParameter( doc, objectID+"."+"status"+"."+name, status );
						SVGHelper.changeParameter( doc, objectID+"."+"severity"+"."+name, severity );
						SVGHelper.changeParameter( doc, objectID+"."+"active"+"."+name, active );
						SVGHelper.changeParameter( doc, objectID+"."+"poll"+"."+name, val );
						SVGHelper.changeParameter( doc, objectID+"."+"name"+"."+name, title );	
						if ( time > maxtime )
						{
							maxtime = time;
						}
				}
				// maxtime starts at -1, so when there are no rows, or every time is zero or
				// negative, the diagram shows "n/a"; otherwise it shows the latest poll time as
				// HH:mm:ss.
				if ( maxtime > 0 )
				{
					Date dT = new Date( maxtime );
					SimpleDateFormat simp = new SimpleDateFormat("HH:mm:ss");
					SVGHelper.changeParameter( doc, objectID+"."+"time", simp.format(dT) );					
				}
				else
				{
					SVGHelper.changeParameter( doc, objectID+"."+"time", "n/a" );										
				}
				System.out.println( "time get poll value "+((new Date()).getTime()-startT) );
			}
		}
		catch (RuntimeException e) 
		{
			// Any runtime failure from query building, execution or row reading is rethrown as the
			// checked SVGMnemoException, carrying the failure's cause rather than the failure
			// itself.
			e.printStackTrace();
			throw new SVGMnemoException("can't fill poll value",e.getCause());
		}		
	}

	/**
	 * Uses a JPQL query instead of native SQL and returns PollConf entities joined to their
	 * PollingParam through nodeID, keeping only conf rows named 'Value'. The join condition is
	 * appended after the closing parenthesis of the last name. Unlike getPollValue, it writes only
	 * the value, plus the unit when a dimension exists, and sets no time.
	 */
	protected void getPollDBValue( Long objectID, Document doc, Vector<String> names ) throws SVGMnemoException
	{
			String lang = LocalesHelper.getCallerLanguage(ctx);
		try 
		{
			long startT = (new Date()).getTime();
			StringBuffer sqlPoll = new StringBuffer();
				if ( names != null && names.size() >= 1 )
				{
				sqlPoll.append("select c from PollingParam p,PollConf c where p.parentID="); 				
				sqlPoll.append(objectID);
				sqlPoll.append(" and p.name in (");
				for ( int i=0; i<names.size(); i++ )
				{
					String key = names.get(i);
	
	    				sqlPoll.append("'"); 				
		    			sqlPoll.append(key.replace("'", "''")); 				
		    			if ( i < names.size()-1 )
		    			{
		    				sqlPoll.append("',"); 				
		    			}
		    			else
		    			{
		    				sqlPoll.append("') and c.pk.id=p.nodeID and c.pk.name='Value'"); 				    				
		    			}
				}
				
				Query query = manager.createQuery(sqlPoll.toString());
				List<PollConf> result = query.getResultList();
				for ( int i=0; i<result.size(); i++ )
				{
					PollConf pollConf = result.get(i);
					PollingParam poll = pollConf.getPollParam();
					String val = pollConf.getValue();

					// The same empty-value rule as getPollValue applies, so both poll paths show
					// missing values in the same way.
					if ( val == null || "NULL".equals(val) )
					{
						val = "";
					}
												
					String edim = poll.getDimension();
		
					if ( edim != null )
					{	
						DimensionValue dimVal = DimensionHelper.getDimentionValueClass(edim, lang);
						if ( dimVal != null )
						{	
							try 
							{
								dimVal.setMeasure(val);
								val = dimVal.toString();
							} 
							catch (MonitoringValueException e) 
							{
								e.printStackTrace();
							} 
							SVGHelper.changeParameter( doc, objectID+"."+"dimensionpoll"+"."+poll.getName(), dimVal.getUnit() );
						}
					}
		
					SVGHelper.changeParameter( doc, objectID+"."+"polldb"+"."+poll.getName(), val );
		    }
				System.out.println( "time get poll db value: " + ((new Date()).getTime()-startT) );					   
			}
		}
		catch (RuntimeException e) 
		{
			e.printStackTrace();
			throw new SVGMnemoException("can't fill poll db value",e.getCause());
		}		
	}
	
	
	/**
	 * Reads DeviceConf rows whose key id is the object and whose key name is in the list, and
	 * writes each raw value under "objectID.system.name". Names with no row leave their elements
	 * untouched.
	 */
	protected void getSystemValue( Long objectID, Document doc, Vector<String> names ) throws SVGMnemoException
	{
		try 
		{
			long startT = (new Date()).getTime();
			StringBuffer sql = new StringBuffer();
			if ( names != null && names.size() >= 1 )
			{
				sql.append("select d from DeviceConf d where d.pk.id=");
				sql.append(objectID);
				sql.append(" and d.pk.name in (");
				for ( int i=0; i<names.size(); i++ )
				{
					String key = names.get(i);
	
	    			sql.append("'"); 				
	    			sql.append(key.replace("'", "''")); 				
	    			if ( i < names.size()-1 )
	    			{
	    				sql.append("',"); 				
	    			}
	    			else
	    			{
	    				sql.append("')"); 				    				
	    			}
				}
				Query query = manager.createQuery(sql.toString());
			        List<DeviceConf> confList = query.getResultList();
				for ( int i=0; i<confList.size(); i++ )
				{
				        DeviceConf conf = confList.get(i);	
				        SVGHelper.changeParameter( doc, objectID+"."+"system"+"."+conf.getName(), conf.getValue() );				    			
				}
				System.out.println( "time get system value " + ((new Date()).getTime()-startT) );					
			}
		}
		catch (RuntimeException e) 
		{
			e.printStackTrace();
			throw new SVGMnemoException("can't fill system value",e.getCause());
		}		
	}
	
	/**
	 * Like getSystemValue but reads SystemConf rows and writes under the systemdef kind. Rows
	 * typed "Object" hold the id of another object, and the diagram shows that object's name
	 * instead.
	 */
	protected void getSystemDefValue( Long objectID, Document doc, Vector<String> names ) throws SVGMnemoException
	{
		try 
		{
			long startT = (new Date()).getTime();
			StringBuffer sql = new StringBuffer();
			if ( names != null && names.size() >= 1 )
			{
				sql.append("select d from SystemConf d where d.pk.id=");
				sql.append(objectID);
				sql.append(" and d.pk.name in (");
				for ( int i=0; i<names.size(); i++ )
				{
					String key = names.get(i);
	
	    			sql.append("'"); 				
	    			sql.append(key.replace("'", "''")); 				
	    			if ( i < names.size()-1 )
	    			{
	    				sql.append("',"); 				
	    			}
	    			else
	    			{
	    				sql.append("')"); 				    				
	    			}
				}
				Query query = manager.createQuery(sql.toString());
			        List<SystemConf> confList = query.getResultList();
				for ( int i=0; i<confList.size(); i++ )
				{
				        SystemConf conf = confList.get(i);	
					String val = null;
					if ( conf.getType() != null && conf.getType().equals("Object") )
					{
						// A value that is not a number, or an id with no ObjectTable row (which
						// makes find return null and getName throw), falls into the catch and
						// shows the localized unknown text. For example, a value "15" shows the
						// name of ObjectTable row 15.
						try
						{
							Long id = Long.parseLong(conf.getValue());
							ObjectTable ref = manager.find(ObjectTable.class,id);
							val = ref.getName();
						}catch(Exception e) 
						{
							val=LCL.get("mnemo.unknown", "Неизвестно");
						}
					}
					else
					{
						val=conf.getValue();
					}
				        SVGHelper.changeParameter( doc, objectID+"."+"systemdef"+"."+conf.getName(), val );				    			
				}
				System.out.println( "time get system def value " + ((new Date()).getTime()-startT) );					
			}
		}
		catch (RuntimeException e) 
		{
			e.printStackTrace();
			throw new SVGMnemoException("can't fill system def value",e.getCause());
		}		
	}
	
	/**
	 * Precedence is strict: active == 1 wins over everything, then the status codes -4, -1, -2,
	 * -3, then severity. For example, severity 4 with status -1 reports "No response", not
	 * "Damage". Severity 1 to 3 is a warning, 4 is damage, and any other severity (0, negative or
	 * above 4) reports Ok.
	 */
	public String getLastStatus( int severity, int status, int active )
	{
		if ( active == 1 )
		{
			return  LocalesHelper.getLocaleString("States", "notactive","Not active");
		}
		else
		{	
			if ( status == -4 )
			{
				return LocalesHelper.getLocaleString("States", "nodata","No data");
			}
			else if ( status == -1 )
			{
				return LocalesHelper.getLocaleString("States", "noresponse", "No response");
			}
			else if ( status == -2 )
			{
				return LocalesHelper.getLocaleString("States", "commerror", "Communication error");
			}
			else if ( status == -3 )
			{
				return LocalesHelper.getLocaleString("States", "undef", "Undefined state");
			}
			else if ( severity > 0 && severity < 4  )
			{
				return LocalesHelper.getLocaleString("States", "warning", "Warning");
			}
			else if ( severity == 4 )
			{
				return LocalesHelper.getLocaleString("States", "damage", "Damage");				
			}
			else
			{
				return LocalesHelper.getLocaleString("States", "ok", "Ok");
			}
		}
	}
	
	protected void setRealID( Element device, Long objectID )
	{
		setRealID( device, objectID.toString() );
	}
	/**
	 * Rewrites the given element and its whole subtree in place. For object id 42, satis:id
	 * "poll.cpu" becomes id "42.poll.cpu", and satis:changeid is prefixed the same way into
	 * changeid. Elements without those attributes are left as they are.
	 */
	protected void setRealID( Element device, String objectID )
	{
       	String id = device.getAttributeNS( "satis", "id");
    	if ( id.length() > 0 )
    	{
    		device.setAttribute("id", objectID+"."+id);
    	}
    	String changeid = device.getAttributeNS( "satis", "changeid");
    	if ( changeid.length() > 0 )
    	{
    		device.setAttribute("changeid", objectID+"."+changeid);
    	}
       	NodeList list = device.getChildNodes();
       	for ( int i=0; i<list.getLength(); i++ )
       	{
       		Node node = list.item(i);
       		if ( node instanceof Element )
       		{
       			setRealID((Element)node,objectID);
       		}
       	}
	}
 
	/**
	 * Writes the object-level keys first, then fills every marked parameter, then handles extra
	 * fields for model type 18. The svg document is changed in place; nothing is returned.
	 */
	protected void fillObjectParameters( LogicalNodesConf nodeConf, Types model, Types type,  Document svg ) throws SVGMnemoException
	{
    	Element root = svg.getDocumentElement();

    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".name", nodeConf.getName() );
    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".grouptype", type.getTypeName() );
    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".type", model.getTypeName() );
		// An active flag above zero is written instead of the severity, so only one of the two
		// keys is set for a given object. curstatus below is always written.
		if ( nodeConf.getActive() > 0 )
		{
	    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".active", Integer.toString(nodeConf.getActive()) );
		}
		else
		{
	    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".severity", Integer.toString(nodeConf.getSeverity()) );
		}
	    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".curstatus", getLastStatus(nodeConf.getSeverity(),nodeConf.getStatus(),nodeConf.getActive()) );

    	// find parameters      		
		Vector<String> pollVal = new Vector<String> ();
		Vector<String> pollDBVal = new Vector<String> ();
		Vector<String> systemDefVal = new Vector<String> ();
		Vector<String> systemVal = new Vector<String> ();
		// All four vectors are filled by one tree walk before any query runs, so each category
		// costs exactly one query, or none when its list is empty.
		pollNames( root, nodeConf.getObjectID(), pollVal, pollDBVal, systemDefVal, systemVal );		
		getPollValue(nodeConf.getObjectID(), svg, pollVal );
		getSystemValue(nodeConf.getObjectID(), svg, systemVal );
		getSystemDefValue(nodeConf.getObjectID(), svg, systemDefVal );									
		getPollDBValue(nodeConf.getObjectID(), svg, pollDBVal );									

		if ( model.getType() == 18 )
		{
			// Takes the most recent "Max" reading whose status is non-negative; only the first row
			// of the descending time order is used.
			Query query = manager.createNativeQuery( "select d.value,d.time from pollingparam p,LastPollByStatus d where p.parentid="+nodeConf.getObjectID()+
					" and p.name='Max' and d.id=p.nodeid and d.status>=0 order by d.time desc" );
		        List<?> rs = query.getResultList();
			String lastMax = null;
			long timeLastMax = 0;
			if ( rs.size() > 0 )
			{
			        Object[] row = (Object[])rs.get(0);
				if ( row[0] != null )
				{
					lastMax = row[0].toString();
					if ( lastMax.equals("NULL") )
					{
						lastMax = null;
					}
				}
				if ( row[1] != null )
				{
					String temp = row[1].toString();
					try 
					{
						timeLastMax = Long.parseLong(temp);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
			}
			// Both fields default to the localized unknown text and keep it when no row exists or
			// the time could not be parsed.
			String maxDuplicate = LCL.get("mnemo.unknown", "Неизвестно");
			String maxTime = LCL.get("mnemo.unknown", "Неизвестно");
			// The time is replaced only when a positive time was read, and the value only when
			// it was also read.
			if ( timeLastMax > 0 )
			{
				SimpleDateFormat simp = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
				// DateFormat.format accepts a Number, so the epoch milliseconds are formatted
				// directly without building a Date.
				maxTime = simp.format(timeLastMax);
				if ( lastMax != null )
				{
					maxDuplicate = lastMax + " " + LCL.get("dimension.ms", "мс");
				}
			}
	    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".MaxDuplicate", maxDuplicate );
	    	SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".MaxTime", maxTime );
    		// Only the newest alarm with status 1 is read. Its start and end columns are parsed
    		// separately, so one bad column does not discard the other.
    		String sql = "select e.timeup,e.timedown from alarms e where e.nodeid="+nodeConf.getObjectID()+" and e.status=1 order by e.timeup desc";
    		query = manager.createNativeQuery( sql );
		    rs = query.getResultList();

    		if ( rs.size() > 0 )
    		{
			    Object[] row = (Object[])rs.get(0);
	
			    String stimeStart = null;
        		if ( row[0] !=null )
        		{
        			stimeStart = row[0].toString();
        		}

			    String stimeEnd = null;
        		if ( row[1] !=null )
        		{
        			stimeEnd = row[1].toString();
        		}
        		long timeStart = 0;
        		long timeEnd = 0;
        		// Long.parseLong throws NumberFormatException for null as well as for bad text, so
        		// a missing column simply leaves the time at 0 and its key unwritten.
        		try 
        		{
					timeStart = Long.parseLong(stimeStart);
				} 
        		catch (NumberFormatException e)
				{
				}
        		try 
        		{
        			timeEnd = Long.parseLong(stimeEnd);
				} 
        		catch (NumberFormatException e)
				{
				}
        		SimpleDateFormat simp = new SimpleDateFormat("dd.MM.yy HH:mm:ss");
        		if ( timeStart > 0 )
        		{
        			SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".event."+"1timestart", simp.format(timeStart) );        			
        		}
        		// An alarm with a start but no end shows the localized "up to the present" text as
        		// its end. If neither time was read, both event keys keep whatever the SVG already
        		// had.
        		if ( timeEnd > 0 )
        		{
        			SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".event."+"1timeend", simp.format(timeEnd) );        			
        		}
        		else if ( timeStart > 0 )
        		{
        			SVGHelper.changeParameter(svg, nodeConf.getObjectID()+".event."+"1timeend", LCL.get("mnemo.presenttime", "по настоящее время") );        			
        		}
    		}
		}
	}
	
}
