/*
 * Builds a monitored device object from an SVG element and keeps that element's parameter markers
 * in step with live values. The constructor reads the element's id, version, logical ID and device
 * type, then walks its descendants. Each element marked satis:parameter="yes" becomes an
 * ObjectParameter keyed by its id, with its option table attached, and addDuplicate merges further
 * elements under the same keys. The list methods turn the parameters of one category into
 * "objectID.name" strings. changeParameter and changeTime write new values back into the drawing
 * through the shared SVGToolKit and cache each value on its parameter.
 */
package satis.svg.objects;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import satis.svg.SVGIllegalArgumentException;
import satis.svg.util.SVGMapUtil;
import satis.svg.util.SVGToolKit;

public class GeneralObjectImpl implements GeneralObject {

	protected SVGToolKit tools = null;

	protected Long objectID = null;

	protected Long logicalID = null;

	protected int severity;

	protected int status;

	protected int childSeverity;

	protected String type;

	/**
	 * Newest timestamp accepted by changeTime; it starts at 0, so the first positive time is
	 * always taken.
	 */
	protected long time;

	/**
	 * Parameter table keyed by element id, with the parenthesised version suffix removed when the
	 * object has a version; parameters sharing a key hang off the first one as duplicates.
	 */
	protected Hashtable<String, ObjectParameter> parameters = null;

	/**
	 * Text between the first '(' and ')' of the object element's id, or null; it is
	 * package-private and also read through getVersion().
	 */
	String version = null;

	/**
	 * Leaves tools and parameters null, so setParameters and setTools must be called before the
	 * parameter lists, getParameterValue or any change that reaches the toolkit; only
	 * changeParameter(String, String) checks for a missing table.
	 */
	public GeneralObjectImpl() {

	}

	/**
	 * The table is created before parsing because parseObjectElement fills it.
	 */
	public GeneralObjectImpl(SVGToolKit tools, Element objectElement)
			throws SVGIllegalArgumentException {
		this.tools = tools;
		parameters = new Hashtable<String, ObjectParameter>();
		parceSVGElement(objectElement);
	}

	/**
	 * Returns null when '(' is missing or first, or when the first ')' comes no later than '(';
	 * for "dev12(2)" s is 5, e is 7 and the result is "2", while "dev12()" gives an empty string.
	 */
	private String getVersion(String id) {
		int s = id.indexOf('(');
		if (s < 1)
			return null;
		int e = id.indexOf(')');
		if (e < s + 1)
			return null;
		String version = id.substring(s + 1, e);

		return version;
	}

	/**
	 * Parses another element with this object's current objectID and version, so its parameters
	 * either start new keys or become duplicates of existing ones and later receive the same
	 * values.
	 */
	public void addDuplicate(Element objectElement) {
		parseObjectElement(objectElement);
	}

	/**
	 * Walks the subtree without recursion: curParent is the node whose children are being visited,
	 * and when they run out the walk moves to curParent's next sibling one level up, ending once
	 * it climbs back to objectElement with nothing left.
	 */
	private void parseObjectElement(Element objectElement) {
		Node child;
		Node curParent = objectElement;
		child = curParent.getFirstChild();
		String paramSVGType;
		String SVGAttr;
		String SVGNS;
		while (!(child == null && curParent == objectElement)) {
			// if no more child goto parent
			if (child == null) {
				child = curParent.getNextSibling();
				curParent = curParent.getParentNode();
				continue;
			}
			if (!(child instanceof Element)) {
				child = child.getNextSibling();
				continue;
			}
			Element childElement = (Element) child;
			String isDev = childElement.getAttributeNS("satis", "device");
			// Moving to the sibling instead of the first child keeps that element's whole subtree
			// out of this object's table.
			if (isDev.equals("yes")) { // nested device group: skip it
				child = child.getNextSibling();
				continue;
			}

			String isParam = childElement.getAttributeNS("satis", "parameter");
			if (isParam.equals("yes")) {
				String paramKeyOriginal = childElement.getAttribute("id");
				if (paramKeyOriginal.length() > 0) {
					// The stripped key names the table entry and the SVGMapUtil lookup, while the
					// original id stays on the parameter for toolkit lookups and as the default
					// action target; for "temp(2)" with a version set, the table key is "temp".
					String paramKey=paramKeyOriginal;
					if (version!=null){
						int index=paramKey.indexOf('(');
						if (index>0){
							paramKey=paramKey.substring(0,index);
						}
					}
					paramSVGType = childElement.getAttributeNS("satis", "type");
					SVGNS = childElement.getAttributeNS("satis", "ns");
					SVGAttr = childElement.getAttributeNS("satis", "attr");

					ObjectParameter param = new ObjectParameter();
					param.setKey(paramKeyOriginal);
					param.setSvgType(paramSVGType);
					param.setSvgAttr(SVGAttr);
					param.setSvgNS(SVGNS);
					// Relies on objectID having been set first, which parceSVGElement does before
					// walking.
					Properties p = SVGMapUtil.getNameAndTypeFromKey(objectID,
							paramKey);

					String name = p.getProperty("name");
					String type = p.getProperty("type");
					param.setName(name);
					param.setType(type);
					param.setVersion(version);
					param.setActionList(parceOptions(childElement,
							paramKeyOriginal));
					// A second element with the same key becomes a duplicate of the first rather
					// than replacing it.
					ObjectParameter orig = parameters.get(paramKey);
					if (orig==null)
						parameters.put(paramKey, param);
					else
						orig.getDuplicates().add(param);
				}
			}
			// Descent continues even below parameter elements, so parameters nested inside another
			// parameter are collected too.
			curParent = child;
			child = child.getFirstChild();
		}

	}

	/**
	 * Reads the object's identity from the element's own attributes before walking its children,
	 * since the walk needs objectID and version.
	 */
	private void parceSVGElement(Element objectElement)
			throws SVGIllegalArgumentException {
		String svgObjectID = objectElement.getAttribute("id");
		objectID = SVGMapUtil.convertSVGObjectIDToMonitoringID(svgObjectID);
		version = getVersion(svgObjectID);
		String svgLogicalID = objectElement.getAttributeNS("satis", "logicalid");
		type = objectElement.getAttributeNS("satis", "devicetype");
		// An empty or non-numeric satis:logicalid leaves logicalID null without an error.
		if (svgLogicalID.length() > 0) {
			try {
				logicalID = new Long(svgLogicalID);
			} catch (NumberFormatException e) {
			}
		}
		parseObjectElement(objectElement);
	}

	/**
	 * Builds a map from option value to the change actions for that value, or returns null when
	 * the parameter has no options, which changeParameter treats as direct mode.
	 */
	private Hashtable<String, OptionAction[]> parceOptions(Element param,
			String paramKey) {
		Hashtable<String, OptionAction[]> options = new Hashtable<String, OptionAction[]>();
		NodeList list = param.getElementsByTagNameNS("satis", "options");
		list.getLength();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child instanceof Element) {
				Element childElement = (Element) child;
				// getElementsByTagNameNS searches all descendants, so only options blocks directly
				// under this parameter count, keeping a nested parameter's options out.
				if (childElement.getParentNode() == param) {
					NodeList opts = childElement.getElementsByTagNameNS(
							"satis", "option");
					// Within such a block every option descendant is taken, and a repeated value
					// replaces the earlier entry.
					for (int j = 0; j < opts.getLength(); j++) {
						Element option = (Element) opts.item(j);
						String value = option.getAttribute("value");
						NodeList actionList = option.getElementsByTagNameNS(
								"satis", "change");
						OptionAction[] actions = new OptionAction[actionList
								.getLength()];
						for (int k = 0; k < actionList.getLength(); k++) {
							Element action = (Element) actionList.item(k);
							actions[k] = new OptionAction();
							actions[k].setType(action.getAttribute("type"));
							actions[k].setNs(action.getAttribute("ns"));
							actions[k].setAttr(action.getAttribute("attr"));
							String changeid = action.getAttribute("changeid");
							// A change without changeid targets the parameter's own element, by
							// its original id.
							if (changeid == null || changeid.equals(""))
								changeid = paramKey;
							actions[k].setChangeid(changeid);
							String text = tools.getText(action);
							actions[k].setValue(text);
						}
						options.put(value, actions);
					}
				}
			}
		}
		if (options.size() < 1)
			return null;
		return options;
	}

	public Hashtable<String, ObjectParameter> getObjectParameters() {
		return parameters;
	}

	public Long getObjectID() {
		return objectID;
	}

	public Long getLogicalID() {
		return logicalID;
	}

	/**
	 * Matches either another GeneralObject or a bare Long against the object ID; getObjectID()
	 * must not be null.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Long || obj instanceof GeneralObject))
			return false;
		if (obj instanceof Long)
			return getObjectID().equals((Long) obj);
		else if (obj instanceof GeneralObject)
			return getObjectID().equals(((GeneralObject) obj).getObjectID());
		return true;
	}

	/**
	 * @return the childSeverity
	 */
	public int getChildSeverity() {
		return childSeverity;
	}

	/**
	 * @param childSeverity
	 *            the childSeverity to set
	 */
	public void setChildSeverity(int childSeverity) {
		this.childSeverity = childSeverity;
	}

	/**
	 * @return the parameters
	 */
	public Hashtable<String, ObjectParameter> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters
	 *            the parameters to set
	 */
	public void setParameters(Hashtable<String, ObjectParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the severity
	 */
	public int getSeverity() {
		return severity;
	}

	/**
	 * @param severity
	 *            the severity to set
	 */
	public void setSeverity(int severity) {
		this.severity = severity;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * @return the tools
	 */
	public SVGToolKit getTools() {
		return tools;
	}

	/**
	 * @param tools
	 *            the tools to set
	 */
	public void setTools(SVGToolKit tools) {
		this.tools = tools;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param logicalID
	 *            the logicalID to set
	 */
	public void setLogicalID(Long logicalID) {
		this.logicalID = logicalID;
	}

	/**
	 * @param objectID
	 *            the objectID to set
	 */
	public void setObjectID(Long objectID) {
		this.objectID = objectID;
	}

	/**
	 * Hashes the object ID's text, so objects equal by ID hash alike; objectID must be set.
	 */
	public int hashCode() {
		return objectID.toString().hashCode();
	}

	/**
	 * Entries take the form "objectID.name" in Hashtable order, e.g. "42.temp"; a parameter whose
	 * check throws is reported on standard output and left out instead of aborting the list.
	 */
	public Vector getPollParameter() {
		Vector poll = new Vector();
		Iterator<ObjectParameter> it = parameters.values().iterator();
		while (it.hasNext()) {
			ObjectParameter param = it.next();
			try {
				if (param.getType().equals("poll"))
					poll.add(objectID + "." + param.getName());
			} catch (Exception e) {
				System.out.println("SVGMap error :" + param.getKey());
			}
		}
		return poll;
	}

	/**
	 * Unlike the other lists, each entry carries its category: type "poll" gives "42.poll.temp"
	 * and "systemreal" gives "42.systemreal.temp"; a parameter with a null type stops it with an
	 * exception.
	 */
	public Vector<String> getParameterForReadReal() {
		Vector<String> params = new Vector<String>();
		Iterator<ObjectParameter> it = parameters.values().iterator();
		while (it.hasNext()) {
			ObjectParameter param = it.next();
			if (param.getType().equals("poll")) {
				params.add(objectID + ".poll." + param.getName());
			}
			if (param.getType().equals("systemreal")) {
				params.add(objectID + ".systemreal." + param.getName());
			}
		}
		return params;
	}

	/**
	 * Same "objectID.name" form as getPollParameter, for type "system", but without its exception
	 * guard.
	 */
	public Vector getSystemParameter() {
		Vector params = new Vector();
		Iterator<ObjectParameter> it = parameters.values().iterator();
		while (it.hasNext()) {
			ObjectParameter param = it.next();
			if (param.getType().equals("system"))
				params.add(objectID + "." + param.getName());
		}
		return params;
	}

	/**
	 * Same form for type "systemdef"; a null type throws.
	 */
	public Vector getSystemDefParameter() {
		Vector params = new Vector();
		Iterator<ObjectParameter> it = parameters.values().iterator();
		while (it.hasNext()) {
			ObjectParameter param = it.next();
			if (param.getType().equals("systemdef"))
				params.add(objectID + "." + param.getName());
		}
		return params;
	}

	/**
	 * Same form for type "polldb"; a null type throws.
	 */
	public Vector getPollDBParameter() {
		Vector params = new Vector();
		Iterator<ObjectParameter> it = parameters.values().iterator();
		while (it.hasNext()) {
			ObjectParameter param = it.next();
			if (param.getType().equals("polldb"))
				params.add(objectID + "." + param.getName());
		}
		return params;
	}

	/**
	 * Times up to 30 minutes (1,800,000 ms) old show only the clock time; older ones add the date,
	 * formatted in the default time zone.
	 */
	private String formatDate(long time) {
		String timeFormat = "HH:mm:ss";
		if (time <= System.currentTimeMillis() - 30 * 60 * 1000)
			timeFormat = "dd'/'MM'/'yyyy HH:mm:ss";
		Date dT = new Date(time);
		SimpleDateFormat simp = new SimpleDateFormat(timeFormat);
		return simp.format(dT);
	}

	/**
	 * Only a newer timestamp is taken; it is written to the parameter keyed "objectID.time" (e.g.
	 * "42.time"), and if no such parameter exists the time is still stored but nothing is drawn.
	 */
	public void changeTime(long val) {
		if (val > time) {
			time = val;
			changeParameter(objectID.toString() + ".time",
					formatDate(val));
		}
	}

	/**
	 * Looks up by the table key, that is the id without a version suffix; unknown keys and a
	 * missing table are ignored silently.
	 */
	public void changeParameter(String key, String value) {
		if (parameters == null)
			return;
		ObjectParameter param = parameters.get(key);
		if (param==null)
			return;
		changeParameter(param,value);
	}
	
	/**
	 * Duplicates are updated before the unchanged-value check, so each compares against its own
	 * cached value and stays in step even when this parameter's value has not changed.
	 */
	public void changeParameter(ObjectParameter param, String value) {
		List<ObjectParameter> duplicate = param.getDuplicates();
		for (int i=0;i<duplicate.size();i++) changeParameter(duplicate.get(i), value);
		if (param.getValue() != null && param.getValue().equals(value))
			return;
		// Without options the value itself is written into the parameter's own element, as an
		// attribute, a namespaced attribute, or by default as text.
		if (param.getActionList() == null || param.getActionList().size() < 1) {
			// no action list
			if (param.getSvgType().equals("attr")) {
				tools.changeAttr(param.getKey(), param.getSvgAttr(), value);
			} else if (param.getSvgType().equals("attrns")) {
				tools.changeAttrNS(param.getKey(), param.getSvgNS(), param
						.getSvgAttr(), value);
			} else {
				tools.changeText(param.getKey(), value);
			}
		} else {
			// With options the value only selects a list of prepared changes; a null value or one
			// with no option applies nothing but is still cached below.
			OptionAction[] actions = null;
			if (value != null)
				actions = param.getActionList().get(value);
			for (int i = 0; actions != null && i < actions.length; i++) {
				if (actions[i] != null) {
					// An action's own type wins; an action without one borrows the parameter's SVG
					// type together with its attribute name and namespace.
					if (actions[i].getType() != null
							&& !actions[i].getType().equals("")) {
						if (actions[i].getType().equals("text")) {
							tools.changeText(actions[i].getChangeid(),
									actions[i].getValue());
						} else if (actions[i].getType().equals("attr")) {
							tools.changeAttr(actions[i].getChangeid(), actions[i].getAttr(),
									actions[i].getValue());
						} else if (actions[i].getType().equals("attrns")) {
							tools.changeAttrNS(actions[i].getChangeid(), actions[i].getNs(),
									actions[i]
											.getAttr(), actions[i].getValue());
						} else {
							tools.changeText(actions[i].getChangeid(),
									actions[i].getValue());
						}
					} else {
						// action without type
						if (param.getSvgType().equals("text")) {
							tools.changeText(actions[i].getChangeid(),
									actions[i].getValue());
						} else if (param.getSvgType().equals("attr")) {
							tools.changeAttr(actions[i].getChangeid(), param.getSvgAttr(),
									actions[i].getValue());
						} else if (param.getSvgType().equals("attrns")) {
							tools.changeAttrNS(actions[i].getChangeid(), param.getSvgNS(),
									param.getSvgAttr(), actions[i].getValue());
						} else {
							tools.changeText(actions[i].getChangeid(),
									actions[i].getValue());
						}
					}
				}
			}
		}
		// Caching after the writes makes the next identical value a no-op.
		param.setValue(value);

	}

	/**
	 * Returns the cached value when there is one, otherwise reads the current value from the
	 * drawing by the parameter's SVG type and caches it; an unknown type gives null without
	 * caching, and a null read is cached as null, so it is read again next time.
	 */
	public String getParameterValue(String key) {
		ObjectParameter param=parameters.get(key);
		if (param == null)
			return null;
		if (param.getValue() != null)
			return param.getValue();
		String value = null;
		if (param.getSvgType().equals("text")) {
			value = tools.getText(param.getKey());
			param.setValue(value);
			return value;
		} else if (param.getSvgType().equals("attr")) {
			value = tools.getAttr(param.getKey(), param.getSvgAttr());
			param.setValue(value);
			return value;
		} else if (param.getSvgType().equals("attrns")) {
			value = tools.getAttrNS(param.getKey(), param.getSvgNS(), param
					.getSvgAttr());
			param.setValue(value);
			return value;
		}
		return null;
	}

	/**
	 * Version parsed from the element id; setting it changes how later addDuplicate calls strip
	 * keys and which version their parameters carry.
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
