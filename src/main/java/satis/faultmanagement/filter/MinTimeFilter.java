/*
 * Adds a where clause keeping events whose timeDown is 0 or not before the given time; priority 1
 * sorts it after all other filters here except the priority 0 ones.
 */
package satis.faultmanagement.filter;

import satis.faultmanagement.EventQuery;

public class MinTimeFilter  extends EventFilter{
    Long time = null;
    public MinTimeFilter(Long time) {
        super.priority = 1;
        this.time = time;
    }

    @Override
    public void walk(EventQuery query) {
        String whereClause = "(event.timeDown=0 or event.timeDown>=" + time + ")";
        query.addWhereClause(whereClause);
    }

}
