/*
 * Serializable value carrying one search: the constructor sets every field except the node type
 * filter, which stays -1 until setType changes it, and both lowercase forms of the pattern are
 * computed on first call and then cached.
 */
package satis.search;

import java.io.Serializable;

/**
 * Search request.
 */
public class SearchRequest implements Serializable {
  public SearchRequest(String pattern, int treeType, Long root, boolean searchName, boolean searchProperties,
    boolean wholeWord, boolean caseSensitive, int startIndex, int maxLength)
  {
    this.pattern = pattern;
    this.treeType = treeType;
    this.root = root;
    this.searchName = searchName;
    this.searchProperties = searchProperties;
    this.wholeWord = wholeWord;
    this.caseSensitive = caseSensitive;
    this.startIndex = startIndex;
    this.maxLength = maxLength;
    // A tree type of -1 drops the root, so getRoot returns null whatever root was passed.
    if (treeType == -1)
      this.root = null;
  }

  private String pattern;

  public String getPattern() {
    return pattern;
  }

  /**
   * Package-visible filter matched against node model or type; -1 means no such filter.
   */
  int type = -1;
  private String patternLowCase;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getPatternLowCase() {
    // Needs a non-null pattern; the lowered copy is kept after the first call.
    if (patternLowCase == null)
      patternLowCase = pattern.toLowerCase();
    return patternLowCase;
  }

  private String patternValue = null;

  private int treeType;
  private Long root;
  private boolean searchName;
  private boolean searchProperties;
  private boolean wholeWord;
  private boolean caseSensitive;
  private int startIndex;
  private int maxLength;

  public String getPatternValue() {
    // Keeps the pattern as given when case sensitive, otherwise lowercases it; cached like
    // getPatternLowCase.
    if (patternValue == null)
      patternValue = caseSensitive ? pattern : pattern.toLowerCase();
    return patternValue;
  }

  public int getTreeType() {
    return treeType;
  }

  public Long getRoot() {
    return root;
  }

  public boolean isSearchName() {
    return searchName;
  }

  public boolean isSearchProperties() {
    return searchProperties;
  }

  public boolean isWholeWord() {
    return wholeWord;
  }

  public boolean isCaseSensitive() {
    return caseSensitive;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getMaxLength() {
    return maxLength;
  }
}
