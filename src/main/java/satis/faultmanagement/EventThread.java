/*
 * Queues batches of PreEvent objects for one ip:port and writes them through a ServerFaultAPILocal
 * bean on a worker thread started on demand. addEvents accepts batches only after start(), caps
 * the queue length, wraps each batch in an EventPortion with an OperationController the caller can
 * wait on, and either starts a worker or sets restart so the running one makes another pass. run()
 * drains the queue, retries a failed event once with a freshly looked-up bean, and records failing
 * batches in vex. startLock pairs active and restart, so a batch offered while a pass ends gets
 * either another pass or a new worker.
 */
package satis.faultmanagement;

import java.util.Vector;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.jboss.logging.Logger;

import satis.server.ServerHelper;

public class EventThread implements Runnable {
    private Logger log = Logger.getLogger(EventThread.class);
    private ReentrantLock startLock = new ReentrantLock();
    /**
     * A higher priority compares as smaller, so the priority queue hands it out first: priority 1
     * against 0 gives -1. Equal priorities give 0, so their order among themselves is not kept.
     */
    public class EventPortion implements Comparable {
        OperationController operation;
        Vector events;
        int priority;
        int attempt=0;
        public int compareTo(Object o){
            if (o instanceof EventPortion){
                EventPortion e = (EventPortion) o;
                if (this.priority<e.priority){
                    return 1;
                } else if (this.priority==e.priority) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                return 0;
            }
        }
    }
    /**
     * Caps count queued portions, not events.
     */
    private static int VECTOR_LIMIT=1000;
    private static int VECTOR_UNLIM=3000;

    protected PriorityBlockingQueue<EventPortion> vec = new PriorityBlockingQueue<EventPortion>();
    /**
     * Batches that hit a data error or failed twice; one batch is added once for each such event.
     */
    protected Vector<Vector> vex = new Vector<Vector>();
    /**
     * High-water mark of the queue length.
     */
    protected int max=0;
    /**
     * Total milliseconds spent in drain passes.
     */
    protected long runTime=0;
    /**
     * Counts every event taken off the queue, including skipped ones.
     */
    protected long eventCount=0;
    private boolean active=false;
    private boolean reInitFltAPI=false;
    private boolean restart=false;
    private String ip;
    int port = -1;

    public EventThread(String ip, int port) {
        this.ip = ip;
        this.port = port;
        log = Logger.getLogger(EventThread.class, ip+":"+port);
    }

    Thread worker = null;

    /**
     * Returns null when not started, when e is null or empty, or when the queue already holds 1000
     * portions, or 3000 when unlimited is set.
     */
    public OperationController addEvents(Vector e, boolean unlimited, boolean highPriority){
        if (!isStated)
            return null;
        OperationController cdl = null;
        if (e!=null&&e.size()>=1) {
            if (unlimited){
                if (vec.size()>=VECTOR_UNLIM){
                    return null;
                }
            } else {
                if (vec.size()>=VECTOR_LIMIT){
                    return null;
                }
            }
            cdl = new OperationController(1);
            if (highPriority){
                EventPortion portion = new EventPortion();
                portion.events = e;
                portion.priority = 1;
                portion.operation = cdl;
                vec.offer(portion);
            } else {
                EventPortion portion = new EventPortion();
                portion.events = e;
                portion.priority = 0;
                portion.operation = cdl;
                vec.offer(portion);
            }

            if (vec.size()>max)
                max=vec.size();
            // Under the lock, an active worker is told to loop once more instead of starting a
            // second thread.
            startLock.lock();
            try {
                if (!active){
                    active = true;
                    restart = false;
                    worker = new Thread(this,"event queue thred for "+ip+":"+port);
                    worker.start();
                } else {
                    restart = true;
                }
            } finally {
                startLock.unlock();
            }
            return cdl;
        } else {
            return null;
        }
    }
    ServerFaultAPILocal faultAPI = null;
    /**
     * Keeps retrying the bean lookup every 100 ms until it succeeds or stop() clears isStated, so
     * the worker can wait here indefinitely.
     */
    private void initFaultAPI(){
        while (faultAPI == null && isStated){
            try {
                faultAPI =(ServerFaultAPILocal)
                        ServerHelper.getBean("ServerFaultAPI");
                break;
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    private void closeFaultAPI(){
        faultAPI = null;
    }
    boolean isStated = false;
    /**
     * Stopping first joins any old worker and flushes the queue before new batches are accepted.
     */
    public void start(){
        stop();
        isStated = true;
    }
    /**
     * Clearing isStated first makes the worker's loops exit so join can return; leftover portions
     * are then counted down without succeed, releasing their waiters.
     */
    public void stop(){
        isStated = false;
        if (worker != null){
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        EventPortion portion = null;
        while ((portion = vec.poll()) != null) {
            portion.operation.countDown();
        }
        closeFaultAPI();
    }


    public void run() {
        EventPortion portion;
        startLock.lock();
        try{
            active = true;
        } finally {
            startLock.unlock();
        }
        boolean started = true;
        initFaultAPI();
        while (started && isStated){
            long start = System.currentTimeMillis();
            try{

                while  ((portion = vec.poll()) != null) {
                    OperationController cdl = portion.operation;
                    Vector v = portion.events;
                    eventCount+=v.size();
                    // Stopped controllers, or a stop in progress, still get counted down so
                    // waiters are released.
                    if (!cdl.isStopped() && isStated){
                        PreEvent e = null;
                        if (v.isEmpty()){
                            cdl.countDown();
                        }
                        boolean firstAttempt = true;
                        int okCount = 0;
                        int allCount = v.size();
                        // Events are written from last to first.
                        for (int i = v.size()-1; i>=0 && isStated; i--){
                            if (faultAPI==null){
                                initFaultAPI();
                            }
                            e = (PreEvent) v.get(i);
                            long res=0;
                            try {
                                // Poller events use eventByPoller; others use newEventExt, whose
                                // sender and log flag depend on eventBY.
                                if (e.eventBY==PreEvent.EVENT_POLLER){
                                    res = faultAPI.eventByPoller(ip, port, e.status, e.node, e.sender, "apservET", e.message, e.clear, e.time);
                                } else {
                                    res = faultAPI.newEventExt(e.node, e.status, e.time, e.eventBY==PreEvent.EVENT_JUST_CREATE? "> spec case -1":e.sender, ip, e.message, e.clear, e.isAlarm, e.pollValue, e.tlprtID, e.tlprtName, e.coldStart, null, e.eventBY==PreEvent.EVENT_LOG, e.category);
                                }
                                // A DATAERROR result still counts toward okCount and records the
                                // batch; any other negative result falls into the retry path.
                                if (res<0) {
                                    if (res!=ServerFaultAPILocal.DATAERROR){
                                        log.error("can't write event "+res);
                                        throw new Exception("can't write event");
                                    } else {
                                        log.error("DATA EROROR");
                                        vex.add(v);
                                    }
                                }
                                firstAttempt = true;
                                okCount++;
                            } catch (Exception e2) {
                                log.error("can't write data "+e2.getMessage());
                                e2.printStackTrace();
                                // Dropping the bean makes the next iteration look it up again
                                // before retrying.
                                closeFaultAPI();
                                if (firstAttempt){
                                    firstAttempt = false;
                                    // retry the same event once with a fresh fault API
                                    i++;
                                } else {
                                    firstAttempt = true;
                                    vex.add(v);
                                }
                            }
                        }
                        // Example: three events with one failing twice gives okCount 2, so succeed
                        // is skipped but the waiter is still released.
                        if (allCount==okCount)
                            cdl.succeed();
                        cdl.countDown();
                    } else {
                        cdl.countDown();
                    }
                }
            } catch (Exception ex) {
                System.out.println("Megaexception in EventThread!");
                ex.printStackTrace();
            }
            // Under the lock, a restart set by addEvents during the pass forces another pass;
            // otherwise the worker marks itself inactive so the next addEvents starts a new
            // thread.
            runTime+=System.currentTimeMillis()-start;
            startLock.lock();
            try{
                if (restart){
                    active = true;
                    started = true;
                    restart = false;
                } else {
                    active = false;
                    started = false;
                    restart = false;
                }
            } finally {
                startLock.unlock();
            }
        }
        // Left on a cleared isStated: the pass above did not mark the worker finished.
        if (started) {
            // Resetting active lets addEvents start a fresh worker after a later start().
            startLock.lock();
            try{
                active = false;
            } finally {
                startLock.unlock();
            }
        }
    }
}
