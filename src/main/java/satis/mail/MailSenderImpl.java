/*
 * Routes monitoring events to background workers, one per group, that batch the events and send
 * alarm and clear notices by email and SMS. Each sendEmail call starts a short thread that holds
 * the lock on the shared sender map. That thread hands the event to the group's existing
 * SenderThread, or it loads the group's settings in a user transaction, starts a new worker and
 * registers it. Each worker queues events whose severity the group accepts and sends the batch
 * once 30 seconds have passed since its first event. SMS sends are throttled per key. updateGroup,
 * removeGroup and stop remove workers from the map and signal them to end, so the next event for
 * that group reloads its settings.
 */
package satis.mail;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import satis.clientfe.Event;
import satis.monitoringdata.GroupEmails;
import satis.monitoringdata.GroupSms;
import satis.monitoringdata.GroupTable;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.server.ServerHelper;
import satis.spectrum.sm.Format;

public class MailSenderImpl implements MailSender
{
  public static String[] severitys = new String[] {"","","","",""};
  

  /**
   * Maps a group name to its running worker. Every access in this class synchronizes on this map,
   * which also makes loading and registering a new worker atomic per group.
   */
  Map<String,SenderThread> sender=new HashMap<String,SenderThread>();
  
  /**
   * Returns at once, because the lookup and any database load run on a new thread per event. Two
   * quick calls for one group may therefore reach the worker in either order.
   */
  public void sendEmail(final String group, final Event e)
  {
    Thread t=new Thread(new Runnable()
    {
      public void run()
      {
        MailSenderImpl.this.sendEmail_0(group, e);
      }
    });
    t.start();
  }
  
  
   
  
  /**
   * Workers are created lazily on the first event for each group, so there is nothing to start
   * here.
   */
  public void start()
  {
   
  }
  
  
  public int getCount()
  {    
    return sender.size();
  }
  
  
  /**
   * Counts workers whose isStarted flag is still set, reading the map under its lock.
   */
  public int getActiveCount()
  {
    int c=0;
    synchronized(sender)
    {
       Iterator<SenderThread> it=sender.values().iterator();
       while(it.hasNext())
       {
         if(it.next().isStarted)
         {
           c++;
         }
       }
       
    }
    return c;
  }
  
  
  public String report()
  {
      StringBuilder b=new StringBuilder();
      synchronized(sender)
      {
         Iterator<SenderThread> it=sender.values().iterator();
         while(it.hasNext())
         {
           b.append(it.next().report());
           b.append("\r\n");
         }
         
      }
       
       return b.toString();
  }
  
  
  /**
   * Passing null takes the stop-all branch of updateGroup, which signals every worker and empties
   * the map.
   */
  public void stop()
  {
    updateGroup(null);
  }
  
  
  
  /**
   * A null group is ignored. If loadGroup returns null, the event is dropped and nothing is
   * cached, so the next event for that group queries the database again.
   */
  public void sendEmail_0(String group,Event e)
  {
    if(group!=null)
    {
      synchronized(sender)
      {
        SenderThread t=sender.get(group);
        if(t!=null)
        {
          t.addEvent(e);
        }
        else
        {
          t=loadGroup(group);
          if(t!=null)
          {
            Thread th=new Thread(t);
            // The flag is set before the thread starts so that run's while loop does not exit on
            // its first check.
            t.isStarted=true; 
            th.start();
            sender.put(group, t);
            t.addEvent(e);            
          }
        }
      }
    }
  }
  
  
  /**
   * Splits on ';' and keeps each token that parses as an integer, skipping the rest without error.
   * For example, "1;3;x;5" gives [1, 3, 5], and null or "" gives an empty list.
   */
  private List<Integer> parseSeveritys(String s)
  {
    List<Integer> se=new ArrayList<Integer>();
    if((s!=null)&&(s.length()>0))
     {
       String[] s1=s.split(";");
       for(String i1:s1)
       {
         try
         {
           se.add(new Integer(i1));
         }
         catch(Exception e){}
       }  
       return se; 
     }
    return se;
  }
  
  /**
   * Returns null when the group row is missing, when mail sending is not enabled for it, or when
   * any step fails. A group whose mail flag is off therefore gets no worker, even if its SMS flag
   * is on.
   */
  private SenderThread loadGroup(String group)
  {
    UserTransaction tx=null;
    SenderThread t=null;
    try
    {
      tx = ServerHelper.getUserTransaction();
      tx.begin();
      
      EntityManager m = ServerHelper.getPersistanceManager();
      GroupTable gt = m.find(GroupTable.class, group);
      if ((gt != null)&&(gt.getIsSendMail()!=null&&gt.getIsSendMail()))
      {
         
        t=new SenderThread();
        t.settings=new GroupSettings();
        t.settings.group=group;
        t.settings.sendEmail =gt.getIsSendMail()==null?false:gt.getIsSendMail();
        t.settings.sendSms=gt.getIsSendSms()==null?false:gt.getIsSendSms();
        t.settings.severitys=parseSeveritys(gt.getSeveritys());
        
        t.settings.mails=new ArrayList<GroupSettings.UserMail>();
        t.settings.smses=new ArrayList<GroupSettings.UserSms>();
        Set<GroupEmails> gm=gt.getGroupEmails();
        if((gm!=null)&&(gm.size()>0))
        {
          for(Iterator<GroupEmails> mails=gm.iterator();mails.hasNext();)
          {  
            GroupEmails g=mails.next();
              // Only active addresses are copied, so every stored UserMail and UserSms has active
              // set to true.
              if(g.isActive())
              {
                GroupSettings.UserMail um = new GroupSettings.UserMail();
                um.mail=g.getPk().getEmail();
                um.active=g.isActive();
                t.settings.mails.add(um);
              }
            } 
        }
        
        Set<GroupSms> gs=gt.getGroupSms();
        if((gs!=null)&&(gs.size()>0))
        {
          for(Iterator<GroupSms> smses=gs.iterator();smses.hasNext();)
          {  
            GroupSms g=smses.next();
              if(g.isActive())
              {
                GroupSettings.UserSms us = new GroupSettings.UserSms();
                us.sms=g.getPk().getSms();
                us.active=g.isActive();
                t.settings.smses.add(us);
              }
            } 
        }
     }
      // Commits whether or not a worker was built, because the transaction only reads.
      tx.commit();  
      return t;
    }
    catch(Exception e)
    {
      // On any failure the transaction is rolled back if it was obtained, and the method falls
      // through to return null.
      if(tx!=null)
      {
        try
        {
         tx.rollback();
        }
        catch(Exception e1)
        {
          e1.printStackTrace();
        }
      }
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * A null, empty or "_" name stops and removes every worker. Any other name affects only that
   * group, whose settings are reloaded from the database on its next event.
   */
  public void updateGroup(String groupName)
  {
    if((groupName==null)||(groupName.length()<1)||(groupName.equals("_")))
    {
      synchronized(sender)
      {
         Iterator<SenderThread> it=sender.values().iterator();
         while(it.hasNext())
         {
           it.next().stop();    
         }
         sender.clear();  
      }
      return;
    }    
    synchronized(sender)
    {
      SenderThread t=sender.remove(groupName);
      if(t!=null)
      {
        t.stop();
      }
    }
  }
  
  /**
   * Behaves like the named branch of updateGroup, but a null name is ignored instead of stopping
   * all groups.
   */
  public void removeGroup(String groupName)
  {
    if(groupName!=null)
    {
      synchronized(sender)
      {
        SenderThread t=sender.remove(groupName);
        if(t!=null)
        {
          t.stop();
       }
      }
    }
  }
  
  /**
   * Per-group worker. Other threads fill the events inbox through addEvent, and it is guarded by
   * its own monitor. The run loop moves those events into toSend and times each batch with
   * lastTime.
   */
  public class SenderThread implements Runnable
  {
    GroupSettings settings=null;
    
    List<Event> events=new ArrayList<Event>();
    boolean stoped=true;
    
    public boolean isStarted=false;
    
    
    public String report()
    {
      StringBuilder b = new StringBuilder("************");
      b.append(settings.group);
      b.append("********\r\n");
      b.append("event count " + toSend.size() + "\r\n");
      // Milliseconds left until the pending batch is due. When nothing is pending, lastTime is 0
      // and this prints a large negative number.
      b.append("send after " + (30000 - (System.currentTimeMillis() - lastTime)) + "\r\n");
      
      b.append("send email to:");
      for(GroupSettings.UserMail m:settings.mails)
      {
        b.append(m.mail);
        b.append(";");
      }
      b.append("send sms to:");
      for(GroupSettings.UserSms m:settings.smses)
      {
        b.append(m.sms);
        b.append(";");
      }
      b.append("\r\n************************\r\n");
      
      return b.toString();
    }
    
    /**
     * Accepts an event only if email or SMS is enabled and its severity is in the parsed list,
     * then notifies the run loop if it is waiting.
     */
    public void addEvent(Event e)
    {
      if((settings.sendEmail||settings.sendSms)&&(settings.getSeveritys().contains(e.getSeverity())))
      {
        synchronized(events)
        {
          events.add(e);
          events.notify();
        }
      }
    }
    
    /**
     * Clears the flag and wakes a waiting run loop so it exits at the next check. Any batch still
     * in toSend is not sent.
     */
    public void stop()
    {
      isStarted=false;
      synchronized(events)
      {
        events.notify();
      }
    }

    List<Event> toSend=new ArrayList<Event>();

    
    long lastTime=0;
    
    @Override
    public void run()
    {
      try
      {
      // Each pass drains the inbox into toSend, or waits up to 10 s when the inbox is empty. The
      // timer starts only when toSend was empty, so later events do not postpone the send. With a
      // first event at 0 s and more at 12 s, the batch goes out at the first check after 30 s, up
      // to about 40 s because of the wait.
      while(isStarted)
      {
        synchronized (events)
        {
          
          if (events.size() > 0)
          {          
            if(toSend.size() < 1)
            {
              lastTime=System.currentTimeMillis();
            }
            toSend.addAll(events);
            events.clear();
          }          
          else
          {
            try
            {
              events.wait(10000);
            }
            catch (Exception e1)
            {
              e1.printStackTrace();
            }
          }
        }

        // collected events are sent in one batch 30 s after the first one arrived
        if((toSend.size()>0)&&(System.currentTimeMillis()-lastTime>30000))
        {
          try
          {
            // Runs outside the events lock so that addEvent is not blocked while mail is sent. The
            // batch is cleared even if sending throws, so a failed batch is not sent again.
            sendMessages(toSend);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          
          toSend.clear();
          lastTime=0;
        }        
        
      }
      }
      catch (Exception e1)
      {
        e1.printStackTrace();
      }
    }


    /**
     * Last SMS send time per event key, kept separately for open and clear events so a recent
     * alarm SMS does not hold back the matching clear SMS.
     */
    Map<String, Long> lastSendOpenSmsTimes = new ConcurrentHashMap<String, Long>();
    Map<String, Long> lastSendCloseSmsTimes = new ConcurrentHashMap<String, Long>();


    /**
     * Every event goes into exactly one email list, open or close. Only events that pass the
     * per-key SMS throttle also go into an SMS list.
     */
    public void sendMessages(List<Event> events)
    {
      List<Event> open=new ArrayList<Event>();
      List<Event> close=new ArrayList<Event>();
      
      List<Event> openSms=new ArrayList<Event>();
      List<Event> closeSms=new ArrayList<Event>();

      long time = System.currentTimeMillis();

      

      // Defaults to 300000 ms. The sms.send.timeout property, read as milliseconds, replaces the
      // default when it parses as an integer.
      long defaultSmsTimeout = 5*60000;//5min

      try
      {
        defaultSmsTimeout = Integer.parseInt(System.getProperty("sms.send.timeout"));
      }
      catch (Exception e)
      {
      }


      EntityManager manager = ServerHelper.getPersistanceManager();

      for(Event e:events)
      {
        // An event counts as open when it is an alarm with severity 0 or higher and its time-down
        // is null or 0. Every other event counts as a clear.
        boolean openEvent = e.isAlarm() && (e.getSeverity() >= 0 ) & (e.getTimeDown() == null || e.getTimeDown() == 0L);
        Map<String, Long> lastSendSmsTimes = openEvent ? lastSendOpenSmsTimes : lastSendCloseSmsTimes;
        List<Event> sms = openEvent ? openSms : closeSms;
        if (openEvent)
        {
          open.add(e);

        }
        
        else
        {
          close.add(e);
        }


        if(settings.sendSms)
        {
          String key =((e.getStatus()+e.getNodeID().longValue())+e.getParamName());
          Long lastSendTime = lastSendSmsTimes.get(key);
          if(lastSendTime == null)
          {
            lastSendTime = 0L;
          }

          Long smsTimeout = defaultSmsTimeout;

          try
          {
            // A per-node smsTimeout row, in seconds, overrides the default. For example, "120"
            // becomes 120000 ms. A missing row or a non-numeric value keeps the default.
            SystemConf param = manager.find(SystemConf.class, new SystemConfPK(e.getNodeID(),"smsTimeout"));

            smsTimeout = 1000L * Integer.parseInt(param.getValue());

          }
          catch (Exception ex){}

          // If the last send was 200000 ms ago and the timeout is 300000, the SMS is suppressed
          // and the stored time stays unchanged. A key never sent before has a stored time of 0,
          // so it always passes.
          long smsDt = time-lastSendTime;

          if(lastSendTime == null ||  smsDt > smsTimeout )
          {

            lastSendSmsTimes.put(key, time);
            sms.add(e);

          }
        }
       


      }


      // Alarms and clears go out as separate HTML messages to the active addresses, and a message
      // is sent only when its list is non-empty.
      if(settings.sendEmail)
      {
        List<String> m=new ArrayList<String>();
        for(GroupSettings.UserMail u:settings.mails)
        {
          if(u.active)
          {
            m.add(u.mail);
          }
        }
        SendMail s=new SendMail();
        if(open.size()>0)
        {
          s.sendMail(createText(open),"Monitoring alarms",m);
        }

        if(close.size()>0)
        {
          s.sendMail(createText(close),"Monitoring clear events",m);
        }
      }
     
      
      if(settings.sendSms)
      {
        List<String> m = new ArrayList<String>();

        for (GroupSettings.UserSms u : settings.smses)
        {
          if(u.active)
          {
            m.add(u.sms);
          }
        }

        SendSms s=new SendSms();
        if(openSms.size()>0)
        {
          // The subject lines come from the sms.subject.open and sms.subject.close system
          // properties.
          s.sendSms(createPlainText(openSms),System.getProperty("sms.subject.open"),m);
        }

        if(closeSms.size()>0)
        {
          s.sendSms(createPlainText(closeSms),System.getProperty("sms.subject.close"),m);
        }
        
      }
      
    }
    
    public String createText(List<Event> toSend)
    {
      EventTableModel model = new EventTableModel(toSend);

      return saveTableToHTML(new EventsOutputModel(model));
    }

    /**
     * Builds one line per event with the logical name, the message and a word for its state, where
     * only a null time-down counts as active. The double arrow markers are replaced before the
     * single ones, so "▼▼" becomes " lowest" rather than " low▼".
     */
    public String createPlainText(List<Event> toSend)
    {
      StringBuffer s=new StringBuffer();
      for(Event event:toSend)
      {
        if(s.length()>0)
        {
          s.append("\n");
        }
        String msg=event.getMessage();
        msg=msg.replaceFirst("▼▼"," lowest");
        msg=msg.replaceFirst("▼"," low");
        msg=msg.replaceFirst("▲▲"," highest");
        msg=msg.replaceFirst("▲"," high");
          
        s.append(event.getLogicalName());
        s.append(" ");
        s.append(msg);
        s.append(" ");
        s.append(event.getTimeDown()==null?"active":"cleared");
      }
      return s.toString();
    }
    
    
    /**
     * Strips the HTML_PREFIX and HTML_POSTFIX wrapper from a cell value so it can sit inside a
     * table cell, and turns null into an empty string.
     */
    private String checkOutputValue(String value)
    {
      if(value!=null)
      {
        if(value.startsWith(HTML_PREFIX))
        {
          value=value.substring(HTML_PREFIX.length());
        }
        if(value.endsWith(HTML_POSTFIX))
        {
          value=value.substring(0, value.length()-HTML_POSTFIX.length());
        }
      }
      else
      {
        value="";
      }
      return value;
    }


    /**
     * Writes a header row from the column names, then one row per model row. Each cell's
     * background comes from the model color, and the text turns white when that color is dark.
     */
    public String saveTableToHTML(EventsOutputModel model)
    {
      StringBuffer s=new StringBuffer();

      s.append("<HTML><head><meta http-equiv=''Content-Type'' content='text/html; charset=utf-8'/></head><BODY>\r\n");


      String tableName = model.getTableName();

      if(tableName != null && tableName.length() > 0 )
      {
        s.append("  <title>" + tableName + "</title>\r\n");
        s.append("  <center>" + tableName + "</center>\r\n");
      }


      s.append("  <table border=0 cellspacing=1 cellpadding=0 summary='Table'>\r\n");


       

      s.append("    <tr bgcolor='#888888'>\r\n");
      

      for (int i = 0; i < model.getColumnCount(); i++)
      {        
          {
            s.append("      <th align=center><code>" + model.getColumnName(i) + "</code>\r\n");
          }

      }


      for (int i = 0; i < model.getRowCount(); i++)
      {
        
        s.append("    <tr bgcolor='#dddddd'>\r\n");
                

        for (int j = 0; j < model.getColumnCount(); j++)
        {
          

          {
            s.append("      <td align=" + model.getAlignment(i, j) + " bgcolor='#" + getHTMLColor(model.getBColor(i, j)) + "'><code>");
            
            Color c = model.getBColor(i,j);

            // white text on dark cell backgrounds
            boolean changeForeground = c.getRed() * 3 / 4 + c.getGreen() + c.getBlue() * 3 / 4 < 255;

            if(changeForeground)
            {
              s.append("<font color='#ffffff'>");
            }
              
            String value = "";

            {

              // Asks the model for the value in its "html" form and unwraps it with
              // checkOutputValue.
              Object o = checkOutputValue(model.getValue("html", i, j));

              if (o != null)
              {
                value = o.toString();
              }

              try
              {
                value = new String(value.getBytes("utf-8"),"utf-8");
              }
              catch (UnsupportedEncodingException e)
              {
              }

            }

            s.append(value);
            
            if(changeForeground)
            {
              s.append("</font>");
            }
            
            s.append("</code>\r\n");            

          }

        }
      }

      s.append("</table>\r\n");

      // Closes the body and document opened at the top of the page.
      s.append(HTML_POSTFIX);
      return s.toString();
    }
  }
  
  
  
   
    /**
     * Wrapper markers that checkOutputValue strips from cell values. saveTableToHTML also uses the
     * postfix to close its page.
     */
    private static final String HTML_PREFIX = "<HTML><BODY>";
    private static final String HTML_POSTFIX = "</BODY></HTML>";

  
  private static Format colorFormat = new Format("%02X");
  
  /**
   * Formats red, green and blue with the "%02X" pattern, in that order. For a color that is not
   * fully opaque, the alpha channel is formatted the same way and put in front.
   */
  public static String getHTMLColor(Color c)
  {
    String color = colorFormat.form(c.getRed()) + colorFormat.form(c.getGreen()) + colorFormat.form(c.getBlue());

    if (c.getAlpha() != 255)
    {
      color = colorFormat.form(c.getAlpha()) + color;
    }

    return color;
  }
}
