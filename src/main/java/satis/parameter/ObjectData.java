/*
 * Wraps a single root DataGroup named and keyed "root", offering a deep-copy constructor and
 * forwarding flag clearing and recursive sorting to that root.
 */
package satis.parameter;

import java.io.Serializable;

public class ObjectData implements Serializable {
    DataGroup root;

    public ObjectData() {
        super();
        root = new DataGroup();
        root.setName("root");
        root.setKey("root");
        root.setChanged(true);
    }

    public DataGroup getRoot() {
        return root;
    }

    public void setRoot(DataGroup root) {
        this.root = root;
    }

    public ObjectData(ObjectData data) {
        super();
        // Rebuilds every group and parameter of the source tree; the copied root has no parent.
        root = new DataGroup(data.root, true);
    }

    public void setChangedRecursive(boolean flag) {
        root.setChangedRecursive(flag);
    }

    public void sort(int type) {
        root.sortRecursive(type);
    }


}
