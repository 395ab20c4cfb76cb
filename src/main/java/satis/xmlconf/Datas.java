/*
 * Holds one loaded configuration: a main module, plain modules, parameters, poll modules and poll
 * configuration modules, plus a changed flag and a saveSingle value. The list getters create an
 * empty Vector on first use. The find methods walk these lists by exact name and return the first
 * match or null. Parameter lookups all end in findParameterInModule.
 */
package satis.xmlconf;

import java.io.Serializable;
import java.util.Vector;

public class Datas implements Serializable, DatasInterface {

    private Vector                   <Module              >modules            = null;
    private Vector                   <Parameter           >params             = null;
    private MainModule                                     mainModule          = null;
    private Vector                   <PollModule          >pollModule         = null;
    private Vector                   <PollConfModule      >pollConfModule     = null;

    private int                                            saveSingle;

    /**
     * Parameter.setChanged(true) raises this flag on the Datas its data field points to, and only
     * setChanged(false) here clears it.
     */
    private boolean                                        changed             = false;

    public Datas() {
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
            this.changed = changed;
    }

    public int getSaveSingle() {
        return saveSingle;
    }

    public void setSaveSingle(int saveSingle) {
        this.saveSingle = saveSingle;
    }

    public void setChildren(Vector children) {

    }

    /**
     * Builds a new Vector on each call, with the parameters first and then the plain modules. The
     * main module and both poll lists are left out, and adding to the result does not touch the
     * fields.
     */
    public Vector getChildren() {
        Vector v = new Vector();
        if (params != null)
            v.addAll(params);
        if (modules != null)
            v.addAll(modules);
        return v;
    }

    /**
     * Creates an empty Vector on the first call so callers can add to it directly; if a setter
     * stores null, the next get creates a fresh list.
     */
    public Vector<Module> getModules() {
        if (modules == null)
            modules = new Vector();
        return modules;
    }

    public void setModules(Vector<Module> module) {
        this.modules = module;
    }

    public Vector<Parameter > getParameters() {
        if (params == null)
            params = new Vector();
        return params;
    }

    public void setParameters(Vector parameters) {
        this.params = parameters;
    }

    public MainModule getMainModule() {
        return mainModule;
    }

    public void setMainModule(MainModule mainModule) {
        this.mainModule = mainModule;
    }

    public Vector<PollConfModule> getPollConfModule() {
        if (pollConfModule == null)
            pollConfModule = new Vector();
        return pollConfModule;
    }

    public void setPollConfModule(Vector<PollConfModule> pollConfModule) {
        this.pollConfModule = pollConfModule;
    }

    /**
     * Lazily created like getModules. findPollModule reads the field instead and returns null
     * while it is still null.
     */
    public Vector<PollModule> getPollModule() {
        if (pollModule == null)
            pollModule = new Vector();
        return pollModule;
    }

    public void setPollModule(Vector<PollModule> pollModule) {
        this.pollModule = pollModule;
    }

    /**
     * Returns null while no main module is set, because findParameterInModule rejects a null
     * module.
     */
    public Parameter findSystemParameter(String parameterName) {

        return findParameterInModule(mainModule, parameterName);
    }

    /**
     * Scans the module's getAllParameters result for an exact, case-sensitive name. The first
     * match wins, so a later parameter with the same name is never returned.
     */
    public Parameter findParameterInModule(ConfModule module,
            String parameterName) {
        if (module == null || parameterName == null)
            return null;
        Vector<Parameter> params = module.getAllParameters();
        for (int i = 0; i < params.size(); i++) {
            Parameter parameter = params.get(i);
            if (parameter.getName().equals(parameterName))
                return parameter;
        }
        return null;
    }

    /**
     * Returns the first poll module whose name equals pollName exactly, or null; no list is
     * created here.
     */
    public PollModule findPollModule(String pollName) {
        if (pollModule == null || pollName == null)
            return null;
        for (int i = 0; i < pollModule.size(); i++) {
            PollModule module = pollModule.get(i);
            if (module.getName().equals(pollName))
                return module;
        }
        return null;
    }

    /**
     * Two-step lookup that returns null if either the poll module or the parameter inside it is
     * missing.
     */
    public Parameter findPollParameter(String pollName, String parameterName) {
        PollModule module = findPollModule(pollName);
        if (module == null)
            return null;
        return findParameterInModule(module, parameterName);
    }

    public PollConfModule findPollConfModule(String pollName) {
        if (pollConfModule == null || pollName == null)
            return null;
        for (int i = 0; i < pollConfModule.size(); i++) {
            PollConfModule module = pollConfModule.get(i);
            if (module.getName().equals(pollName))
                return module;
        }
        return null;
    }

    /**
     * Same two-step lookup as findPollParameter, over the poll configuration modules.
     */
    public Parameter findPollConfParameter(String pollName, String parameterName) {
        PollConfModule module = findPollConfModule(pollName);
        if (module == null)
            return null;
        return findParameterInModule(module, parameterName);
    }
}
