/*
 * Remote entry point: runs one tree search for a request.
 */
package satis.search;

public interface Searcher {
  public SearchResults search(SearchRequest req);
}
