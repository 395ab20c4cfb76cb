/*
 * Holds search hits with a total count; a null list becomes an empty one, so getResults never
 * returns null.
 */
package satis.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree node search results.
 */
public class SearchResults implements Serializable {
  public SearchResults(List<SearchResult> results, int totalSize) {
    if (results == null)
      results = new ArrayList<SearchResult>(0);
    this.totalSize = totalSize;
    this.results = results;
  }

  private List<SearchResult> results;
  private int totalSize;

  public List<SearchResult> getResults() {
    return results;
  }

  public int getTotalSize() {
    return totalSize;
  }

  /**
   * Read from the index carried by the first and last hits, e.g. hits numbered 3..7 give 3 and 7;
   * both are 0 with no hits.
   */
  public int getStartIndex() {
    return results.size() > 0 ? results.get(0).getIndex() : 0;
  }

  public int getEndIndex() {
    return results.size() > 0 ? results.get(results.size() - 1).getIndex() : 0;
  }
}
