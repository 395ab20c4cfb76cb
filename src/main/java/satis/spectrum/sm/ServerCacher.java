package satis.spectrum.sm;

import java.io.File;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.naming.NamingException;
import javax.persistence.EntityManager;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import satis.clientfe.LogicalTree;
import satis.clientfe.TypeDescr;
import satis.server.ServerHelper;
import satis.spectrum.lm.SystemManager;

/**
 * Helper class for thin server
 * provides common methods or data
 *
 */
public class ServerCacher {

	/**
	 * 1000*60*60*24 = 86,400,000 ms, which still fits in an int (limit 2,147,483,647).
	 */
	private static int TIMEOUT = 1000*60*60*24;//24h
    /**
     * 1000*60*60 = 3,600,000 ms.
     */
    private static int CLEAN_INTERVAL = 1000*60*60; //1h
		
	private static ServerCacher spectrumCache = null;
	
	/**
	 * Must stay declared above the static block: static initializers run in textual order, so a
	 * null assignment placed after the block would erase the map the constructor just loaded.
	 */
	private static TreeMap<String,String> config = null;

	// created after config has been initialized, since the constructor fills config
	static {
		spectrumCache = new ServerCacher();
	}

    private ServerCacher() {
    	cacheConf();
    }    
    
    /**
     * Created during class initialization, so every call returns the same instance.
     */
    public static ServerCacher getInstance() {
    	return spectrumCache;
    }
    
    /**
     * Gets a cached config parameter
     * @param name param name
     * @return param value, or an empty string if not set
     */
    public String getConfParam(String name){
    	String val = config.get(name);
    	return (val == null) ? "" : val;
    } 
    
	private void cacheConf(){
		// A fresh map is made before parsing, so earlier values are dropped and a failed parse
		// leaves only what was read before the error.
		config = new TreeMap<String,String>();
		File xmlDef = null;
		try {
			String path = getHomePath() + "/clientconf/SpectrumConf.xml";
			xmlDef = new File(path);
			
			SAXBuilder builder = new SAXBuilder();
			Document xml = builder.build(xmlDef);
			Element root = xml.getRootElement();
			
			for(Iterator<Element>iter=root.getChildren().iterator();iter.hasNext();){
				Element element = iter.next();
				String name = element.getAttributeValue("name");
				String value = element.getAttributeValue("value");
				// Entries with a missing or empty name or value are skipped; a repeated name keeps
				// its last value.
				if (name != null && value != null && name.length() > 0 && value.length() > 0){
					config.put(name,value);
				}
			}
		} catch (Exception exc){
			// Errors are only printed; the cacher carries on with whatever config was read.
			exc.printStackTrace();
		}
	}
    	
    
	private LogicalTree tree = null;
	/**
	 * Gets the instance of LogicalTree session bean
	 * @return the instance of LogicalTree session bean
	 */
	public LogicalTree getTree(){		
		// Looked up on first use; a failed lookup returns null and is tried again on the next
		// call.
		if (tree == null)
			try {
				tree = (LogicalTree)ServerHelper.getBean("LogicalTreeBean");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		return tree;
	}
	
	private SystemManager manager = null;
	/**
	 * Gets the instance of SystemManager session bean
	 * @return the instance of SystemManager session bean
	 */
	public SystemManager getSystemManager(){		
		// Same lazy lookup as getTree: null after a failure, retried on the next call.
		if (manager == null)
			try {
				manager = (SystemManager)ServerHelper.getBean("SystemManager");
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		return manager;
	}
			
	private String homePath = null;	
	/**
	 * Gets the absolute path to the current project
	 * @return the absolute path to the current project
	 */
	public String getHomePath(){
		// Resolved on first use; stays null after a failure and is retried on the next call.
		if (homePath == null)
			try {
				homePath = ServerHelper.getServerHome();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		return homePath;
	}
	
	private EntityManager em = null;
	/**
	 * Gets the entity manager
	 * @return the instance of the entity manager
	 */
	public EntityManager getManager () throws NamingException{
		// A NamingException reaches the caller; resetCache never clears this instance.
		if (em == null){
			em = ServerHelper.getPersistanceManager();
		}
		return em;
	}
	
	private HashMap<Integer,HashMap<Integer,BandDevice>> bandDevices = null;
	/**
	 * The list of bands and devices
	 * @return bands and devices
	 */
	@SuppressWarnings("unchecked")
	public HashMap<Integer,HashMap<Integer,BandDevice>> getBandsDevices() throws RemoteException {
		if (bandDevices == null){
			File xmlDef = null;
			try{
				String path = ServerCacher.getInstance().getHomePath() + "/clientconf/bands.xml";
				xmlDef = new File(path);
				SAXBuilder builder = new SAXBuilder();
				Document xml = builder.build(xmlDef);
				bandDevices = new HashMap<Integer,HashMap<Integer,BandDevice>>(5);
				Element root = xml.getRootElement();				
				for (Iterator<Element> bands_iter = root.getChildren("band").iterator(); bands_iter.hasNext();){
					Element band = bands_iter.next();
					// Integer.valueOf throws NumberFormatException on a missing or non-numeric
					// type, which aborts the load as a RuntimeException.
					Integer band_type = Integer.valueOf(band.getAttributeValue("type"));
					HashMap<Integer,BandDevice> devices = new HashMap<Integer,BandDevice>();
					for (Iterator<Element> devices_iter = band.getChildren("device").iterator(); devices_iter.hasNext(); ){
						Element device = devices_iter.next();
						Integer device_type = Integer.valueOf(device.getAttributeValue("type"));
						int measure_type = BandDevice.getMeasureType(device.getAttributeValue("measuretype"));
						// A repeated device type within a band keeps the last entry, as does a
						// repeated band type below.
						devices.put(device_type,new BandDevice(band_type,device_type,measure_type));
					}
					bandDevices.put(band_type,devices);
				}
			} catch (Exception exc){
				exc.printStackTrace();
				bandDevices = null;
				// Only the message is passed on; the original exception is not attached as the
				// cause.
				throw new RuntimeException(exc.getMessage());
			}			
		}
		return bandDevices;
	}
	
	private HashMap<Integer,TypeDescr> types = null;
	/**
	 * Gets the list of types
	 * @return the list of types
	 */
	public HashMap<Integer,TypeDescr> getTypes(){
		if (types == null)
			try {
				// Copies the returned map, so the cache holds its own HashMap.
				types = new HashMap<Integer,TypeDescr>(getTree().getAllTypes());
			} catch (Exception exc){
				exc.printStackTrace();
			}
		return types;
	}
	
	/**
	 * Resets cache data for all cashing objects
	 */
	public void resetCache(){
		// The entity manager and the SystemManager bean are not cleared here.
		tree = null;
		homePath = null;
		types = null;
		bandDevices = null;
		// Runs after homePath is cleared, so the config file is located through a fresh home path
		// lookup.
		cacheConf();
	}
}
