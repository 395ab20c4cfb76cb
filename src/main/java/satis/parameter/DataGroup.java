/*
 * Models a tree node that holds an ordered list of ObjectParameter leaves and child DataGroup
 * nodes, with each child pointing back to its parent. Setters for key, name, order and parentKey
 * go through verifyChanged, which can raise isChanged but never lower it. Only setChanged and
 * setChangedRecursive can clear the flag. Copying takes either the scalar fields alone or the
 * whole rebuilt subtree, and equality looks at name only.
 */
package satis.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataGroup implements Serializable {
    /**
     * Starts true, so a freshly built group counts as changed until something clears it.
     */
    private boolean isChanged = true;
    private String key = "key";
    private String name = "name";
    private String parentKey = null;
    private int order = 0;

    public DataGroup() {
        super();
    }

    /**
     * Applies the flag to this group, its direct parameters and, through recursion, every nested
     * group and its parameters, so passing false clears the whole subtree.
     */
    public void setChangedRecursive(boolean flag) {
        this.isChanged = flag;
        for (ObjectParameter p : parameters) {
            p.setChanged(flag);
        }
        for (DataGroup g : groups) {
            g.setChangedRecursive(flag);
        }
    }

    /**
     * The list fields declared further down are initialized before this body runs, so copy never
     * sees null lists.
     */
    public DataGroup(DataGroup copy) {
        super();
        copy(copy);
    }

    public DataGroup(DataGroup copy, boolean isDeep) {
        super();
        copy(copy, isDeep);
    }

    /**
     * Copies key, name, order and isChanged but not parentKey or parentGroup. Without isDeep the
     * lists are left alone, so a new group keeps its own empty ones. With isDeep, every parameter
     * and nested group is copied, re-pointed at this instance and placed into fresh lists.
     */
    public void copy(DataGroup copy, boolean isDeep) {
        this.key = copy.key;
        this.name = copy.name;
        this.order = copy.order;
        this.isChanged = copy.isChanged;
        if (isDeep) {
            List<ObjectParameter> parameters = new ArrayList<ObjectParameter>(copy.parameters.size());
            for (int i = 0; i < copy.parameters.size(); i++) {
                ObjectParameter p = copy.parameters.get(i);
                ObjectParameter parameterCopy = new ObjectParameter(p);
                // ObjectParameter.copy leaves group untouched, so the group is attached here.
                parameterCopy.setGroup(this);
                parameters.add(parameterCopy);
            }
            setParameters(parameters);

            List<DataGroup> groups = new ArrayList<DataGroup>(copy.groups.size());
            for (int i = 0; i < copy.groups.size(); i++) {
                DataGroup g = copy.groups.get(i);
                DataGroup groupCopy = new DataGroup(g, true);
                // Also sets the child's parentKey to the key copied into this group above.
                groupCopy.setParentGroup(this);
                groups.add(groupCopy);
            }
            setGroups(groups);
        }
    }

    public void copy(DataGroup copy) {
        this.copy(copy, false);
    }


    public DataGroup getParentGroup() {
        return parentGroup;
    }


    /**
     * parentKey is read from the parent's key now and is not updated if that key changes later;
     * unlike setParentKey, this does not touch isChanged.
     */
    public void setParentGroup(DataGroup parentGroup) {
        this.parentGroup = parentGroup;
        this.parentKey = parentGroup == null ? null : parentGroup.getKey();
    }

    private List<ObjectParameter> parameters = new ArrayList<ObjectParameter>();
    private List<DataGroup> groups = new ArrayList<DataGroup>();
    private DataGroup parentGroup = null;

    public List<DataGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<DataGroup> groups) {
        this.groups = groups;
    }

    public List<ObjectParameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<ObjectParameter> parameters) {
        this.parameters = parameters;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        verifyChanged(this.order, order);
        this.order = order;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        if (key == null) {
            throw new RuntimeException("key can't be null");
        }
        verifyChanged(this.key, key);
        this.key = key;
    }

    /**
     * Primitives arrive boxed, so setOrder from 3 to 3 compares Integer 3 with 3 and leaves the
     * flag alone, while 3 to 4 raises it; null to null counts as unchanged.
     */
    protected void verifyChanged(Object oldv, Object newv) {
        if (oldv == null) {
            if (newv != null) {
                setChanged(true);
            }
            return;
        }
        if (newv == null) {
            if (oldv != null) {
                setChanged(true);
            }
            return;
        }
        if (!newv.equals(oldv)) {
            setChanged(true);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            throw new RuntimeException("name can't be null");
        }
        verifyChanged(this.name, name);
        this.name = name;
    }

    public String getParentKey() {
        return parentKey;
    }

    public void setParentKey(String parentKey) {
        verifyChanged(this.parentKey, parentKey);
        this.parentKey = parentKey;
    }

    /**
     * Returns a new raw list with all parameters first, then all groups; adding to it does not
     * alter this group.
     */
    public List getChildren() {
        List allChildren = new ArrayList();
        allChildren.addAll(this.parameters);
        allChildren.addAll(this.groups);
        return allChildren;
    }

    public int getChildrenCount() {
        return this.parameters.size() + this.groups.size();
    }

    /**
     * Ordering comes from the two comparators; groups and parameters are sorted separately, so
     * they never interleave in getChildren.
     */
    public void sort(int type) {
        Collections.sort(this.groups, new GroupComparator());
        Collections.sort(this.parameters, new ParameterComparator());
    }

    /**
     * Sorts this level before descending into each child, reaching every group in the subtree.
     */
    public void sortRecursive(int type) {
        Collections.sort(this.groups, new GroupComparator());
        Collections.sort(this.parameters, new ParameterComparator());
        for (DataGroup g : groups) {
            g.sortRecursive(type);
        }
    }

    /**
     * Uses name only, matching equals: a null name gives 31, and the name "a" gives 31 + 97 = 128.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataGroup other = (DataGroup) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
