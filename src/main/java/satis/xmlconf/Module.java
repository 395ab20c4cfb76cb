package satis.xmlconf;

import java.io.Serializable;
import java.util.Vector;

/**
 * A module of a configuration: own parameters plus nested modules. Both lists start empty; a
 * setter may store null.
 */
public class Module implements Serializable, DatasInterface {

	private String name;
	private String caption;
	private String alias;
	private String dimension;
	private Integer type;
	private int isDefault;
	private int index;
	private Datas data;

	private Vector<Module> modules = new Vector<Module>();
	private Vector<Parameter> parameters = new Vector<Parameter>();

	public Module() {
	}

	/**
	 * Returns a fresh list on each call: parameters first, then modules.
	 */
	public Vector getChildren() {
		Vector v = new Vector();
		if (parameters != null)
			v.addAll(parameters);
		if (modules != null)
			v.addAll(modules);
		return v;
	}

	public Vector<Module> getModules() {
		return modules;
	}

	public void setModules(Vector<Module> modules) {
		this.modules = modules;
	}

	public Vector<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(Vector<Parameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * First direct sub-module with this name, or null.
	 */
	public Module findModule(String name) {
		if (modules == null || name == null)
			return null;
		for (int i = 0; i < modules.size(); i++) {
			Module m = modules.get(i);
			if (name.equals(m.getName()))
				return m;
		}
		return null;
	}

	/**
	 * First own parameter with this name, or null. Nested modules are not searched.
	 */
	public Parameter findParameter(String name) {
		if (parameters == null || name == null)
			return null;
		for (int i = 0; i < parameters.size(); i++) {
			Parameter p = parameters.get(i);
			if (name.equals(p.getName()))
				return p;
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDimension() {
		return dimension;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	/**
	 * Null for an untyped module (a group).
	 */
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(int isDefault) {
		this.isDefault = isDefault;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Datas getData() {
		return data;
	}

	public void setData(Datas data) {
		this.data = data;
	}

}
