package satis.pollscheduler;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import satis.faultmanagement.FaultServlet;
import satis.faultmanagement.PreEvent;
import satis.faultmanagement.PrePollData;
import satis.server.ClusterHelper;

/**
 * Polls one controller. startPolling() asks it on a thread of its own for
 * http://ip:port/cgi-bin/poll.pl, up to attempts tries. The answer is the xml a controller posts
 * to FaultServlet: its set and clear elements go to EventPoolManagement as events, its poll
 * elements as poll data. A controller that gives no answer gets the no-response state (status -1)
 * through eventByPoller, cleared when it answers again. With pingCounter above 0 a silent
 * controller is also pinged that many times, for the error log.
 */
public class Poller implements Runnable {
	static final int NO_RESPONSE = -1;
	static final int TIMEOUT = 15000;
	private static final int LOG_SIZE = 50;

	Long nodeID;
	String ip, name;
	int port, attempts, pingCounter;
	boolean active, silent;

	/**
	 * Start time of the poll in progress, 0 when none.
	 */
	private volatile long pollStart = 0;
	/**
	 * Whether the controller answered, as last reported; null before the first report.
	 */
	private Boolean answered = null;
	private LinkedList<String> steps = new LinkedList<String>();
	private LinkedList<String> errors = new LinkedList<String>();
	private int newErrors = 0;

	public Poller(Long nodeID){
		this.nodeID = nodeID;
	}

	/**
	 * A copy for a dead poller: its settings, the reported state and the error log.
	 */
	public Poller(Poller old){
		this(old.nodeID);
		ip = old.ip;
		name = old.name;
		port = old.port;
		attempts = old.attempts;
		pingCounter = old.pingCounter;
		active = old.active;
		silent = old.silent;
		answered = old.answered;
		synchronized(old){
			errors.addAll(old.errors);
		}
	}

	/**
	 * Returns the start time of the poll begun now, 0 when nothing is polled (not active or no
	 * address), -(start time) while the previous poll is still running and -1 when that poll has
	 * run longer than all its tries can take (the poller is dead).
	 */
	public long startPolling(){
		long now = System.currentTimeMillis();
		long started = pollStart;
		if(started != 0) return (now - started > (2L*Math.max(attempts, 1)+pingCounter+4)*TIMEOUT) ? -1 : -started;
		if(!active || ip == null) return 0;
		pollStart = now;
		Thread t = new Thread(this, new StringBuilder("Poller ").append(nodeID).toString());
		t.setDaemon(true);
		t.start();
		return now;
	}

	public void run(){
		String answer = null;
		int tries = Math.max(attempts, 1);
		for(int i=1;i<=tries && answer==null;i++){
			try{
				answer = ask();
				step(new StringBuilder("answered on try ").append(i).toString());
			}catch(Exception ex){
				error(new StringBuilder("try ").append(i).append(" of ").append(tries).append(": ").append(ex).toString());
			}
		}
		if(answer == null && pingCounter > 0) error(UpdateThread.doPing(ip, pingCounter) ? "ping answered" : "ping not answered");
		try{
			// a poller replaced as dead reports nothing more
			if(active){
				if(answer != null) handOn(answer);
				boolean ok = answer != null;
				if(answered == null || answered.booleanValue() != ok){
					Vector<PreEvent> v = new Vector<PreEvent>();
					v.add(new PreEvent(nodeID, NO_RESPONSE, System.currentTimeMillis(), "Poller", ok ? "Controller answers" : "No response", ok, null, null, null, null, false, PreEvent.EVENT_POLLER));
					if(addEvents(v)){
						answered = ok;
						step(ok ? "no-response state cleared" : "no-response state reported");
					}
				}
			}
		}catch(Exception ex){
			error(new StringBuilder("handing on: ").append(ex).toString());
		}
		pollStart = 0;
	}

	private String ask() throws Exception{
		HttpURLConnection http = (HttpURLConnection) new URL(new StringBuilder("http://").append(ip).append(":").append(port).append("/cgi-bin/poll.pl").toString()).openConnection();
		http.setConnectTimeout(TIMEOUT);
		http.setReadTimeout(TIMEOUT);
		try(InputStream in = http.getInputStream()){
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}finally{
			http.disconnect();
		}
	}

	/**
	 * Parses the answer with FaultServlet's parsers, as a controller's post: set and clear become
	 * events, poll poll data; a missing time is the root's time, else now.
	 */
	private void handOn(String xml) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		Long time = number(doc.getDocumentElement().getAttribute("time"), System.currentTimeMillis());
		Vector<PreEvent> events = new Vector<PreEvent>();
		Vector<PrePollData> polls = new Vector<PrePollData>();
		FaultServlet.parseNodeList(events, polls, doc.getElementsByTagName("set"), false, time);
		FaultServlet.parseNodeList(events, polls, doc.getElementsByTagName("clear"), true, time);
		FaultServlet.parsePollList(polls, doc.getElementsByTagName("poll"), time);
		if(!polls.isEmpty()) ClusterHelper.invoke(new ObjectName("satis.fault:service=EventPoolManagement"), "addPollDataNoWaite",
				new Object[]{polls, Boolean.TRUE}, new String[]{"java.util.Vector", "boolean"});
		if(!events.isEmpty() && !addEvents(events)) error("events not taken");
		step(new StringBuilder("handed on ").append(events.size()).append(" event(s), ").append(polls.size()).append(" poll value(s)").toString());
	}

	private boolean addEvents(Vector<PreEvent> events) throws Exception{
		return Boolean.TRUE.equals(ClusterHelper.invoke(new ObjectName("satis.fault:service=EventPoolManagement"), "addEvents",
				new Object[]{ip, port, events, (long) TIMEOUT}, new String[]{"java.lang.String", "int", "java.util.Vector", "long"}));
	}

	private static long number(String s, long dflt){
		try{
			return Long.parseLong(s);
		}catch(NumberFormatException ex){
			return dflt;
		}
	}

	private synchronized void step(String text){
		text = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append(" ").append(text).toString();
		steps.add(text);
		if(steps.size() > LOG_SIZE) steps.removeFirst();
		if(!silent) System.out.println(new StringBuilder(">>Poller ").append(nodeID).append("<< ").append(text).toString());
	}

	private synchronized void error(String text){
		step(text);
		errors.add(steps.getLast());
		if(errors.size() > LOG_SIZE) errors.removeFirst();
		newErrors++;
	}

	/**
	 * Errors logged since the error log was last read.
	 */
	public synchronized int newErrors(){
		return newErrors;
	}

	/**
	 * The last errors, one a line; reading them makes them no longer new.
	 */
	public synchronized String getErrorLogs(){
		newErrors = 0;
		return String.join("\n", errors);
	}

	/**
	 * simple: the last step only; else every step kept. Each on a line of its own.
	 */
	public synchronized String getStepDescr(boolean simple){
		StringBuilder sb = new StringBuilder();
		if(simple){
			if(!steps.isEmpty()) sb.append("\n  ").append(steps.getLast());
		}else{
			for(String s : steps) sb.append("\n  ").append(s);
		}
		return sb.toString();
	}
}
