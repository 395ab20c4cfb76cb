/*
 * Reads fault event definitions from XML files under the server home and hands them, per node
 * type, to FaultMng.loadStates; it also lets callers raise single node events through the
 * ServerFaultAPI bean. start looks up the persistence manager and sets the master flag, and
 * loadStates depends on that manager to find each Types row. loadAllStates walks type ids upward
 * from zero, calling loadStates for each. loadStates parses a type-specific and a general events
 * file, and opens its own user transaction only when none is already active. The three event
 * methods differ only in the sender, time, address and clear flag they pass.
 */
package satis.faultmanagement;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import satis.faultmanagement.sisql.FaultMng;
import satis.monitoringdata.Types;
import satis.server.ServerHelper;

/**
 * Класс, обеспечивающий чтение данных о типах неисправностей и
 * выставление состояний узлу.
 *
 */
public class FaultManagement implements FaultManagementMBean {
    /**
     * Returned by loadStates when no Types row exists for the id; loadAllStates compares against
     * this exact instance with ==, so loadStates must return the constant itself.
     */
    private static final String EXCEPTION_1 = "Finder Exception";
    /**
     * Message of the exception parseFile throws when the file does not exist.
     */
    private static final String EXCEPTION_2 = "File with events not found";

    /**
     * Assigned only in start, so it stays null until start has run.
     */
    private EntityManager manager;

    private boolean isMaster = false;

    public boolean getMaster() {
        return isMaster;
    }

    /**
     * Метод загрузки состояний всем узлам сети из всех типов
     *
     * @return результат загрузки в виде строки
     */
    public String loadAllStates() {
        String otvet = "";
        int i = 0;
        // Type ids are probed consecutively from 0, and the first missing id ends the loop; with
        // ids 0, 1 and 3, only 0 and 1 are loaded.
        while (true) {
            String miniOtvet = loadStates(i);
            if (miniOtvet == EXCEPTION_1) break;
            if (miniOtvet != EXCEPTION_2)
                otvet += miniOtvet + "\n";
            i++;
        }
        return otvet;
    }

    /**
     * Returns the event children of the root element of the named XML file. Parse errors are
     * printed and rethrown as a plain Exception.
     */
    private List parseFile(String name) throws Exception {
        try {
            File xmlEvents = new File(name);
            if (!xmlEvents.exists()) {
                throw new Exception(EXCEPTION_2);
            }
            SAXBuilder builder = new SAXBuilder();
            Document xml = builder.build(xmlEvents);
            if (xml.getRootElement() == null) {
                throw new Exception("no root");
            }
            List chi = xml.getRootElement().getChildren("event");
            if (chi == null) {
                throw new Exception("no tag event");
            }
            return chi;
        } catch (JDOMException ex) {
            ex.printStackTrace();
            throw new Exception("JDOM Exception");
        }
    }

    /**
     * Метод загрузки состояний всем узлам сети из заданного типа
     *
     * @return результат загрузки в виде строки
     */
    public String loadStates(int type) {
        UserTransaction ut = null;
        try {
            ut = ServerHelper.getUserTransaction();

            if (ut.getStatus() == Status.STATUS_ACTIVE) {
                sysOut("UT is active");
                // The caller owns this transaction, so it is neither committed nor rolled back here.
                ut = null;
            } else {
                // If no TX is opened...
                ut.begin();
            }
        } catch (Exception e) {
            // When no transaction can be obtained or begun, the work below runs without a
            // transaction of its own.
            ut = null;
            e.printStackTrace();
        }

        Types types = manager.find(Types.class, type);
        if (types == null) {
            if (ut != null) {
                try {
                    ut.rollback();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning this constant is what stops loadAllStates.
            return EXCEPTION_1;
        }
        String homePath;
        try {
            Iterator events = null;
            Iterator generalEvents = null;
            homePath = ServerHelper.getServerHome() + "/clientconf/";

            try {
                // Type-specific definitions are read from clientconf/<type name>/events.xml. A
                // failure here is only logged, so the general file can still be used.
                List listMain = parseFile(homePath + types.getTypeName() + "/events.xml");
                if (listMain != null) {
                    events = listMain.iterator();
                }
            } catch (Exception ex) {
                sysOut("Type " + type + " with name " + types.getTypeName() + ": " + ex.getMessage());
            }

            try {
                List listGeneral = parseFile(homePath + "events.xml");
                if (listGeneral != null) {
                    generalEvents = listGeneral.iterator();
                }
            } catch (Exception ex) {
                sysOut("General events: " + ex.getMessage());
            }

            // Without a type file, the general list becomes the main list and null is passed as
            // the general one; if only clientconf/events.xml exists, FaultMng receives its events
            // and null. If both are missing, the method returns early and finally commits any
            // transaction it began.
            if (events == null) {
                if (generalEvents == null) return "events==null";
                events = generalEvents;
                generalEvents = null;
            }

            // Commits before handing off to FaultMng.loadStates, so that call runs outside this
            // method's transaction. ut is cleared even if commit threw, so finally does not commit
            // again.
            try {
                if (ut != null) {
                    ut.commit();
                }
                ut = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return "Type " + type + " with name " + types.getTypeName() +
                    FaultMng.loadStates(type, events, generalEvents);
        } finally {
            // Commits only a transaction this method began and has not yet committed, which covers
            // the events==null return and any exception thrown before the commit above.
            if (ut != null) {
                try {
                    ut.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Метод создания события из МБина
     *
     * @param nodeID     идентификатор узла
     * @param nodeStatus статус узла
     * @param clear      режим очистки
     * @param message    сообщение
     */
    public void makeEvent(Long nodeID, int nodeStatus,
                          boolean clear, String message) {
        try {
            // The bean is looked up on each call, and any exception, including one from the
            // lookup, is printed and not rethrown.
            ServerFaultAPILocal faultAPI =
                    (ServerFaultAPILocal) ServerHelper.getBean("ServerFaultAPI");
            // Stamps the event with the current time, the fixed sender "Fault MBean" and "no IP"
            // as address; the trailing arguments are passed as null.
            faultAPI.newEvent(nodeID, nodeStatus, new Long(System.currentTimeMillis()),
                    "Fault MBean", "no IP", message, clear, null, null, null,
                    null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Метод создания события из МБина
     *
     * @param nodeID     идентификатор узла
     * @param nodeStatus статус узла
     * @param sender     "отправитель"
     * @param message    сообщение
     */
    public void newEvent(Long nodeID, int nodeStatus, String sender, String message) {
        try {
            ServerFaultAPILocal faultAPI =
                    (ServerFaultAPILocal) ServerHelper.getBean("ServerFaultAPI");
            // Same call as makeEvent, but with the caller's sender and clear fixed to false.
            faultAPI.newEvent(nodeID, nodeStatus, new Long(System.currentTimeMillis()),
                    sender, "no IP", message, false, null, null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Метод создания события из МБина
     *
     * @param nodeID     идентификатор узла
     * @param nodeStatus статус узла
     * @param time       время появления
     * @param sender     "отправитель"
     * @param fromIP     IP отправителя
     * @param message    сообщение
     */
    public void addEvent(Long nodeID, int nodeStatus, Long time, String sender,
                         String fromIP, String message) {
        try {
            ServerFaultAPILocal faultAPI =
                    (ServerFaultAPILocal) ServerHelper.getBean("ServerFaultAPI");
            // The only variant where the caller supplies time and address; clear is false.
            faultAPI.newEvent(nodeID, nodeStatus, time, sender, fromIP, message,
                    false, null, null, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void sysOut(String msg) {
        System.out.println(">>FaultManagement<< " + msg);
    }

    /**
     * The master flag is set even when the lookup fails; in that case manager keeps its previous
     * value.
     */
    public void start() {
        try {
            manager = ServerHelper.getPersistanceManager();
        } catch (Exception e) {
            e.printStackTrace();
        }
        isMaster = true;
    }

    /**
     * Only clears the flag; manager stays assigned.
     */
    public void stop() {
        isMaster = false;
    }
}
