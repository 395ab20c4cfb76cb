package satis.svg.objects;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * A parameter element (satis:parameter="yes") of an SVG object. key is the element id, used to
 * find the element when the value changes; value caches the last value shown.
 */
public class ObjectParameter {

	private String key;

	private String name;

	private String type;

	private String version;

	private String svgType;

	private String svgAttr;

	private String svgNS;

	private String value;

	/**
	 * Option value to the changes it triggers; null when the parameter has no options.
	 */
	private Hashtable<String, OptionAction[]> actionList;

	/**
	 * Other elements with the same key; they are updated together with this one.
	 */
	private List<ObjectParameter> duplicates = new Vector<ObjectParameter>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getSvgType() {
		return svgType;
	}

	public void setSvgType(String svgType) {
		this.svgType = svgType;
	}

	public String getSvgAttr() {
		return svgAttr;
	}

	public void setSvgAttr(String svgAttr) {
		this.svgAttr = svgAttr;
	}

	public String getSvgNS() {
		return svgNS;
	}

	public void setSvgNS(String svgNS) {
		this.svgNS = svgNS;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Hashtable<String, OptionAction[]> getActionList() {
		return actionList;
	}

	public void setActionList(Hashtable<String, OptionAction[]> actionList) {
		this.actionList = actionList;
	}

	public List<ObjectParameter> getDuplicates() {
		return duplicates;
	}
}
