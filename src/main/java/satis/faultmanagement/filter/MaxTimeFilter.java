/*
 * Adds event.timeUp <= time to an EventQuery; priority 1000 sorts it ahead of every filter here
 * except ObjectFilter.
 */
package satis.faultmanagement.filter;

import satis.faultmanagement.EventQuery;

public class MaxTimeFilter extends EventFilter {
    Long time = null;
    public MaxTimeFilter(Long time){
        super.priority = 1000;
        this.time=time;
    }

    @Override
    public void walk(EventQuery query) {
        String whereClause = "event.timeUp<=" + time ;
        query.addWhereClause(whereClause);
    }

}
