/*
 * Searches a small fixture through the Searcher bean. There are two trees, a configuration value
 * on one modem, and a group whose logical roles cover 18500-18502. search flattens each result to
 * "name path id". With the flags used here, name searches take the first flag and value searches
 * the second. Results come back in name order, filtered by tree, type and subtree root. A user of
 * the group sees only the objects of its roles.
 */
package satis.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;

import org.jboss.Main;
import org.jboss.TestServer;
import org.junit.BeforeClass;
import org.junit.Test;

import satis.clientfe.virtualstorage.VirtualStorageProxy;
import satis.server.ServerHelper;

/**
 * Search through the bean Searcher. Tree 1: SrchNet (logical 18500) > SrchCtrl (18501) >
 * SrchModemAlpha (18502, Address 10.9.8.7), SrchModemBeta (18503); tree 3: SrchSite (18504). Group
 * srch sees 18500-18502.
 */
public class SearcherTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// insert ignore lets the fixture be inserted again on a later run without failing on rows
		// that already exist.
		TestServer.exec("insert ignore into grouptable(groupName) values ('srch')",
				"insert ignore into usertable(username,groupname,password,alias,role) values ('srchuser','srch','s','S','admin')",
				"insert ignore into objecttable(nodeID,name,model,type) values (18000,'SrchNet',1,1),(18001,'SrchCtrl',2,2),(18002,'SrchModemAlpha',18,18),(18003,'SrchModemBeta',18,18),(18004,'SrchSite',4007,4007)",
				"insert ignore into logicalnodes(LogicalID,NodeID,ParentID,treeType) values (18500,18000,NULL,1),(18501,18001,18500,1),(18502,18002,18501,1),(18503,18003,18501,1),(18504,18004,NULL,3)",
				"insert ignore into systemconf(id,name,value) values (18002,'Address','10.9.8.7')",
				"insert ignore into logicalroles(logicalID,groupName) values (18500,'srch'),(18501,'srch'),(18502,'srch')");
		VirtualStorageProxy storage = ServerHelper.getVirtualStorage();
		storage.addGroup("srch");
		storage.addUser("srchuser", "srch");
		// Loads the root of tree 1 and the root of tree 3 into the virtual storage after their
		// rows exist.
		storage.updateVirtualObject(18000L, 1);
		storage.updateVirtualObject(18004L, 1);
	}

	/**
	 * A root has an empty path, which leaves two spaces, as in "SrchNet  18500".
	 */
	static List<String> search(SearchRequest req) throws Exception {
		List<String> found = new ArrayList<String>();
		for (SearchResult r : ((Searcher) new InitialContext().lookup("SearcherRemote")).search(req).getResults())
			found.add(r.getName() + " " + r.getPath() + " " + r.getID());
		return found;
	}

	@Test
	public void findsNamesWithTheirTreePath() throws Exception {
		TestServer.loginRoot();
		// The upper-case pattern still matches the mixed-case names, so matching ignores case. The
		// tree argument -1 searches every tree.
		assertEquals("[SrchModemAlpha /SrchNet/SrchCtrl 18502, SrchModemBeta /SrchNet/SrchCtrl 18503]",
				search(new SearchRequest("SRCHMODEM", -1, null, true, false, false, false, 0, 0)).toString());
	}

	@Test
	public void findsConfigurationValues() throws Exception {
		TestServer.loginRoot();
		List<SearchResult> found = ((Searcher) new InitialContext().lookup("Searcher"))
				.search(new SearchRequest("10.9.8", -1, null, false, true, false, false, 0, 0)).getResults();
		assertEquals(1, found.size());
		assertEquals("SrchModemAlpha", found.get(0).getName());
		assertEquals("10.9.8.7", found.get(0).getValue());
	}

	@Test
	public void keepsToTheModelTreeAndSubtree() throws Exception {
		TestServer.loginRoot();
		SearchRequest byModel = new SearchRequest("srch", 1, null, true, false, false, false, 0, 0);
		// setType(2) keeps objects of type 2 only. In tree 1 that leaves SrchCtrl, whose path is
		// its parent SrchNet.
		byModel.setType(2);
		assertEquals("[SrchCtrl /SrchNet 18501]", search(byModel).toString());
		// an empty pattern without a type lists the whole tree
		List<String> tree3 = search(new SearchRequest("", 3, null, true, false, false, false, 0, 0));
		assertTrue(tree3.toString(), tree3.contains("SrchSite  18504"));
		assertTrue(tree3.toString(), tree3.stream().noneMatch(s -> s.startsWith("SrchCtrl")));
		// 18501 as subtree root keeps the two modems below SrchCtrl, which gives 2 results.
		assertEquals(2, search(new SearchRequest("srch", 1, 18501L, true, false, false, false, 0, 0)).size());
	}

	@Test
	public void aGroupFindsOnlyWhatItSees() throws Exception {
		// srchuser's group has roles on 18500-18502 only, so SrchModemBeta is missing from an
		// otherwise identical search.
		Main.login("srchuser", "s");
		assertEquals("[SrchCtrl /SrchNet 18501, SrchModemAlpha /SrchNet/SrchCtrl 18502, SrchNet  18500]",
				search(new SearchRequest("srch", -1, null, true, false, false, false, 0, 0)).toString());
	}
}
