/*
 * Base for event filters: walk adds the subclass's condition to an EventQuery, and accept can also
 * test single events, accepting all by default. compareTo orders filters by descending priority,
 * so sorting puts higher-priority filters first. Static factories build the time, severity, model,
 * object and group filters.
 */
package satis.faultmanagement.filter;

import java.util.List;

import satis.clientfe.Event;
import satis.faultmanagement.EventQuery;

public abstract class EventFilter  implements Comparable<EventFilter>
{
    public int priority=0;
   abstract  public void walk(EventQuery eq);

    /**
     * accept event locally. Implement if needly
     * @return true if accept
     */
    public boolean accept(Event eve){
        return true;
    };


    public static EventFilter getMaxTimeFilter(Long time){
        return new MaxTimeFilter(time);
    }
    public static EventFilter getMinTimeFilter(Long time){
        return new MinTimeFilter(time);
    }

    public static EventFilter getSevirityFilter(List<Integer> severitys){
        return new SeverityFilter(severitys);
    }

    public static EventFilter getModelFilter(List<Integer> models){
        return new ModelFilter(models);
    }

    public static EventFilter getObjectFilter(List<Long> nodes){
        return new ObjectFilter(nodes);
    }

    public static EventFilter getGroupFilter(String group){
           return new GroupFilter(group);
    }

    /**
     * сортирую: фильтр с большим приоритетом идёт первым
     */
    @Override
    public int compareTo(EventFilter o) {
        if(priority > o.priority) return -1;
        else
            if(priority==o.priority) return 0;
                else return 1;
    }



    /**
     * Default size limit for SQL value lists, which is effectively unbounded; ObjectFilter uses
     * it, while ModelFilter hides it with 1000.
     */
    protected final int MaxForSQL=Integer.MAX_VALUE;

}
