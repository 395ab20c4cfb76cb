/*
 * Keeps events whose node ID is in the given list, which the constructor sorts in place. walk
 * writes the IDs as OR-joined nodeid IN lists, and accept filters by binary search only when local
 * mode has been set. Priority Integer.MAX_VALUE sorts it before every other filter.
 */
package satis.faultmanagement.filter;

import java.util.Collections;
import java.util.List;

import satis.clientfe.Event;
import satis.faultmanagement.EventQuery;

public class ObjectFilter extends EventFilter {
    List<Long> nodes;
    public ObjectFilter(List<Long> nodes) {
        super.priority = Integer.MAX_VALUE;
        Collections.sort(nodes);
        this.nodes=nodes;
    }

    private boolean localmode=false;
    @Override
    public void walk(EventQuery query) {
        if(nodes.size() > MaxForSQL)
        {
            localmode=true;
            return;
        }
        if(nodes.size() > 0) {
            StringBuffer s = new StringBuffer(100);
            s.append("(object.nodeid in (");
            for(int i = 0; i < nodes.size(); i++){
                s.append(Long.toString(nodes.get(i)));
                if(i < nodes.size()-1)
                    if(i%999==0 && i!=0 ){
                        s.append(") OR object.nodeid in (");
                    }else
                    {
                        s.append(',');
                    }
            }
            s.append("))");
            query.addWhereClause(s.toString());
        }
    }

    @Override
    public boolean accept(Event event){
        if(localmode){
            int i = Collections.binarySearch(nodes,event.getNodeID(),null);
            if(i>=0) {return true;};
            return false;
        }
        return true;

    }

}
