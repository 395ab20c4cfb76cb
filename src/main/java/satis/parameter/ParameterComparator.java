package satis.parameter;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders parameters by their order number, then by name (a missing name first).
 */
public class ParameterComparator implements Comparator<ObjectParameter>, Serializable {
    public int compare(ObjectParameter p1, ObjectParameter p2) {
        if (p1.getOrder() != p2.getOrder())
            return p1.getOrder() < p2.getOrder() ? -1 : 1;
        return compareNames(p1.getName(), p2.getName());
    }

    static int compareNames(String n1, String n2) {
        if (n1 == null)
            return n2 == null ? 0 : -1;
        if (n2 == null)
            return 1;
        return n1.compareTo(n2);
    }
}
