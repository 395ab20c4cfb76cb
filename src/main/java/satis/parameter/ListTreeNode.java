package satis.parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree of parameter lists (ParametersList): its id, parent, name in the caller's
 * language, child lists and options.
 */
public class ListTreeNode implements Serializable {
    private Long id;
    private Long parentID;
    private String name;
    private List<ListTreeNode> children = new ArrayList<ListTreeNode>();
    private List<Option> options = new ArrayList<Option>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentID() {
        return parentID;
    }

    public void setParentID(Long parentID) {
        this.parentID = parentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ListTreeNode> getChildren() {
        return children;
    }

    public List<Option> getOptions() {
        return options;
    }
}
