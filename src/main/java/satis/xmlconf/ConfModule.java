/*
 * Flattens the parameters of a module and of every module nested below it into one list, and looks
 * up a parameter's value by name in that list. The order is depth first: the module's own
 * parameters come first, then each child's parameters, each followed by those of its descendants.
 * It also holds a node id and a changed flag.
 */
package satis.xmlconf;

import java.util.Vector;

public class ConfModule extends Module {

	protected Long nodeid;

	protected boolean changed;

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean b) {
		this.changed = b;
	}

	/**
	 * Builds a new vector on each call, so callers may change the result without touching the
	 * module tree.
	 */
	public Vector<Parameter> getAllParameters() {
		Vector<Parameter> par = new Vector<Parameter>();
		Vector<Parameter> children = super.getParameters();
		par.addAll(children);
		Vector<Module> modules = super.getModules();
		if (modules == null)
			return par;
		for (int i = 0; i < modules.size(); i++) {
			getParametersRecusive(par, modules.get(i));
		}
		return par;
	}

	/**
	 * Pre-order walk: a module's parameters are added before its children are visited, and a null
	 * parameter list or module list is skipped.
	 */
	private void getParametersRecusive(Vector<Parameter> parameters, Module module) {
		Vector<Parameter> children = module.getParameters();
		if (children != null)
			parameters.addAll(children);
		Vector<Module> modules = module.getModules();
		if (modules == null)
			return;
		for (int i = 0; i < modules.size(); i++) {
			getParametersRecusive(parameters, modules.get(i));
		}
	}

	/**
	 * Value of the first parameter with this name among getAllParameters(), or null when there is
	 * none.
	 */
	public String findParameterValue(String name) {
		if (name == null)
			return null;
		Vector<Parameter> params = getAllParameters();
		// Because the module's own parameters come first in the list, an own parameter shadows a
		// nested one with the same name.
		for (int i = 0; i < params.size(); i++) {
			Parameter parameter = params.get(i);
			if (name.equals(parameter.getName()))
				return parameter.getValue();
		}
		return null;
	}

	public Long getNodeid() {
		return nodeid;
	}

	public void setNodeid(Long nodeid) {
		this.nodeid = nodeid;
	}

}
