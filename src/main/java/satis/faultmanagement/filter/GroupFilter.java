package satis.faultmanagement.filter;

import satis.faultmanagement.EventQuery;

public class GroupFilter extends EventFilter{
    String group;
    public GroupFilter(String  group){
        this.group=group;
    }

    @Override
    public void walk(EventQuery query) {
       // quotes are doubled so the group name stays inside the SQL string literal
       String safeGroup = group == null ? null : group.replace("'", "''");
       // The join keeps only objects with a role row for the group. A null group is written as the
       // text null.
       String sql = "inner join ObjectRoles objectRole on (object.nodeid=objectRole.objectID and objectRole.groupname='"+safeGroup +"')" ;
       query.addFromClause(sql);
    }

}
