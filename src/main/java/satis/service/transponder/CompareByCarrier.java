/*
 * Orders route rows by carrier object ID, lowest first, with carrier-less rows ahead, so rows
 * sharing a carrier end up next to each other.
 */
package satis.service.transponder;

import java.util.Comparator;

public class CompareByCarrier implements Comparator<RouteInfoObject>{

    public int compare(RouteInfoObject o1, RouteInfoObject o2) {
        if(o1.carrier==null && o2.carrier==null)
            return 0;
        if(o1.carrier==null)
            return -1;
        if(o2.carrier==null)
            return 1;
        
        return o1.carrier.compareTo(o2.carrier);
    }

}
