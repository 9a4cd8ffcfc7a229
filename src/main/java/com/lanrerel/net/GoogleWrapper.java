package com.lanrerel.net;

import com.lanrerel.ThirdParty;
import com.lanrerel.util.Strings;
import com.google.soap.search.GoogleSearch;
import com.google.soap.search.GoogleSearchFault;
import com.google.soap.search.GoogleSearchResult;
import com.google.soap.search.GoogleSearchResultElement;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * User interface used for the GoogleSearch API to make the search more 
 * usable by using default settings, rather than having to explicitly set
 * each property.
 *
 * @see GoogleSearch
 * @see GoogleSearchResult
 */
@ThirdParty("uses google apis")
public class GoogleWrapper {
  
  public static final int MAX_SEARCH_RESULTS = 10;
  public static final int MAX_TOTAL_RESULTS = 1000;
  
  final String key;

  /**
   * The search object keeps query and start index between calls, so search sets both every time.
   */
  GoogleSearch search; 

  public GoogleWrapper(String key) {
    this.key = key;
    search = new GoogleSearch();
    search.setKey(key);
    search.setMaxResults(MAX_SEARCH_RESULTS);
    search.setSafeSearch(false); // disable safe search
  }
  
  public int pageRank(String urlPattern, String searchString, int maxRank) 
          throws IOException {
    
    if (maxRank < 1 || maxRank > MAX_TOTAL_RESULTS) {
      String s = "maxRank not between 1 and " + MAX_TOTAL_RESULTS;
      throw new IllegalArgumentException(s);
    }
    if (searchString == null || urlPattern == null) {
      throw new NullPointerException();
    }
    
    // Results come in pages of 10. Example: maxRank 25 asks for pages starting at 0, 10 and 20,
    // and only 5 entries of the last page are checked.
    for (int i = 0; i < maxRank; 
        i += MAX_SEARCH_RESULTS) {

      GoogleSearchResult result = search(searchString, i);
      GoogleSearchResultElement[] r = result.getResultElements();
      for (int n = 0; n + i < maxRank && n < r.length; n++) {
        if (r[n].getURL().indexOf(urlPattern) > -1) {
          // The rank is 1-based; 0 below means the pattern was not found within maxRank.
          return n + i + 1;
        }
      }
    }

    return 0;
  }
  
  public int numberOfResults(String searchString) throws IOException {
    return search(searchString).getEstimatedTotalResultsCount();
  }
  
  public GoogleSearchResult search(String searchString) throws IOException {
    return search(searchString, 0);
  }

  public GoogleSearchResult search(
      String searchString, int beginIndex) throws IOException {

    checkQueryString(searchString);

    // 999 is the last index within MAX_TOTAL_RESULTS.
    if (beginIndex < 0 || beginIndex > 999) {
      throw new IllegalArgumentException("beginIndex not valid");
    }
    
    // change the starting index so that it is correct if the query
    // string doesn't change but only the index
    search.setStartResult(beginIndex);

    try {
      search.setQueryString(searchString);
      return search.doSearch();
    } catch (GoogleSearchFault e) {
      // The IOException carries the fault's message and its cause, not the fault itself.
      IOException ex = new IOException(e.getMessage());
      ex.initCause(e.getCause());
      throw ex;
    }
  }
  
  /**
   * Ensures that a query string is valid and throws an exception 
   * otherwise.
   * A query is valid if it has a length of at most 2048 characters, no
   * more than 10 search terms and at most one SITE spec.
   * @param searchString the query to check
   * @throws IllegalArgumentException if the query is NOT valid
   */
  void checkQueryString(String searchString) throws IllegalArgumentException {
    if (searchString.length() > 2048) {
      throw new IllegalArgumentException("query string is longer than 2048");
    } 
    // Terms are counted by splitting on spaces only.
    if (new StringTokenizer(searchString, " ").countTokens() > 10) {
      throw new IllegalArgumentException("query has more than 10 words");
    }
    if (Strings.count(searchString, "site:") > 1) {
      throw new IllegalArgumentException(
          "query has more than one site: specification");
    }
  }

  public String spell(String text) throws IOException {
    try {
      return search.doSpellingSuggestion(text);
    } catch (GoogleSearchFault e) {
      IOException ex = new IOException(e.getMessage());
      ex.initCause(e.getCause());
      throw ex;
    }
  }
}
