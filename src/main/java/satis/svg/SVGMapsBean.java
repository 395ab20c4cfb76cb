/*
 * Stateless remote session bean that serves SVG documents and live parameter values to clients.
 * For mnemo cards and default maps it resolves the caller's name, gets an SVGMnemo from the
 * SVGMnemoAbstract factory methods and asks it for the document. For device views and the empty
 * document it builds a fresh SVGDevice or SVGDefaultMap on each call around the injected session
 * context and entity manager. getSvgRealParameter groups the requested keys by object id and uses
 * the XML system configuration to turn parameter names into SNMP OIDs with optional scale factors.
 * It then queries a ToContraLocal bean once per object and maps the replies back to the caller's
 * keys.
 */
package satis.svg;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.PersistenceContextType;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.NodesConf;
import satis.connection.ToContraLocal;
import satis.server.ServerHelper;
import satis.xmlconf.Datas;
import satis.xmlconf.Module;
import satis.xmlconf.Parameter;
import satis.xmlconf.XMLSystemConf;

/**
 * Bound remotely under two JNDI names, the second through a named invoker connector, with calls
 * placed in the satis security domain.
 */
@Stateless(name = "SVGMapsBean")
@SecurityDomain("satis")
@Remote(SVGMaps.class)
@RemoteBindings(
    { @RemoteBinding(jndiBinding = "SVGMapsRemote"),
      @RemoteBinding(jndiBinding = "SVGMaps", invokerName = "SatisInvokerConnector") }
)
public class SVGMapsBean implements SVGMaps
{
    // Used only to log how long card generation takes.
    private static Logger log = Logger.getLogger(SVGMapsBean.class);
    
    // Container-injected context, handed to every mnemo, device and map helper this bean creates.
    @Resource
    SessionContext sessionContext;

    // Transaction-scoped manager for the monitoringDB unit; helpers receive it together with the
    // session context, so they work inside the calling transaction.
    @PersistenceContext(type = PersistenceContextType.TRANSACTION, unitName = "monitoringDB")
    EntityManager manager;

    // Returns null after printing the stack trace if the factory or document generation throws.
    public String getSvgDefaultMap(Long id)
    {
        try {
            // Resolved once and passed both to the factory and to getSVGDocument, so instance
            // selection and rendering see the same user.
            String userName = ServerHelper.getCallerName();
            SVGMnemo mnemo = SVGMnemoAbstract.getSVGDefaultMapInstance(sessionContext, manager, id, userName);
            return mnemo.getSVGDocument(id, userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getSvgCard(Long id)
    {
        try {
            String userName = ServerHelper.getCallerName();
            SVGMnemo mnemo = SVGMnemoAbstract.getSVGMnemoInstance(sessionContext, manager, id, userName);
            // Timing starts after the factory lookup, so the logged figure covers document
            // generation only.
            long start = System.currentTimeMillis();
            String res = mnemo.getSVGDocument(id, userName);
            log.info("full time to get card " + (System.currentTimeMillis() - start));
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getDefaultImage(Long id)
    {
        return null;
    }

    public String getDefaultDeviceImage(int model, int type)
    {
        return null;
    }

    // Each input key is expected to look like objectId.something.name. The result maps each
    // answered key to its value, scaled if a factor is configured, or to "n/a" on a non-zero
    // status. Keys with fewer than three parts or a non-numeric id are dropped. The method returns
    // null if the ToContraLocal bean is unavailable or anything else throws.
    public Hashtable<String, String> getSvgRealParameter(Vector<String> parameters)
    {
        try {
            ToContraLocal contra = (ToContraLocal) ServerHelper.getBean("ToContraLocal");
            if (contra == null)
                return null;
            
            // Up to six fractional digits with no trailing zeros, e.g. 12.5 gives "12.5" and 1/3
            // gives "0.333333".
            DecimalFormat format = new DecimalFormat("#.######");
            XMLSystemConf xmlConf = (XMLSystemConf) ServerHelper.getBean("XMLSystemConf");
            VirtualStorageProxy vstorage = ServerHelper.getVirtualStorage();
            // Factors are keyed by the full input key, so two keys for the same object and name
            // can still scale differently.
            Map<String, Double> koef = new HashMap<String, Double>();
            // Object id mapped to a table from request name (an OID or the plain name) back to the
            // original input key.
            Hashtable<Long, Hashtable<String, String>> forcontra = new Hashtable<Long, Hashtable<String,String>>();

            for (int i = 0; i < parameters.size(); i++)
            {
                String param = parameters.get(i);
                // first part is the object id, third part is the parameter name
                String[] parts = param.split("\\.");
                // Keys with fewer than three dot-separated parts are skipped without any entry in
                // the result.
                if (parts.length > 2)
                {
                        try {
                            Long id = new Long(parts[0]);
                            String name = parts[2];
                            NodesConf object = vstorage.getObject(id);
                            if (object != null)
                            {
                                // The object's system type selects the default configuration; the
                                // poll module is searched first and the poll-conf module second.
                                Datas datas = xmlConf.getDefault(object.getSystemType());
                                if (datas != null)
                                {
                                    Object o = datas.findPollModule(name);
                                    if (o == null)
                                        o = datas.findPollConfModule(name);
                                    if (o != null)
                                    {
                                        Module serviceModule = ((Module) o).findModule("service");
                                        if (serviceModule != null)
                                        {
                                            Parameter oidParameter = serviceModule.findParameter("OID");
                                            if (oidParameter != null)
                                            {
                                                System.out.println("SNMP parameter: " + name + " -> " + oidParameter.getValue());
                                                // From here on the request uses the OID. Without an
                                                // object, a config, a module or an OID, the plain
                                                // name is requested instead.
                                                name = oidParameter.getValue();
                                                
                                                Parameter divParameter = serviceModule.findParameter("Divisor");
                                                if (divParameter != null)
                                                {
                                                    try {
                                                        // A divisor of 100 stores a factor of 0.01; a zero
                                                        // or unparsable divisor stores nothing.
                                                        double div = Double.parseDouble(divParameter.getValue());
                                                        if (div != 0.0)
                                                            koef.put(param, 1.0 / div);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                                
                                                Parameter multParameter = serviceModule.findParameter("Multiplier");
                                                if (multParameter != null)
                                                {
                                                    try {
                                                        double mult = Double.parseDouble(multParameter.getValue());
                                                        // Put after the divisor, so when both are configured
                                                        // only the multiplier takes effect.
                                                        koef.put(param, mult);
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                            // Runs even when the object or config lookup fails, so every key with
                            // a numeric id is still requested.
                            Hashtable<String, String> load = forcontra.get(id);
                            if (load == null)
                            {
                                load = new Hashtable<String, String>();
                                forcontra.put(id, load);
                            }
                            // If two keys resolve to the same name for one object, the later key
                            // replaces the earlier and only it gets a result.
                            load.put(name, param);
                            
                        } catch (NumberFormatException e) {
                        }
                }
            }
            Hashtable<String, String> result = new Hashtable<String, String>();
            Iterator<Map.Entry<Long, Hashtable<String, String>>> objects = forcontra.entrySet().iterator();
            while (objects.hasNext())
            {
                Map.Entry<Long, Hashtable<String, String>> object = objects.next();
                Long id = object.getKey();
                Hashtable<String, String> loadparams = object.getValue();
                if (loadparams != null)
                {
                    Vector<String> load = new Vector<String>(loadparams.keySet());
                    // One call per object id carries all of that object's names at once.
                    Hashtable<?, ?> reply = contra.sendGetByVector(id, load);
                    if (reply != null)
                    {
                        System.out.println("getSvgRealParameter: " + reply);
                        Iterator<?> replyList = reply.entrySet().iterator();
                        while (replyList.hasNext())
                        {
                            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) replyList.next();
                            String name = (String) entry.getKey();
                            Hashtable<?, ?> value = (Hashtable<?, ?>) entry.getValue();
                            
                            
                            // Reply names that were not requested are ignored.
                            String paramName = loadparams.get(name);
                            if (paramName != null)
                            {
                                // Only status "0" yields a value; any other status reports "n/a"
                                // for the key.
                                if (value.get("status").equals("0"))
                                {
                                    String v = (String) value.get("value");
                                    if (koef.containsKey(paramName))
                                    {
                                        try {
                                            // For example, "1234" with factor 0.01 becomes
                                            // "12.34". A value that does not parse is kept
                                            // unscaled.
                                            String newValue = format.format(Double.parseDouble(v) * koef.get(paramName));
                                            System.out.println("koef: " + v + " -> " + newValue);
                                            v = newValue;
                                        } catch (Exception e) {
                                        }
                                    }
                                    result.put(paramName, v);
                                } else result.put(paramName, "n/a");
                            }
                        }
                    }
                }
            }
            
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getSVGDeviceForLogical(Long logicalID)
    {
        // A new SVGDevice per call, so no device state is kept between requests.
        SVGDevice svgDevice = new SVGDevice(sessionContext, manager);
        return svgDevice.getSVGDocument(logicalID, ServerHelper.getCallerName());
    }

    public String getSVGDeviceForObject(Long objectID)
    {
        SVGDevice svgDevice = new SVGDevice(sessionContext, manager);
        return svgDevice.getSVGDocumentForObject(objectID, ServerHelper.getCallerName());
    }

    // Builds a device document from the model and type alone, with no logical or object id.
    public String getSVGDeviceForType(int model, int type)
    {
        SVGDevice svgDevice = new SVGDevice(sessionContext, manager);
        return svgDevice.getSVGDocument(model, type);
    }

    public String getSVGDeviceForType(int model)
    {
        SVGDevice svgDevice = new SVGDevice(sessionContext, manager);
        return svgDevice.getSVGDocument(model);
    }

    public String getEmtyDocument()
    {
        // Delegates to a fresh SVGDefaultMap, which builds the document without a map id or user
        // name.
        SVGDefaultMap svgMap = new SVGDefaultMap(sessionContext, manager);
        return svgMap.getEmtyDocument();
    }
}
