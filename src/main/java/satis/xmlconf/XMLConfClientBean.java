/*
 * Keeps each monitored object's stored device configuration rows in line with an XML definition
 * file chosen by the object's model type. getConf loads the definition (converting a .mib file
 * first when only that exists), fills parameter values from stored rows, adds rows for new
 * parameters and deletes rows the file no longer defines. insertDefault stores every parameter's
 * default, and updateData overwrites stored values from a name-to-value table. Each insert or
 * update is logged through the configuration logger, using the timestamp that the call stored in
 * changeTime.
 */
package satis.xmlconf;

import java.io.File;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.EJBException;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.persistence.EntityManager;
import javax.persistence.FlushModeType;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.logging.Logger;

import satis.monitoringdata.DeviceConf;
import satis.monitoringdata.DeviceConfPK;
import satis.monitoringdata.MonitoringConstants;
import satis.monitoringdata.ObjectTable;
import satis.monitoringdata.Types;
import satis.server.ConfigurationLogger;
import satis.server.LocalesHelper;

@Stateless(name="XMLConfClientBean")
@Remote(value={XMLConfClient.class})
@RemoteBindings(value={
		@RemoteBinding(jndiBinding="XMLConfClientRemote"),
		@RemoteBinding(jndiBinding="XMLConfClient",invokerName="SatisInvokerConnector")
})
@TransactionManagement(TransactionManagementType.CONTAINER)
public class XMLConfClientBean implements XMLConfClient {

	Logger log=Logger.getLogger(XMLConfClient.class);
	EntityManager manager;
	SessionContext sessionContext;
	ConfigurationLogger confLogger;
	// Set at the start of each public call, so every log entry written by that call carries the
	// same timestamp.
	long changeTime;
	
	
	@Resource
	public void setSessionContext(SessionContext sessionContext) {
		this.sessionContext=sessionContext;
	}
	
	
	@PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName="monitoringDB")
	public void setPersistentContext(EntityManager manager) {
		this.manager=manager;
		// The configuration logger is built from the injected entity manager, so it exists only
		// after injection has run.
		confLogger = ConfigurationLogger.getInstance(manager);
	}
	
	
	// Returns null when no definition file can be found or produced, when conversion yields
	// nothing, or when any exception occurs (which is only logged); e.g. connectionName "A" looks
	// for "deviceA.xml" and then "deviceA.mib".
	public Datas getConf(Long id,String connectionName){
		changeTime=System.currentTimeMillis();
		try {
			ObjectTable nodes=manager.find(ObjectTable.class,id);
			Types type=manager.find(Types.class,nodes.getModel());
			File xmlDef=LocalesHelper.getConfFile("device"+connectionName+".xml",type.getConfTableName(),sessionContext);
			if(!xmlDef.exists()) {
				File mibDef=LocalesHelper.getConfFile("device"+connectionName+".mib",type.getConfTableName(),sessionContext);
				if(mibDef.exists())
					try {
						ConvertXmlToObject.transformMibToXml(mibDef);
					} catch (Exception exc) {
						log.error(exc);
					}
				// Checked again because the .mib conversion may have failed (its error is only
				// logged) and left no XML file behind.
				if(!xmlDef.exists())
					return null;
			}
	    	// Stored rows keyed by parameter name; getConfRecursive removes each entry it matches,
	    	// so whatever is left afterwards has no parameter in the definition.
	    	Hashtable<String,DeviceConf> devHash=new Hashtable<String,DeviceConf>();
	    	Set<DeviceConf> confDevice=nodes.getDeviceConf();
            if(confDevice!=null){
            	for(Iterator<DeviceConf> itConf=confDevice.iterator();itConf.hasNext();){
                    DeviceConf conf=itConf.next();
                    devHash.put(conf.getName(),conf);
                }
            }
            Datas datas=ConvertXmlToObject.convertXMLToObject(xmlDef);
            if(datas==null)
            	return null;
            // Commit flush mode keeps the persists and removes below pending until the transaction
            // commits.
            manager.setFlushMode(FlushModeType.COMMIT);
			getConfRecursive(id,datas,devHash);
			// entries still left are no longer defined in the XML definition
            Collection<DeviceConf> forDelete=devHash.values();
			if(forDelete!=null){
				for(Iterator<DeviceConf> deleteIT=forDelete.iterator();deleteIT.hasNext();)
					manager.remove(deleteIT.next());
			}
			return datas;
		} catch(Exception e){
			log.error(e);
		}
		return null;
	}
	
	// Walks the definition tree depth first: a parameter with a stored row takes the stored value,
	// and one without gets a new row holding its default, which is logged.
	private void getConfRecursive(Long objectID,DatasInterface datas,Hashtable<String,DeviceConf> devHash)throws Exception{
		Vector<?> children=datas.getChildren();
		for(int i=0;i<children.size();i++){
			Object child=children.get(i);
			if(child instanceof Parameter) {
				Parameter param=(Parameter)child;
				DeviceConf conf=devHash.get(param.getName());
				if(conf!=null){
					param.setValue(conf.getValue());
					devHash.remove(param.getName());
				}else{
					conf=new DeviceConf();
					conf.setPk(new DeviceConfPK(objectID,param.getName()));
					conf.setType(param.getType());
					conf.setValue(param.getDef());
					manager.persist(conf);
					confLogger.logChange(objectID, param.getName(), MonitoringConstants.ConfTypeConstants.DEVICE_PARAM_DB, conf.getValue(), changeTime);
				}
			}	
			// Modules are descended into; children that are neither a parameter nor a module are
			// skipped.
			if(child instanceof Module)
				getConfRecursive(objectID,(Module)child,devHash); 
		}	
	}
	
	// Uses "device.xml" with no connection name; a missing file or empty conversion returns
	// quietly, while failures become an EJBException, which makes the container roll back the
	// transaction.
	public void insertDefault(Long id){
		System.out.println("insertDefault> ENTER: "+id);
		changeTime=System.currentTimeMillis();
		try {
			manager.setFlushMode(FlushModeType.COMMIT);
			ObjectTable nodes=manager.find(ObjectTable.class,id);
			Types type=manager.find(Types.class,nodes.getModel());
			File xmlDef=LocalesHelper.getConfFile("device.xml",type.getConfTableName(),sessionContext);
			if(!xmlDef.exists())
				return;
	        Datas datas=ConvertXmlToObject.convertXMLToObject(xmlDef);
	        if(datas==null)
	        	return;
	        updateRecursive(datas,id);
        } catch(Exception e){
        	e.printStackTrace();
        	throw new EJBException(e);
        }
        System.out.println("insertDefault> EXIT: "+id);
	}

	private void updateRecursive(DatasInterface datas,Long id)throws Exception{
		Vector<?> children=datas.getChildren();
		for(int i=0;i<children.size();i++){
			Object child=children.get(i);
			if(child instanceof Parameter) {
				Parameter param=(Parameter)child;
				String def=param.getDef();
				// A missing default is stored as an empty string, whereas getConf stores the
				// default exactly as given.
				if(def==null)
					def="";
				DeviceConf conf=new DeviceConf();
				conf.setPk(new DeviceConfPK(id,param.getName()));
				conf.setValue(def);
				conf.setType(param.getType());
				// Persisting a name that already has a row for this object fails; the exception is
				// rethrown so the whole insert fails.
				try {
					manager.persist(conf);
				} catch (RuntimeException e) {
					System.out.println("name "+param.getName()+" already exists");
					throw e;
				}
				confLogger.logChange(id, param.getName(), MonitoringConstants.ConfTypeConstants.DEVICE_PARAM_DB,conf.getValue(),changeTime);
			}
			if(child instanceof Module)
				updateRecursive((Module)child,id); 
		}
	}
	
	// Keys must be Strings and must name existing rows for this object; otherwise the cast or the
	// setValue on a null find result throws, which is wrapped in an EJBException.
	public void updateData(Long id,Hashtable<?,?> param){
		if(param==null)
			return;
		changeTime=System.currentTimeMillis();
        manager.setFlushMode(FlushModeType.COMMIT);
		try {
			for(Enumeration<?> keys=param.keys();keys.hasMoreElements();) {
				String name=(String)keys.nextElement();
				Object value=param.get(name);
				DeviceConf conf=manager.find(DeviceConf.class,new DeviceConfPK(id,name));
				// Values are stored as text, e.g. an Integer 5 becomes "5".
				if(value!=null)
					conf.setValue(value.toString());
				else
					conf.setValue("");
				manager.persist(conf);
				confLogger.logChange(id, name, MonitoringConstants.ConfTypeConstants.DEVICE_PARAM_DB, conf.getValue(), changeTime);
			}
		} catch(Exception e){
			e.printStackTrace();
			throw new EJBException(e);
		}
	}

}
