/*
 * Loads unit definitions from an XML file, named by the dimensionFile system property, into two
 * static caches. One maps each unit key to the shared MetricValue of its dimension; the other maps
 * each locale to translations of unit keys. The caches are built on first lookup. A lookup hands
 * out a clone of the stored MetricValue, set to the requested key and locale and with translated
 * unit names; an unknown key yields a StringValue. resetCashe rebuilds both maps under the write
 * lock, while lookups read under the read lock.
 */
package satis.data;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import satis.server.XMLHelper;

public class DimensionHelper {
	private static ReentrantReadWriteLock lock =  new ReentrantReadWriteLock();
	/**
	 * Read once from the dimensionFile property and then kept, so later resets reload the same
	 * location.
	 */
	private static String xmlFile=null;
	/**
	 * Each unit key maps to the MetricValue of its dimension; all keys of one dimension share that
	 * one instance.
	 */
	static HashMap<String,Object>  dimensions=null;  
	/**
	 * Maps a locale code to a map of unit key to localized name. It is null after a failed load.
	 */
	static HashMap<String,HashMap<String,String>> lang=null;	

	
	public static void resetCashe(){
		lock.writeLock().lock();
		try {
			lang = null; 
			dimensions = null; 
			loadXML(); 
		} finally {
			lock.writeLock().unlock();
		}
			
	}
	
	/**
	 * Called by resetCashe while it holds the write lock. The property value must be a URL string,
	 * since it is opened with new URL. On any failure, lang becomes null and the stack trace is
	 * printed, while dimensions keeps its previous value, which is null when called from
	 * resetCashe.
	 */
	public static void loadXML(){
		if (xmlFile==null)
		{
			xmlFile=System.getProperty("dimensionFile");
			System.out.println("using dimenstion file="+xmlFile);
		}
		InputStream in = null;
		try{
	    	URL url = new URL (xmlFile);
	    	in = url.openStream();
	    	Document doc=XMLHelper.loadXMLDocument(in);
	    	// lang must exist before parseXML runs, because parseDimension writes translations
	    	// straight into it.
	    	lang=new HashMap<String,HashMap<String,String>>();	
			dimensions=parseXML(doc);
	    	in.close();    	
		}
	    catch(Exception e){
	    	if (in != null) {
	    		try { in.close(); } catch (Exception ce) { }
	    	}
	    	lang=null;	
	    	e.printStackTrace();		    	
		    }
		
	}
	
	private static HashMap<String,Object> parseXML(Document doc){
		HashMap<String,Object> dimensions=new HashMap<String,Object>();
		
		Element root = doc.getDocumentElement();
		// getElementsByTagName matches every descendant, not only direct children.
		NodeList list = root.getElementsByTagName("dimension");

		for (int i=0; i < list.getLength(); i++) {
			Element eDimension = (Element) list.item(i);
			parseDimension(eDimension,dimensions);				
		}
		return dimensions;
	}	
	
	/**
	 * Collects each unit's key, format and option in parallel lists, so index i means the same
	 * unit in all three. Localized names are filed per locale as it goes.
	 */
	private static void parseDimension(Element eDimension ,  HashMap<String,Object> dimensions){
		String dimName=eDimension.getAttribute("name");

		NodeList unitList=eDimension.getElementsByTagName("unit");
		ArrayList<String> formats = new ArrayList<String>();
		ArrayList<String> options = new ArrayList<String>();
		ArrayList<String> keys = new ArrayList<String>();
		String base=null;
		eDimension.getAttribute("class");
		for (int i=0; i < unitList.getLength(); i++)
		{
			Element eUnit = (Element) unitList.item(i);
			String format = eUnit.getAttribute("format");
			String option = eUnit.getAttribute("option");
			String key=eUnit.getAttribute("key");
			keys.add(key);
			// If several units carry isBase, the last one wins; the attribute's value is never
			// read.
			if (eUnit.hasAttribute("isBase"))
				base=key;
			NodeList nameList=eUnit.getElementsByTagName("name");
			for (int j=0; j < nameList.getLength(); j++)
			{
				Element eName = (Element) nameList.item(j);
				String localName = eName.getAttribute("name");
				// This local variable shadows the static lang map, which is why the map is reached
				// as DimensionHelper.lang below.
				String  lang=eName.getAttribute("locale");
				HashMap<String,String> locales=DimensionHelper.lang.get(lang);
				if (locales==null)
				{
					locales = new HashMap<String,String>();
					DimensionHelper.lang.put(lang, locales);
				}
				
				locales.put(key,localName);
			}
			formats.add(format);
			options.add(option);
		}
		
		// Without a valid base, the first unit is the base. For example, keys [m, km] with isBase
		// on km give baseIndex 1.
		int baseIndex=0;
		if (base!=null && keys.contains(base))
			{baseIndex=keys.indexOf(base);}
		else baseIndex=0;
		 
		// keys is passed as both the keys and the names, so untranslated unit names equal their
		// keys.
		DimensionValue val=new MetricValue(dimName,keys,formats,keys,options,baseIndex);
		// A key that also appears in a later dimension is overwritten by that later dimension.
		for (int i=0;i<keys.size();i++)
			dimensions.put(keys.get(i), val);
		
	}

	
	
	/**
	 * When the cache is empty, this can trigger a full load outside the read lock. It returns a
	 * fresh clone, so callers can change its unit and value without touching the shared instance.
	 * setKey makes the requested key the current unit, while the base stays at the file's base
	 * unit.
	 */
	public static DimensionValue getDimentionValueClass(String key,String lang){
		if (DimensionHelper.dimensions==null)
			resetCashe();
		lock.readLock().lock();
		try {
			DimensionValue dv = null;
			if (DimensionHelper.dimensions != null) {
				dv = (DimensionValue) dimensions.get(key);
				if (dv != null) {
					dv = dv.clone();
					dv.setKey(key);
					dv.setLang(lang);
					// The clone gets a new list of names, so the cached names stay as keys. Units
					// with no translation for this locale keep their key.
					ArrayList<String> orNames = dv.getUnits();
					ArrayList<String> names = new ArrayList<String>(orNames.size());
					HashMap<String, String> localNames = DimensionHelper.lang.get(lang);
					for (int i = 0; i < orNames.size(); i++) {
						String unit = orNames.get(i);
						// no translations for this locale: keep the original unit names
						String localName = localNames == null ? null : localNames.get(unit);
						if (localName == null)
							names.add(unit);
						else
							names.add(localName);
					}
					dv.setUnits(names);
				}
			}

			if (dv != null) {
				return dv;
			} else {
				// A null key and an empty key both produce a StringValue built from the empty
				// string.
				if (key == null || key.length() < 1)
					key = "";

				dv = new StringValue(key);
				return dv;
			}
		} finally {
			lock.readLock().unlock();
		}
	}
	
	/**
	 * Returns the localized name of a unit key. The input comes back unchanged when there is no
	 * cache, no such locale or no entry; null stays null.
	 */
	public static String translate(String dimension, String lang) {
		if (DimensionHelper.dimensions==null)
			resetCashe();

		lock.readLock().lock();
		try {
			if (dimension == null)
				return null;
			if (DimensionHelper.lang == null)
				return dimension;
			HashMap<String, String> locales = DimensionHelper.lang.get(lang);
			if (locales == null)
				return dimension;
			String localDim = locales.get(dimension);
			if (localDim != null)
				return localDim;
			return dimension;
		} finally {
			lock.readLock().unlock();
		}

	}

}
