/*
 * Orders route rows by received frequency, read as a number, so the bean's final list runs from
 * the lowest frequency up.
 */
package satis.service.transponder;

import java.util.Comparator;

public class CompareByCarrierFreq implements Comparator<RouteInfoObject> {

    public int compare(RouteInfoObject o1, RouteInfoObject o2) {
        Double f1=null,f2=null;
        if(o1.rxfrequency!=null){
            try{
                f1=Double.parseDouble(o1.rxfrequency.value);
            }
            catch (NumberFormatException e) {
                
            }
        }
        if(o2.rxfrequency!=null){
            try{
                f2=Double.parseDouble(o2.rxfrequency.value);
            }
            catch (NumberFormatException e) {
            }
        }
        // A missing frequency or text that does not parse as a number counts as null, and null
        // sorts first, so a row holding "abc" comes before one holding "12.5".
        if(f1==null && f2==null)
            return 0;
        if(f1==null)
            return -1;
        if(f2==null)
            return 1;
        
        return f1.compareTo(f2);
    
    }

}
