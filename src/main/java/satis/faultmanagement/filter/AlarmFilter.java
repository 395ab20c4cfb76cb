/*
 * Limits an EventQuery to alarm events whose severity isn't -1, the cleared marker, with priority
 * 999.
 */
package satis.faultmanagement.filter;

import satis.faultmanagement.EventQuery;

public class AlarmFilter extends EventFilter {

    public AlarmFilter() {
        super.priority = 999;
    }

    @Override
    public void walk(EventQuery query) {
        String sql = "event.isAlarm=1 and event.severity<>-1";
        query.addWhereClause(sql);
    }

}
