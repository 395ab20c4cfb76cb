/*
 * Converts between a configuration XML and the in-memory Datas model, and builds that XML from
 * SNMP MIB files. The parsing path runs convertXMLDocument, then parseXML, parseModule (recursive)
 * and parseParameter. It fills Datas with modules, parameters, options, limits and values. The
 * static curIndex is shared by every parse: convertXMLToObject resets it and parseModule advances
 * it for default module indexes. The MIB path starts in transformMibToXml and calls
 * createDocumentFromMib, which loads MIBs with Mibble and reads device.mib.properties. It then
 * walks to a configured root, and processSymbol recursively turns symbols into the same
 * module/parameter/option/limit/default elements that the parser reads.
 */
package satis.xmlconf;

import com.sun.org.apache.xml.internal.serialize.OutputFormat;
import com.sun.org.apache.xml.internal.serialize.XMLSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpModuleCompliance;
import net.percederberg.mibble.snmp.SnmpModuleIdentity;
import net.percederberg.mibble.snmp.SnmpNotificationGroup;
import net.percederberg.mibble.snmp.SnmpNotificationType;
import net.percederberg.mibble.snmp.SnmpObjectGroup;
import net.percederberg.mibble.snmp.SnmpObjectIdentity;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.type.BooleanType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.ObjectIdentifierType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.NumberValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.server.XMLHelper;

public class ConvertXmlToObject {
	/**
	 * Only this entry point resets the counter, so calling convertXMLDocument directly continues
	 * numbering from the previous parse.
	 */
	public static Datas convertXMLToObject(File file) {
		curIndex = 0;
		Document doc = XMLHelper.loadXMLDocument(file);
		if (doc == null)
			return null;
		return convertXMLDocument(doc);
	}

	public static Datas convertXMLDocument(Document doc) {
		Datas data = new Datas();

		Element e = doc.getDocumentElement();
		// getElementsByTagName searches all descendants in document order, so the first
		// availableParams anywhere under the root is used. Without one, an empty Datas is returned
		// and saveSingle is never set.
		NodeList list = e.getElementsByTagName("availableParams");
		if (list.getLength() < 1)
			return data;
		Element element = (Element) list.item(0);
		String isSingle = element.getAttribute("saveSingle");
		// An absent, empty or non-numeric saveSingle attribute all yield 0.
		if (isSingle != null && !isSingle.equals("")) {
			try {
				data.setSaveSingle(Integer.parseInt(isSingle));
			} catch (NumberFormatException ex) {
				data.setSaveSingle(0);
			}
		} else
			data.setSaveSingle(0);
		parseXML(element, data);
		return data;
	}

	/**
	 * Counts modules with a numeric type across the parse and serves as the index of modules that
	 * have no explicit index attribute.
	 */
	private static int curIndex = 0;

	/**
	 * Looks only at direct children. Top-level parameters go into Datas itself and belong to no
	 * module.
	 */
	private static void parseXML(Element parent, Datas data) {
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element) {
				Element element = (Element) n;
				String elementName = element.getNodeName();
				if (elementName.equals("module")) {
					parseModule(element, data, null, null);
				} else if (elementName.equals("parameter")) {
					Parameter parameter = new Parameter();
					parameter.setData(data);
					parseParameter(element, parameter);
					data.getParameters().add(parameter);
					parameter.setModule(null);
				}
			}
		}
	}

	/**
	 * parentModule receives the new module (null means the Datas top-level list). parentConfModule
	 * is the nearest enclosing ConfModule, which owns parameters of modules that are not
	 * ConfModules themselves.
	 */
	private static void parseModule(Element parent, Datas data, Module parentModule, ConfModule parentConfModule) {
		String name = parent.getAttribute("name");
		String caption = parent.getAttribute("caption");
		String alias = parent.getAttribute("alias");
		String isDefault = parent.getAttribute("isDefault");
		String index = parent.getAttribute("index");
		// The attribute is spelled "dimention" in the XML. DOM returns "" for a missing attribute,
		// which is turned into null here, and missing captions and aliases fall back to the name.
		String dimension = parent.getAttribute("dimention");
		if (dimension != null && dimension.length() < 1)
			dimension = null;
		if (caption == null || caption.equals(""))
			caption = name;
		if (alias == null || alias.equals(""))
			alias = name;
		String type = parent.getAttribute("type");
		int typeNumber = -1;
		// The counter advances only when type parses, and before children are read, so a parent
		// gets a lower index than its children. Example from 0: a module with type 5 gets index 1,
		// a following module without type also gets 1, and a next one with type 83 gets 2.
		try {
			typeNumber = Integer.parseInt(type);
			curIndex++;
		} catch (NumberFormatException ex) {
			// do nothing
		}
		Module module;
		// The name "main" wins over any type. Type 5 and type 83 modules are also registered in
		// their Datas lists, while still being placed in the module tree below.
		if (name.equals("main")) {
			module = new MainModule();
			data.setMainModule((MainModule) module);
		} else if (typeNumber == 5) {
			module = new PollModule();
			data.getPollModule().add((PollModule) module);
		} else if (typeNumber == 83) {
			module = new PollConfModule();
			data.getPollConfModule().add((PollConfModule) module);
		} else {
			module = new Module();
		}
		// Every module lands in exactly one tree list, whatever subclass was chosen.
		if (parentModule == null)
			data.getModules().add(module);
		else
			parentModule.getModules().add(module);
		module.setName(name);
		module.setCaption(caption);
		module.setAlias(alias);
		module.setData(data);
		module.setDimension(dimension);
		if (typeNumber == -1)
			module.setType(null);
		else
			module.setType(new Integer(typeNumber));

		// isDefault falls back to 1 when absent or non-numeric.
		if (isDefault != null && !isDefault.equals("")) {
			try {
				module.setIsDefault(new Integer(isDefault));
			} catch (NumberFormatException ex) {
				module.setIsDefault(1);
			}

		} else
			module.setIsDefault(1);
		// An explicit index is parsed without a catch, so a non-numeric value throws
		// NumberFormatException out of the whole conversion.
		if (index != null && !index.equals(""))
			module.setIndex(Integer.parseInt(index));
		else
			module.setIndex(curIndex);
		NodeList list = parent.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n instanceof Element) {
				Element element = (Element) n;
				String elementName = element.getNodeName();
				if (elementName.equals("module")) {
					// A ConfModule becomes the owner passed down to its subtree. Otherwise the
					// inherited owner is passed on unchanged.
					if (module instanceof ConfModule) {
						parseModule(element, data, module, (ConfModule) module);
					} else
						parseModule(element, data, module, parentConfModule);
				} else if (elementName.equals("parameter")) {
					Parameter parameter = new Parameter();
					parameter.setData(data);
					parseParameter(element, parameter);
					if (module instanceof ConfModule)
						parameter.setModule((ConfModule) module);
					else
						parameter.setModule(parentConfModule);
					// The parameter sits in its module's list but points to the owning ConfModule,
					// which is null when none encloses it.
					module.getParameters().add(parameter);
				}
			}
		}
	}

	private static void parseParameter(Element element, Parameter parameter) {
		String name = element.getAttribute("name");
		String caption = element.getAttribute("caption");
		if (caption == null || caption.equals(""))
			caption = name;
		String dimension = element.getAttribute("dimention");
		String access = element.getAttribute("access");
		String type = element.getAttribute("type");
		String mult = element.getAttribute("mult");
		parameter.setName(name);
		parameter.setCaption(caption);
		parameter.setAccess(access);
		parameter.setType(type);
		parameter.setDimension(dimension);
		parameter.setChanged(false);
		// A missing mult arrives as "" and fails to parse, leaving the multiplier at whatever
		// Parameter starts with.
		try {
			parameter.setMultiplier(Double.parseDouble(mult));
		} catch (Exception ex) {
			// do nothing
		}

		// Descendant search, so options nested inside wrapper elements (as the MIB output writes
		// them) are found. The vector is created lazily and stays null when there are none.
		NodeList list = element.getElementsByTagName("option");
		for (int i = 0; i < list.getLength(); i++) {
			Element n = (Element) list.item(i);
			String valueIndex = n.getAttribute("value");
			String value = XMLHelper.getText(n);
			// Empty option text becomes a single space rather than null.
			if (value == null)
				value = " ";
			Option option = new Option();
			option.setName(value);
			option.setValue(valueIndex);

			Vector<Option> options = parameter.getOptions();
			if (options == null) {
				options = new Vector<Option>();
				parameter.setOptions(options);
			}
			options.add(option);
		}

		list = element.getElementsByTagName("limit");
		for (int i = 0; i < list.getLength(); i++) {
			Element n = (Element) list.item(i);
			String min = n.getAttribute("min");
			String max = n.getAttribute("max");
			Limit limit = new Limit();
			limit.setMax(max);
			limit.setMin(min);

			Vector<Limit> limits = parameter.getLimits();
			if (limits == null) {
				limits = new Vector<Limit>();
				parameter.setLimits(limits);
			}
			limits.add(limit);
		}

		// A value element wins over default. Either one sets both value and def to the same text,
		// and with neither, both stay unset.
		list = element.getElementsByTagName("value");
		if (list.getLength() > 0) {
			Element val = (Element) list.item(0);
			String value = XMLHelper.getText(val);
			if (value == null)
				value = " ";
			parameter.setValue(value);
			parameter.setDef(value);
		} else {
			list = element.getElementsByTagName("default");
			if (list.getLength() > 0) {
				Element val = (Element) list.item(0);
				String value = XMLHelper.getText(val);
				if (value == null)
					value = " ";
				parameter.setValue(value);
				parameter.setDef(value);
			}
		}
	}

	public static File transformMibToXml(File mibFile) throws Exception {
		File dir = mibFile.getParentFile();
		// A bare file name has no parent, so dir is null and File(null, name) resolves against the
		// working directory. A name without the .mib suffix is left unchanged by the replacement,
		// so the output path equals the input path.
		Document doc = createDocumentFromMib(mibFile);

		// The XML is named after the MIB (device<conn>.mib gives device<conn>.xml) and overwrites one there.
		File xmlFile = new File(dir, mibFile.getName().replaceFirst("(?i)\\.mib$", ".xml"));
		// Setup pretty print options
		OutputFormat format = new OutputFormat("xml", "UTF-8", true);
		// Setup output
		Writer stringOut = new FileWriter(xmlFile);
		// The writer is closed even when serialization throws. The exception still propagates,
		// leaving whatever was written in the file.
		try {
			// Setup XMLSerializer
			XMLSerializer serial = new XMLSerializer(stringOut, format);
			// Write document to stream
			serial.serialize(doc);
		} finally {
			stringOut.close();
		}

		return xmlFile;
	}

	public static Document createDocumentFromMib(File mibFile) throws Exception {

		// The absolute path guarantees a parent directory. device.mib.properties must be in the
		// same directory, or FileNotFoundException propagates.
		File dir = mibFile.getAbsoluteFile().getParentFile();

		// reading device.mib.properties
		Properties props = new Properties();
		FileReader propsReader = new FileReader(new File(dir, "device.mib.properties"));
		try {
			props.load(propsReader);
		} finally {
			propsReader.close();
		}

		// load all mibs in that directory
		MibLoader loader = new MibLoader();

		// Every .mib file in the directory is loaded so that imports between MIBs resolve. A file
		// that fails is logged and skipped, unless it is the requested MIB.
		loader.addDir(dir); // specify the directory containing your mibs
		// addDir lets imports be resolved from this directory. The suffix test is
		// case-insensitive, but the requested MIB is recognized by exact name.
		for (File f : dir.listFiles()) {
			if(f.getName().toLowerCase().endsWith(".mib")) {
				try {
					loader.load(f);
				} catch (Exception exc) {
					System.out.println("ERROR " + f.getName());
					exc.printStackTrace();
					if (f.getName().equals(mibFile.getName()))
						throw exc;
				}
			}
		}

		Mib mib = loader.getMib(new File(dir, mibFile.getName()));

		// get ROOT OID
		MibValueSymbol root = mib.getRootSymbol();

		// Prints the full symbol tree to stdout for inspection and does not affect the document.
		showMib(root, "");

		// "root" is a '/'-separated path of symbol names starting at the MIB root
		String rootProp = props.getProperty("root");
		// Without the root property the MIB's own root symbol is used. Example "a/b/c": the MIB
		// root must be named a, then its direct child b, then b's direct child c. Any mismatch
		// throws.
		if (rootProp != null) {
			String[] rootPath = rootProp.split("/");
			if (rootPath.length > 0) {
				if (!root.getName().equals(rootPath[0]))
					throw new Exception("root not found in device.mib: " + rootProp);
				for (int i = 1; i < rootPath.length; i++) {
					boolean found = false;
					for (int j = 0; j < root.getChildCount(); j++) {
						MibValueSymbol symbol = root.getChild(j);
						if (symbol.getName().equals(rootPath[i])) {
							root = symbol;
							found = true;
							break;
						}
					}
					if (!found)
						throw new Exception("root not found in device.mib: " + rootProp);
				}
			}
		}

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();

		// The skeleton data/object/availableParams is what convertXMLDocument searches for.
		// Property values are copied into the object and saveSingle attributes.
		Element rootElement = doc.createElement("data");
		doc.appendChild(rootElement);

		Element objectElement = doc.createElement("object");
		objectElement.setAttribute("name", props.getProperty("objectName"));
		objectElement.setAttribute("type", props.getProperty("objectType"));
		rootElement.appendChild(objectElement);

		Element availableParamsElement = doc.createElement("availableParams");
		availableParamsElement.setAttribute("saveSingle", props.getProperty("saveSingle"));
		objectElement.appendChild(availableParamsElement);

		// The chosen root itself is not emitted, only its children. Children whose type is ignored
		// come back as null and are dropped.
		for (int i = 0; i < root.getChildCount(); i++) {
			Element e = processSymbol(root.getChild(i), "", props, doc);
			if (e != null) {
				availableParamsElement.appendChild(e);
			}
		}

		return doc;
	}

	/**
	 * Indents three spaces per tree level.
	 */
	private static void showMib(MibValueSymbol symbol, String prefix) {
		System.out.println(prefix + symbol.getName() + " " + symbol.getType().getClass().getName());
		for (int i = 0; i < symbol.getChildCount(); i++) {
			showMib(symbol.getChild(i), prefix + "   ");
		}
	}

	public static Element processSymbol(MibValueSymbol symbol, String prefix, Properties props, Document doc) {

		String name = symbol.getName();
		if (name.equals("ntcMultiDemodMonTable"))
			name = "ntcMultiDemodMonTable";
		// The prefix property is required: with it missing, startsWith(null) throws
		// NullPointerException.
		String namePrefix = props.getProperty("prefix");
		if (name.startsWith(namePrefix))
			name = name.substring(namePrefix.length());

		String splitNameProp = props.getProperty("splitName");
		String additionalOIDSuffix = props.getProperty("additionalOIDSuffix");
		if (additionalOIDSuffix == null)
			additionalOIDSuffix = ".0";

		// Splitting is enabled by true, on or yes in any case.
		boolean splitName = "true".equalsIgnoreCase(splitNameProp) || "on".equalsIgnoreCase(splitNameProp) || "yes".equalsIgnoreCase(splitNameProp);

		// Trace for "rxLevel2Max": "x" before "L" adds a space, and "l" before "2" adds a space
		// and sets the flag. "M" after the digits then gets a space, giving "rx Level 2 Max". Runs
		// of capitals are not split, so "ifMTU" becomes "if MTU".
		if (splitName) {
			// insert spaces at camel-case and letter/digit boundaries
			char[] chars = name.toCharArray();
			StringBuilder buf = new StringBuilder(name.length());
			boolean insertSpaceAfterNumber = false;
			for (int i = 0; i < chars.length; i++) {
				if (insertSpaceAfterNumber && !Character.isDigit(chars[i])) {
					insertSpaceAfterNumber = false;
					buf.append(' ');
				}
				buf.append(chars[i]);
				if (Character.isLowerCase(chars[i]) && i + 1 < chars.length && Character.isUpperCase(chars[i + 1]))
					buf.append(' ');
				if (Character.isLowerCase(chars[i]) && i + 1 < chars.length && Character.isDigit(chars[i + 1])) {
					buf.append(' ');
					insertSpaceAfterNumber = true;
				}
			}
			name = buf.toString();
		}

		Element e = null;
		String s = prefix + name + ":" + symbol.getValue() + "=" + symbol.getType().getName();
		// Table (SEQUENCE OF) and row (SEQUENCE) objects become modules named by the display name.
		// Any other object type becomes a parameter.
		if (symbol.getType() instanceof SnmpObjectType && ((SnmpObjectType) symbol.getType()).getSyntax() instanceof SequenceOfType) {
			e = doc.createElement("module");
			e.setAttribute("name", name);

		} else if (symbol.getType() instanceof SnmpObjectType && ((SnmpObjectType) symbol.getType()).getSyntax() instanceof SequenceType) {
			e = doc.createElement("module");
			e.setAttribute("name", name);
		} else if (symbol.getType() instanceof SnmpObjectType) {
			SnmpObjectType type = (SnmpObjectType) symbol.getType();
			e = doc.createElement("parameter");
			// The parameter name is the dotted OID with a leading dot and the suffix (".0" by
			// default). For example OID 1.3.6.1.4 becomes ".1.3.6.1.4.0". The display name goes to
			// caption.
			e.setAttribute("name", "." + symbol.getValue().toString() + additionalOIDSuffix);
			e.setAttribute("caption", name);
			if (type.getUnits() != null) {
				s = s + ", dimention=" + type.getUnits();
				e.setAttribute("dimention", type.getUnits());
			} else {
				e.setAttribute("dimention", "");
			}
			s = s + ", access=" + type.getAccess();
			// Any other access value leaves the access attribute off.
			if (SnmpAccess.READ_WRITE.equals(type.getAccess())) {
				e.setAttribute("access", "rw");
			} else if (SnmpAccess.READ_ONLY.equals(type.getAccess())) {
				e.setAttribute("access", "ro");
			} else if (SnmpAccess.WRITE_ONLY.equals(type.getAccess())) {
				e.setAttribute("access", "wo");
			}
			// A default element is always written, empty without a DEFVAL. For string syntax the
			// text is wrapped in CDATA.
			String def = "";
			if (type.getDefaultValue() != null) {
				def = type.getDefaultValue().toString();
				s = s + ", default=" + def;
			}
			Element defaultElement = doc.createElement("default");

			if (type.getSyntax() instanceof StringType) {
				defaultElement.appendChild(doc.createCDATASection(def));
			} else {
				defaultElement.setTextContent(def);
			}
			e.appendChild(defaultElement);

			s = s + ", type=[" + type.getSyntax().getName();

			if (type.getSyntax() instanceof IntegerType) {
				Element limitsElement = null;
				Element optionsElement = null;

				IntegerType t = (IntegerType) type.getSyntax();
				// A plain range gives a single limit with min and max taken from the numeric
				// bounds.
				if (t.getConstraint() instanceof ValueRangeConstraint) {
					ValueRangeConstraint c = (ValueRangeConstraint) t.getConstraint();
					Number lower = (Number) ((NumberValue) c.getLowerBound()).toObject();
					Number upper = (Number) ((NumberValue) c.getUpperBound()).toObject();
					s = s + ", limits " + lower + ":" + upper;
					limitsElement = doc.createElement("limits");
					Element limitElement = doc.createElement("limit");
					limitElement.setAttribute("min", lower.toString());
					limitElement.setAttribute("max", upper.toString());
					limitsElement.appendChild(limitElement);
				} else if (t.getConstraint() instanceof CompoundConstraint) {
					CompoundConstraint c = (CompoundConstraint) t.getConstraint();
					Map<Integer, String> options = new HashMap<Integer, String>();
					// Maps each named number to its name so single-value constraints below can be
					// labelled. Values without a name are skipped rather than written as options.
					for (MibValueSymbol v : t.getAllSymbols()) {
						Integer iv = ((Number) ((NumberValue) v.getValue()).toObject()).intValue();
						options.put(iv, v.getName());
					}
					List<Constraint> list = c.getConstraintList();
					for (Constraint cc : list) {
						if (cc instanceof ValueRangeConstraint) {
							ValueRangeConstraint rc = (ValueRangeConstraint) cc;
							Number lower = (Number) ((NumberValue) rc.getLowerBound()).toObject();
							Number upper = (Number) ((NumberValue) rc.getUpperBound()).toObject();
							s = s + ", limits " + lower + ":" + upper;
							if (limitsElement == null) {
								limitsElement = doc.createElement("limits");
							}
							Element limitElement = doc.createElement("limit");
							limitElement.setAttribute("min", lower.toString());
							limitElement.setAttribute("max", upper.toString());
							limitsElement.appendChild(limitElement);
						} else if (cc instanceof ValueConstraint) {
							ValueConstraint vc = (ValueConstraint) cc;
							Integer value = ((Number) ((NumberValue) vc.getValue()).toObject()).intValue();
							if (options.get(value) != null) {
								s = s + ", option " + value + "=" + options.get(value);
								if (optionsElement == null) {
									optionsElement = doc.createElement("options");
								}
								Element optionElement = doc.createElement("option");
								optionElement.setAttribute("value", value.toString());
								optionElement.appendChild(doc.createCDATASection(options.get(value)));
								optionsElement.appendChild(optionElement);
							}
						}
					}

				} else if (t.getConstraint() instanceof ValueConstraint) {
					ValueConstraint vc = (ValueConstraint) t.getConstraint();
					s = s + ", single ";
					Integer value = ((Number) ((NumberValue) vc.getValue()).toObject()).intValue();
					// Labels the option with the first named symbol, whatever its value.
					String descr = t.getAllSymbols()[0].getName();
					s = s + value + "=" + descr + " ";
					optionsElement = doc.createElement("options");
					Element optionElement = doc.createElement("option");
					optionElement.setAttribute("value", value.toString());
					optionElement.appendChild(doc.createCDATASection(descr));
					optionsElement.appendChild(optionElement);
					e.setAttribute("singe", "true");
				}
				if (limitsElement != null) {
					e.appendChild(limitsElement);
				}
				// Options decide the type, so a parameter with both limits and options is typed
				// List.
				if (optionsElement != null) {
					e.setAttribute("type", "List");
					e.appendChild(optionsElement);
				} else {
					e.setAttribute("type", "Integer");
				}
			} else if (type.getSyntax() instanceof RealType) {
				e.setAttribute("type", "Double");
			} else if (type.getSyntax() instanceof BooleanType) {
				e.setAttribute("type", "Boolean");
			} else if (type.getSyntax() instanceof StringType) {
				e.setAttribute("type", "String");
				StringType t = (StringType) type.getSyntax();
				if (t.getConstraint() instanceof SizeConstraint) {
					SizeConstraint c = (SizeConstraint) t.getConstraint();
					s = s + ", size " + c.getValues().get(0);
				} else {
					s = s + "";
				}
			}
			s = s + "]";
		} else if (symbol.getType() instanceof ObjectIdentifierType) {
			e = doc.createElement("module");
			e.setAttribute("name", name);
		} else if (symbol.getType() instanceof SnmpObjectIdentity) {
			e = doc.createElement("module");
			e.setAttribute("name", name);
		} else if (symbol.getType() instanceof SnmpModuleIdentity) {
			e = doc.createElement("module");
			e.setAttribute("name", name);
		} else if (symbol.getType() instanceof SnmpNotificationType) {
			System.out.println("IGNORE: " + symbol);
			return null;
		} else if (symbol.getType() instanceof SnmpObjectGroup) {
			System.out.println("IGNORE: " + symbol);
			return null;
		} else if (symbol.getType() instanceof SnmpNotificationGroup) {
			System.out.println("IGNORE: " + symbol);
			return null;
		} else if (symbol.getType() instanceof SnmpModuleCompliance) {
			System.out.println("IGNORE: " + symbol);
			return null;
		} else {
			System.out.println("IGNORE: " + symbol);
			return null;
		}

		if (e == null)
			return e;

		// Recurses depth first, appending each child that was not ignored in MIB order, with a
		// three-space deeper prefix.
		for (int i = 0; i < symbol.getChildCount(); i++) {
			Element childElement = processSymbol(symbol.getChild(i), prefix + "   ", props, doc);
			if (childElement != null)
				e.appendChild(childElement);
		}
		return e;
	}

	/**
	 * Runs the MIB-to-XML conversion for one fixed MIB file and prints any failure.
	 */
	public static void main(String[] args) {
		try {
			File dir = new File("C:/Users/admin/Downloads/devmib/NRS_Mib.mib");
			transformMibToXml(dir);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
