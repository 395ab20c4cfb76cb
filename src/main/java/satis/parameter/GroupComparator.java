package satis.parameter;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders groups by their order number, then by name (a missing name first).
 */
public class GroupComparator implements Comparator<DataGroup>, Serializable {
    public int compare(DataGroup g1, DataGroup g2) {
        if (g1.getOrder() != g2.getOrder())
            return g1.getOrder() < g2.getOrder() ? -1 : 1;
        return ParameterComparator.compareNames(g1.getName(), g2.getName());
    }
}
