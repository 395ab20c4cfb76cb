/*
 * Stateless remote session bean that searches tree nodes in the database for the calling group. It
 * assembles SQL as text and runs a name query and, when asked, a property-value query on one
 * connection, numbering hits in one sequence across both. After closing the connection it drops
 * hits outside the requested root subtree and builds each hit's path through the virtual storage
 * proxy, queried with the same group.
 */
package satis.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.Remote;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import org.jboss.ejb3.annotation.RemoteBinding;
import org.jboss.ejb3.annotation.RemoteBindings;
import org.jboss.ejb3.annotation.SecurityDomain;
import org.jboss.logging.Logger;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.clienttree.LogicalNodesConf;
import satis.monitoring.GeneralOperation;
import satis.server.ServerHelper;

@Stateless(name="SearcherBean")
@SecurityDomain("satis")
@Remote(Searcher.class)
@RemoteBindings({
  @RemoteBinding(jndiBinding="SearcherRemote"),
  @RemoteBinding(jndiBinding="Searcher", invokerName="SatisInvokerConnector")})
public class SearcherBean implements Searcher {
  // Injected by the container; used only to find the caller's group.
  SessionContext sessionContext;
  @Resource
  public void setSessionContext(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
  }

  private static Logger log = Logger.getLogger(SearcherBean.class);

  @Override
  public SearchResults search(SearchRequest req) {

    Connection con = ServerHelper.getConnection();
    // No connection yields null rather than an empty result.
    if (con == null)
      return null;

    String group = GeneralOperation.getCallerGroup(sessionContext);

    StringBuffer sql = null;

    String nameSql = "";
    // A null or empty pattern adds no name condition, so every name matches.
    if (req.getPattern() != null && req.getPattern().length() > 0)
      nameSql = " lower(o.name) like ? ";
    String typeSql = "";
    if (req.getType() != -1)
    {
      // The leading and is needed only when a name condition precedes it.
      if (nameSql != null && nameSql.length() > 0)
        typeSql = new StringBuilder(" and (o.model=").append(req.getType()).append(" or o.type=")
          .append(req.getType()).append(") ").toString();
      else
        typeSql = new StringBuilder(" (o.model=").append(req.getType()).append(" or o.type=")
          .append(req.getType()).append(") ").toString();
    }
    // With neither a name nor a type condition, the " and o.nodeid=l.nodeid" that follows "where"
    // needs a condition before it.
    if (nameSql.length() == 0 && typeSql.length() == 0)
      typeSql = " 1=1 ";
    // The group named root gets no role join; any other group sees only logical nodes with a
    // logicalroles row for its group name.
    if (group.equals("root"))
      sql = new StringBuffer(new StringBuilder("select l.logicalid,o.name,l.TREETYPE,o.type,o.model ")
        .append("from logicalnodes l,objecttable o ")
        .append("where ").append(nameSql).append(typeSql).append(" and o.nodeid=l.nodeid").toString());
    else
      sql = new StringBuffer(new StringBuilder("select l.logicalid,o.name,l.TREETYPE,o.type,o.model from logicalnodes l,objecttable o,logicalroles r where ").
        append(nameSql).append(typeSql).append(" and o.nodeid=l.nodeid and r.logicalid=l.logicalid and r.groupname=?")
        .toString());

    // A negative tree type means all trees; e.g. 2 adds l.treetype=2.
    if (req.getTreeType() >= 0)
      sql.append(new StringBuilder(" and l.treetype=").append(req.getTreeType()).toString());

    sql.append(" order by o.name");

    List<SearchResult> results = new ArrayList<SearchResult>();

    // Shared by both queries, so after 3 name hits the property hits are numbered from 3.
    int index = 0;

    try {
      ResultSet r = null;

      if (req.isSearchName()) {
        log.info(sql.toString());
        PreparedStatement st = con.prepareStatement(sql.toString());
        int param = 1;
        // Parameters follow text order: here like comes before groupname. The pattern is
        // lowercased and wrapped in %, so Pump becomes %pump% and matches any name containing it
        // regardless of case.
        if (nameSql.length() > 0)
          st.setString(param++, "%" + req.getPatternLowCase() + "%");
        if (!group.equals("root"))
          st.setString(param++, group);
        r = st.executeQuery();

        while (r.next()) {
          long id = r.getLong(1);
          String name = r.getString(2);

          SearchResult sr = new SearchResult(id, name, "", "", index);
          int tree = r.getInt(3);
          int type = r.getInt(4);
          int model = r.getInt(5);
          sr.setTree(tree);
          sr.setModel(model);
          sr.setType(type);
          results.add(sr);

          index++;
        }
        r.close();
        st.close();
      }
      // This query runs only with a pattern, so typeSql is either empty or starts with and,
      // letting it follow the like condition directly.
      if (req.isSearchProperties() && req.getPattern() != null && req.getPattern().length() > 0) {
        if (group.equals("root"))
          sql = new StringBuffer(new StringBuilder("select l.logicalid,o.name,s.name,s.value,l.TREETYPE,o.type,o.model ")
            .append("from logicalnodes l,objecttable o,systemconf s ")
            .append("where o.nodeid=l.nodeid and s.id=o.nodeid and lower(s.value) like ? ")
            .append(typeSql).toString());
        else
          sql = new StringBuffer(new StringBuilder("select l.logicalid,o.name,s.name,s.value,l.TREETYPE,o.type,o.model ")
            .append("from logicalnodes l,objecttable o,systemconf s,logicalroles r ")
            .append("where o.nodeid=l.nodeid and r.logicalid=l.logicalid and r.groupname=?")
            .append(" and s.id=o.nodeid and lower(s.value) like ? ")
            .append(typeSql).toString());

        if (req.getTreeType() >= 0)
          sql.append(new StringBuilder(" and l.treetype=").append(req.getTreeType()).toString());

        sql.append(" order by o.name,s.name");
        log.info(sql.toString());
        PreparedStatement st = con.prepareStatement(sql.toString());
        // Here groupname precedes like in the text, so the group is bound first.
        int param = 1;
        if (!group.equals("root"))
          st.setString(param++, group);
        st.setString(param++, "%" + req.getPatternLowCase() + "%");
        r = st.executeQuery();
        while (r.next()) {
          long id = r.getLong(1);
          String name = r.getString(2);
          String pname = r.getString(3);
          String val = r.getString(4);

          SearchResult sr = new SearchResult(id, name, pname, val, index);
          int tree = r.getInt(5);
          int type = r.getInt(6);
          int model = r.getInt(7);
          sr.setTree(tree);
          sr.setModel(model);
          sr.setType(type);
          results.add(sr);

          index++;
        }
        r.close();
        st.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      try { con.close(); } catch (SQLException e) { e.printStackTrace(); }
    }

    // Filtering comes after numbering, so removed hits leave gaps in the hit numbers.
    Long root = req.getRoot();
    VirtualStorageProxy proxy = ServerHelper.getVirtualStorage();
    if (root != null) {
      LogicalNodesConf rnode = proxy.getNode(root, group);
      // A root for which getNode returns null empties the result; a root of type 0 keeps every
      // hit, otherwise each hit must have the root among its logical ancestors.
      if (rnode == null)
        results.clear();
      else if (rnode.getType() != 0) {
        for (Iterator<SearchResult> it = results.iterator(); it.hasNext();) {
          SearchResult res = it.next();
          Long id = res.getID();
          if (!testPath(id, rnode.getID(), proxy, group))
            it.remove();
        }
      }
    }

    // Every remaining hit gets a path built from its ancestors' names.
    for (Iterator<SearchResult> it = results.iterator(); it.hasNext();) {
      SearchResult res = it.next();
      Long id = res.getID();
      LogicalNodesConf node = proxy.getNode(id, group);
	  StringBuffer path = new StringBuffer();
	  getPath(proxy, group, node, path);
	  res.setPath(path.toString());
    }

    return new SearchResults(results, results.size());
  }

  // Walks up prepending /name for each ancestor, stopping at a missing parent or one of type 0,
  // which is left out; the node's own name is not added. E.g. X under B under A under a type-0
  // node gives /A/B.
  private void getPath(VirtualStorageProxy proxy, String group, LogicalNodesConf node, StringBuffer path) {
    LogicalNodesConf parent = proxy.getNode(node.getParent(), group);
    // the path stops at the first ancestor of type 0
    if (parent == null || parent.getType() == 0)
      return;
	path.insert(0, parent.getName());
	path.insert(0, "/");
    getPath(proxy, group, parent, path);
	}

  // Walks logical parents upward; true once a parent equals root, false when the chain ends first,
  // so an id equal to root matches only through its parents.
  private boolean testPath(Long id, Long root, VirtualStorageProxy proxy, String group) {
    Long parent = proxy.getLogicalParent(id, group);
    if (parent == null)
      return false;
    if (parent.equals(root))
      return true;
    return testPath(parent, root, proxy, group);
  }
}
