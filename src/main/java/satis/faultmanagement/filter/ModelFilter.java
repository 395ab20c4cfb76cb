/*
 * Keeps events whose object model or object type is in the given list. Up to 1000 values are
 * written into the SQL as two IN lists joined by OR. A larger list adds no SQL at all and switches
 * the filter to local mode, where accept tests each event's model and type by binary search. The
 * constructor sorts the caller's list in place, which that search relies on, and walk has to run
 * before accept for local mode to apply.
 */
package satis.faultmanagement.filter;

import java.util.Collections;
import java.util.List;

import satis.clientfe.Event;
import satis.faultmanagement.EventQuery;

public class ModelFilter  extends EventFilter {
   List<Integer> models;
   public ModelFilter(List<Integer> models) {
        super.priority = 0;
       Collections.sort(models);
       this.models=models;
    }

   private final int MaxForSQL = 1000;
   private boolean localmode=false;
    @Override
    public void walk(EventQuery query) {
        // Over the limit, the condition moves from SQL to per-event checks in accept.
        if(models.size() > MaxForSQL)
        {   
            localmode=true;
            return;
        }
        if (models.size() > 0) {
            StringBuffer s = new StringBuffer(100);
            s.append("(object.model in (");
            for (int i = 0; i < models.size(); i++) {
                s.append(Integer.toString(models.get(i)));
                if (i < models.size() - 1) {
                    s.append(',');
                }
            }
            s.append(") OR object.type in (");
            for (int i = 0; i < models.size(); i++) {
                s.append(Integer.toString(models.get(i)));
                if (i < models.size() - 1) {
                    s.append(',');
                }
            }
            s.append("))");
            query.addWhereClause(s.toString());
            return;
        }
    }

    @Override
    public boolean accept(Event event){
        if(localmode){
            // A null comparator means Integer's natural order, matching the sort done in the
            // constructor.
            int i = Collections.binarySearch(models,event.getModel(),null);
            if(i>=0) {return true;};
            i = Collections.binarySearch(models,event.getType(),null);
            if(i>=0) {return true;};
            return false;
        }
        return true;

    }


}
