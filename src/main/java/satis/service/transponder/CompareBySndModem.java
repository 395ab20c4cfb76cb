/*
 * Orders route rows by sending-modem object ID, lowest first, with rows lacking one ahead, so rows
 * sharing a modem sit together.
 */
package satis.service.transponder;

import java.util.Comparator;

public class CompareBySndModem implements Comparator<RouteInfoObject>{

    public int compare(RouteInfoObject o1, RouteInfoObject o2) {
        if(o1.sndModem==null && o2.sndModem==null)
            return 0;
        if(o1.sndModem==null)
            return -1;
        if(o2.sndModem==null)
            return 1;
        
        return o1.sndModem.compareTo(o2.sndModem);
    }

}
