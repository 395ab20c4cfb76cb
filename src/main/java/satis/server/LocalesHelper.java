/*
 * Looks up localized strings and per-language configuration files for the calling user. The
 * caller's language comes from the SatisPrincipal found in the JBoss security association or in
 * the session context, and defaults to Def_Language. On the first lookup, loadLocale parses
 * clientconf/locale.xml into a tree of nested classes: modules hold keys, and keys hold a table
 * from language to text. Each level is kept in a TreeSet ordered by name, and lookups use tailSet.
 * The parsed tree is cached in a volatile static field, which getLocaleString reads.
 */
package satis.server;

import java.io.File;
import java.security.Principal;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ejb.SessionContext;

import org.jboss.security.SecurityAssociation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.security.principal.SatisPrincipal;

public class LocalesHelper {
    
    /**
     * Root of the parsed locale tree. Because it is a non-static inner class it needs a
     * LocalesHelper instance, which is why the static loadLocale builds it through
     * getLocaleCongig.
     */
    private class LocaleCongig{
        /**
         * Stays null until load finds at least one module element with a non-empty name.
         */
        private SortedSet<LocaleModule> modules;
        
        private class LocaleModule implements Comparable<LocaleModule>{
            private String moduleName;
            SortedSet<KeyNode> nodes;            
            
            /**
             * Compared only by key, so a bare KeyNode(key) can serve as a search probe in the
             * TreeSet.
             */
            private class KeyNode implements Comparable<KeyNode> {
                private String key;
                Hashtable<String, String> values;                
                @Override
                public int compareTo(KeyNode object) {
                    if(object==null)
                        return -1;
                    return key.compareTo(object.getKey());
                }
                public KeyNode(String key) {
                    super();
                    this.key = key;
                }
                
                public String getLocaleValue(String language) {
                    if(values==null)
                        return null;
                    return values.get(language);
                }
                 
                public String getKey() {
                    return key;
                }
                @Override
                public boolean equals(Object obj) {
                    if(obj==null)
                        return false;
                    if(!(obj instanceof KeyNode))
                        return false;
                    
                    KeyNode k = (KeyNode)obj;
                    return key.equals(k.getKey());
                }                
                /**
                 * Collects the language children into values, keyed by their name attribute.
                 * Elements with an empty name or empty text are skipped, and a repeated name
                 * overwrites the earlier text.
                 */
                public void load(Element root) {
                    NodeList list = root.getChildNodes();
                    for(int i =0; i<list.getLength(); i++){
                        Node n = list.item(i);
                        if(n instanceof Element){
                            Element e = (Element)n;
                            if(e.getNodeName().equals("language")){
                                String name = e.getAttribute("name");
                                if( name==null || name.length()<1)
                                    continue;
                                String value = getText(e);
                                if(value==null || value.length()<1)
                                    continue;
                                if(values==null)
                                    values = new Hashtable<String, String>();
                                values.put(name, value);
                            }
                        }
                    }                    
                }
                /**
                 * Joins consecutive text nodes, but a CDATA section replaces whatever was gathered
                 * and ends the scan: text "a" followed by CDATA "b" returns "b". Returns null when
                 * there is no text or CDATA child.
                 */
                private String getText(Element e) {
                    String text = null;
                    NodeList list = e.getChildNodes();
                    for (int i =0; i<list.getLength(); i++){
                        Node n = list.item(i);
                        if(n.getNodeType()==Node.TEXT_NODE){
                            if(text==null)
                                text = n.getTextContent();
                            else
                                text+=n.getTextContent();
                        }else if(n.getNodeType()==Node.CDATA_SECTION_NODE){
                            text = n.getTextContent();
                            break;
                        }
                    }
                    return text;
                }                
            }
            @Override
            public int compareTo(LocaleModule object) {
                if(object==null)
                    return -1;
                return moduleName.compareTo(object.getModuleName());
            }
            @Override
            public boolean equals(Object obj) {
                if(obj==null)
                    return false;
                if(!(obj instanceof LocaleModule))
                    return false;
                LocaleModule k = (LocaleModule)obj;
                return moduleName.equals(k.moduleName);
            }
            public LocaleModule(String moduleName) {
                this.moduleName = moduleName;
            }            
            /**
             * tailSet(probe) holds the keys not less than the probe, and only its first element
             * can match. For example, with keys {alpha, gamma} and probe beta, the first element
             * is gamma, which isn't equal, so the result is null.
             */
            public String getLocaleValue(String key, String language) {
                KeyNode k  = new KeyNode(key);
                if(nodes==null)
                    return null;
                SortedSet<KeyNode> set = nodes.tailSet(k);
                if(set==null || set.isEmpty())
                    return null;
                KeyNode finded = set.first();
                if(finded.equals(k))
                    return finded.getLocaleValue(language);
                return null;
            }
            public String getModuleName() {
                return moduleName;
            }

                        
            /**
             * Adds each node element that has a non-empty key. TreeSet.add keeps a key that is
             * already present and refuses the new one, yet load still runs on the new KeyNode that
             * was not stored. As a result, for a repeated key the first occurrence's languages are
             * the ones kept.
             */
            public void load(Element root) {
                NodeList list = root.getChildNodes();
                for(int i =0; i<list.getLength(); i++){
                    Node n = list.item(i);
                    if(n instanceof Element){
                        Element e = (Element)n;
                        if(e.getNodeName().equals("node")){
                            String key = e.getAttribute("key");
                            if(key==null || key.length() <1)
                                continue;
                            KeyNode k = new KeyNode(key);
                            if(nodes== null)
                                nodes = new TreeSet<KeyNode>(); 
                            nodes.add(k);
                            k.load(e);
                        }
                    }
                }
            }            
            
        }
        
        
        /**
         * Uses the same tailSet probe as LocaleModule.getLocaleValue, one level up, matching the
         * module by its name.
         */
        public String getLocaleValue(String module, String key, String language) {
            LocaleModule m = new LocaleModule(module);
            SortedSet<LocaleModule> set = modules.tailSet(m);
            if(set==null || set.isEmpty())
                return null;
            LocaleModule finded = set.first();
            if(finded.equals(m))
                return finded.getLocaleValue(key,language);
            return null;
        }

        /**
         * Reads only the direct children of the document root that are named module, and ignores
         * nested or differently named elements. A repeated module name keeps the first module, for
         * the same reason as with keys.
         */
        public void load(Document doc) {
            Element root = doc.getDocumentElement();
            if(root==null)
                return;
            
            NodeList list = root.getChildNodes();
            for(int i =0; i<list.getLength(); i++){
                Node n = list.item(i);
                if(n instanceof Element){
                    Element e = (Element)n;
                    if(e.getNodeName().equals("module")){
                        String name = e.getAttribute("name");
                        if(name==null || name.length()<1)
                            continue;                        
                        LocaleModule m = new LocaleModule(name);                        
                        if(modules ==null)
                            modules = new TreeSet<LocaleModule>();
                        modules.add(m);
                        m.load(e);
                    }
                }
            }
            
        }       
        
    }
    
    
    /**
     * Besides being the fallback language, this value decides when getConfFile uses the plain
     * clientconf folder.
     */
    public static String Def_Language = "ru";
    
    /**
     * Any principal that isn't a SatisPrincipal, or no principal at all, gives Def_Language.
     */
    public static String getCallerLanguage(){
        Principal p = SecurityAssociation.getCallerPrincipal();
        if(p!=null && p instanceof SatisPrincipal){
            SatisPrincipal s = (SatisPrincipal)p;
            return s.getLanguage();
        }
        return Def_Language;
    }
    public static String getLocaleString(String module, String key, String def){
        return getLocaleString(module, key, def,getCallerLanguage());
    }

    public static String getLocaleString(String module, String key,
                                         String def, SessionContext ctx) {
        return getLocaleString(module, key, def,getCallerLanguage(ctx));
    }
    
    /**
     * Falls back to def when the module, key or language is absent, but returns null when
     * locale.xml doesn't exist.
     */
    public static String getLocaleString(String module, String key,
                                         String def, String language) {
        // While no file exists, loading is tried again on every call, so a file added later is
        // picked up. Once the tree is loaded, this method does not reload it.
        if(localeConfig==null)
            loadLocale();
        if(localeConfig==null)
            return null;
        String val = localeConfig.getLocaleValue(module, key, language);
        if(val==null)
            return def;
        return val;
    }


    private LocaleCongig getLocaleCongig() {
        return new LocaleCongig();
    }
    

    
    /**
     * The whole tree is built before it is assigned to the volatile field, so readers see either
     * the previous value or a fully loaded tree. When the file is missing, the cache is reset to
     * null.
     */
    public static void loadLocale() {
        LocaleCongig config = new LocalesHelper().getLocaleCongig();
        File f = getConfFile("locale.xml", null, Def_Language);
        if(!f.exists()){
            localeConfig = null;
            return;
        }
        Document doc = XMLHelper.loadXMLDocument(f);
        config.load(doc);
        localeConfig = config;
    }
    
    private static volatile LocaleCongig localeConfig =null;
    


    public static File getConfFile(String file, String folder){
        String language = getCallerLanguage();
        return getConfFile(file,folder, language);
    }

    public static File getConfFile(String file, String folder,
                                   SessionContext ctx) {
        String language = getCallerLanguage(ctx);
        return getConfFile(file,folder, language);
    }    

    /**
     * Tries clientconf for the default language and clientconf-<language> otherwise, adds the
     * optional folder, then falls back to the same file under clientconf. With language en, folder
     * maps and file a.xml, it tries <home>/clientconf-en/maps/a.xml and then
     * <home>/clientconf/maps/a.xml. The fallback File is returned even when it doesn't exist, so
     * callers must check exists().
     */
    public static File getConfFile(String file, String folder, String language) {
        String path;
        if(Def_Language.equals(language))
            path = ServerHelper.getServerHome()+"/clientconf";
        else
            path = ServerHelper.getServerHome()+"/clientconf-"+language;
        if(folder!=null)
            path+="/"+folder;
        File ffile = new File(path+"/"+file);
        if(ffile.exists())
            return ffile;
        path = ServerHelper.getServerHome()+"/clientconf";
        if(folder!=null)
            path+="/"+folder;
        
        ffile =  new File(path+"/"+file);
        return ffile;
    }
    
    /**
     * A null context falls back to the security association. A RuntimeException from
     * getCallerPrincipal yields Def_Language.
     */
    public static String getCallerLanguage(SessionContext ctx){
        if(ctx==null)
            return getCallerLanguage();
        Principal p = null;
        try{
        	p  = ctx.getCallerPrincipal();
        }catch (RuntimeException e) {
        	return Def_Language;        	
		}
        if(p!=null && p instanceof SatisPrincipal){
            SatisPrincipal s = (SatisPrincipal)p;
            return s.getLanguage();
        }
        return Def_Language;
    }

}
