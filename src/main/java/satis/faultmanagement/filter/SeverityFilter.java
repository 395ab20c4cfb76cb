/*
 * Adds event.severity IN (…) with the given severities in list order. An empty list adds no
 * condition, so every severity passes, and accept keeps its default.
 */
package satis.faultmanagement.filter;

import java.util.List;

import satis.faultmanagement.EventQuery;

public class SeverityFilter extends EventFilter {
    List<Integer> severitys;

    public SeverityFilter(List<Integer> severitys) {
        super.priority=0;
        this.severitys=severitys;
    }

    @Override
    public void walk(EventQuery query) {
        // Only a non-empty list produces SQL, which avoids the invalid empty form "in ()".
        if(severitys.size()>0)
        {
            StringBuffer s=new StringBuffer(100);
            s.append("event.severity in (");
            for(int i=0;i<severitys.size();i++)
            {
               s.append(Integer.toString(severitys.get(i)));
               if(i<severitys.size()-1)
                {
                  s.append(',');
                }
             }
            s.append(')');
            query.addWhereClause(s.toString());

        }

    }
}
