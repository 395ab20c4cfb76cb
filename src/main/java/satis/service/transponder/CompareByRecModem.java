/*
 * Orders route rows by receiving-modem object ID, lowest first, with rows lacking one ahead, so
 * rows sharing a modem sit together.
 */
package satis.service.transponder;

import java.util.Comparator;

public class CompareByRecModem implements Comparator<RouteInfoObject>{

    public int compare(RouteInfoObject o1, RouteInfoObject o2) {
        if(o1.recModem==null && o2.recModem==null)
            return 0;
        if(o1.recModem==null)
            return -1;
        if(o2.recModem==null)
            return 1;
        
        return o1.recModem.compareTo(o2.recModem);
    }

}
