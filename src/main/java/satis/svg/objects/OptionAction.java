package satis.svg.objects;

/**
 * One satis:change of a parameter option: what to change (text, attribute or namespaced
 * attribute) in the SVG element with id changeid, and the value to put there. An empty type means
 * the parameter's own svgType and attribute names are used.
 */
public class OptionAction {

	private String type;

	private String ns;

	private String attr;

	private String changeid;

	private String value;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getNs() {
		return ns;
	}

	public void setNs(String ns) {
		this.ns = ns;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	public String getChangeid() {
		return changeid;
	}

	public void setChangeid(String changeid) {
		this.changeid = changeid;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
