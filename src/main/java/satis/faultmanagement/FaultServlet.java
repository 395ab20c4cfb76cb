/*
 * Takes fault reports over HTTP and passes them to cluster services, and on GET raises SNMP traps
 * by running the snmptrap command. doPost parses the XML held in the "xml" parameter.
 * parseNodeList turns each set and clear element into a PreEvent, and parsePollList turns each
 * poll element, plus any value attribute on set or clear, into PrePollData. The poll vector then
 * goes to EventPoolManagement and the event vector to PreAlarmManeger through
 * ClusterHelper.invoke. A coldstart root attribute runs FaultMng.coldStart on the events first.
 * doGet builds a States and ObjectTable from request parameters and calls the static
 * sendSnmpAlarm, which writes a trace of each decision to the given Writer.
 */
package satis.faultmanagement;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.clienttree.NodesConf;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.States;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;
import satis.xmlconf.Datas;
import satis.xmlconf.Parameter;
import satis.xmlconf.XMLSystemConf;

public class FaultServlet extends HttpServlet
{
  private static org.jboss.logging.Logger log 
    = org.jboss.logging.Logger.getLogger( FaultServlet.class ); 

  private final static long serialVersionUID = 0;
  /**
   * Running sum of events added by every POST this servlet instance has handled; doPost logs a
   * summary whenever the sum lands on a multiple of 500.
   */
  private int totalAdded = 0;

  /**
   * objectId and trapStatus must parse as numbers or an exception is thrown. The three flags are
   * true only for "yes" in any letter case, so a missing or different value gives false.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException 
  {
    Writer w = response.getWriter();
    try
    {
      Long objectId = Long.valueOf(request.getParameter("objectId"));
      boolean open = "yes".equalsIgnoreCase(request.getParameter("open"));
      boolean isLocTrap = "yes".equalsIgnoreCase(request.getParameter("isLocTrap"));
      boolean isRemTrap = "yes".equalsIgnoreCase(request.getParameter("isRemTrap"));
      String trapText = request.getParameter("trapText");
      int trapStatus = Integer.valueOf(request.getParameter("trapStatus"));

      sendSnmpAlarm(objectId, open, isLocTrap, isRemTrap, trapText, trapStatus, w);
    }
    catch (Exception e)
    {
      // Failures are reported as the response text, and no error status is set here.
      e.printStackTrace(new PrintWriter(w));
    }
    w.flush();
    w.close();
  }

  /**
   * Takes the time at request time, looks up the node name in virtual storage and packs the flags
   * and trap data into a States and an ObjectTable for the static overload.
   */
  private void sendSnmpAlarm(Long objectId, boolean open, Boolean isLocTrap,
    Boolean isRemTrap, String trapText, Integer trapStatus,
    Writer w) throws Exception
  {
    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
    Long time = System.currentTimeMillis();
    NodesConf nodeConf = proxy.getObject(objectId);
    ObjectTable object = new ObjectTable();
    object.setNodeID(objectId);
    object.setName(nodeConf.getName());
    States state = new States();
    state.setIsLocTrap(isLocTrap);
    state.setIsRemTrap(isRemTrap);
    state.setTrap(trapText);
    state.setTrapStatus(trapStatus);

    sendSnmpAlarm(state, object, time, open, w);
  }

  /**
   * A trap is sent only when the local or remote flag is true, the trap status is set, the
   * satis.snmptrapaddres property exists and the object name gives a side. For example, a name
   * "X_Loc" with only isRemTrap true gives no side, so nothing is sent.
   */
  public static void sendSnmpAlarm(States state, ObjectTable object, Long time, boolean open, Writer w) throws Exception
  {
    w.write("isLocTrap=" + state.getIsLocTrap() + ", isRemTrap="+state.getIsRemTrap()+"\n");
    // The flags are Boolean objects, and a null flag counts as false.
    boolean isGenerateTrap = 
      (state.getIsLocTrap() != null && state.getIsLocTrap()) 
      || (state.getIsRemTrap() != null && state.getIsRemTrap());
    isGenerateTrap &= state.getTrapStatus() != null;
    String addresses = System.getProperty("satis.snmptrapaddres");
    String agentAddress = System.getProperty("satis.url");
    // The property may list several targets separated by ';', and each one gets its own snmptrap
    // run below.
    isGenerateTrap &= addresses != null;
    w.write("isGenerateTrap="+isGenerateTrap+", address="+addresses+", agentAddress="+agentAddress+", trapStatus="+state.getTrapStatus()+"\n");
    if (isGenerateTrap)
    {
      String side = null;
      // The local check runs first, so a name containing both "_Loc" and "_Rem" with both flags
      // true is treated as Local.
      if (object.getName().indexOf("_Loc") != -1
          && state.getIsLocTrap() != null
          && state.getIsLocTrap())
      {
        side = "Local";
      }
      else if (object.getName().indexOf("_Rem") != -1
          && state.getIsRemTrap() != null
          && state.getIsRemTrap())
      {
        side = "Remote";
      }
      w.write("side="+side+"\n");
      if (side != null)
      {
        // When no ancestor configuration supplies an id, the quoted empty value is what gets sent.
        String channelId = "''";
        VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
        // Only the first logical node returned is used. The loop climbs its parent chain, and the
        // first ancestor of type 1026 ends the search whether or not it has a configuration.
        Vector<LogicalNodesConf> nodes = 
          proxy.getLogicalsObjectForObject(
              object.getNodeID(), 
              4, 
              "root");
        if (nodes != null && nodes.size() > 0)
        {
          LogicalNodesConf node = nodes.get(0);
          // walk up the parents until the node of type 1026 is found
          while (node != null && node.getParent() != null)
          {
            node = proxy.getNode(node.getParent(), "root");
            if (node != null && node.getType() == 1026)
            {
              XMLSystemConf xmlConf = (XMLSystemConf) ServerHelper.getBean("XMLSystemConf");
              Datas datas = xmlConf.getConf(node.getObjectID());
              if (datas != null)
              {
                Parameter param = datas.findSystemParameter("id");
                if (param != null)
                {
                  channelId = "'" + param.getValue() + "'";
                }
                param = datas.findSystemParameter("SendSnmpTrap");
                // Any SendSnmpTrap value other than "0" suppresses the trap for this channel; a
                // missing parameter leaves it enabled.
                if (param != null && !"0".equals(param.getValue()))
                {
                  isGenerateTrap = false;
                }
              }
              break;
            }
          }
        }

        w.write("channelId="+channelId+"\n");
        if (isGenerateTrap)
        {
          // When the alarm is closing (open false), the status sent is one higher than the stored
          // trap status. For example, a stored 2 is sent as 2 on open and as 3 on close.
          int status = state.getTrapStatus();
          if (!open) { status++; }
          w.write("corrected status="+status+" for open="+open+"\n");
          String[] addressesArray = addresses.split(";");
          // For example, node 42 with trap text "down" gives "42: down " followed by the event
          // time in yyyy/MM/dd HH:mm:ss, using the server's default time zone.
          String trapText = object.getNodeID() + ": "
            + (state.getTrap()+ " " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)));
          for (String address : addressesArray)
          {
            // An SNMPv1 trap with generic type 6 and the corrected status as the specific code,
            // followed by three string variable bindings: channel id, side and trap text.
            // Runtime.exec with an array uses no shell, so the quote characters around channelId
            // are part of the value.
            String[] cmd = {
              "snmptrap","-v","1","-c","public",address,
              "1.3.6.1.4.1.12345.0",agentAddress,"6",
              Integer.toString(status),
              "''","1.3.6.1.4.1.12345.1.1","s",
              channelId,
              "1.3.6.1.4.1.12345.1.2","s",
              side,
              "1.3.6.1.4.1.12345.1.3","s",
              trapText
            };
            w.write("trapText="+trapText+"\n");
            w.write("cmd="+cmd+"\n");
            w.write("OUT:\n");

            // stdout is read to its end before stderr, and waitFor blocks until the process exits,
            // so the targets are handled one after another and their output is copied into the
            // response.
            Process proc = Runtime.getRuntime().exec(cmd, null);
            Reader r = new java.io.InputStreamReader(proc.getInputStream());
            int c;
            while ((c = r.read()) != -1)
            {
              w.write((char)c);
            }
            r.close();
            w.write("ERR:\n");
            r = new java.io.InputStreamReader(proc.getErrorStream());
            while ((c = r.read()) != -1)
            {
              w.write((char)c);
            }
            r.close();
            proc.getOutputStream().close();
            proc.waitFor();
          }
        }
      }
    }
  }

  /**
   * Rejects a request with no xml parameter and ignores a body beginning with "<alarm/>". It then
   * reads root attributes, builds the event and poll vectors, and forwards them. Any failure that
   * makes it return early answers 404.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) 
    throws ServletException, IOException 
  {
    long startTime = java.lang.System.currentTimeMillis();
    String IP = request.getRemoteAddr();

    String xml=request.getParameter("xml");
    long lastTime = java.lang.System.currentTimeMillis();
    sysOut("Time to get parameter = "+(lastTime-startTime), false);

    if(xml==null) 
    {
      try
      {
        // When the parameter is missing, the raw request body is copied to this file, replacing
        // its previous contents, before the 404 is sent.
        java.io.FileOutputStream fileOut = new FileOutputStream("/home/admin/error.xml");
        try
        {
          ServletInputStream inputStream = request.getInputStream();
          int count=0;
          byte[] buffer = new byte[1024];
          while ((count = inputStream.read(buffer))!=-1)
          {
            fileOut.write(buffer, 0, count);
          }
          inputStream.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        fileOut.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      sysOut("Cannot retrieve parameter 'xml' from ip "+IP, true);
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Returns without any response error, so the sender sees success while nothing is processed.
    if(xml.startsWith("<alarm/>"))
    {
      sysOut("Only <alarm/> received", true);
      return;
    }

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // keep external entities and DTDs of the received xml from being loaded
    try
    {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    }
    catch (Exception e)
    {
      // If the parser rejects one of these features, the failure is only printed and parsing goes
      // ahead with that feature at its default.
      e.printStackTrace();
    }
    DocumentBuilder db;
    Document doc=null;

    try 
    {
       db = dbf.newDocumentBuilder();
       StringReader strR = new StringReader( xml );
       doc = db.parse(new InputSource(strR));
    }catch(Exception ex)
    {
       // XML that cannot be parsed is written to bad.xml, replacing the previous copy, and is
       // logged in full.
       ex.printStackTrace();
        try
        {
          FileWriter out = new FileWriter("/home/admin/bad.xml");
          out.write(xml);
          out.close();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

       sysOut("xml received:\n"+xml, true);
       response.sendError(HttpServletResponse.SC_NOT_FOUND);
       return;
    }
    Node firstNode = doc.getFirstChild();
    if(firstNode==null)
    {
       response.sendError(HttpServletResponse.SC_NOT_FOUND);
       return;
    }
    // Root attributes. A time value in epoch millis is the default for child elements, and the
    // current time is used when it is missing or not a number. An ip attribute replaces the remote
    // address. useport stays -1 unless it parses as an integer.
    NamedNodeMap nnm = firstNode.getAttributes();
    Node mainTime = nnm.getNamedItem("time");
    Long generalTime;
    if(mainTime==null) 
    {
      generalTime = new Long(System.currentTimeMillis());
    } else try
    {
      generalTime = new Long(mainTime.getNodeValue());
    } catch (Exception ex)
    {
      generalTime = new Long(System.currentTimeMillis());
    }

    Node coldStart = nnm.getNamedItem("coldstart");
    boolean isColdStart = false;
    if (coldStart != null)
    {
      String nv = coldStart.getNodeValue();
      if (nv != null && (nv.equalsIgnoreCase("yes") || nv.equalsIgnoreCase("true")))
      {
        isColdStart = true;
      }
    }

    Node useIP = nnm.getNamedItem("ip");
    if (useIP != null)
    {
      String nv = useIP.getNodeValue();
      if (nv != null)
      {
        IP = nv;
      }
    }
    int usePort = -1;
    Node usePortNode = nnm.getNamedItem("useport");
    if (usePortNode != null)
    {
      try
      {
        usePort = Integer.parseInt(usePortNode.getNodeValue());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }


    // vec collects PreEvent objects and vecP collects PrePollData. vecP is filled by parseNodeList
    // from value attributes and then by parsePollList.
    Vector vec = new Vector();
    Vector vecP = new Vector();
    NodeList nl = doc.getElementsByTagName("set");
    // All set elements are parsed before all clear elements, so in vec every set comes before
    // every clear, whatever their order in the document.
    int added = parseNodeList(vec, vecP, nl, false, generalTime);

    nl = doc.getElementsByTagName("clear");
    added += parseNodeList(vec, vecP, nl, true, generalTime);

    if (isColdStart)
    {
      try
      {
        // Cold start handling runs before anything is forwarded, and a failure here ends the
        // request with 404 before any poll or event data is sent.
        satis.faultmanagement.sisql.FaultMng.coldStart(vec);
      }
      catch (Exception ex)
      {
        sysOut("ERROR DURING COLDSTART PROCESSING "+IP, true);
        ex.printStackTrace();
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
    }

    nl = doc.getElementsByTagName("poll");
    parsePollList(vecP, nl, generalTime);

    Object retValue = null;
    if(!vecP.isEmpty())
    {
      try
      {
        // The return value is not checked, and a failure is only printed, so event forwarding
        // below still runs.
        ClusterHelper.invoke(
            new javax.management.ObjectName(
              "satis.fault:service=EventPoolManagement"),
            "addPollDataNoWaite",
            new Object[] {
              vecP,
              Boolean.valueOf(true)
            },
            new String[] {
              "java.util.Vector",
              "boolean"
            });
      } 
      catch (Exception ex1) 
      {
        ex1.printStackTrace(); 
      }
    }

    retValue = null;
    if(!vec.isEmpty())
    {
      long startTimeAdd = java.lang.System.currentTimeMillis();
      try
      {
        // A null result, which also follows an exception here, or Boolean.FALSE ends the request
        // with 404.
        retValue = ClusterHelper.invoke(
            new javax.management.ObjectName(
              "satis.fault:service=PreAlarmManeger"),
            "addEvents",
            new Object[] {
              IP,
              Integer.valueOf(usePort),
              vec
            },
            new String[] {
              "java.lang.String",
              "int",
              "java.util.Vector"
            });
      } 
      catch (Exception ex1) 
      {
        ex1.printStackTrace(); 
      }
      if(retValue ==null || retValue.equals(Boolean.FALSE))
      {
        sysOut("retVal = NULL for "+IP+":"+usePort+" return status="+retValue+" size="+vec.size(), true);
        sysOut("retVal time="+(java.lang.System.currentTimeMillis()-startTimeAdd), true);
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
    }

    sysOut(IP+":"+usePort+": Time to parse xml = "+(java.lang.System.currentTimeMillis()-lastTime), false);
    
    // added counts only the set and clear elements that became events. Poll entries are not
    // counted, so a request holding only polls logs the whole XML here.
    if(added==0)
      sysOut("added = 0, see the XML below\n"+xml, true);
    totalAdded += added;
    // For example, adds of 498 and then 2 reach 500 and log. Adds of 498 and then 5 skip past it,
    // and nothing is logged until the sum hits another multiple of 500.
    if(totalAdded % 500 == 0)
    {
      sysOut(added+" event(s) received by "+hashCode()+
             " and total = "+totalAdded, true);
    }
    sysOut(IP+":"+usePort+": Total time = "+(java.lang.System.currentTimeMillis()-startTime), false);
  }

  /**
   * Each poll element needs a node attribute. status defaults to 0, value to the string "NULL" and
   * time to generalTime. A node, status or time that is not a number makes that element be logged
   * and skipped.
   */
  public static void parsePollList(Vector vec, NodeList nl, Long generalTime)
  {
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      NamedNodeMap nnm = n.getAttributes();
      Node time = nnm.getNamedItem("time");
      Node nodeID = nnm.getNamedItem("node");
      if (nodeID == null)
      {
        sysOut("RECIEVED for Poll:  nodeID=null", true);
      }
      else
      {
        Node status = nnm.getNamedItem("status");
        Node pollValue = nnm.getNamedItem("value");

        String pollValueToSend = null;
        if (pollValue != null)
        {
          pollValueToSend = pollValue.getNodeValue();
        }
        if(pollValueToSend == null) { pollValueToSend = "NULL";}

        long time2send = -1;
        try {
          int stat = 0;
          if (status != null)
          {
            stat = Integer.parseInt(status.getNodeValue());
          }

          if(time == null)
          {
            time2send = generalTime.longValue();
          }
          else time2send = Long.parseLong(time.getNodeValue());

          vec.add(new PrePollData(
              Long.parseLong(nodeID.getNodeValue()),
              time2send,
              pollValueToSend,
              stat));

        } catch (NumberFormatException ex) 
        {
          sysOut("RECIEVED for Poll:  nodeID=" + nodeID.getNodeValue()
              + " time=" + (time == null ? null : time.getNodeValue())
              + " status=" + (status == null ? null : status.getNodeValue()), true);
          ex.printStackTrace();
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }

  /**
   * Returns how many PreEvents were added to vec. The node id comes from the node attribute, or
   * from param when node is absent. A time that is not a number falls back to generalTime. status
   * is required: without it, or with a non-numeric node or status, the element adds no event.
   */
  public static int parseNodeList(Vector vec, Vector vecP, NodeList nl, boolean clear, Long generalTime)
  {
    int added = 0;
    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);
      NamedNodeMap nnm = n.getAttributes();
      Node time = nnm.getNamedItem("time");
      Long time2send;
      if (time == null)
      {
        time2send = generalTime;
      }
      else
      {
        try
        {
          time2send = new Long(time.getNodeValue());
        }
        catch (NumberFormatException ex)
        {
          sysOut("NUMBER FORMAT EXCEPTION:  time=" + time.getNodeValue(), true);
          time2send = generalTime;
        }
      }
      Node nodeID = nnm.getNamedItem("node");
      if (nodeID == null)
      {
        nodeID = nnm.getNamedItem("param");
      }
      if (nodeID == null)
      {
        sysOut("RECIEVED:  nodeID=null", false);
      }
      else
      {
        Node status = nnm.getNamedItem("status");

        // may be null
        Node sender = nnm.getNamedItem("sender");
        Node message = nnm.getNamedItem("message");
        Node isAlarm = nnm.getNamedItem("isAlarm");
        Node pollValue = nnm.getNamedItem("value");
        Node coldStart = nnm.getNamedItem("cs");

        String messageToSend = null;
        String pollValueToSend = null;
        Boolean setIsAlarm = null;
        // A value attribute also adds a PrePollData to vecP. A failure there is only printed, and
        // building the event below goes ahead separately.
        if (pollValue != null)
        {
          pollValueToSend = pollValue.getNodeValue();
          try
          {
            vecP.add(new PrePollData(
                Long.parseLong(nodeID.getNodeValue()),
                time2send.longValue(),
                pollValueToSend,
                Integer.parseInt(status.getNodeValue())));
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
          }
        }

        if(message!=null)
        {
          messageToSend = message.getNodeValue();
          // A message of a single space or an empty string is logged and sent as null.
          if(messageToSend.equals(" ") || messageToSend.equals("")  )
          {
            sysOut("xml with bad message received", true);
            messageToSend = null;
          }
        }
        // Only the exact lowercase strings "true" and "false" are accepted; any other value is
        // logged and leaves isAlarm null.
        if(isAlarm!=null)
        {
          if(isAlarm.getNodeValue().equals("true"))
          {
            setIsAlarm = Boolean.TRUE;
          }
          else if(isAlarm.getNodeValue().equals("false"))
          {
            setIsAlarm = Boolean.FALSE;
          }
          else
          {
            sysOut("Unsupported value for isAlarm attribute: "+isAlarm.getNodeValue(), true);
          }
        }
        try
        {
          int st = Integer.parseInt(status.getNodeValue());
          // A negative status with isAlarm set is only logged as a diagnostic; the event is still
          // added.
          if (st < 0 && setIsAlarm != null)
          {
            sysOut("[isAlarmCheck] time="+time2send+" node="+nodeID.getNodeValue()
                +" status="+st+" setIsAlarm="+setIsAlarm, true);

          }
          // sender defaults to the empty string. The mere presence of a cs attribute marks the
          // event as cold start, whatever its value.
          vec.add(new PreEvent(
              new Long(nodeID.getNodeValue()),
              st,
              time2send,
              sender==null ? "" : sender.getNodeValue(),

              messageToSend,
              clear,
              setIsAlarm,      // isAlarm
              pollValueToSend, // value
              null,
              null,
              coldStart != null,  // coldstart
              PreEvent.EVENT_DEFAULT));
          added++;
        }
        catch (NumberFormatException ex)
        {
          sysOut("NUMBER FORMAT EXCEPTION:  node=" + nodeID.getNodeValue()
              + " status=" + (status == null ? null : status.getNodeValue())
              + " time=" + (time == null ? null : time.getNodeValue()), true);
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
    }
    return added;
  }

  /**
   * Routes normal messages to trace level and errors to error level on the class logger.
   */
  private static void sysOut(String msg, boolean error)
  {
    if(!error)
    {
      log.trace(msg);
    } else 
    {
      log.error(msg);
    }
  }
}
