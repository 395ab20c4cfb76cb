/*
 * Reconciles each monitored node's configuration between an XML template for its model type and
 * the database rows `SystemConf`, `PollingParam` and `PollConf`. `getConf` parses the template and
 * calls `getConfMain` and `getConfPoll`. These create missing rows from template defaults, copy
 * stored values back into the parsed objects, and remove polling rows that the template no longer
 * lists. `updateData` works the other way: it writes edited values from a `Datas` object into
 * existing rows through `updateDefaultSys` and `updateDefaultPoll`. `savePollConfigAsDefault`
 * copies last polled values into stored rows and posts the changed rows as XML to a controller
 * found by walking the logical tree. Each public entry that logs changes first sets `changeTime`,
 * and the helpers pass it to every `logChange` call.
 */
package satis.xmlconf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;
import javax.persistence.Query;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jboss.ejb3.annotation.LocalBinding;
import org.jboss.logging.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

import satis.monitoringdata.LogicalNodes;
import satis.monitoringdata.MonitoringConstants;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.PollConf;
import satis.monitoringdata.PollConfPK;
import satis.monitoringdata.PollingParam;
import satis.monitoringdata.SystemConf;
import satis.monitoringdata.SystemConfPK;
import satis.monitoringdata.Types;
import satis.server.ConfigurationLogger;
import satis.server.LocalesHelper;

@Stateless(name="XMLSystemConfBean")
@Local(XMLSystemConf.class) 
@LocalBinding(jndiBinding = "XMLSystemConf")
@TransactionManagement(TransactionManagementType.CONTAINER)
public class XMLSystemConfBean implements XMLSystemConf{

    Logger log = Logger.getLogger(XMLSystemConf.class);

    /**
     * Created from the entity manager in `setPersistentContext`, so it exists only after
     * injection; every created or changed value is reported through it with `changeTime`.
     */
    ConfigurationLogger confLogger;

    /**
     * Transaction-scoped persistence context for the `monitoringDB` unit, injected by the
     * container through `setPersistentContext`.
     */
    EntityManager manager;

    /**
     * Passed to `LocalesHelper` so the template file and the caller language are resolved for the
     * calling session.
     */
    SessionContext sessionContext;

    /**
     * Stamp set at the start of `getConf`, `updateData` and `savePollConfigAsDefault`, so all log
     * entries written during one of those calls carry the same time.
     */
    long changeTime;

    private static final String mainModuleName = "main";

    /**
     * Parameter name whose value also drives the `active` column of the node or polling row it
     * belongs to.
     */
    private static final String activeParam = "Active";
    /**
     * Template file name; `LocalesHelper.getConfFile` resolves it together with the type's conf
     * table name.
     */
    private static final String confFile = "defaultMain.xml";

    @Resource
    public void setSessionContext(SessionContext sessionContext){
        this.sessionContext = sessionContext;
    }


    /**
     * Also builds `confLogger` from the same manager, so the logger and the bean share one
     * persistence context.
     */
    @PersistenceContext(type = PersistenceContextType.TRANSACTION,unitName = "monitoringDB")
    public void setPersistentContext(EntityManager manager){
        this.manager = manager;
        confLogger = ConfigurationLogger.getInstance(manager);
    }

//Get configuration for Object[NodeID;Type]
    @Override
    public Datas getConf(Long id) {
		// Returns the parsed template with stored values filled in. It returns null when the node,
		// the template file or the main module is missing, or when any exception occurs. A missing
		// `Types` row makes `type.getConfTableName()` throw, and the catch below turns that into
		// null as well.
		changeTime = System.currentTimeMillis();
        try{
            ObjectTable node = manager.find(ObjectTable.class,id);
	        if (node == null) return null;
            Types type = manager.find(Types.class,node.getModel());
            File xml = LocalesHelper.getConfFile( confFile ,type.getConfTableName(),sessionContext);
            if (!xml.exists()) return null;
            Datas main = ConvertXmlToObject.convertXMLToObject(xml);
            if (main == null) return null;
            MainModule mainModule = main.getMainModule();
            if (mainModule == null) return null;
            // Tags the main module with the node id so callers can tie the returned data back to
            // this node.
            mainModule.setNodeid(id);

            // With COMMIT flush mode, the persists and removes done below are flushed at
            // transaction commit rather than before each lookup or query that follows.
            manager.setFlushMode(FlushModeType.COMMIT);
            getConfMain(mainModule,node);



            // Indexes the node's polling rows by name. With duplicate names only the last one
            // iterated stays in the table, so the others are neither matched nor deleted.
            Set<PollingParam> pollingParamSet = node.getPollingParam();
            Hashtable<String,PollingParam> pollingParamTable = new Hashtable<String, PollingParam>();
            if (pollingParamSet != null){
                Iterator<PollingParam> pollingParamIterator = pollingParamSet.iterator();
                while(pollingParamIterator.hasNext()){
                    PollingParam pollParam = pollingParamIterator.next();
                    pollingParamTable.put(pollParam.getName(),pollParam);
                }
            }

            // Each matched name is taken out of the table before `getConfPoll` runs; whatever is
            // left after both loops is a row with no module in the template.
            Vector<PollModule> pollModule = main.getPollModule();
            for (int i = 0;i<pollModule.size();i++){
                PollModule modulePoll = pollModule.get(i);
                PollingParam pollParam = pollingParamTable.get(modulePoll.getName());
                if (pollParam != null){
                    pollingParamTable.remove(modulePoll.getName());
                }
                // A null `pollParam` tells `getConfPoll` to create a new polling row for this
                // module.
                getConfPoll(node,modulePoll,pollParam);
            }

            // `PollConfModule` entries share the same name table, so a name already claimed by a
            // `PollModule` is no longer found here, and a second row is created for it.
            Vector<PollConfModule> confModule = main.getPollConfModule();
            for (int i = 0;i<confModule.size();i++){
                PollConfModule modulePoll = confModule.get(i);
                PollingParam pollParam = pollingParamTable.get(modulePoll.getName());
                if (pollParam != null){
                    pollingParamTable.remove(modulePoll.getName());
                }
                getConfPoll(node,modulePoll,pollParam);
            }


            // Deletes polling rows whose names appear in neither module list of the template.
            Enumeration<PollingParam>delete = pollingParamTable.elements();
            while(delete.hasMoreElements()){
                PollingParam pollParam = delete.nextElement();
                manager.remove(pollParam);
            }

            return main;
        }catch (Exception e){
            // The failure is printed and logged, and null is returned; unlike `updateData`,
            // nothing is rethrown.
            e.printStackTrace();
            log.error(e);
            return null;
        }
    }

    /**
     * Creates a `SystemConf` row for each template parameter the node lacks and copies stored
     * values into the parameters that do have rows. Stored rows with no template parameter stay in
     * the database.
     */
    private void getConfMain(MainModule main,ObjectTable object) throws Exception{
        Set<SystemConf> confSet = object.getSystemConf();
        Hashtable<String,SystemConf> confTable = new Hashtable<String,SystemConf>();
        if (confSet != null){
            Iterator<SystemConf> confIteratot = confSet.iterator();
            while (confIteratot.hasNext()){
                SystemConf conf = confIteratot.next();
                confTable.put(conf.getName(),conf);
            }
        }
        Vector<Parameter> parameters = main.getAllParameters();
        // A main module without parameters leaves the node's system rows untouched.
        if (parameters == null) return;
        boolean systemConfChanged = false;
        for (int i = 0;i<parameters.size();i++){
            Parameter param = parameters.get(i);
            SystemConf conf = confTable.get(param.getName());
            if (conf == null){
                // A newly created `Active` row always starts at `"0"` with no dimension and sets
                // the node inactive, and it is not logged. Other new rows take the template
                // default, or `""` when there is none, and are logged.
                if (param.getName().equals(activeParam)){
                    conf = new SystemConf();
                    conf.setPk(new SystemConfPK(object.getNodeID(),param.getName()));
                    conf.setType(param.getType());
                    conf.setValue("0");
                    conf.setDimension(null);
                    object.setActive(0);
                }else{
                    conf = new SystemConf();
                    conf.setPk(new SystemConfPK(object.getNodeID(),param.getName()));
                    conf.setType(param.getType());
                    if (param.getDef() != null){
                        conf.setValue(param.getDef());
                    }else{
                        conf.setValue("");
                    }
                    conf.setDimension(param.getDimension());
                    confLogger.logChange(object.getNodeID(), param.getName(), MonitoringConstants.ConfTypeConstants.SYSTEM_PARAM, conf.getValue(),changeTime);
                }
                manager.persist(conf);
                systemConfChanged = true;
            }else{
                String dim = conf.getDimension();
                // The stored value overwrites both the value and the default of the parameter, so
                // the returned data shows the saved value as its default. A stored dimension
                // replaces the template's only when it is non-null.
                param.setValue(conf.getValue());
                param.setDef(conf.getValue());
                if (dim != null){
                    param.setDimension(dim);
                }
                confTable.remove(param.getName());
            }
        }
        
    }

    /**
     * Makes sure the module has a polling row, then syncs that row's `PollConf` rows: missing ones
     * are created from defaults, stored ones are copied into the parameters, and stored ones the
     * module no longer lists are deleted.
     */
    private void getConfPoll(ObjectTable object, ConfModule pollModule,PollingParam pollDB)throws Exception{
         if (pollDB == null){
             // A new polling row starts with time 0, last poll as the text `"NULL"`, severity -1,
             // state and status 0, active 1, and its position taken from the module index.
             pollDB = new PollingParam();
             pollDB.setParentID(object.getNodeID());
             pollDB.setName(pollModule.getName());
             pollDB.setCaption(pollModule.getCaption());
             pollDB.setAlias(pollModule.getAlias());
             pollDB.setType(pollModule.getType());
             pollDB.setTime(0L);
             pollDB.setLastPoll("NULL");
             pollDB.setIsDefault(pollModule.getIsDefault());
             pollDB.setSeverity(-1);
             pollDB.setState(0);
             pollDB.setStatus(0);
             pollDB.setActive(1);
             pollDB.setPosition(pollModule.getIndex());
             pollDB.setDimension(pollModule.getDimension());
             manager.persist(pollDB);
         }else{
            String dim = pollDB.getDimension();
            // For an existing row, a stored non-null dimension replaces the template's dimension
            // on the module.
            if (dim != null) pollModule.setDimension(dim);
         }
        // The `PollConf` keys below are built from this same node id, so the module, the polling
        // row and its conf rows all share one id.
        pollModule.setNodeid(pollDB.getNodeID());

        // Same leftover scheme as `getConf`: matched names are removed, and the remaining rows are
        // deleted after the loop.
        Hashtable<String,PollConf> paramTable = new Hashtable<String,PollConf>();
        Set<PollConf> confSet = pollDB.getPollConf();
        if (confSet != null){
            Iterator<PollConf> confIterator = confSet.iterator();
            while (confIterator.hasNext()){
                PollConf conf = confIterator.next();
                paramTable.put(conf.getName(),conf);
            }
        }
        Vector<Parameter> parameters = pollModule.getAllParameters();
        if (parameters != null){
            for (int i = 0;i<parameters.size();i++){
                Parameter param = parameters.get(i);
                PollConf conf = paramTable.get(param.getName());
                if (conf == null){
                    conf = new PollConf();
                    conf.setPk(new PollConfPK(pollDB.getNodeID(),param.getName()));
                    conf.setType(param.getType());
                    if (param.getDef() != null){
                        conf.setValue(param.getDef());
                    }else{
                        conf.setValue("");
                    }
                    conf.setDimension(param.getDimension());

                    manager.persist(conf);
                    // The default of an `Active` parameter also sets the row's `active` flag. For
                    // example, a default of `"0"` gives 0, while `"yes"` or null makes `parseInt`
                    // throw `NumberFormatException`, and the flag stays 1.
                    if (param.getName().equals(activeParam)) {
                        int active = 1;
                        try{
                            active = Integer.parseInt(param.getDef());
                        }catch(NumberFormatException e){

                        }
                        pollDB.setActive(active);
                        manager.merge(pollDB);
                    }
                    // For a `PollConfModule`, the `value` parameter is logged under the module
                    // name with type code 3; every other parameter is logged under its own name as
                    // `POLL_PARAM`.
                    if (pollModule instanceof PollConfModule && param.getName().equals("value")){
                        confLogger.logChange(pollDB.getNodeID(), pollModule.getName(), 3, conf.getValue(),changeTime);
                    }else{
                        confLogger.logChange(pollDB.getNodeID(), param.getName(), MonitoringConstants.ConfTypeConstants.POLL_PARAM, conf.getValue(),changeTime);
                    }
                }else{
                    // A stored non-null dimension wins over the template's dimension. The stored
                    // value is copied into `value` only, whereas `getConfMain` also copies it into
                    // the default.
                    if ( conf.getDimension() != null) param.setDimension( conf.getDimension());
                    param.setValue(conf.getValue());
                    paramTable.remove(param.getName());
                }
            }
        }
        Enumeration<PollConf>delete = paramTable.elements();
        while(delete.hasMoreElements()){
            PollConf conf = delete.nextElement();
            manager.remove(conf);
        }
    }

    /**
     * Runs `getConf` only for its side effect of creating missing rows, and discards the returned
     * data.
     */
    @Override
    public void insertDefault(Long id) {
        getConf(id);
    }

    /**
     * Returns 0. A missing node or any other exception is printed and rethrown as an EJBException,
     * which rolls back whatever was merged before it.
     */
    @Override
    public int updateData(Long id, Datas data) {
        log.info("update data: " + id);
		changeTime = System.currentTimeMillis();
        try{
            // The node is not checked here. With no main module and no poll modules, a missing
            // node is never touched, and the call still returns 0.
            ObjectTable node = manager.find(ObjectTable.class,id);
            MainModule mainModule = data.getMainModule();
            if (mainModule != null){
                updateDefaultSys(node,mainModule);
            }else{
                log.info("empty main module");
            }
            // Both module kinds go through `updateDefaultPoll`, which changes only polling rows
            // that already exist.
            Vector<PollModule> pollModules = data.getPollModule();
            if (pollModules != null){
                for (int i = 0;i<pollModules.size();i++){
                    PollModule module = pollModules.get(i);
                    updateDefaultPoll(node,module);
                }
            }
            Vector<PollConfModule> pollConfModules = data.getPollConfModule();
            if (pollConfModules != null){
                for (int i = 0;i<pollConfModules.size();i++){
                    PollConfModule module = pollConfModules.get(i);
                    updateDefaultPoll(node,module);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new EJBException(e);
        }
        return 0;
    }

    /**
     * Updates existing `SystemConf` rows from the edited parameters; parameters without a row are
     * skipped. Null values and dimensions on either side become `""` before comparing, so null and
     * `""` count as equal. The returned `update` is always 0.
     */
    private int updateDefaultSys(ObjectTable object, MainModule main)throws Exception{
        System.out.println("update default sys: "+object.getNodeID()+" ["+object.getType()+"]");
        int update = 0;
        Vector<Parameter> parameters = main.getAllParameters();
        if (parameters == null) return update;
        boolean changed = false;
        for (int i = 0;i<parameters.size();i++){
            Parameter param = parameters.get(i);
           SystemConf conf = manager.find(SystemConf.class,new SystemConfPK(object.getNodeID(),param.getName()));
           if (conf == null) continue;
           String value = param.getValue();
           if (value == null) value = "";
           String currentValue = conf.getValue();
           if(currentValue == null) currentValue = "";
           String dim = param.getDimension();
           if(dim == null) dim = "";
           String currentDim = conf.getDimension();
           if(currentDim == null) currentDim = "";
           boolean merge = false;
           boolean writeLog = false;
           // A dimension change alone is merged but not logged, because only a value change sets
           // `writeLog`.
           if ( dim != null && !dim.equals(currentDim)){
               System.out.println("changed dim: "+conf.getName() + "="+currentDim+" -> "+dim );
                conf.setDimension(dim);
                merge = true;
           }
           // For `Active`, a changed value marks the parameter changed and sets `writeLog`, but
           // the row value is not updated. For example, `"0"` to `"1"` with an unchanged dimension
           // leads to no merge and no log, since logging happens only inside `if (merge)`.
           if(!currentValue.equals(value)){
               param.setChanged(true);
               if ( !param.getName().equals(activeParam)  ){
                   System.out.println("changed value: "+conf.getName() + "="+currentValue+" -> "+value );
                    conf.setValue(value);
                   merge = true;
               }
               writeLog = true;
           }
           if (merge){
                manager.merge(conf);
                changed = true;
                if (writeLog)
                    confLogger.logChange(object.getNodeID(), param.getName(), MonitoringConstants.ConfTypeConstants.SYSTEM_PARAM, conf.getValue(),changeTime);
           }
        }
        // Prints a stack trace of a new, unthrown exception to mark that system values changed;
        // nothing is thrown.
        if(changed){
            Exception ex = new Exception("sys conf changed");
            ex.printStackTrace();
        }
        return update;
    }

    /**
     * Looks up the module's polling row by node id and module name, using the first result. A
     * query failure is printed and treated the same as no row, which returns 0 with nothing
     * changed.
     */
    private int updateDefaultPoll(ObjectTable object,ConfModule module)throws Exception{
        int update = 0;
        Query query = manager.createNamedQuery("PollingParam.findParamByObjectIDAndType");
        query.setParameter("objectID",object.getNodeID());
        query.setParameter("paramName",module.getName());
        PollingParam pollParam = null;
        try{
            List<PollingParam> pollParams = (List<PollingParam>)query.getResultList();

            if (pollParams!=null && pollParams.size() > 0){
                pollParam = pollParams.get(0);
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }

        LocalesHelper.getCallerLanguage(sessionContext);
        if (pollParam == null) return update;


        String localeDim = module.getDimension();
        String dimension = null;
        if (localeDim != null) {
            dimension = localeDim;
        }

        // The row's dimension follows the module's whenever they differ, including being cleared
        // when the module has none. If both are null, nothing is merged.
        if (pollParam.getDimension()!=null)   {
            if (dimension == null) {
                pollParam.setDimension(dimension);
                manager.merge(pollParam);
            }else if(!pollParam.getDimension().equals(dimension)) {
                pollParam.setDimension(dimension);
                manager.merge(pollParam);
            }
        } else {
            if (dimension != null){
                pollParam.setDimension(dimension);
                manager.merge(pollParam);
            }
        }


        Vector<Parameter> parameters = module.getAllParameters();
        if (parameters == null) return update;
        for (int i = 0;i<parameters.size();i++){
            Parameter param = parameters.get(i);
            PollConf conf = manager.find(PollConf.class,new PollConfPK(pollParam.getNodeID(), param.getName() ));
            if (conf == null) continue;
            String value = param.getValue();
           if(value == null) value = "";
             String dim = param.getDimension();
              // Unlike the polling row above, a null parameter dimension never clears a stored
              // conf dimension; a non-null one replaces it when it differs or when none is stored.
              if (dim!=null && conf.getDimension()!=null && !dim.equals(conf.getDimension())) {
                conf.setDimension(dim);
                manager.merge(conf);
              }
              else if (dim!=null && conf.getDimension()==null) {
                conf.setDimension(dim);
                manager.merge(conf);
              }
           // A null stored value always counts as changed.
           if(conf.getValue()== null || !conf.getValue().equals(value)){
                   conf.setValue(value);
                   param.setChanged(true);
                   // For `Active`, a non-numeric value becomes 0. For example, `"abc"` is stored
                   // as `"0"` and deactivates the polling row, while `"1"` is stored as `"1"` and
                   // sets the row active.
                   if (param.getName().equals(activeParam)) {
                       int active = 0;
                       try{
                        active = Integer.parseInt(value);
                       }catch(NumberFormatException e){

                       }
                       conf.setValue(Integer.toString(active));

                       pollParam.setActive(active);
                       manager.merge(pollParam);
                   }
                manager.merge(conf);
                 // The logging split is the same as in `getConfPoll`: a `PollConfModule` `value`
                 // is logged under the module name with code 3.
                 if (module instanceof PollConfModule && param.getName().equals("value")){
                  confLogger.logChange(pollParam.getNodeID(), module.getName(), 3, conf.getValue(),changeTime);
               }else{
                  confLogger.logChange(pollParam.getNodeID(), param.getName(), MonitoringConstants.ConfTypeConstants.POLL_PARAM, conf.getValue(),changeTime);
               }
           }
        }
        return  update;
    }


    /**
     * Parses the template for a type without reading or writing any stored rows. It returns null
     * when the type is missing (the resulting exception is caught), when the file is absent, or
     * when parsing fails.
     */
    @Override
    public Datas getDefault(int type) {
        try{

            Types types = manager.find(Types.class,type);
            File xmlDef = LocalesHelper.getConfFile(confFile,types.getConfTableName(),sessionContext);
            if (!xmlDef.exists()) return null;
            return ConvertXmlToObject.convertXMLToObject(xmlDef);
        }catch (Exception e){
            log.error(e);
            return null;
        }
    }

    /**
     * Each element of `forupdate` must be a `Hashtable` with keys `name` (String), `id` (Long) and
     * `value` (String). Those entries become `row` elements of a `data` document, which is posted
     * to the node's controller. Without an address, nothing is built or sent.
     */
    private void updateControllerManual(Vector forupdate,ObjectTable object)throws Exception{
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();

        String addr = null;
        Set<LogicalNodes> logicals = object.getLogicalNodes();
        if (logicals!= null){
            Iterator<LogicalNodes> it = logicals.iterator();
            while (it.hasNext()){
                LogicalNodes objectNode = it.next();
                if (objectNode.getTreeType() == MonitoringConstants.TreeConstants.SYSTEM_TREE){
                    // Every system-tree entry overwrites `addr`, so with several entries the last
                    // one iterated wins, even when its lookup returns null.
                    addr = findControllerAddr(objectNode);
                }
            }
        }
        if(addr == null) return;

        Document doc = builder.newDocument();
        Element root = doc.createElement("data");
        doc.appendChild(root);
        // Each row holds three `col` elements, named `Name`, `NodeID` and `Value`, in that order.
        for(int i = 0; i < forupdate.size(); i++){
            Element  rowe = doc.createElement("row");
            Hashtable row = (Hashtable) forupdate.get(i);
            Element name = doc.createElement("col");
            name.setAttribute("name","Name");
            name.setTextContent((String)row.get("name"));


            Long pid = (Long)row.get("id");
            Element ide = doc.createElement("col");
            ide.setAttribute("name","NodeID");
            ide.setTextContent(pid.toString());

            Element value = doc.createElement("col");
            value.setAttribute("name","Value");
            value.setTextContent((String)row.get("value"));
            rowe.appendChild(name);
            rowe.appendChild(ide);
            rowe.appendChild(value);
            root.appendChild(rowe);
        }
        // Serializes the root to UTF-8 bytes through the DOM Load and Save API. A runtime failure
        // here leaves `xml` null, so nothing is sent.
        DOMImplementationLS domLS = (DOMImplementationLS)builder.getDOMImplementation();
        LSSerializer serializer = domLS.createLSSerializer();
        LSOutput lsOut  = domLS.createLSOutput();
        lsOut.setEncoding("UTF-8");
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        lsOut.setByteStream(byteOut);
        String xml = null;
        try{
            serializer.write(root,lsOut);
            byteOut.flush();
            xml = byteOut.toString("UTF-8");
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        if (addr != null && xml != null){
            send(addr,xml);
        }
    }




    /**
     * Walks up the logical tree until it finds a controller, and returns its host with an optional
     * port. A model 23 node is redirected through its `said` row to that object's system-tree
     * node, with the walk continuing there. Any other node defers to its parent, and the root
     * returns null.
     */
    private String findControllerAddr(LogicalNodes node){
        ObjectTable n = node.getObjectTable();
        if (n.getModel()  == MonitoringConstants.TypesConstants.CONTROLLER_TYPE){
            try{
                String uri = null;
                try{
                    // Lookup failures are swallowed, so they lead to the same fallback as a
                    // missing row.
                    SystemConf addr = manager.find(SystemConf.class,new SystemConfPK(n.getNodeID(), "Address")); 
                    if (addr != null) uri = addr.getValue();
                }catch(Exception e){
                    
                }
                // A controller with no "Address" row falls back to localhost, and the port is
                // appended only when an "HTTPPort" row exists.
                if (uri == null) uri = "localhost";
                try{
                    SystemConf port = manager.find(SystemConf.class,new SystemConfPK(n.getNodeID(), "HTTPPort"));
                    // For example, an `Address` of `host1` with an `HTTPPort` of `8080` gives
                    // `host1:8080`.
                    if (port != null)  uri = uri+":"+port.getValue();
                }catch(Exception e){
                }
                return uri;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if (n.getModel()  == 23){
            try{
                // If the `said` row is missing, the resulting exception returns null and stops the
                // walk instead of trying the parent. If the linked object has no system-tree node,
                // the walk falls through to this node's parent.
                SystemConf system = manager.find(SystemConf.class,new SystemConfPK(n.getNodeID(),"said"));
                ObjectTable analizator = system.getObject();
                Set<LogicalNodes> logicals = analizator.getLogicalNodes();
                if (logicals!= null){
                    Iterator<LogicalNodes> it = logicals.iterator();
                    while (it.hasNext()){
                        LogicalNodes analizatorNode = it.next();
                        if (analizatorNode.getTreeType() == MonitoringConstants.TreeConstants.SYSTEM_TREE){
                            return findControllerAddr(analizatorNode);
                        }
                    }
                }
            }catch (Exception e){
                return null;
            }
        }

        LogicalNodes parent = node.getParent();
        if (parent != null){
            return findControllerAddr(parent);
        }
        return null;
    }



    /**
     * Posts the XML as a form field named "xml". Only the first read of the reply, at most 4
     * bytes, is logged. If the reply body is empty, an empty response is logged.
     */
    private void send(String addr,String text)  throws Exception{
        // `addr` is placed straight into the URL as host and optional port.
        URL u = new URL("http://"+addr+"/cgi-bin/update.pl?type=upd&");
        String cindy = "xml="+URLEncoder.encode(text,"UTF-8");
        HttpURLConnection http = (HttpURLConnection)u.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        OutputStream os = http.getOutputStream();
        InputStream is = null;
        try{
            // `getBytes()` uses the platform charset, but `URLEncoder` output contains only ASCII,
            // so the bytes come out the same under common charsets.
            os.write(cindy.getBytes());
            os.flush();
            http.connect();
            is = http.getInputStream();
            byte[]  res = new byte[4];
            int num = is.read(res);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(res.length);
            if (num > 0) byteStream.write(res,0,num);
            is.close();
            String response = byteStream.toString();
            log.info("Controller "+addr+" manual update respose - "+response);
        }finally{
            try{
                os.close();
            }finally{
                try{
                    if (is != null) is.close();
                }finally{
                    http.disconnect();
                }
            }
        }
    }


    /**
     * Copies each type 83 polling row's last poll into its `Value` conf row, logs each change, and
     * pushes the changed rows to the controller. It returns 0, or 1 when the push fails. The
     * merges stay in the transaction either way, because that failure is caught and not rethrown.
     */
    @Override
    public int savePollConfigAsDefault(Long objectID)throws Exception{
		changeTime = System.currentTimeMillis();
        int res = 0;
        ObjectTable object = manager.find(ObjectTable.class, objectID);
        if (object == null) return res;
        Set<PollingParam> params = object.getPollingParam();
        if (params == null || params.size() < 1) return res;
        Iterator<PollingParam> it = params.iterator();
        Vector<Hashtable> forupdate = new Vector<Hashtable>();
        while (it.hasNext()){
            PollingParam param = it.next();
            // Only polling rows of type 83 are considered; all others are skipped.
            if (param.getType() != 83) continue;
            PollConf conf = manager.find(PollConf.class,new PollConfPK(param.getNodeID(),"Value"));
            if (conf != null){
                String oldValue = conf.getValue();
                String newValue = param.getLastPoll();
                if (newValue == null) newValue = "";
                // A null last poll becomes `""`. For example, a stored `"5"` with a last poll of
                // `"5"` is skipped, while a null stored value is always overwritten and queued.
                if (oldValue != null &&oldValue.equals(newValue)) continue;
                conf.setValue(newValue);
                manager.merge(conf);
                Hashtable<String,Object> updateParam = new Hashtable<String,Object>();
                updateParam.put("id",param.getNodeID());
                updateParam.put("name","Value");
                updateParam.put("value",newValue);
                confLogger.logChange(param.getNodeID() , param.getName(), MonitoringConstants.ConfTypeConstants.POLL_PARAM, conf.getValue(), changeTime);
                forupdate.add(updateParam);
            }
        }

        // The controller is contacted only when at least one value actually changed.
        if (forupdate.size() > 0){
            try{
               updateControllerManual(forupdate , object);
            }catch (Exception e){
                e.printStackTrace();
                res = 1;
            }

        }
        return res;
    }
}
