/*
 * Receives measured spectra over HTTP and analyses them in the background against stored band,
 * section and transponder settings. doPost reads a body of packed little-endian samples plus query
 * parameters, signalParser turns it into frequency and level arrays, and the request is answered
 * at once while an AnalizeThread takes the arrays. Threads wait on the static lock, which also
 * guards the shared statistics, until fewer than ten analyses run; analize then opens a connection
 * and analizeSpectrum fits noise, stores spectrum and mask, finds hindrances, runs analyzeCarriers
 * and sends the resulting events. doGet serves those statistics or stack dumps of running threads.
 */
package satis.spectrum.sm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.management.ObjectName;
import javax.persistence.Query;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.faultmanagement.PreEvent;
import satis.locale.LCL;
import satis.monitoringdata.PollingParam;
import satis.redirector.TopicRedirectProxy;
import satis.server.ClusterHelper;
import satis.server.ServerHelper;
import satis.xmlconf.Datas;
import satis.xmlconf.MainModule;
import satis.xmlconf.PollModule;
import satis.xmlconf.XMLSystemConf;

/**
 * Instance state is only the content type and the mediator; per-request data travels in
 * parameters, AnalizeThread fields and an AnalizeContext, while counters and maps are static and
 * shared by every analysis thread.
 */
public class SpectrumServlet extends HttpServlet 
{
    private static Logger log = Logger.getLogger(SpectrumServlet.class);
    /**
     * Passed as the debug flag to the LOG calls of doPost and to each AnalizeThread, so while it
     * is true every step of every analysis prints to standard output.
     */
    private static boolean DEBUG = true;

    /**
     * Values of the band's hindrance Active setting: band-level search in analizeSpectrum runs for
     * HINDR_ACTIVE or HINDR_BAND_ACTIVE, per-carrier control in analyzeCarrier for HINDR_ACTIVE or
     * HINDR_CARRIERS_ACTIVE, and HINDR_NOT_ACTIVE turns both off.
     */
    public static final int HINDR_ACTIVE = 0, HINDR_NOT_ACTIVE = 1;
    public static final int HINDR_BAND_ACTIVE = 2, HINDR_CARRIERS_ACTIVE = 3;
    
    /**
     * Run classes in findHindrances; NO_HINDRANCE and SIGNAL_RISED also serve as the 0 and 1 of
     * the band's noise and hindrance status bits when those are compared.
     */
    private static final int NO_HINDRANCE = 0, SIGNAL_RISED = 1, SIGNAL_LOWERED = 2;

    public static final String YES = "yes"; 
    
    /**
     * Localized labels for event messages; doPost reloads them from LCL on every request, so
     * analysis threads read whatever the latest request stored.
     */
    private static String HINDRANCE, HINDRANCES, NOISE, SPECTRUM, SIGNAL, ERROR_RATE, CARRIER_WIDTH, CARREIR_FREQ; 
    /**
     * Never assigned in this class, so every event built with APP_SERVER passes null in that
     * position.
     */
    private static String APP_SERVER = null;
    private static String COUNT, CHANGE, NORMAL, OUT_OF_RANGE, SAVED, FREQ, WIDTH, KHZ, DBM;
        
    /**
     * List-style Active values of carrier poll parameters; analyzeCarrier queues a parameter's
     * polldata rows unless its Active equals NOT_ACTIVE__LIST.
     */
    private static final String ACTIVE__LIST = "0"; 
    private static final String NOT_ACTIVE__LIST = "1"; 
    private static final String ACTIVE_NO_ALARMS__LIST = "2"; 

    /**
     * Checkbox values. In this class a setting equal to NOT_ACTIVE__CHECKBOX ("0") is what enables
     * a check, as for transponder and band noise and hindrance control and carrier hindrance
     * control; the band-level issavespectrum flags also compare with NOT_ACTIVE__CHECKBOX, while
     * carrier issavespectrum flags compare with ACTIVE__CHECKBOX.
     */
    private static final String ACTIVE__CHECKBOX = "1"; 
    private static final String NOT_ACTIVE__CHECKBOX = "0";
    
    /**
     * Built with the pattern %.1f and used for every number placed into event messages and
     * last_polldata or polldata values.
     */
    private static final Format f1f = new Format("%.1f");
    /**
     * Attempt count both for running analizeSpectrum and for closing the connection in analize.
     */
    private static final int MAX_HOPES = 2;

    private String CONTENT_TYPE = "text/html; charset=windows-1251;";
    
    /**
     * One mediator for every database read and write of this servlet; all analysis threads use it
     * through the same servlet instance.
     */
    private DBMediator mediator = DBMediatorAbstract.getInstance();
    
  public void init() throws ServletException 
  {
    super.init();
  }
  
  public void destroy() 
  {
    super.destroy();
  }
  
  /**
   * Diagnostics only: stat=1 prints getStatistics, stat=2 prints getThreadDump, any other non-null
   * value prints nothing, and a request without stat gets a fixed marker text.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
  {
    response.setContentType(CONTENT_TYPE);
    PrintWriter out = response.getWriter();
    String stat = request.getParameter( "stat" );
    if (stat != null )
    {
      if ( stat.equals( "1" ))
      {
        out.print(getStatistics());
      }else
      if ( stat.equals( "2" ))
      {
        out.print(getThreadDump());
      }      
    }else out.print("GET METHOD");
    
  }
  
    
  /**
   * Returns as soon as the request is parsed: the reply is "OK" or the newline-separated problems
   * met while parsing, and the result of the analysis never reaches the caller. Problems with
   * parameters are collected rather than aborting, except a negative content length or a body
   * starting with "ERROR: ", which end the request at once.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
  {
      LOG("--------- SPECTRUM SERVLET ---------",DEBUG);

      // Labels are kept in static fields on each request because analysis threads, which have no
      // request of their own, build their event messages from them.
      HINDRANCE = LCL.get("spectrum.hindrance","Помеха");
      HINDRANCES = LCL.get("spectrum.hindrances","Помехи");
      NOISE = LCL.get("spectrum.noise","Шум");
      SPECTRUM = LCL.get("spectrum.spectrum","Спектр");
      SIGNAL = LCL.get("spectrum.signal","C+N/N");
      ERROR_RATE = LCL.get("spectrum.errorrate","Error Rate");
      CARRIER_WIDTH = LCL.get("spectrum.carrierwidth","Ширина");
      CARREIR_FREQ = LCL.get("spectrum.carrierfreq","Частота");
      SAVED = LCL.get("spectrum.saved","<I>[Сохранено]</I>");
      COUNT = LCL.get("spectrum.count","кол-во");
      CHANGE = LCL.get("spectrum.change","изменение");
      NORMAL = LCL.get("spectrum.normal","В норме");
      OUT_OF_RANGE = LCL.get("spectrum.outofrange","Превышение порога");
      FREQ = LCL.get("spectrum.freq","частота");
      WIDTH = LCL.get("spectrum.width","ширина");
      
      KHZ = LCL.get("dimension.khz","кГц");
      DBM = LCL.get("dimension.db","дБ");

      String status = "";
      
      response.setContentType(CONTENT_TYPE);
      PrintWriter out = response.getWriter();
      // The caller's address becomes the event source name, as url + "/spectrum" in sendEvents.
      String url = request.getRemoteAddr();

      LOG("url: " + url,DEBUG);
      LOG("request length: " + request.getContentLength(),DEBUG);

      // A negative length means the container doesn't know the body length; the read loop below is
      // bounded by that length, so such a request is refused.
      if (request.getContentLength() < 0)
      {
        status = "ERROR: negative content length";
        LOG(status,DEBUG);
        out.println(status);
        return;
      }
      
      int contentLength = request.getContentLength();
      ByteArrayOutputStream received = new ByteArrayOutputStream();
      try 
      {
        int len;
        int off = 0;
        byte[] chunk = new byte[1024];
        ServletInputStream is = request.getInputStream();
        // Reads at most contentLength bytes in chunks of up to 1024, stopping early if the stream
        // ends; a short body leaves fewer bytes, which signalParser then sees as a different point
        // count.
        while (off < contentLength 
               && (len = is.read(chunk, 0, Math.min(chunk.length, contentLength - off))) >= 0) 
        {
            received.write(chunk, 0, len);
            off+=len;
        }
        byte[] body = received.toByteArray();
        // A body beginning with the seven characters "ERROR: " is an error report from the sender;
        // it is echoed back and no analysis starts.
        if ((body.length >= 7) 
            && (((char) body[0]) == 'E') && (((char) body[1]) == 'R')
            && (((char) body[2]) == 'R') && (((char) body[3]) == 'O')
            && (((char) body[4]) == 'R') && (((char) body[5]) == ':')
            && (((char) body[6]) == ' '))
        {
          // Escapes &, < and > so the sender's text shows as plain text in HTML; & is replaced
          // first so the entities added afterwards are not escaped twice.
          status = "ERROR: " + new String(body).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
          LOG(status,DEBUG);
          out.println(status);
          return;
        }
      }
      catch (Exception exc) 
      {
        // A read failure is only noted; parsing continues with whatever bytes arrived before it.
        status += "Bad spectrum\n";
      }
      // spectr holds what arrived, possibly nothing; an empty body gives the "points count < 1"
      // message from signalParser when both frequencies are valid.
      byte[] spectr = received.toByteArray();

      boolean debug = DEBUG;

      // кол-во точек
      int points = -1;
      String pointsAttr = request.getParameter("points");
      if (pointsAttr != null) 
      {
        try 
        {
          // Parsed as a double then truncated, so "1024.0" is accepted as 1024; a bad value keeps
          // -1, which turns off the point count check in signalParser.
          points = (int) Double.parseDouble(pointsAttr);
        }
        catch (NumberFormatException exc) {}
      }
      
      // Clamped to 8..32, but signalParser only tells 32 (four bytes per point) from every other
      // value (two bytes per point), so 8 also reads two bytes.
      int bits = 32;
      String bitsAttr = request.getParameter("bits");
      if (bitsAttr != null) 
      {
        try 
        {
          bits = (int) Double.parseDouble(bitsAttr);
          if (bits > 32) bits = 32; else
          if (bits < 8) bits = 8;
        }
        catch (NumberFormatException exc) {}
      }

      // контрольная сумма спектра
      int checkSum = -1;
      String checksumAttr = request.getParameter("checkSum");
      if (checksumAttr != null) 
      {
        try 
        {
          // A missing or bad value keeps -1, which turns off the checksum test in signalParser.
          checkSum = (int) Double.parseDouble(checksumAttr);
        }
        catch (NumberFormatException exc) {}
      }
      
      // начальная частота
      double minF = -Double.MAX_VALUE;
      // The defaults are negative, so a missing or bad minf or maxf makes the check below skip
      // parsing.
      String minFrAttr = request.getParameter("minf");
      if (minFrAttr == null) 
      {
        minFrAttr = "";
        status += "Null min freq\n";
      } 
      else 
      {
        try 
        {
          minF = Double.parseDouble(minFrAttr);
        } 
        catch (Exception exc) 
        {
          status += "Bad format for min freq\n";
        }
      }
      
      // конечная частота
      double maxF = -Double.MAX_VALUE;
      String maxFrAttr = request.getParameter("maxf");
      if (maxFrAttr == null) 
      {
        maxFrAttr = "";
        status += "Null max freq\n";
      } 
      else 
      {
        try 
        {
          maxF = Double.parseDouble(maxFrAttr);
        } 
        catch (Exception exc) 
        {
          status += "Bad format for max freq\n";
        }
      }
      
      // идентификатор полосы
      Long objectBandID = null;
      String bandIDAttr = request.getParameter("bandid");
      if (bandIDAttr == null) 
      {
        bandIDAttr = "";
        status += "Null BandID\n";
      } 
      else 
      {
        try 
        {
          // Truncated to long, so "42.9" gives band 42; a missing or bad value leaves null and no
          // analysis is started.
          objectBandID = (long) Double.parseDouble(bandIDAttr);
        } 
        catch (Exception exc) 
        {
          status += "Bad format for BandID\n";
        }
      }
      
      LOG("bandid="+objectBandID+", points="+points+", bits per point="+bits+", check sum="+checkSum+", min freq="+minF+", max freq="+maxF, debug);
      
      // время снятия спектра
      long time = -1;
      String timeAttr = request.getParameter("time");
      if (timeAttr == null) 
      {
        timeAttr = "";
        status += "Null Time\n";
      } 
      else 
      {
        try 
        {
          // The parameter is in seconds and becomes milliseconds, the fraction being dropped
          // before multiplying: "12.7" gives 12000. A missing or bad value stays -1 and no
          // analysis is started.
          time = 1000 * (long)Double.parseDouble(timeAttr);
        }
        catch (Exception exc) 
        {
          status += "Bad format for time\n";
        }
      }
      
      // тип
      String type = request.getParameter("type");
      if (type == null) 
      {
        type = "";
        type += "Null Type\n";
      }

      // signalParser fills m.freq and m.sign and clears both on a checksum mismatch; the thread
      // below starts only when both arrays are present.
      Massive m = new Massive();
      if (spectr != null && (minF >= 0 && maxF >= 0))
      {
          String parseStatus = signalParser(spectr, bits, points, minF, maxF, checkSum, m);
          if (parseStatus.length() > 0) status += parseStatus + "\n";
      }
      
      double freq[] = m.freq;
      double sign[] = m.sign;
      
      LOG("Request: Object BID=" + objectBandID + ", time=" + time+", points="+(freq != null ? freq.length : -1), debug);

      // Analysis runs on its own thread so the reply doesn't wait for database work; this method
      // returns right after start().
      if (freq != null && sign != null && (objectBandID != null) && (time >= 0))
      {
          AnalizeThread at = new AnalizeThread(objectBandID, freq, sign, time, url, debug);
          at.start();
      }
      else 
      {
          status += "Data can't be parsed\n";
      }
      
      if (status.length() == 0) status = "OK";
      
      LOG("Return status: " + status,debug);
      
      out.println(status);
  }

  /**
   * Number of analyses past the waiting stage; changed only under lock in AnalizeThread.run and
   * held below THREADS_THRESHOLD by its wait loop.
   */
  public static int threadsCount = 0;  
  private static final int THREADS_THRESHOLD = 10;  
  /**
   * Five minutes in milliseconds, compared with a wait total that grows by 3000 per wait call
   * rather than by measured time.
   */
  private static final long WAIT_THRESHOLD =  5 * 60 * 1000; 
  /**
   * Guards every static counter, map and activeThread, and is the monitor on which waiting
   * AnalizeThreads sleep and are notified.
   */
  private static final Object lock = new Object();
  
  /**
   * Connections opened by analize and not yet closed successfully, and failures to set the
   * isolation level on them.
   */
  private static int connectioncount = 0;
  private static int connectionerrorcount = 0;
  /**
   * Per-band statistics keyed by band id: duration of the last analysis, gap between the last two
   * arrivals, and start time of the last arrival.
   */
  public static Map<Long,Long> timeForBand = new HashMap<Long,Long>();
  public static Map<Long,Long> timeBeetwenBand = new HashMap<Long,Long>();
  public static Map<Long,Long> lastBandTime = new HashMap<Long,Long>();
  
  /**
   * Per-band totals: finished analyses and their summed durations, whose quotient getStatistics
   * shows as the average, and spectra dropped after waiting too long.
   */
  public static Map<Long,Long> bandCount = new HashMap<Long,Long>();
  public static Map<Long,Long> bandAlltime = new HashMap<Long,Long>();
  public static Map<Long,Long> skipCount = new HashMap<Long,Long>();
  /**
   * allSkipCount sums skipCount over all bands; waiteCount is the number of threads currently
   * inside the waiting section of run.
   */
  public static long allSkipCount=0;
  public static long waiteCount=0;
  
  /**
   * Threads registered at the start of run and removed when they skip or finish; getThreadDump
   * prints their stacks.
   */
  public static List<Thread> activeThread = new ArrayList<Thread>();
  
  /**
   * Builds an HTML list with the current stack of each registered analysis thread, one frame per
   * line, holding lock the whole time so no thread can register or leave meanwhile; a failure
   * reading one stack is swallowed and leaves that entry empty.
   */
  public static String getThreadDump()
  {
      StringBuffer buffer = new StringBuffer();
      
      synchronized(lock)
      {
        for(int i=0;i < activeThread.size();i++)
        {
          buffer.append(Integer.toString(i+1));
          buffer.append('.');
          buffer.append("<br>");
          
          Thread t = activeThread.get(i);
          try
          {
              StackTraceElement  stack[] = null;
              
              stack = t.getStackTrace();
              if (stack!=null)
              for(int j = 0; j < stack.length;j++)
              {
                StackTraceElement e =  stack[j];
                buffer.append(e.toString());
                buffer.append("<br>");
              }
           }
           catch(Exception e){};
          
          buffer.append("<br>");
          buffer.append("-------------------------------");
        }          
      }
      
      
      return buffer.toString();
      
  }
  
  /**
   * Returns an HTML summary of the global counters followed by one block per band. Bands are taken
   * from timeBeetwenBand, which gets an entry only on a band's second arrival, so a band seen once
   * is not listed. The average is bandAlltime divided by bandCount in whole milliseconds: three
   * runs totalling 1000 ms show 333.
   */
  public static String getStatistics()
  {
      StringBuffer buffer = new StringBuffer();
      synchronized(lock)
      {
          Iterator<Long> it = timeBeetwenBand.keySet().iterator();
          int index=1;
          
          buffer.append(("Connection count = " + connectioncount));
          buffer.append("<br>");
          
          buffer.append(("Connection error count = " + connectionerrorcount));
          buffer.append("<br>");

          buffer.append(("Active Thread count = " + threadsCount));
          buffer.append("<br>");

          buffer.append(("Wait Thread count = " + waiteCount));
          buffer.append("<br>");

          buffer.append(("All skip count = " + allSkipCount));
          buffer.append("<br>");
          
          while (it.hasNext())
          {
            Long band = it.next();
            
            buffer.append(Integer.toString(index));
            buffer.append(" .Band ");
            buffer.append(Long.toString(band));
            buffer.append("<br>");
            
            buffer.append("Time between band = ");
            Long value = timeBeetwenBand.get(band);
            if (value!=null)buffer.append(value.toString());
            buffer.append("<br>");

            buffer.append("Time for calculate = ");
            value = timeForBand.get(band);
            if (value!=null)buffer.append(value.toString());
            buffer.append("<br>");

            buffer.append("Avr time for calculate = ");
            value = bandCount.get(band);
            Long value1 = bandAlltime.get(band);
            if (value!=null &&  value1!=null)
            {
               // bandCount starts at 1 when first stored and only grows, so this division never
               // meets zero.
               long avr = value1.longValue()/value.longValue();
               buffer.append(Long.toString(avr));
                
            }
            buffer.append("<br>");
            
            buffer.append("Skip count = ");
            value = skipCount.get(band);
            if (value!=null)buffer.append(value.toString());
            buffer.append("<br>");
            
            buffer.append("Last  = ");
            value = lastBandTime.get(band);
            if (value!=null)
            {
                Date dT = new Date(value.longValue());
                // Timestamps are formatted in the JVM's default time zone.
                SimpleDateFormat simp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");            
                buffer.append(simp.format(dT));
            }
            buffer.append("<br>");
            
            buffer.append("-------------------------------");
            buffer.append("<br>");
            index++;
          }
      }
      
      return buffer.toString();
  }
    
  /**
   * Thread name shown in dumps: "AnalizeThread " plus the band id when present and the current
   * time, as in "AnalizeThread 42 startTime=...".
   */
  static String getExtendedName(Long objectBandID)
  {
      String name = "AnalizeThread ";
      if (objectBandID!=null)name = name + objectBandID;
      Date dT = new Date(System.currentTimeMillis());
      SimpleDateFormat simp = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");            
      name =  name + " startTime=" + simp.format(dT);
      
      
      
      return name;
  }
    
    /**
     * Inner thread class, so run can call the servlet's analize; it carries one parsed spectrum
     * and is started once per accepted POST.
     */
    class AnalizeThread extends Thread
    {
        private Long objectBandID;
        private double freq[], sign[];
        private long time;
        private String url;
        private boolean debug;
        
        public AnalizeThread(Long objectBandID, double freq[], double sign[], long time, String url, boolean debug)
        {
            super(getExtendedName(objectBandID));

            this.objectBandID = objectBandID;
            this.freq = freq;
            this.sign = sign;
            this.time = time;
            this.url = url;
            this.debug = debug;
        }
        
        /**
         * Three phases: register and update arrival statistics, wait under lock until fewer than
         * THREADS_THRESHOLD analyses run, then analyse outside the lock and record timing in
         * finally. Exceptions from analize are printed, never rethrown, so the thread always
         * reaches the bookkeeping.
         */
        public void run()
        {
            Thread current = Thread.currentThread();
            long start = 0, stop=0;
            synchronized (lock) 
            {
                activeThread.add(current);
                start = System.currentTimeMillis();
                // Arrival gap: if band 42 last arrived at 10000 ms and now at 70000 ms,
                // timeBeetwenBand for 42 becomes 60000; the first arrival only sets lastBandTime.
                Long prev = lastBandTime.get(objectBandID );
                if (prev!=null)
                {
                   long delta = start - prev.longValue();
                   timeBeetwenBand.put(objectBandID, new Long(delta));
                }
                lastBandTime.put(objectBandID, new Long(start));
            
                long waitTime = 0;
                waiteCount++;
                
                // lock.wait releases the lock, so other threads can finish, lower threadsCount and
                // notify. waitTime counts wait calls, not elapsed time: the skip happens at the
                // check after 101 waits (303000 > 300000), which comes sooner in real time when
                // notifications wake the thread before its 3 seconds pass.
                while (threadsCount >= THREADS_THRESHOLD)
                {
                  if (waitTime > WAIT_THRESHOLD)
                  {
                    // пропускаем спектр
                      long count = 1;
                      Long   ct = skipCount.get(objectBandID);
                      if (ct!=null) 
                      {
                        count = ct.longValue() + 1;
                      }
                      skipCount.put(objectBandID,new Long(count));
                      allSkipCount++;
                
                    LOG("skip data for band on timeout bandid=" + objectBandID,debug);
                    // A skipped thread undoes its waiting registration and leaves without touching
                    // threadsCount, which it never raised.
                    waiteCount--;
                    activeThread.remove(current);
                    return; //пропускаем спектр
                  }
                
                  try{ 
                    lock.wait(3000);
                  }catch(Exception exc)
                  {
                     exc.printStackTrace();
                  }
                  waitTime +=3000;
                }
                waiteCount--;
                // Taking a slot here is paired with the decrement in the finally block below,
                // which always runs.
                threadsCount++;
            }  
            try
            {
              // start is reset so timeForBand measures only the analysis, not the waiting.
              start = System.currentTimeMillis();
              analize(objectBandID, freq, sign, time, url, debug);
            }           
            catch(Exception exc)
            {
                 exc.printStackTrace();
            }
            finally
            {
                // Bookkeeping example: two earlier runs totalling 800 ms and this one of 400 ms
                // leave bandCount at 3 and bandAlltime at 1200.
                stop = System.currentTimeMillis();
                synchronized (lock) 
                {
                    activeThread.remove(current);
                    threadsCount--;
                    long delta = stop - start;
                    timeForBand.put(objectBandID,new Long(delta));
                    long count = 1;
                    Long   ct = bandCount.get(objectBandID);
                    if (ct!=null) count+=ct.longValue();
                    bandCount.put(objectBandID,new Long(count));
                    
                    ct = bandAlltime.get(objectBandID);
                    if (ct!=null) delta+=ct.longValue();
                    bandAlltime.put(objectBandID,new Long(delta));
                    
                    // notify wakes only one waiting thread; any others wake on their 3-second
                    // timeout.
                    lock.notify();
                }  
            }            
        }
    }

  /**
   * Owns the connection for one analysis: gets it, sets READ_COMMITTED and auto-commit, runs
   * analizeSpectrum up to MAX_HOPES times with a one-second pause after each failure, and always
   * tries to close it. Exceptions are printed and not rethrown, so the calling thread sees no
   * failure.
   */
  public void analize(Long objectBandID, double freq[], double sign[], long time, String url, boolean debug) throws Exception
  {
      Connection conn = null;
      
      Exception reason = null;
      
      try
      {
        synchronized (lock) {connectioncount++;}
        conn = ServerHelper.getConnection();
        try
        {
            // If the isolation level cannot be set, the failure is counted, a rollback is tried,
            // and the exception goes to the outer handler, which skips analysis; the connection is
            // still closed in finally.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        }            
        catch(Exception e)
        {
            synchronized (lock) {connectionerrorcount++;}
            try
            {
              conn.rollback();
            }catch(Exception e1)
            {
              e1.printStackTrace();
            }              
            throw e;
        }
        conn.setAutoCommit(true);
        LOG("Connection is OK, AutoCommit=" + conn.getAutoCommit(),debug);
        
        // При ошибке анализ повторяется
        int trying = 0;
        // Exceptions raised inside the main try block of analizeSpectrum are caught there, so only
        // one escaping it leads to another attempt, at most MAX_HOPES in total.
        while (trying<MAX_HOPES)
        {
            try
            {
              analizeSpectrum(conn, objectBandID, freq, sign, time, url, debug);
              return; // все хорошо
            }
            catch(Exception exc)
            {
              exc.printStackTrace();
              try
              {
                Thread.currentThread().sleep(1000);
              }catch(Exception exc1)
              {
                 exc1.printStackTrace();
              }
            }
            trying++;
        } 
      }
      catch(Exception exc)
      {
         exc.printStackTrace();
         reason = exc;
      }
      finally
      {
         // Closing is retried as well, up to MAX_HOPES times with a one-second pause;
         // connectioncount drops only on a close that succeeds.
         if (conn != null) 
         {
            int trying = 0;
            while (trying<MAX_HOPES)
            {
                try 
                {
                    conn.close();
                    LOG("Connection: CLOSED",debug);
                    synchronized (lock) { connectioncount--;}
                    break;
                } catch (Exception exc) 
                {
                      exc.printStackTrace();
                      try
                      {
                        Thread.currentThread().sleep(1000);
                      }catch(Exception exc1)
                      {
                         exc1.printStackTrace();
                      }
                }
                trying++;
            }      
         }
         
        LOG("-----------------------------------",debug);
        LOG("",debug);
        LOG("",debug);
      }
  }
  
  /**
   * Looks up the polling parameter of the given kind, such as "noise-level" or "hindrance", for an
   * object through the named JPA query and returns the first match's node id, or null when nothing
   * matches or the query fails; that id becomes the sender of band-level status events.
   */
  public Long getPollingParamId(Long objectId, String paramName)
  {
      Query query = ServerHelper.getPersistanceManager().createNamedQuery("PollingParam.findParamByObjectIDAndType");
      query.setParameter("objectID", objectId); 
      query.setParameter("paramName", paramName); 
      
      List<PollingParam> pollParams;
      try 
      {
          pollParams = query.getResultList();
          if (pollParams != null && pollParams.size() > 0) return pollParams.get(0).getNodeID();
      } catch (RuntimeException e) 
      {
           e.printStackTrace();
      }
      return null;
  }
  
  /**
   * Analyses one spectrum of band objectBandId in this order: resolve band, section, teleport and
   * transponder and read their settings; model the noise; pick the mask; store spectrum and mask;
   * find band-level hindrances; analyse carriers; turn status changes into events; write the
   * band's status and noise back; save a fault spectrum if any check asked for it; publish a
   * SpectrumEvent; hand the events to the event pool. Any exception from the main body is printed
   * and ends the analysis without rethrowing; steps with their own handlers continue past their
   * failures.
   */
  public void analizeSpectrum(Connection conn, Long objectBandId, double freq[], double sign[], long time, String url, boolean debug) throws Exception
  {
    long timeBegin = System.currentTimeMillis();    
    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();

    // контекст анализа
    AnalizeContext analizeCtx = new AnalizeContext();
    analizeCtx.conn = conn;
    analizeCtx.data = new SpectrumDataContainer();
    analizeCtx.events = new Vector<PreEvent>();
    analizeCtx.freq = freq;
    analizeCtx.sign = sign;
    analizeCtx.pointsCount = freq.length;
    analizeCtx.hindrances = new ArrayList<Hindrance>();
    analizeCtx.debug = debug;

    
    Long logicalTransponderId = null, CMID = null, SAID = null;

    try 
    {
    XMLSystemConf xmlConf = (XMLSystemConf) ServerHelper.getBean("XMLSystemConf");
    analizeCtx.st = conn.createStatement();
     

    // Полоса, сечение, секция
    analizeCtx.band = proxy.getLogicalsObjectForObject(objectBandId,1,"root").get(0);
    analizeCtx.section = proxy.getNode(analizeCtx.band.getParent(),"root");

    
    // Параметры сечения
    int noiseMode;
    boolean joinNoise = false;
    int approximationPower;
    double correctionNoise;
    try
    {
        // Параметры шума
        Long sectionId = analizeCtx.section.getObjectID();
        Datas sectionDatas = xmlConf.getConf(sectionId);
        MainModule sectionParameters = sectionDatas.getMainModule();
        
        // Section settings: noise mode, whether noise is fitted over the whole section ("joining"
        // equal to "0"), approximationPower as apprtype plus one (apprtype 2 gives 3), the offset
        // added to an automatic fit, and the transponder id. Any missing or unparsable value
        // aborts the analysis with one message before anything is written.
        noiseMode = Integer.parseInt(sectionParameters.findParameterValue("noisemode"));
        joinNoise = "0".equals(sectionParameters.findParameterValue("joining"));
        approximationPower = 1+Integer.parseInt(sectionParameters.findParameterValue("apprtype"));
        correctionNoise = Double.parseDouble(sectionParameters.findParameterValue("correctionnoise"));
    
        // Транспондер, с которым связано сечение, берем из параметров сечения
        logicalTransponderId = Long.valueOf(sectionParameters.findParameterValue("tid"));
    }catch(Exception exc)
    {
        LOG("Can't find Section parameters: sectionId=" + analizeCtx.section.getID(),debug);
        throw new Exception("Can't find Section parameters: SectionID="+analizeCtx.section.getID());
    }
    
    // Телепорт
    analizeCtx.teleport = proxy.getNode(analizeCtx.section.getParent(), "root");
    String teleportName = proxy.getObject(analizeCtx.teleport.getObjectID()).getName();
    
    LOG("Teleport ID: " + analizeCtx.teleport.getObjectID() + ", name=" + teleportName, debug);
    
    // Транспондер
    analizeCtx.transponder = proxy.getNode(logicalTransponderId, "root");
    
    // A missing transponder node aborts the analysis before anything is written.
    if (analizeCtx.transponder == null)
    {
        LOG("Section isn't related to Transponder: sectionId=" + analizeCtx.section.getID(),debug);
        throw new Exception("Section isn't related to Transponder: sectionId=" + analizeCtx.section.getID());
    }
    Long transponderId = analizeCtx.transponder.getObjectID();
    Datas transponderDatas = xmlConf.getConf(transponderId);
    MainModule transponderParameters = transponderDatas.getMainModule();
    PollModule transponderHindraneParameters = transponderDatas.findPollModule("hindrance");
    PollModule transponderNoiseParameters = transponderDatas.findPollModule("noise-level");
    
    analizeCtx.transponderName = proxy.getObject(transponderId).getName();
    
    Long rxcf = Long.valueOf(transponderParameters.findParameterValue("rxcf"));
    Long txcf = Long.valueOf(transponderParameters.findParameterValue("txcf"));
    // Difference of the transponder's two centre frequencies, stored on the cached Band as its
    // shift: txcf 14000 and rxcf 11000 give 3000.
    long freqShift = txcf - rxcf;
    
    LOG("Transponder: id=" + transponderId + ", name=" + analizeCtx.transponderName + ", rxcf=" + rxcf + ", txcf=" + txcf + ", shift=" + freqShift, debug);

    // Полоса
    Datas bandDatas = xmlConf.getConf(objectBandId);
    MainModule bandParameters = bandDatas.getMainModule();
    PollModule bandHindraneParameters = bandDatas.findPollModule("hindrance");
    PollModule bandNoiseParameters = bandDatas.findPollModule("noise-level");
    
    LOG("Band parameters: " + bandParameters, debug);
    
    Noise oldNoise = null;
    
    double alfa;
    int movingPoints;
    double deltaNoiseLevel;
    int sessionNumber;
    double minFr;
    double maxFr;
    double signalAtten;
    double stepFr;
    int maxDays;
    int maxSpectrumsNumber;
    double aqFreq;
    double radioCenterFreq;
    double interCenterFreq;
    boolean isInverted;
    int status;
    
    int hindranceStatus, noiseStatus;

    boolean hindranceIsSaveSpectrum;
    double hindranceHigh;
    double hindranceMinWidthHigh;
    double hindranceLow;
    double hindranceMinWidthLow;

    boolean noiseActive, noiseIsSaveSpectrum;
    double noiseLevel;

    // Band settings; any missing or unparsable one aborts the analysis. said and cmid are optional
    // and stay null when absent or bad, and the four stored noise coefficients become oldNoise
    // only when all four parse; otherwise oldNoise stays null and the noise change below measures
    // zero.
    try
    {
        alfa = Double.parseDouble(bandParameters.findParameterValue("alfa"));
        analizeCtx.isAutoMask = "1".equals(bandParameters.findParameterValue("isautomask"));
        analizeCtx.signalPoints = (int) Double.parseDouble(bandParameters.findParameterValue("graphavgnum"));
        movingPoints = (int) Double.parseDouble(bandParameters.findParameterValue("movingpoints"));
        deltaNoiseLevel = Double.parseDouble(bandParameters.findParameterValue("deltanoiselevel"));
        sessionNumber = (int) Double.parseDouble(bandParameters.findParameterValue("sessionnumber"));
        minFr = Double.parseDouble(bandParameters.findParameterValue("minfr"));
        maxFr = Double.parseDouble(bandParameters.findParameterValue("maxfr"));
        signalAtten = Double.parseDouble(bandParameters.findParameterValue("sigkoef"));
        stepFr = Double.parseDouble(bandParameters.findParameterValue("stepfr"));
        maxDays  = (int) Double.parseDouble(bandParameters.findParameterValue("maxdays"));
        maxSpectrumsNumber  = (int) Double.parseDouble(bandParameters.findParameterValue("maxspectrumsnumber"));
        aqFreq = Double.parseDouble(bandParameters.findParameterValue("aqfrequency"));
        radioCenterFreq = Double.parseDouble(bandParameters.findParameterValue("rf"));
        interCenterFreq = Double.parseDouble(bandParameters.findParameterValue("cf"));
        isInverted = "0".equals(bandParameters.findParameterValue("isinverted"));
        status = (int) Double.parseDouble(bandParameters.findParameterValue("status"));
        try
        {
          SAID=Long.valueOf(bandParameters.findParameterValue("said"));
        }catch(Exception e)
        {
          
        }
        
        try
        {
          CMID=Long.valueOf(bandParameters.findParameterValue("cmid"));
        }catch(Exception e)
        {
          
        }

        try
        {
            double[] coef = new double[]
            {
                Double.parseDouble(bandParameters.findParameterValue("noiseconst")),
                Double.parseDouble(bandParameters.findParameterValue("noiseline")),
                Double.parseDouble(bandParameters.findParameterValue("noisequad")),
                Double.parseDouble(bandParameters.findParameterValue("noisecub"))
            };
            oldNoise = new Noise(0, coef);
        }catch(Exception exc)
        {
        }
    }
    catch(Exception exc)
    {
         LOG("Can't find Band (id=" + objectBandId + ") parameter: " + exc.getMessage(), debug);
         throw new Exception("Can't find Band parameter",exc);
    }
    
    hindranceStatus = status & 1; // первый бит отвечает за присутствие помехи в частотной полосе
    noiseStatus = status >> 1 & 1; // второй бит отвечает за то, выходит уровень шума за границы или нет

    // The band's own hindrance Active number applies only when the transponder's hindrance Active
    // equals "0"; otherwise hindrance search is off for the band and its carriers.
    boolean transponderHindranceActive = NOT_ACTIVE__CHECKBOX.equals(transponderHindraneParameters.findParameterValue("Active"));
    analizeCtx.hindranceActive = HINDR_NOT_ACTIVE;
    if(transponderHindranceActive)
    {
        analizeCtx.hindranceActive = Integer.parseInt(bandHindraneParameters.findParameterValue("Active"));
    }

    hindranceIsSaveSpectrum = NOT_ACTIVE__CHECKBOX.equals(bandHindraneParameters.findParameterValue("issavespectrum"));
    // Thresholds are normalised by sign: high and both minimum widths become non-negative and low
    // non-positive, so a configured low of 3 or -3 both mean 3 below the mask.
    hindranceHigh = Math.abs(Double.parseDouble(bandHindraneParameters.findParameterValue("high")));
    hindranceMinWidthHigh = Math.abs(Double.parseDouble(bandHindraneParameters.findParameterValue("minwidthhigh")));
    hindranceLow = -Math.abs(Double.parseDouble(bandHindraneParameters.findParameterValue("low")));
    hindranceMinWidthLow = Math.abs(Double.parseDouble(bandHindraneParameters.findParameterValue("minwidthlow")));

    boolean transponderNoiseActive = NOT_ACTIVE__CHECKBOX.equals(transponderNoiseParameters.findParameterValue("Active"));
    // Noise change alarms need "0" in both the transponder's and the band's noise Active.
    noiseActive = transponderNoiseActive && NOT_ACTIVE__CHECKBOX.equals(bandNoiseParameters.findParameterValue("Active"));
    noiseIsSaveSpectrum = NOT_ACTIVE__CHECKBOX.equals(bandNoiseParameters.findParameterValue("issavespectrum"));
    noiseLevel = Double.parseDouble(bandNoiseParameters.findParameterValue("level"));

    // Расчет шума (режим 1 -- по точкам, 2 -- желаемый)
    Noise noise = null;
    double[] f, s;
    boolean noiseCalculateAutomatically = true;
    // Modes BYPOINTS_MODE and DESIRABLE_MODE fit stored noise points; if there are fewer than two,
    // reading fails, or the fit returns null, noiseCalculateAutomatically stays true and the
    // automatic fit below runs instead.
    if (noiseMode == Noise.BYPOINTS_MODE || noiseMode == Noise.DESIRABLE_MODE)
    {
          LOG("Calculate noise: " + (noiseMode == Noise.BYPOINTS_MODE ? "By points" : "desirable"), debug);
          
          try
          {
              int noisePointsCount = 
                  joinNoise 
                  ? mediator.getNoisePointCount(analizeCtx.st, analizeCtx.section.getID())
                  : mediator.getNoisePointCount(analizeCtx.st, analizeCtx.section.getID(), minFr, maxFr);
              
              if (noisePointsCount > 1) // мало-мальски можно выполнить расчет
              {
                  f = new double[noisePointsCount];
                  s = new double[noisePointsCount];

                  if(joinNoise)
                  {
                    // читаем точки шума со всех полос сечения
                    mediator.readNoisePoints(analizeCtx.st, analizeCtx.section.getID(), f, s);
                  }else
                  {  // читаем только из одной полосы
                     mediator.readNoisePoints(analizeCtx.st, analizeCtx.section.getID(), f, s, minFr, maxFr);
                  }
                  
                  // Обновляем точки шума
                  if (noiseMode == Noise.BYPOINTS_MODE)
                  {
                      try 
                      {
                        // Only in BYPOINTS_MODE are the stored noise points refreshed from the new
                        // spectrum, and this happens after f and s were read, so the fit uses the
                        // points as they stood before this spectrum.
                        mediator.updateNoisePoints(conn, analizeCtx.section.getID(), freq, sign, f, s);
                      } 
                      catch (SQLException exc) 
                      {
                        exc.printStackTrace();
                      }
                  }
                  
                  // Расчитываем шум
                  double[] coef = SystemUtil.calculateNoise(f, s, approximationPower);
                  if (coef != null) 
                  {
                      noise = new Noise(noiseMode, coef);
                      noiseCalculateAutomatically = false;
                  } 
              } 
          }catch(Exception exc)
          {
              exc.printStackTrace();
          }

    }

    // Noise status events are raised only in this automatic branch; after a fit of stored points,
    // noiseStatus keeps the value read from the band status.
    if (noiseCalculateAutomatically) 
    { 
          LOG("Calculate noise automatically",debug);

          f = freq;
          s = sign;

          // When joining, the section's stored spectrum and the new one are merged in a TreeMap
          // keyed by frequency: keys come out ascending, and at an equal frequency the new level
          // replaces the stored one. Stored points at 100 and 200 and new points at 150 and 200
          // give f = 100, 150, 200 with the new level at 200.
          if(joinNoise)
          {
              // вытаскиваем все данные с сечения
              double[][] m = mediator.getSectionSpectrum(analizeCtx.st, analizeCtx.section.getID());
              if(m!=null)
              {
                f = m[0];
                s = m[1];
                
                // Соединяем старые и новые данные
                TreeMap<Double,Double> points = new TreeMap<Double,Double>();
                
                // данные сечения
                for(int j=0;j<f.length;j++)
                {
                  points.put(f[j], s[j]);
                }
                
                // новые данные
                for(int j=0;j<freq.length;j++)
                {
                  points.put(freq[j], sign[j]);
                }
                
                f = new double[points.size()];
                s = new double[points.size()];
                
                int index=0;
                Iterator<Double> iter = points.keySet().iterator();
                while(iter.hasNext())
                {
                  Double fr = iter.next();
                  f[index]=  fr.doubleValue();
                  s[index++]= points.get(fr).doubleValue();
                }

                LOG("Join noise: sectionID=" + analizeCtx.section.getID() + ", size=" + f.length + ", " +
                        "f=[" + f[0] + ", " + f[1] + ", ... , " + f[f.length - 1] + "], "+
                        "s=[" + s[0] + ", " + s[1] + ", ... , " + s[s.length - 1] + "]"
                        ,debug);
              }
          }
          
          // считаем
          NoiseCalculator calc = getNoiseCalculator();
          calc.calculate(f, s, approximationPower);
          LOG(calc.getDebugInfo(), debug);

          double[] coef = calc.getNoise();
          boolean calculated = calc.isCalculatedSuccessed();
          putbackNoiseCalculator(calc);
          
          if (calculated) 
          {
              noise = new Noise(Noise.AUTOMATIC_MODE, coef);

              // вносим корректироку модели шума
              noise.setKoef(0, noise.getKoef(0) + correctionNoise);

              // визуально шум наползает на сигнал или уползает от него
              double deltaNoise = 0;
              // deltaNoise is the square root of the summed squared differences between the new
              // and previous noise curves at this spectrum's frequencies, not a mean: differences
              // of 3 and 4 at two points give 5. Without oldNoise it is 0.
              if (oldNoise != null) 
              {
                  for (int i = 0; i < analizeCtx.pointsCount; i++) 
                  {
                      deltaNoise += Math.pow(noise.getNoise(freq[i]) - oldNoise.getNoise(freq[i]), 2);
                  }
              }
              deltaNoise = Math.pow(deltaNoise, 0.5);
              // Exponential smoothing of the noise change: with alfa 0.2, a stored level of 1 and
              // a new change of 6, deltaNoiseLevel = 0.8 * 1 + 0.2 * 6 = 2.0.
              deltaNoiseLevel = (1 - alfa) * deltaNoiseLevel + alfa * deltaNoise;

              // уползает ли шум или наползает (превышен ли порог)
              int newNoiseStatus = ((noiseActive && Math.abs(deltaNoiseLevel) > Math.abs(noiseLevel)) ? 1 : 0);
              if (newNoiseStatus != noiseStatus) 
              {
                 // An event is raised only when the noise state flips, with level 1 for the alarm
                 // and 0 for the return to normal; the message shows deltaNoiseLevel times 1000
                 // labelled in KHZ.
                 Long noiseControlID_forTransponder = getPollingParamId(transponderId, "noise-level");
                 if (newNoiseStatus == SIGNAL_RISED) 
                 { // если шум выходит за границы нормы, то выставляем событие
                    
                      String message 
                          = 
                              (noiseIsSaveSpectrum ? SAVED + " " : "")
                          + NOISE + ": " + CHANGE + "=" + f1f.form(deltaNoiseLevel * 1000) + " " + KHZ + "; " + OUT_OF_RANGE;

                      analizeCtx.events.add(new PreEvent(noiseControlID_forTransponder, 1, new Long(time), APP_SERVER, message, false, null, null, analizeCtx.teleport.getID(), teleportName));
                      
                      // isSaveSpectrum gathers save requests from every check; the fault spectrum
                      // is written once near the end if any of them set it.
                      analizeCtx.isSaveSpectrum |= noiseIsSaveSpectrum;
                 } 
                 else 
                 { // если шум возвратился в норму
                      String message 
                          = 
                              NOISE + ": " + f1f.form(deltaNoiseLevel * 1000) + " " + KHZ + "; " + NORMAL;
                      
                      analizeCtx.events.add(new PreEvent(noiseControlID_forTransponder, 0, new Long(time), APP_SERVER, message, false, null, null, analizeCtx.teleport.getID(), teleportName));
                 }
                  noiseStatus = newNoiseStatus;
              }
          }
    }

    

    // У того, что вышло из расчета, могут быть бесконечные значения
    if (noise != null) 
    {
        // A fit with any infinite or NaN coefficient is replaced by an UNDEFINED_MODE noise with
        // the same coefficient count, and a missing fit by an UNDEFINED_MODE default, so noise is
        // not null after this point.
        for (int i = 0; i < noise.getKoefCount(); i++) 
        {
            if (Double.isInfinite(noise.getKoef(i)) || Double.isNaN(noise.getKoef(i))) 
            {
                LOG("Noise contains Infinite or NAN koef: "+noise.toString(),debug);

                noise = new Noise(Noise.UNDEFINED_MODE, noise.getKoefCount());
                break;
            }
        }
    } else 
    {
        LOG("Noise is null",debug);
        noise = new Noise(Noise.UNDEFINED_MODE);
    }

    // Keeps a non-finite smoothed level from being written back as deltanoiselevel.
    if (Double.isInfinite(deltaNoiseLevel) || Double.isNaN(deltaNoiseLevel)) deltaNoiseLevel = 0;

    // если маска не задана для данной полосы, берём текущий спектр
    double[] mask = analizeCtx.getMask();
    boolean isUpdateMask = (mask == null);
    if (isUpdateMask) 
    {
        LOG("There is no mask for bandid=" + analizeCtx.band.getID() + ", : " +
                "freq=[" + freq[0] + ", " + freq[1] + ", " + freq[2] + ", ... ," + freq[freq.length - 1] + "], " +
                "auto=" + analizeCtx.isAutoMask,debug);

        mask = sign;
    } 
    else 
    {
        LOG("Get mask: [" + mask[0] + ", " + mask[1] + ", " + mask[2] + ", ... ," + mask[freq.length - 1] + "], " +
                "auto=" + analizeCtx.isAutoMask,debug);

        // если маска не автоматическая, то добавляем к ней шум
        if (!analizeCtx.isAutoMask) 
        {
            for (int i = 0; i < analizeCtx.pointsCount; i++) mask[i] += noise.getNoise(freq[i]);

            LOG("Noise is added to the mask: [" + mask[0] + ", " + mask[1] + ", " + mask[2] + ", ... ," + mask[freq.length - 1] + "]",debug);
        }
    }

    // Обновляем спектр в базе

    try 
    {
      LOG("Save new spectrum",debug);
      // Пишем новый спектр в базу    
      mediator.insertSpectrum_blb(conn, time, analizeCtx.band.getID(), transponderId, analizeCtx.section.getID(), freq, analizeCtx.getAvgSign(), analizeCtx.getDelSign());
    

      // Если маски нет, то добавляем
      if (isUpdateMask) 
      {
        try 
        {
          // With no stored mask, an automatic mask is inserted from the raw spectrum and a manual
          // one is copied from the spectrum just stored, with the noise passed along; failures
          // here are logged and analysis goes on. With a stored mask, updateAutoMask receives the
          // new spectrum and alfa.
          if (analizeCtx.isAutoMask)
          {
            LOG("Insert new auto mask, first point=[" + freq[0] + ", " + sign[0] + "]",debug);
            mediator.insertMask(conn, analizeCtx.isAutoMask, analizeCtx.band.getID(), freq, sign, time);
          } 
          else 
          {
            LOG("Update mask, first point=[" + freq[0] + ", " + sign[0] + "]",debug);
            mediator.copySpectrumToMask(analizeCtx.st, time, analizeCtx.band.getID(), noise, null, null);
          }
        }
        catch(SQLException exc) 
        {
          exc.printStackTrace();
          LOG("Can't update mask: " + exc.getMessage(),debug);
        }
      }
      else 
      {
        LOG("Update auto mask",debug);
        mediator.updateAutoMask(conn, analizeCtx.band.getID(), freq, sign, alfa, time);
      }
    } 
    catch (Exception exc) 
    {
        exc.printStackTrace();
        LOG("Can't save spectrum: " + exc.getMessage(),debug);
        throw exc;
    }
    
    
    
     
    // Обнаруживаем помехи (разница между спектром и маской)
    if (analizeCtx.hindranceActive == HINDR_ACTIVE || analizeCtx.hindranceActive == HINDR_BAND_ACTIVE ) 
    {
      // Band-level search over every point; found hindrances start with no carrier, and
      // analyzeCarrier may later drop them or attach them to a carrier.
      LOG("Find hindrances:",debug);
      findHindrances(analizeCtx, 0, analizeCtx.pointsCount, analizeCtx.getAvgDelSign(),
              hindranceHigh, hindranceMinWidthHigh, hindranceLow, hindranceMinWidthLow, hindranceIsSaveSpectrum);
    }
    
    try 
    {
      // удаляем неактивные несущие
      mediator.deleteUnactiveCarriers(analizeCtx.st);
    } 
    catch (SQLException exc) 
    {
      exc.printStackTrace();
    }

    // В кеш 
    LOG("Cache band data",debug);

    // A fresh Band describes this band for the cache and for carrier analysis; its carrier list
    // stays null unless analyzeCarriers finds carriers.
    Band band = new Band();
    
    band.setActive(true);
    band.setBandID(analizeCtx.band.getID());
    band.setCarriers(null);
    band.setCMID(CMID);
    band.setAQFreq(aqFreq);
    band.setShiftFreq(freqShift);
    band.setRadioCenterFreq(radioCenterFreq);
    band.setInterCenterFreq(interCenterFreq);
    band.setInverted(isInverted);
    band.setMaxFr(maxFr);
    band.setMinFr(minFr);
    band.setStep(stepFr);
    band.setSAID(SAID);
    band.setSectionID(analizeCtx.section.getID());
    band.setTransponderID(logicalTransponderId);
    band.setAtten(signalAtten);
    band.setAvgPoints(movingPoints);

    // В "контейнере" находится информация о спеткре
    analizeCtx.data.setBand(band);
    analizeCtx.data.setSign(analizeCtx.getAvgSign());
    analizeCtx.data.setDelSign(analizeCtx.getDelSign());
    analizeCtx.data.setTime(time);
    analizeCtx.data.setNoise(noise);
    
    // Анализ несущих
    try 
    {
      long t = System.currentTimeMillis();

      LOG("Start analyze carriers",debug);

      // Carrier failures are printed and don't stop the band-level events below, which read the
      // hindrances as carrier analysis left them.
      analyzeCarriers(analizeCtx);
      
      int carriersCount = 0;
      if
      (
          analizeCtx.data != null && analizeCtx.data.getBand() != null && analizeCtx.data.getBand().getCarriers() != null
      )
      {
          carriersCount =  analizeCtx.data.getBand().getCarriers().size(); 
      }
      

      LOG("Analyze all carriers: BID=" + analizeCtx.band.getID() + ", " +
              "count=" + (carriersCount) + ", " + 
              ((System.currentTimeMillis() - t) / 1000.0) + " sec, save spectrum=" +
              analizeCtx.isSaveSpectrum
              ,debug);
    } 
    catch(Exception exc) 
    {
        exc.printStackTrace();
    }
     
    
    
    // Выставляем события по найденным помехам
    boolean hasRised = false;
    int hindrancesOutsideOfCarriersCount = 0;
    
    // Every hindrance becomes an event from its carrier, or from the transponder when it lies
    // outside all carriers. Only the latter count towards the band's hindrance status and towards
    // hasRised.
    for (Hindrance hindrance : analizeCtx.hindrances) 
    {
        String message 
            = 
              f1f.form(hindrance.level) + " " + DBM + " " + (hindrance.isRaised ? "\u25B2" : "\u25BC") + ", " +
              FREQ + "=" + f1f.form(hindrance.freq) + " " + KHZ + ", " + WIDTH + "=" + f1f.form(hindrance.width) + " "+KHZ;

        Long senderID = hindrance.sectionCarrierId != null ? hindrance.sectionCarrierId : transponderId;
        analizeCtx.events.add
            (
                new PreEvent
                (
                    senderID, 1, new Long(time), null, message, false, null, null, analizeCtx.teleport.getID(), teleportName, false, -1
                )
            );
        
        if (hindrance.sectionCarrierId == null) 
        { // хотя бы одна за пределами несущих
            hasRised |= hindrance.isRaised;
            hindrancesOutsideOfCarriersCount++;
        }
    }
    
    // A flip of the band's hindrance state gives one event: back to normal with level 0, or an
    // alarm with level 2 if any outside hindrance is raised and 1 if all are lowered.
    int newHindranceStatus = ((hindrancesOutsideOfCarriersCount > 0) ? 1 : 0);
    if (hindranceStatus != newHindranceStatus) 
    {
        Long hindranceControlID_forTransponder = getPollingParamId(transponderId, "hindrance");
        if (newHindranceStatus == NO_HINDRANCE) 
        { // если помех нет
            String message = SPECTRUM + ": " + NORMAL;
            analizeCtx.events.add(new PreEvent(hindranceControlID_forTransponder, 0, new Long(time), APP_SERVER, message, false, null, null, analizeCtx.teleport.getID(), teleportName));
        } 
        else 
        { // если помеха появилась
            
            String message 
                    = 
                    (hindranceIsSaveSpectrum ? (SAVED + " ") : "")
                  + (hindrancesOutsideOfCarriersCount == 1 ? HINDRANCE : (HINDRANCES + ": " + COUNT + "=" + hindrancesOutsideOfCarriersCount));
            
            analizeCtx.events.add(new PreEvent(hindranceControlID_forTransponder, (hasRised ? 2 : 1), new Long(time), APP_SERVER, message, false, null, null, analizeCtx.teleport.getID(), teleportName));
            
            analizeCtx.isSaveSpectrum |= hindranceIsSaveSpectrum;
        }
        hindranceStatus = newHindranceStatus;
    }
    
    // Recombines the two bits: hindrance 1 and noise 0 give 1, both set give 3.
    status = (hindranceStatus & 1) + ((noiseStatus & 1) << 1);

    LOG("Update band parameters: status=" + status,debug);
    
    // Writes back the time, noise coefficients 0 to 3, the smoothed noise change and the status;
    // the next spectrum of this band reads them as oldNoise, deltaNoiseLevel and status.
    mediator.updateParameters(conn, objectBandId, new String[][] 
    {
        {"lasttime", Long.toString(time)},
        {"noiseconst", Double.toString(noise.getKoef(0))},
        {"noiseline", Double.toString(noise.getKoef(1))},
        {"noisequad", Double.toString(noise.getKoef(2))},
        {"noisecub", Double.toString(noise.getKoef(3))},
        {"deltanoiselevel", Double.toString(deltaNoiseLevel)},
        {"status", Integer.toString(status)}
    });

    // Сохраняем неисправный спектр
    if (analizeCtx.isSaveSpectrum) 
    {
        // Fault regions span each flagged hindrance around its centre (freq 500 and width 40 give
        // 480 to 520) and join regions that carrier checks added earlier; signal and mask are
        // encoded by codeSignal and compressed before saving.
        LOG("Save fault spectrum",debug);

        // Области помех, для которых требуется сохранение спектра
        for (Hindrance h : analizeCtx.hindrances) 
        {
            if (h.fault) 
            {
                analizeCtx.faultRegions.add(new Region(h.freq - h.width / 2, h.freq + h.width / 2));
            }
        }
        
        byte[] spectr = codeSignal(sign);
        byte[] maskSpectr = codeSignal(mask);
    
        try 
        {
          mediator.saveFaultSpectrum(conn, logicalTransponderId, analizeCtx.section.getID(), analizeCtx.band.getID(), time, minFr, maxFr, noise, SystemUtil.compress(spectr), SystemUtil.compress(maskSpectr), analizeCtx.faultRegions);
        } catch (Exception exc) 
        {
           exc.printStackTrace();
        }
    }
    
    // Информация о спектре попадает в топик
    try
    {
         LOG("Send spectrum event",debug);
          
         // The topic event carries band, SAID, CMID, transponder, time and the carrier id list,
         // which is null when analyzeCarriers found no carriers; failures are only printed.
         SpectrumEvent evt=new SpectrumEvent("Spectrum servlet");
         evt.setID(analizeCtx.band.getID());
         evt.setSAID(SAID);
         evt.setCMID(CMID);
         evt.setTID(transponderId);
         evt.setTime(time);
         evt.setType(SpectrumEvent.SPECTRUM_UPDATE);
         
         evt.setCarriers(analizeCtx.data.getBand().getCarriers());
         
         TopicRedirectProxy topic = ServerHelper.getTopicRedirector();
         topic.sendMessage(evt);
    }catch(Exception exc) 
    {
         exc.printStackTrace();
    }
    
    // Выставленные события отсылаем
    if(analizeCtx.events.size() > 0)
    {
        LOG("Send events: count=" + analizeCtx.events.size(),debug);
        
        
        // Events go to the event pool under the sender's address plus "/spectrum".
        sendEvents(url + "/spectrum", analizeCtx.events);
    }

    }
    catch(Exception exc)
    {
        exc.printStackTrace();
    }
    finally
    {
        // Ресуры закрываем
        if (analizeCtx.st != null) 
        {
            // The statement is closed even after a failure; the connection itself belongs to
            // analize.
            try 
            {
                analizeCtx.st.close();
            } catch (Exception exc) 
            {
               exc.printStackTrace();
            }
        }
        
        // The summary reads sign[0] to sign[2], so it also expects at least three points.
        String info 
          = 
            "Execution time: " + ((System.currentTimeMillis()-timeBegin)/1000.0) + " sec" + 
            " (time=" + new Date(time) + ")" +
            ", objectBandID=" + objectBandId + 
            ", points=" + analizeCtx.pointsCount + 
            ", session=" + analizeCtx.data.getTime() + 
            ", sign=["+sign[0]+", "+sign[1]+", "+sign[2]+"]"+
            ", said="+SAID+", cmid="+CMID+", tid="+logicalTransponderId;
                
         LOG(info,debug);
    }
  }
  
  // Находит помехи
  private int findHindrances(AnalizeContext analizeCtx, int startIndex, int endIndex, double delSign[], double hindranceHigh, double hindranceMinWidthHigh, double hindranceLow, double hindranceMinWidthLow, boolean hindranceIsSaveSpectrum) throws Exception 
  {
    // Splits delSign between startIndex and endIndex into runs above hindranceHigh, below
    // hindranceLow, or neither, and adds a Hindrance for each raised or lowered run whose
    // frequency span reaches its minimum width; returns how many were added. Example: freq 0, 10,
    // 20, 30, 40, delSign 0, 5, 5, 5, 0, high 3, minimum width 15: the raised run starts at 10 and
    // closes at the last index with end 30, giving centre 20, width 20 and level 15 / 3 = 5.
    int count = 0;

    // Определяем интервал ошибки
    double freq[] = analizeCtx.freq;
    double startFreq = freq[0];

    double sumSign = 0, numSign = 0;
    int status = NO_HINDRANCE;

    for (int i = startIndex; i < endIndex; i++) 
    {
      int cur_status = NO_HINDRANCE;
      if (delSign[i] > hindranceHigh) 
      {
        // помеха поднялась над некоторым значением шума
        cur_status = SIGNAL_RISED;
      } 
      else if (delSign[i] < hindranceLow) 
      {
        // помеха ушла ниже некоторого значения нижнего шума
        cur_status = SIGNAL_LOWERED;
      }

      // A run closes when the class changes or at the last index; its end is the previous point,
      // so the last point never widens a run and a run of one point has width 0.
      if((cur_status != status) || (i == (endIndex - 1)))
      {
        // At index 0 there is no previous point, so a change there only switches the current
        // class.
        if(i > 0)
        {
          double endFreq = freq[i - 1];
          if ( 
                (status == SIGNAL_RISED && endFreq - startFreq >= hindranceMinWidthHigh)
                ||
                (status == SIGNAL_LOWERED && endFreq - startFreq >= hindranceMinWidthLow)
          )
          {
            Hindrance hindrance = new Hindrance();

            hindrance.isRaised = (status == SIGNAL_RISED);
            hindrance.freq = (endFreq + startFreq) / 2;
            hindrance.width = endFreq - startFreq;
            // Mean delta over the run's points with the sign dropped, so lowered runs also report
            // a positive level.
            hindrance.level = Math.abs(sumSign) / numSign;
            hindrance.fault = hindranceIsSaveSpectrum;
            hindrance.sectionCarrierId = null;
            analizeCtx.hindrances.add(hindrance);
            count++;
            
            LOG("Hindrance is found: freq=" + hindrance.freq +", width="+hindrance.width+", level=" + hindrance.level + ", rised=" + hindrance.isRaised,analizeCtx.debug);
          }
          sumSign = 0;
          numSign = 0;
          startFreq = freq[i];
        }
        status = cur_status;
      }     
      sumSign += delSign[i];
      numSign++;
    }
    return count;
  }
  
  // Учитывает изменение параметров конкретных несущих,
  // анализирует данные и формирует события для БД
  private void analyzeCarriers(AnalizeContext ctx) throws SQLException
  {
    // Анализ данных для всех несущих, привязанных к полосе
    
    // Все sectionCarrierID, уже встреченные в конфигурации
    List<Long> allSectionCarriers = new ArrayList<Long>();
    
    // Несущие данной полосы
    Map<Long, CarrierData> bandCarriers = new HashMap<Long, CarrierData>(200);
    
    // Информация для таблицы last_carriers
    List<Object[]> deleteLastCarriers = new ArrayList<Object[]>();
    // Loads the band's carriers in three passes over mediator result rows, analyses each active
    // carrier with analyzeCarrier, then writes the rows they queued. Every CarrierData shares the
    // same output lists, so all carriers' rows go out in one call per table, and a failing table
    // write is printed while the others still run. A band with no carriers ends quietly after the
    // first pass, leaving the band's carrier list null.
    List<Object[]> insertLastCarriers = new ArrayList<Object[]>();
    List<Long> notActiveCarriers = new ArrayList<Long>();
    
    List<Object[]> insertPollData = new ArrayList<Object[]>();
    List<Object[]> updateConf = new ArrayList<Object[]>();
    List<Object[]> updateLastPollData = new ArrayList<Object[]>();
    
    Band band = ctx.data.getBand();

    try 
    {
        // Информация по несущим полосы
        mediator.getCarriersConfByBand(ctx.st, band.getBandID(), new ResultSetListener() 
        {
          public void next(String[] row) 
          {
            try
            {
                // Configuration rows are carrier id, section carrier id, carrier name, section
                // carrier name, parameter name and value. A section carrier is created on its
                // first row; a rxfrequency outside the band's minFr..maxFr removes it, and because
                // allSectionCarriers still lists it, its later rows are ignored instead of
                // creating it again.
                Long carrierID = Long.valueOf(row[0]);
                Long sectionCarrierID = Long.valueOf(row[1]);
                
                if (!allSectionCarriers.contains(sectionCarrierID)) 
                {
                  CarrierData c = new CarrierData();
                  c.carrierId = carrierID;
                  c.sectionCarrierId = sectionCarrierID;
                  c.carrierName = row[2];
                  c.sectionCarrierName = row[3];
                  c.deleteLastCarriers = deleteLastCarriers;
                  c.insertLastCarriers = insertLastCarriers;
                  c.notActiveCarriers = notActiveCarriers;
                  
                  c.insertPollData = insertPollData;
                  c.updateConf = updateConf;
                  c.updateLastPollData = updateLastPollData;
                  
                  allSectionCarriers.add(sectionCarrierID);
                  bandCarriers.put(sectionCarrierID, c);
                }
                
                if (bandCarriers.containsKey(sectionCarrierID)) 
                {
                  String paramName = row[4];
                  String paramValue = row[5];
        
                  if ("rxfrequency".equalsIgnoreCase(paramName)) 
                  {
                    double freq = Double.parseDouble(paramValue);
                    if (freq < band.getMinFr() || freq > band.getMaxFr()) 
                    {
                      bandCarriers.remove(sectionCarrierID);
                      return;
                    }
                  }
        
                  CarrierData c = bandCarriers.get(sectionCarrierID);
                  // Active rows are ANDed in, so one row with a value other than "0" makes the
                  // carrier inactive for the rest of this pass; other rows go to params.
                  if ("Active".equalsIgnoreCase(paramName)) 
                    c.active &= NOT_ACTIVE__CHECKBOX.equals(paramValue); 
                  else 
                    c.params.put(paramName, paramValue);
                }
            }catch(Exception exc)
            {
                exc.printStackTrace();
            }
          }
        });
        
        // An empty map, including when every carrier was removed for lying outside the band, ends
        // the method through the NoCarriersException handler below.
        if (bandCarriers.size() == 0) throw new NoCarriersException("There are no carriers in the band (" + band.getBandID() + ")");
        
        // В last_carriers
        mediator.getLastCarriers(ctx.st, band.getBandID(), new ResultSetListener() 
        {
          public void next(String[] row) 
          {
            try
            {
                // last_carriers rows hold the section carrier id then seventeen stored values in
                // fixed order. isContainLastRecords turns true only after all of them are read, so
                // a short row leaves it false and the carrier is analysed as if new.
                int pos = 0;
                Long id = Long.valueOf(row[pos++]);
                
                if (bandCarriers.containsKey(id )) 
                {
                  CarrierData c = bandCarriers.get(id);
                  
                  c.isContainLastRecords = false;
                  
                  c.params.put("OLDdeltacarriersignal",row[pos++]);
                  c.params.put("OLDdeltabandwidth",row[pos++]);
                  
                  c.params.put("OLDdeltacarrierfreq",row[pos++]);
                  c.params.put("OLDsignalnoise",row[pos++]);
                  
                  c.params.put("OLDbandwidth",row[pos++]);
                  c.params.put("OLDcarrierfreq",row[pos++]);
                  c.params.put("OLDerrorrate",row[pos++]);
                  
                  c.params.put("OLDsignalnoisestatus",row[pos++]);
                  c.params.put("OLDcarriersignalstatus",row[pos++]);
                  c.params.put("OLDerrorratestatus",row[pos++]);
                  c.params.put("OLDbandwidthstatus",row[pos++]);
                  c.params.put("OLDcarrierfreqstatus",row[pos++]);
                  c.params.put("OLDhindrancestatus",row[pos++]);
                  c.params.put("OLDbandwidthratestatus",row[pos++]);
                  c.params.put("OLDcarrierfreqratestatus",row[pos++]);
                  c.params.put("OLDnum",row[pos++]);
                  c.params.put("OLDnumok",row[pos++]);
                  
                  c.isContainLastRecords = true;
                }
            }catch(Exception exc)
            {
                exc.printStackTrace();
            }
          }
        });
          
        // В таблице pollconf
        mediator.getCarriersPollConf(ctx.st, band.getBandID(), new ResultSetListener() 
        {
          public void next(String[] row) 
          {
            try
            {
                // pollconf rows hold section carrier id, poll parameter id, poll parameter name,
                // setting name and value; one PollParamData per name collects its settings.
                Long id = Long.valueOf(row[0]);
                if (bandCarriers.containsKey(id)) 
                {
                  CarrierData c = bandCarriers.get(id);
                
                  Long pollID = Long.valueOf(row[1]);
                  String pollName = row[2];
                  if (!c.pollParams.containsKey(pollName)) //  добавляем новый параметр
                  {
                    PollParamData p = new PollParamData();
                    p.id = pollID;
                    p.name = pollName;
                    c.pollParams.put(pollName, p);
                  }
                  
                  if (c.pollParams.containsKey(pollName)) 
                  {
                    PollParamData p = c.pollParams.get(pollName);
                    
                    // если Active уже задан и не равен "0", новое значение Active заменяется на "1"
                    if (p.params.containsKey("Active") && "Active".equals(row[3])) 
                    {
                      String active = p.params.get("Active");
                      // Once a poll parameter holds a non-"0" Active, any later Active row is
                      // stored as "1", so "0" survives only if every row says "0".
                      if (!NOT_ACTIVE__CHECKBOX.equals(active)) row[4] = ACTIVE__CHECKBOX;
                    }
                    
                    p.params.put(row[3], row[4]);
                  }
                }
            }catch(Exception exc)
            {
                exc.printStackTrace();
            }
          }
        });
    
        // Подготовленные данные передаем на анализ
        List<Long> bandCarrierIds = new ArrayList<Long>();
        // Every carrier, analysed or not and even when its analysis throws, is listed in the
        // band's carrier ids; inactive ones are queued for clearing from last_carriers.
        for (CarrierData c : bandCarriers.values()) 
        {
          try 
          {
            if (c.active) 
            {
              analyzeCarrier(ctx, c);
            }
            else 
            {
              notActiveCarriers.add(c.sectionCarrierId); // - не активные несущие (для delete)
            }
          } 
          catch(Exception exc) 
          {
              exc.printStackTrace();
          } 
          finally 
          {
            bandCarrierIds.add(c.sectionCarrierId);
          }
        }
        
        band.setCarriers(bandCarrierIds); // все несущие данной полосы
        
        try
        {
          // В таблице last_polldata
          mediator.updateLastPollData(ctx.conn, updateLastPollData);
          // В таблице last_carriers
          mediator.insertLastCarriers(ctx.conn, insertLastCarriers);
          
          // не активные несущие (для delete) 
          if ( notActiveCarriers.size() > 0) mediator.clearLastCarriers(ctx.conn, notActiveCarriers);
        }catch(Exception exc)
        {
            exc.printStackTrace();
        }
      
        // В таблице polldata
        try
        {
          mediator.insertPollData(ctx.conn, insertPollData);
        }catch(Exception exc)
        {
            exc.printStackTrace();
        }
          
        // В таблице pollconf
        try
        {
          mediator.updateConf(ctx.conn, updateConf);
        }catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
    } catch (NoCarriersException exc) 
    {
        // A band without carriers is logged, not treated as a failure; SQL errors from the reads
        // go on to analizeSpectrum.
        LOG(exc.getMessage(), DEBUG);
    } 
    catch (SQLException exc) 
    {
        throw exc;
    }
  }
  
  /**
   * Returns defaultValue for null or unparsable text: getDouble(null, 100) gives 100.
   */
  public static double getDouble(String value, double defaultValue)
  {
      try
      {
          return Double.parseDouble(value);
      }catch(Exception exc)
      {
      }
      
      return defaultValue;
  }

  /**
   * Same for integers; decimal text such as "3.0" also falls back to defaultValue.
   */
  public static int getInteger(String value, int defaultValue)
  {
      try
      {
          return Integer.parseInt(value);
      }catch(Exception exc)
      {
      }
      
      return defaultValue;
  }
  
  // Если несущая активна, то выполняем анализ сигнала
  private void analyzeCarrier(AnalizeContext ctx, CarrierData carrier) throws Exception 
  {
    // Runs CarrierComputer for one carrier and compares signal-to-noise, error rate, width and
    // centre frequency, plus smoothed rates of change, with the carrier's settings and the state
    // saved in last_carriers. Each check yields a status and only a change of status adds an
    // event. Nothing is written here: a last_carriers row and four last_polldata rows are always
    // queued on the carrier's shared lists, polldata rows when isSaveRecord ends true, and three
    // pollconf updates.
    if (!carrier.active) return; // несущая неактивна, нет смысла в анализе    
        
    long timeBegin = System.currentTimeMillis();
    try
    {
        // comp supplies every measured and reference value read below, including the frequency
        // bounds used for hindrances and fault regions.
        CarrierComputer comp = new CarrierComputer(ctx, carrier);
        comp.compute();
        
        Vector<PreEvent> events = ctx.events;
        Long transponderObjectId = ctx.transponder.getObjectID();
        String transponderName = ctx.transponderName;
        Band band = ctx.data.getBand();
        long time = ctx.data.getTime();
    
        // Читаем конфигурацию несущей
    
        boolean controlHindranceActive = false;
        if (ctx.hindranceActive == HINDR_ACTIVE || ctx.hindranceActive == HINDR_CARRIERS_ACTIVE) 
        {
            controlHindranceActive = NOT_ACTIVE__CHECKBOX.equals(carrier.params.get("hindrActive"));
        }
        boolean controlHindranceActiveIsSaveSpectrum = ACTIVE__CHECKBOX.equals(carrier.params.get("hindr_issavespectrum"));
        
        boolean useHindrancePrivateSettings = NOT_ACTIVE__CHECKBOX.equals(carrier.params.get("useprivatesettings"));
        
        // These carrier settings have no default: a missing one throws, and the caller's handler
        // skips the whole carrier with nothing queued.
        int recordsLiveInterval = (int) Double.parseDouble(carrier.params.get("recordsliveinterval"));
        int minRecordsInterval = (int) Double.parseDouble(carrier.params.get("minrecordsinterval"));
        long lastRecordTime = (long) Double.parseDouble(carrier.params.get("lastrecordtime"));
       
        double signalNoiseRecordLevel = Double.parseDouble(carrier.params.get("signalnoiserecordlevel"));
        double errorRateRecordLevel = Double.parseDouble(carrier.params.get("errorraterecordlevel"));
        double bandWidthRecordLevel = Double.parseDouble(carrier.params.get("bandwidthrecordlevel"));
        double carrierFreqRecordLevel = Double.parseDouble(carrier.params.get("carrierfreqrecordlevel"));
    
        PollParamData pollSignalNoise = carrier.pollParams.get("signal-noise"); // процедура анализа всегда активна
        // A poll parameter's values are queued for polldata unless its Active equals "1", while
        // its alarm checks run only when Active equals "0"; a missing poll parameter throws and
        // skips the carrier.
        boolean controlSignalNoisePollActive = !NOT_ACTIVE__LIST.equals(pollSignalNoise.params.get("Active"));
        
        boolean controlSignalNoiseActive = "0".equals(pollSignalNoise.params.get("Active"));
        boolean controlSignalNoiseIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollSignalNoise.params.get("issavespectrum"));
        // Missing or unparsable thresholds fall back to the defaults given here, and all are taken
        // as magnitudes.
        double controlSignalNoiseHighest  = Math.abs(getDouble(pollSignalNoise.params.get("highest"),100));
        double controlSignalNoiseHigh  = Math.abs(getDouble(pollSignalNoise.params.get("high"),100));
        double controlSignalNoiseLow  = Math.abs(getDouble(pollSignalNoise.params.get("low"),100));
        double controlSignalNoiseLowest  = Math.abs(getDouble(pollSignalNoise.params.get("lowest"),100));
        boolean controlDeltaSignalActive =  "0".equals(pollSignalNoise.params.get("Active-rate"));
        boolean controlDeltaSignalIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollSignalNoise.params.get("issavespectrum-rate"));
        double controlDeltaSignalAlfa  = Math.abs(getDouble(pollSignalNoise.params.get("alfa-rate"),0.5));
        double controlDeltaSignalLevel = Math.abs(getDouble(pollSignalNoise.params.get("level-rate"),10));
        
        PollParamData pollErrorRate = carrier.pollParams.get("error-rate"); // процедура анализа всегда активна
        boolean controlErrorRatePollActive = !NOT_ACTIVE__LIST.equals(pollErrorRate.params.get("Active"));
    
        boolean controlErrorRateActive = "0".equals(pollErrorRate.params.get("Active"));
        boolean controlErrorRateIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollErrorRate.params.get("issavespectrum"));
        double controlErrorRateHigh = getDouble(pollErrorRate.params.get("high"),12);
        double controlErrorRateHighest =  getDouble(pollErrorRate.params.get("highest"),12);
        
        PollParamData pollCarrierWidth = carrier.pollParams.get("carrier-width"); // процедура анализа всегда активна
        boolean controlBandWidthPollActive = !NOT_ACTIVE__LIST.equals(pollCarrierWidth.params.get("Active"));
        
        boolean controlBandWidthActive = "0".equals(pollCarrierWidth.params.get("Active"));
        boolean controlBandWidthIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollCarrierWidth.params.get("issavespectrum"));
        double controlBandWidthHighest  = Math.abs(getDouble(pollCarrierWidth.params.get("highest"),200));
        double controlBandWidthHigh  = Math.abs(getDouble(pollCarrierWidth.params.get("high"),100));
        double controlBandWidthLow  = Math.abs(getDouble(pollCarrierWidth.params.get("low"),100));
        double controlBandWidthLowest  = Math.abs(getDouble(pollCarrierWidth.params.get("lowest"),100));
        boolean controlDeltaBandWidthActive =  "0".equals(pollCarrierWidth.params.get("Active-rate"));
        boolean controlDeltaBandWidthIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollCarrierWidth.params.get("issavespectrum-rate"));
        double controlDeltaBandWidthAlfa  = Math.abs(getDouble(pollCarrierWidth.params.get("alfa-rate"),0.5));
        double controlDeltaBandWidthLevel = Math.abs(getDouble(pollCarrierWidth.params.get("level-rate"),128));
        
        PollParamData pollCarrierFreq = carrier.pollParams.get("carrier-freq"); // процедура анализа всегда активна
        boolean controlCenterFreqPollActive = !NOT_ACTIVE__LIST.equals(pollCarrierFreq.params.get("Active"));
        
        boolean controlCenterFreqActive = "0".equals(pollCarrierFreq.params.get("Active"));
        boolean controlCenterFreqIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollCarrierFreq.params.get("issavespectrum"));
        double controlCenterFreqAlarmThreshold = Math.abs(getDouble(pollCarrierFreq.params.get("alarmthreshold"),1000000));
        double controlCenterFreqWarningThreshold = Math.abs(getDouble(pollCarrierFreq.params.get("warningthreshold"),1000000));
        boolean controlDeltaCenterFreqActive =  "0".equals(pollCarrierFreq.params.get("Active-rate"));
        boolean controlDeltaCenterFreqIsSaveSpectrum = ACTIVE__CHECKBOX.equals(pollCarrierFreq.params.get("issavespectrum-rate"));
        double controlDeltaCenterFreqAlfa  = Math.abs(getDouble(pollCarrierFreq.params.get("alfa-rate"),0.5));
        double controlDeltaCenterFreqLevel = Math.abs(getDouble(pollCarrierFreq.params.get("level-rate"),128));
    
        // определяем, надо ли сохранять запись
        boolean isSaveRecord = false;
        
        // Информация по предыдущим записям несущей хранится здесь
        // Текущим статусам параметров сохранения (изменяются в процессе анализа)
        double oldDeltaCarrierSignal = 0, oldDeltaBandWidth=0, oldDeltaCarrierFreq=0, oldSignalNoise=0, oldBandWidth=0, oldCarrierFreq=0, oldErrorRate=0;
        int oldSignalNoiseStatus=0, oldCarrierSignalStatus=0, oldErrorRateStatus=0, oldBandWidthStatus=0, oldCarrierFreqStatus=0, oldHindranceStatus=0, oldBandWidthRateStatus=0, oldCarrierFreqRateStatus=0;
        int numAll=0, numOK=0;
    
        // Информация по сигналу поступает от CarrierComputer
        
        // Читаем старые состояния
        if (carrier.isContainLastRecords) 
        {
          // If any of these fails, isContainLastRecords becomes false so the value comparisons
          // below start from the current measurement; variables read before the failure keep their
          // parsed values.
          try
          {
            oldDeltaCarrierSignal = Double.parseDouble(carrier.params.get("OLDdeltacarriersignal"));
            oldDeltaBandWidth = Double.parseDouble(carrier.params.get("OLDdeltabandwidth"));
            
            oldDeltaCarrierFreq = Double.parseDouble(carrier.params.get("OLDdeltacarrierfreq"));
            
            oldSignalNoise = Double.parseDouble(carrier.params.get("OLDsignalnoise"));
            oldBandWidth = Double.parseDouble(carrier.params.get("OLDbandwidth"));
            oldCarrierFreq = Double.parseDouble(carrier.params.get("OLDcarrierfreq"));
            oldErrorRate = Double.parseDouble(carrier.params.get("OLDerrorrate"));
            
            oldSignalNoiseStatus = (int) getDouble( carrier.params.get("OLDsignalnoisestatus"), 0);
            oldCarrierSignalStatus = (int) getDouble(carrier.params.get("OLDcarriersignalstatus"), 0);
            oldErrorRateStatus = (int) getDouble(carrier.params.get("OLDerrorratestatus"), 0);
            oldBandWidthStatus = (int) getDouble(carrier.params.get("OLDbandwidthstatus"), 0);
            oldCarrierFreqStatus = (int) getDouble(carrier.params.get("OLDcarrierfreqstatus"), 0);
            oldHindranceStatus = (int) getDouble(carrier.params.get("OLDhindrancestatus"), 0);
            oldBandWidthRateStatus = (int) getDouble(carrier.params.get("OLDbandwidthratestatus"), 0);
            oldCarrierFreqRateStatus = (int) getDouble(carrier.params.get("OLDcarrierfreqratestatus"), 0);
            
            numAll=(int) Double.parseDouble(carrier.params.get("OLDnum"));
            numOK=(int) Double.parseDouble(carrier.params.get("OLDnumok"));
          }catch(Exception exc)
          {
                // Значение по умолчанию
                carrier.isContainLastRecords = false;
                exc.printStackTrace();
          }
            
        }
    
        // РАСЧЕТ:
        
        // Наличие помех при заданных параметрах
        int hindrancesCount = 0;
        if (controlHindranceActive) // мы читаем только свои настройки
        {
            // удаляем ВСЕ помехи, попадающие в данную несущую
            if (useHindrancePrivateSettings) 
            {
                // With private settings, band-level hindrances whose centre lies strictly inside
                // the carrier's bottom bounds are dropped and searched again with the carrier's
                // own thresholds, mask choice and save flag, over the indices
                // SystemUtil.findXPlace gives for those bounds.
                for (int i = ctx.hindrances.size() - 1; i >= 0; i--) 
                {
                    Hindrance hindrance = ctx.hindrances.get(i);
                    
                    
                    if 
                    (
                        (hindrance.freq > comp.min_freq_bottom && hindrance.freq < comp.max_freq_bottom)
                    )
                    {
                         ctx.hindrances.remove(i);
                    }
                }

                boolean useAutoMask = "0".equals(carrier.params.get("masktype")); // 0 -- автоматическая маска

                double hindranceHigh = Math.abs(Double.parseDouble(carrier.params.get("minhindrancehight_up")));
                double hindranceMinWidthHigh = Math.abs(Double.parseDouble(carrier.params.get("minhindrancewidth_up")));
                double hindranceLow = -Math.abs(Double.parseDouble(carrier.params.get("minhindrancehight_down")));
                double hindranceMinWidthLow = Math.abs(Double.parseDouble(carrier.params.get("minhindrancewidth_down")));

                int startIndex_bottom = SystemUtil.findXPlace(ctx.freq, comp.min_freq_bottom);
                int endIndex_bottom = SystemUtil.findXPlace(ctx.freq, comp.max_freq_bottom);
              
                findHindrances(ctx, startIndex_bottom, endIndex_bottom, ctx.getAvgDelSign(useAutoMask), hindranceHigh, hindranceMinWidthHigh, hindranceLow, hindranceMinWidthLow, controlHindranceActiveIsSaveSpectrum);
            }
            
            // Добавляем в массив hindrances помехи от этой несущей
            for (Hindrance hindrance : ctx.hindrances) 
            {
                if
                (
                    (hindrance.freq > comp.min_freq_bottom && hindrance.freq < comp.max_freq_bottom)
                )
                {
                    hindrance.sectionCarrierId = carrier.sectionCarrierId;
                    hindrancesCount++;
                }
            }
        }

        // Проверяем наличие помех
        int hindranceStatus = hindrancesCount == 0 ? 0 : 1;
        // Hindrance events go to the section carrier with level 2 both when raised and when
        // cleared.
        if (hindranceStatus != oldHindranceStatus) 
        { // изменился статус помехи
            if (hindranceStatus == 0) 
            {
                events.add(new PreEvent(carrier.sectionCarrierId, 2, new Long(time), APP_SERVER, HINDRANCES + ": " + NORMAL, true, null, null, transponderObjectId, transponderName));
            } 
            else 
            {
                events.add(new PreEvent(carrier.sectionCarrierId, 2, new Long(time), APP_SERVER, (controlHindranceActiveIsSaveSpectrum ? (SAVED + " ") : "") + HINDRANCES + ": " + COUNT + "=" + hindrancesCount, false, null, null, transponderObjectId, transponderName));
                ctx.isSaveSpectrum |= controlHindranceActiveIsSaveSpectrum;
            }
        }
    
        // catch signal-to-noise
        // (Cn/n)   курсоваяCarrierSignal
        if (!carrier.isContainLastRecords) oldSignalNoise = comp.signalNoise;
    
        // Smoothed rate of change: with alfa 0.5, signal-to-noise 12 against a stored 10 and a
        // stored rate of 1, deltaCarrierSignal = 0.5 * 2 + 0.5 * 1 = 1.5. For a carrier without
        // stored state the old value equals the new one and the stored rate is 0, so the rate
        // starts at 0.
        double deltaCarrierSignal = controlDeltaSignalAlfa * (comp.signalNoise - oldSignalNoise) + (1 - controlDeltaSignalAlfa) * oldDeltaCarrierSignal;   // скорость изменения
        int carrierSignalStatus = Math.abs(deltaCarrierSignal) >= controlDeltaSignalLevel && controlDeltaSignalActive ? 1 : 0;
        // The status is computed first: a NaN rate fails every comparison and gives status 0, and
        // is then stored as Double.MAX_VALUE.
        if (Double.isNaN(deltaCarrierSignal)) deltaCarrierSignal = Double.MAX_VALUE;
    
        if (carrierSignalStatus != oldCarrierSignalStatus)  // изменился статус реагирования на Signal rate
        {  
            isSaveRecord = true;
    
            if (carrierSignalStatus == 0) 
            { // статус изменился на NORMAL
                events.add(new PreEvent(pollSignalNoise.id, carrierSignalStatus, new Long(time), APP_SERVER, SIGNAL + "=" + f1f.form(comp.signalNoise) + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
            } 
            else 
            { // статус изменился на OUT_OF_RANGE
                events.add
                    (
                        new PreEvent
                        (
                            pollSignalNoise.id, carrierSignalStatus, new Long(time), APP_SERVER, 
                            (controlDeltaSignalIsSaveSpectrum ? (SAVED + " ") : "") + SIGNAL + "=" + f1f.form(comp.signalNoise) + "; " + CHANGE + "=" + f1f.form(deltaCarrierSignal), 
                            false, null, null, transponderObjectId, transponderName
                        )
                    );
                ctx.isSaveSpectrum |= controlDeltaSignalIsSaveSpectrum; // если надо сохранить спектр
                if (controlDeltaSignalIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
            }
        }
    
        // Statuses 1 and 2 mean below normalLevel by at least low and lowest, 3 and 4 above it by
        // at least high and highest; lowest is tested before low. With normalLevel 15, low 2 and
        // lowest 5, a value of 12 gives 1 and 9 gives 2.
        int signalNoiseStatus = 0;
        if (controlSignalNoiseActive) 
        {
            if (comp.signalNoise <= comp.normalLevel - controlSignalNoiseLowest) signalNoiseStatus = 2;
            else if (comp.signalNoise <= comp.normalLevel - controlSignalNoiseLow) signalNoiseStatus = 1;
            else if (comp.signalNoise >= comp.normalLevel + controlSignalNoiseHighest) signalNoiseStatus = 4;
            else if (comp.signalNoise >= comp.normalLevel + controlSignalNoiseHigh) signalNoiseStatus = 3;
        }
    
        if (signalNoiseStatus != oldSignalNoiseStatus) 
        { // статус изменился
    
            // если изменился стасус реагирования на signal-noise
            isSaveRecord = true;
    
            // Only statuses 2 and 4 may save the spectrum and mark the carrier's span as a fault
            // region.
            switch (signalNoiseStatus) 
            {
              case 0 : 
                { // статус изменился на NORMAL
                  events.add(new PreEvent(pollSignalNoise.id, signalNoiseStatus, new Long(time), APP_SERVER, SIGNAL + "=" + f1f.form(comp.signalNoise) + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 1 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollSignalNoise.id, signalNoiseStatus, new Long(time), APP_SERVER, SIGNAL+ "=" + f1f.form(comp.signalNoise) + "; " + "\u25BC(" + f1f.form(comp.signalNoise - comp.normalLevel) + ")", false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 2 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollSignalNoise.id, signalNoiseStatus, new Long(time), APP_SERVER, (controlSignalNoiseIsSaveSpectrum ? (SAVED + " ") : "") + SIGNAL + "=" + f1f.form(comp.signalNoise) + "; " + "\u25BC\u25BC(" + f1f.form(comp.signalNoise - comp.normalLevel) + ")", false, null, null, transponderObjectId, transponderName));
                  ctx.isSaveSpectrum |= controlSignalNoiseIsSaveSpectrum; // если надо сохранить спектр
                  if (controlSignalNoiseIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
                  break;
                }
              case 3 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollSignalNoise.id, signalNoiseStatus, new Long(time), APP_SERVER, SIGNAL + "=" + f1f.form(comp.signalNoise) + "; " + "\u25B2(" + f1f.form(comp.signalNoise - comp.normalLevel) + ")", false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 4 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollSignalNoise.id, signalNoiseStatus, new Long(time), APP_SERVER, (controlSignalNoiseIsSaveSpectrum ? (SAVED + " ") : "") + SIGNAL + "=" + f1f.form(comp.signalNoise) + "; " + "\u25B2\u25B2(" + f1f.form(comp.signalNoise - comp.normalLevel) + ")", false, null, null, transponderObjectId, transponderName));
                  ctx.isSaveSpectrum |= controlSignalNoiseIsSaveSpectrum; // если надо сохранить спектр
                  if (controlSignalNoiseIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
                  break;
                }
            }
        }
    
        // Apart from status changes, a move in signal-to-noise larger than a non-negative record
        // level forces a polldata record; a negative level turns this test off.
        if (signalNoiseRecordLevel >= 0 && Math.abs(oldSignalNoise - comp.signalNoise) > signalNoiseRecordLevel) 
        { // если сигнал-шум поменялся
            isSaveRecord = true;
        }
    
        // catch error-rate
        int errorRateStatus = 0;
        // Error rate alarms only upwards: at or above highest gives 2, at or above high gives 1.
        if (controlErrorRateActive) 
        {
            if (comp.errorRate >= controlErrorRateHighest) 
            {
                errorRateStatus = 2;
            } 
            else if (comp.errorRate >= controlErrorRateHigh) 
            {
                errorRateStatus = 1;
            }
        }
    
        if (errorRateStatus != oldErrorRateStatus) 
        { // если изменился стасус реагирования на error-rate
    
            isSaveRecord = true;
            switch (errorRateStatus) 
            {
                case 0 : 
                  { // статус изменился на NORMAL
                    events.add(new PreEvent(pollErrorRate.id, errorRateStatus, new Long(time), APP_SERVER, ERROR_RATE + "=" + f1f.form(comp.errorRate) + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
                    break;
                  }
                case 1 : 
                  { // статус изменился на OUT_OF_RANGE
                    events.add(new PreEvent(pollErrorRate.id, errorRateStatus, new Long(time), APP_SERVER, ERROR_RATE + "=" + f1f.form(comp.errorRate) + "; " + "\u25B2", false, null, null, transponderObjectId, transponderName));
                    break;
                  }
                case 2 : 
                  { // статус изменился на OUT_OF_RANGE
                    events.add(new PreEvent(pollErrorRate.id, errorRateStatus, new Long(time), APP_SERVER, (controlErrorRateIsSaveSpectrum ? (SAVED + " ") : "") + ERROR_RATE + "=" + f1f.form(comp.errorRate) + "; " + "\u25B2\u25B2", false, null, null, transponderObjectId, transponderName));
                    ctx.isSaveSpectrum |= controlErrorRateIsSaveSpectrum; // если надо сохранить спектр
                    if (controlErrorRateIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
                    break;
                  }
            }
        }
    
        if (errorRateRecordLevel >= 0 && Math.abs(oldErrorRate - comp.errorRate) > errorRateRecordLevel) 
        { // если error-rate поменялся
            isSaveRecord = true;
        }
    
        // catch band-width
        if (!carrier.isContainLastRecords) oldBandWidth = comp.bandWidth;
    
        double deltaBandWidth = controlDeltaBandWidthAlfa * (comp.bandWidth - oldBandWidth) + (1 - controlDeltaBandWidthAlfa) * oldDeltaBandWidth;   // скорость изменения
        int bandWidthRateStatus = controlDeltaBandWidthActive && Math.abs(deltaBandWidth) >= controlDeltaBandWidthLevel ? 1 : 0;
        if (bandWidthRateStatus != oldBandWidthRateStatus) 
        {  // изменился статус реагирования на BandWidth rate
    
            isSaveRecord = true;
            if (bandWidthRateStatus == 0) 
            { // статус изменился на NORMAL
                events.add(new PreEvent(pollCarrierWidth.id, bandWidthRateStatus, new Long(time), APP_SERVER, CARRIER_WIDTH + "=" + f1f.form(comp.bandWidth) + " " + KHZ + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
            } 
            else 
            { // статус изменился на OUT_OF_RANGE
                events.add
                    (
                        new PreEvent
                            (
                                pollCarrierWidth.id, bandWidthRateStatus, new Long(time), APP_SERVER,
                                (controlDeltaBandWidthIsSaveSpectrum ? (SAVED + " ") : "") + CARRIER_WIDTH + "=" + f1f.form(comp.bandWidth) + " " + KHZ + "; " + CHANGE + "=" + f1f.form(deltaBandWidth) + " " + KHZ, 
                                false, null, null, transponderObjectId, transponderName
                            )
                    );
                ctx.isSaveSpectrum |= controlDeltaBandWidthIsSaveSpectrum; // если надо сохранить спектр, то рисуем красную область на графике
                if (controlDeltaBandWidthIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
            }
        }
    
        int bandWidthStatus = 0;
        if (controlBandWidthActive) 
        {
            // Width thresholds are percentages of normalBandWidth: with normalBandWidth 200 and
            // low 10, a width of 180 or less gives status 1. The scaled values are locals, so each
            // call starts again from the configured percentages.
            double koef = comp.normalBandWidth / 100.0; // к XX %
            controlBandWidthHighest *= koef;
            controlBandWidthHigh *= koef;
            controlBandWidthLow *= koef;
            controlBandWidthLowest *= koef;
         
            if (comp.bandWidth <= comp.normalBandWidth - controlBandWidthLowest) bandWidthStatus = 2;
            else if (comp.bandWidth <= comp.normalBandWidth - controlBandWidthLow) bandWidthStatus = 1;
            else if (comp.bandWidth >= comp.normalBandWidth + controlBandWidthHighest) bandWidthStatus = 4;
            else if (comp.bandWidth >= comp.normalBandWidth + controlBandWidthHigh) bandWidthStatus = 3;
        }
    
        // status изменился
        if (bandWidthStatus != oldBandWidthStatus) 
        {
            isSaveRecord = true;
            switch (bandWidthStatus) 
            {
              case 0 : 
                { // статус изменился на NORMAL
                  events.add(new PreEvent(pollCarrierWidth.id, bandWidthStatus, new Long(time), APP_SERVER, WIDTH + "=" + f1f.form(comp.bandWidth) + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 1 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollCarrierWidth.id, bandWidthStatus, new Long(time), APP_SERVER, WIDTH + "=" + f1f.form(comp.bandWidth) + "; " + "\u25BC(" + f1f.form(comp.bandWidth - comp.normalBandWidth) + ")", false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 2 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollCarrierWidth.id, bandWidthStatus, new Long(time), APP_SERVER, (controlBandWidthIsSaveSpectrum ? (SAVED + " ") : "") + WIDTH + "=" + f1f.form(comp.bandWidth) + "; " + "\u25BC\u25BC(" + f1f.form(comp.bandWidth - comp.normalBandWidth) + ")", false, null, null, transponderObjectId, transponderName));
                  ctx.isSaveSpectrum |= controlBandWidthIsSaveSpectrum; // если надо сохранить спектр
                  if (controlBandWidthIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
                  break;
                }
              case 3 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollCarrierWidth.id, bandWidthStatus, new Long(time), APP_SERVER, WIDTH+ "=" + f1f.form(comp.bandWidth) + "; " + "\u25B2(" + f1f.form(comp.bandWidth - comp.normalBandWidth) + ")", false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 4 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollCarrierWidth.id, bandWidthStatus, new Long(time), APP_SERVER, (controlBandWidthIsSaveSpectrum ? (SAVED + " ") : "") + WIDTH + "=" + f1f.form(comp.bandWidth) + "; " + "\u25B2\u25B2(" + f1f.form(comp.bandWidth - comp.normalBandWidth) + ")", false, null, null, transponderObjectId, transponderName));
                  ctx.isSaveSpectrum |= controlBandWidthIsSaveSpectrum; // если надо сохранить спектр
                  if (controlBandWidthIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
                  break;
                }
            }
        }
    
        if (bandWidthRecordLevel >= 0 && Math.abs(oldBandWidth - comp.bandWidth) > bandWidthRecordLevel) 
        { // если ширина поменялась
            isSaveRecord = true;
        }
    
        // catch frequency
        if (!carrier.isContainLastRecords) oldCarrierFreq = comp.carrierFreq;
    
        double deltaCarrierFreq = controlDeltaCenterFreqAlfa * (comp.carrierFreq - oldCarrierFreq) + (1 - controlDeltaCenterFreqAlfa) * oldDeltaCarrierFreq;   // скорость изменения
        int carrierFreqRateStatus = controlDeltaCenterFreqActive && Math.abs(deltaCarrierFreq) >= controlDeltaCenterFreqLevel ? 1 : 0;
        if (carrierFreqRateStatus != oldCarrierFreqRateStatus) 
        {
            isSaveRecord = true;
            if (carrierFreqRateStatus == 0) 
            {
              // статус изменился на NORMAL
                events.add(new PreEvent(pollCarrierFreq.id, carrierFreqRateStatus, new Long(time), APP_SERVER, CARREIR_FREQ + "=" + f1f.form(comp.carrierFreq) + " " + KHZ + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
            } 
            else 
            { 
              // статус изменился на OUT_OF_RANGE
                events.add
                    (new PreEvent
                        (
                            pollCarrierFreq.id, carrierFreqRateStatus, new Long(time), APP_SERVER, 
                            (controlDeltaCenterFreqIsSaveSpectrum ? (SAVED + " ") : "") + CARREIR_FREQ + "=" + f1f.form(comp.carrierFreq) + " " + KHZ + "; " + CHANGE + "=" + f1f.form(deltaCarrierFreq) + " " + KHZ, 
                            false, null, null, transponderObjectId, transponderName
                        )
                    );
                ctx.isSaveSpectrum |= controlDeltaCenterFreqIsSaveSpectrum; // если надо сохранить спектр, то рисуем красную область на графике
                if (controlDeltaCenterFreqIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
            }
        }
    
        int carrierFreqStatus = 0;
        if (controlCenterFreqActive) 
        {
            // Centre frequency is judged by absolute deviation from normalFreq, so drifts either
            // way give 3 or 4; the signed deviation appears in the message.
            double deltaFreq = Math.abs(comp.carrierFreq - comp.normalFreq);
            if (deltaFreq >= controlCenterFreqAlarmThreshold) 
            {
                carrierFreqStatus = 4; 
            } 
            else if (deltaFreq >= controlCenterFreqWarningThreshold) 
            {
                carrierFreqStatus = 3;
            }
        }
    
        // status изменился
        if (carrierFreqStatus != oldCarrierFreqStatus) 
        {
            isSaveRecord = true;
    
            switch (carrierFreqStatus) 
            {
              case 0 : 
                { // статус изменился на NORMAL
                  events.add(new PreEvent(pollCarrierFreq.id, carrierFreqStatus, new Long(time), APP_SERVER, FREQ + "=" + f1f.form(comp.carrierFreq) + "; " + NORMAL, false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 3 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollCarrierFreq.id, carrierFreqStatus, new Long(time), APP_SERVER, FREQ+ "=" + f1f.form(comp.carrierFreq) + "; " + "\u25B2(" + f1f.form(comp.carrierFreq - comp.normalFreq) + ")", false, null, null, transponderObjectId, transponderName));
                  break;
                }
              case 4 : 
                { // статус изменился на OUT_OF_RANGE
                  events.add(new PreEvent(pollCarrierFreq.id, carrierFreqStatus, new Long(time), APP_SERVER, (controlCenterFreqIsSaveSpectrum ? (SAVED + " ") : "") + FREQ + "=" + f1f.form(comp.carrierFreq) + "; " + "\u25B2\u25B2(" + f1f.form(comp.carrierFreq - comp.normalFreq) + ")", false, null, null, transponderObjectId, transponderName));
                  ctx.isSaveSpectrum |= controlCenterFreqIsSaveSpectrum; // если надо сохранить спектр
                  if (controlCenterFreqIsSaveSpectrum) ctx.faultRegions.add(new Region(comp.min_freq, comp.max_freq));
                  break;
                }
            }
        }
    
        // если есть отклонение по частоте
        if (carrierFreqRecordLevel >= 0 && Math.abs(oldCarrierFreq - comp.carrierFreq) > carrierFreqRecordLevel) 
        { 
            isSaveRecord = true;
        }
    
        // numAll counts analysed spectra and numOK those whose signal-to-noise status is neither 2
        // nor 4; both carry over through last_carriers.
        numAll++;
        if (signalNoiseStatus != 2 && signalNoiseStatus != 4) numOK++;
        
        try
        {
          carrier.deleteLastCarriers.add(new Object[] {carrier.sectionCarrierId});
          
          // last_carriers row: its time is in seconds (time / 1000) while the other queued rows
          // use milliseconds, and the section carrier id comes last.
          carrier.insertLastCarriers.add(new Object[]
                                                   {
                                                        new Long(time/1000), new Integer(numAll), new Integer(numOK),
                                                        
                                                        new Float(comp.signalNoise), new Integer(signalNoiseStatus),
                                                        new Integer(carrierSignalStatus), new Float(comp.bandWidth),
                                                        new Integer(bandWidthStatus), new Float(comp.carrierFreq),
                                                        new Integer(carrierFreqStatus), new Float(comp.errorRate),
                                                        new Integer(errorRateStatus), new Float(deltaCarrierSignal),
                                                        new Float (deltaBandWidth), new Float (deltaCarrierFreq),
                                                        new Integer(hindranceStatus), new Integer(bandWidthRateStatus),
                                                        new Integer(carrierFreqRateStatus), carrier.sectionCarrierId
                                                   }
                                      );
        }catch(Exception exc)
        {
           exc.printStackTrace();
        }
        
        
        // В таблице last_polldata
        
        try
        {
         
          // One last_polldata row per poll parameter: time, status, formatted value, -1 and poll
          // parameter id.
          carrier.updateLastPollData.add(new Object[] { new Long(time), new Integer(signalNoiseStatus),
                                f1f.form(comp.signalNoise), new Integer(-1), pollSignalNoise.id});
           
          
          carrier.updateLastPollData.add(new Object[] { new Long(time), new Integer(errorRateStatus), 
                                f1f.form(comp.errorRate), new Integer(-1), pollErrorRate.id});
         
          carrier.updateLastPollData.add(new Object[] { new Long(time), new Integer(bandWidthStatus),
                              f1f.form(comp.bandWidth),  new Integer(-1), pollCarrierWidth.id});

          carrier.updateLastPollData.add(new Object[] { new Long(time), new Integer(carrierFreqStatus),
                             f1f.form(comp.carrierFreq),  new Integer(-1), pollCarrierFreq.id});
          
        }catch(Exception exc)
        {
           exc.printStackTrace();
        }
        
        
        // В таблице polldata
        
        try
        {
            // Periodic record: with minrecordsinterval 15, a record is forced once 900000 ms have
            // passed since lastrecordtime.
            if ((time - lastRecordTime) >= minRecordsInterval * 60000) 
            { 
                // надо ли сохранять периодические записи
                isSaveRecord = true;
            }
        
            // Stored statuses for signal-to-noise, width and frequency records are the larger of
            // the level status and the rate status.
            if (isSaveRecord)
            { 
                // сохраняем сигнал-шум и другие параметры в БД,ПРИЧЕМ ЕСЛИ controlSignalNoisePollActive = false вообще тут не должно быть!
                if (controlSignalNoisePollActive)
                {
                    try
                    {        
                      carrier.insertPollData.add(new Object[] {pollSignalNoise.id, new Long(time), f1f.form(comp.signalNoise),
                                                                                                      new Integer(Math.max(carrierSignalStatus, signalNoiseStatus))
                                                 });
                    }catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                
                if (controlErrorRatePollActive)
                {
                    try
                    {
                      carrier.insertPollData.add
                      (
                           new Object[] {pollErrorRate.id, new Long(time), f1f.form(comp.errorRate),
                                             new Integer(errorRateStatus)
                           }
                      );
                    }catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
            
                if (controlBandWidthPollActive)
                {
                    try
                    {
                      carrier.insertPollData.add(new Object[] {pollCarrierWidth.id, new Long(time), f1f.form(comp.bandWidth),
                                                                                                              new Integer(Math.max(bandWidthStatus, bandWidthRateStatus))
                                       });
                    }catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
          
                if (controlCenterFreqPollActive)
                {
                    try
                    {
                      carrier.insertPollData.add(new Object[] {pollCarrierFreq.id, new Long(time), f1f.form(comp.carrierFreq),
                                                                                                              new Integer(Math.max(carrierFreqStatus, carrierFreqRateStatus))
                                        });
                    }catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                
                lastRecordTime = time;
            }
        }catch(Exception exc)
        {
            exc.printStackTrace();
        }
        
        // В таблице pollconf
        
        try
        {
            // pollconf updates: lasttime, lastrecordtime (advanced only when a record was queued)
            // and lastband, each keyed by section carrier id.
            carrier.updateConf.add(new Object[]{new Long(time), carrier.sectionCarrierId, "lasttime"});
            carrier.updateConf.add(new Object[]{new Long(lastRecordTime), carrier.sectionCarrierId, "lastrecordtime"});
            carrier.updateConf.add(new Object[]{band.getBandID(), carrier.sectionCarrierId, "lastband"});
        }catch(Exception exc)
        {
           exc.printStackTrace();
        }
    }
    catch(Exception exc)
    {
        throw exc;
    }
    finally
    {
        LOG("Analyze carrier (" + carrier.sectionCarrierId + "): " + ((System.currentTimeMillis() - timeBegin) / 1000.0) + " sec",DEBUG);
    }
    
  }

  public void sendEvents(String ip, Vector<?> events) throws Exception 
  {
    // Hands the events to the cluster's EventPoolManagement MBean through its limitEvents
    // operation, with ip as source and -1 as the second argument; the signature array has to match
    // the operation's parameter types.
    ClusterHelper.invoke(new ObjectName("satis.fault:service=EventPoolManagement"), "limitEvents", new Object[] { ip, -1, events }, new String[] { "java.lang.String", "int", "java.util.Vector" });
  }
  
  // Разделяемый набор вычислителей  
  private static final ArrayList<NoiseCalculator> noiseCalculators = new ArrayList<NoiseCalculator>();

  /**
   * Takes a pooled calculator or creates one when the pool is empty; since each one taken is put
   * back after use, the pool grows to at most the peak number of concurrent noise fits.
   */
  private static NoiseCalculator getNoiseCalculator()
  {
    synchronized (noiseCalculators)
    {
      if (noiseCalculators.size() > 0)
      {
        return noiseCalculators.remove(0);
      }
      return new NoiseCalculator();
    }
  }

  /**
   * Called once per getNoiseCalculator, after the results are read, since the next taker reuses
   * the same object.
   */
  private static void putbackNoiseCalculator(NoiseCalculator calc)
  {
    synchronized (noiseCalculators)
    {
      noiseCalculators.add(calc);
    }
  }
  
  private void LOG(String msg, boolean debug)
  {
    // Prints to standard output, not to the class logger, and only when debug is true.
    if (debug) System.out.println(msg);
  }

  /**
   * Encodes each level as thousandths in a 32-bit little-endian integer, four bytes per point,
   * truncating toward zero: -1.5 becomes -1500. This is the layout the 32-bit path of signalParser
   * decodes, so levels round-trip to three decimals.
   */
  public byte[] codeSignal(double sign[]) 
  {
        byte bytes[] = new byte[4 * sign.length];

        for (int i = 0; i < sign.length; i++) 
        {
            int s = (int)(sign[i] * 1000);
            int index = 4 * i;
            bytes[index + 0] = (byte)(s >> 0 & 0xff);
            bytes[index + 1] = (byte)(s >> 8 & 0xff);
            bytes[index + 2] = (byte)(s >> 16 & 0xff);
            bytes[index + 3] = (byte)(s >> 24 & 0xff);
        }

        return bytes;
  }
  
  /**
   * Decodes the body into m.freq and m.sign and returns an empty string on success, otherwise a
   * message. Points are four-byte little-endian thousandths when bitsPerPoint is 32 and two-byte
   * signed little-endian tenths otherwise; trailing bytes that don't fill a point are ignored.
   * Frequencies are spread evenly from minF to maxF and truncated to whole numbers: minF 1000,
   * maxF 1010 and three points give 1000, 1005, 1010.
   */
  public String signalParser(byte[] body, int bitsPerPoint, int points, double minF, double maxF, int checkSum, Massive m) 
  {
     int bytesPerPoint = (bitsPerPoint == 32 ? 4 : 2);
     
     // Кол-во точек
     int pointsCount = body.length / bytesPerPoint;
        
     // Fewer bytes than one point return before m is touched.
     if (pointsCount < 1)
     {
          return "Bad spectrum format: points count < 1";
     }
    
     if (points >= 0 && points != pointsCount ) 
     { // если параметр точек не совпадает
       return "Received wrong number of points: count = " + pointsCount + ", must be "+points;
     }
     
     m.sign = new double[pointsCount];
     m.freq = new double[pointsCount];
     
     long sum = 0, sum1 = 0;
        
     // With a single point this divides by zero; the non-finite step times 0 is NaN, and casting
     // it to long gives frequency 0.
     double stepFr = (maxF - minF) / (pointsCount - 1);
     
     for (int i =0; i < pointsCount; i++) 
     {
        m.freq[i] = (long)(minF + i * stepFr);

        if (bytesPerPoint==4)
        {
           int i4 = i << 2;
           int val = (body[i4 + 0] & 0xff) + ((body[i4 + 1] & 0xff)<<8) + ((body[i4 + 2] & 0xff)<<16) + ((body[i4 + 3] & 0xff)<<24);
           
           m.sign[i] = val / 1000.0;
           // Two running checksums modulo 65535, a plain sum and a base-31 polynomial; the
           // sender's value may match either. Values 1 and 2 give sum 3 and sum1 1 * 31 + 2 = 33.
           sum += val; sum %= 65535;
           sum1 = sum1 * 31 + val; sum1 %= 65535;
        }
        else
        {
           int i2 = i << 1;
           int val = (body[i2 + 0] & 0xff) + ((body[i2 + 1] & 0xff)<<8);

           // For 16-bit points both checksums use the unsigned value, before the sign is applied
           // below.
           sum += val; sum %= 65535;
           sum1 = sum1 * 31 + val; sum1 %= 65535;

           // 16-битное значение со знаком
           if (((body[i2 + 1]>>7) & 0x01) == 1)  val = val-65536;
           
           // Tenths: a raw value of -125 becomes -12.5.
           m.sign[i] = val / 10.0;
        }
     }
        
     // On a mismatch both arrays are cleared, so doPost reports the data as unparsable and starts
     // no analysis.
     if (checkSum >= 0 && checkSum != sum && checkSum != sum1) 
     {
        m.freq = m.sign = null;
        return "Invalid check sum. Sum="+sum+", must be "+checkSum+".";
     }
     return "";
  }

  /**
   * Stand-alone check of the 16-bit sign handling: -12345 packed into two little-endian bytes
   * reads back as 53191 unsigned, and subtracting 65536 restores -12345, which is printed.
   */
  public static void main(String args[])
  {
      int s=-12345;
      byte[] bytes = new byte[] 
      {   
          (byte)(s >> 0 & 0xff),
          (byte)(s >> 8 & 0xff)
      };
      
      
     int val = (bytes[0] & 0xff) + ((bytes[1] & 0xff)<<8);
              
     if (((bytes[1]>>7) & 0x01) == 1)  val = val-65536;
        
      
      System.out.println(val);
  }
}
