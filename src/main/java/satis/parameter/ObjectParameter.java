/*
 * Represents one keyed, named, typed string value inside a DataGroup, with an optional option
 * index, a list of Option choices and three reference fields. Most setters pass old and new values
 * through verifyChanged, so any real change raises isChanged. setOption, setOptions and setGroup
 * assign without touching the flag. Equality and hashing depend on name only, so parameters with
 * equal names count as equal in hash-based collections whatever their values.
 */
package satis.parameter;

import java.io.Serializable;
import java.util.List;

public class ObjectParameter implements Serializable {
    private String key = "key";
    private String value = "";
    private String name = "name";
    private int order = 0;
    private String type = "String";
    private DataGroup group;
    private List<Option> options;
    private Integer option;
    private Long reference;
    private Integer referenceType;
    private Long referenceParent;

    /**
     * Raises the flag when exactly one side is null or the two differ by equals; it never lowers
     * it, so only setChanged(false) or a group's setChangedRecursive(false) resets it.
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

    public Integer getOption() {
        return option;
    }

    public void setOption(Integer option) {
        this.option = option;
    }

    public ObjectParameter() {
        super();
    }

    public ObjectParameter(ObjectParameter copy) {
        super();
        copy(copy);
    }

    /**
     * Copies every field except group, which the caller must set; options is assigned by
     * reference, so the copy and the source share the same list object.
     */
    public void copy(ObjectParameter copy) {
        this.key = copy.key;
        this.name = copy.name;
        this.order = copy.order;
        this.value = copy.value;
        this.type = copy.type;
        this.options = copy.options;
        this.reference = copy.reference;
        this.referenceType = copy.referenceType;
        this.referenceParent = copy.referenceParent;
        this.option = copy.option;
        this.isChanged = copy.isChanged;
    }

    public String getKey() {
        return key;
    }

    /**
     * Unlike DataGroup.setKey, this accepts null; replacing null with null leaves the flag
     * unchanged.
     */
    public void setKey(String key) {
        verifyChanged(this.key, key);
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        verifyChanged(this.value, value);
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        verifyChanged(this.name, name);
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    /**
     * The int values are boxed, so equal numbers compare equal and do not flag a change.
     */
    public void setOrder(int order) {
        verifyChanged(this.order, order);
        this.order = order;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        verifyChanged(this.type, type);
        this.type = type;
    }

    public DataGroup getGroup() {
        return group;
    }

    /**
     * Plain assignment with no change tracking; DataGroup's deep copy relies on this to attach
     * each copied parameter.
     */
    public void setGroup(DataGroup group) {
        this.group = group;
    }

    public List<Option> getOptions() {
        return options;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public Long getReference() {
        return reference;
    }

    public void setReference(Long reference) {
        verifyChanged(this.reference, reference);
        this.reference = reference;
    }

    public Integer getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(Integer referenceType) {
        verifyChanged(this.referenceType, referenceType);
        this.referenceType = referenceType;
    }

    public Long getReferenceParent() {
        return referenceParent;
    }

    public void setReferenceParent(Long referenceParent) {
        verifyChanged(this.referenceParent, referenceParent);
        this.referenceParent = referenceParent;
    }

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }

    /**
     * Initialized at construction like the other fields wherever it is declared; true means a new
     * parameter starts out changed.
     */
    private boolean isChanged = true;

    /**
     * Same formula as DataGroup: 31 plus the name's hash, or 31 when name is null.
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
        ObjectParameter other = (ObjectParameter) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }
}
