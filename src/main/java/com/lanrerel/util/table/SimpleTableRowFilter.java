package com.lanrerel.util.table;

import com.lanrerel.util.Filter;
import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.Strings;

import java.util.StringTokenizer;

/**
 * A simple filter for table rows. This simple filter checks whether a pattern 
 * match any value in the row. A pattern matches a row if any value in the row
 * converted to string matches the pattern using a contains-operation (case
 * insensitive unless ignore case is switched off).
 * <p>
 * For example, the pattern {@code "cu"} matches the rows 
 * {@code ("Cup",2)} and {@code ("Cucumber",3)}, while 
 * {@code ("Pencil",1)} and {@code ("Knife",4)} will not match the filter.
 * </p>
 * <p>
 * The search option <i>multi-word</i> will split a search pattern into words
 * and accept a row only if EACH word is represented by at least one cell value 
 * in the row. For example, an array 
 * <code>[ ("John","Doe"), ("Jim", "d. Joe"), ("John", "d. Bean"), ("Johnny", "Joe")]</code>
 * with a search pattern <i>john joe</i> only matches the last entry.
 * </p>
 */
public class SimpleTableRowFilter implements Filter<TableRow> {

  /**
   * Converts cell values to strings for comparison.
   */
  private PatternExtractor<Object,String> pe =
          new PatternExtractor<Object, String>() {
    @Override
    public String extractPattern(Object value) {
      if(value == null)
        return null;
      else
        return value.toString();
    }
  };
  private int[] columnsToCheck;
  private boolean multiWordSearchOption;
  private String searchPattern;
  private boolean ignoreCase;
  
  public SimpleTableRowFilter(Integer... columnsToCheck) {
    this(null, columnsToCheck);
  }
  
  public SimpleTableRowFilter(String pattern, Integer... columnsToCheck) {
    this(pattern, false, columnsToCheck);
  }

  public SimpleTableRowFilter(boolean multiWordSearchOption) {
    // An empty column array means all columns are checked.
    this(null, multiWordSearchOption, new Integer[0]);
  }

  public SimpleTableRowFilter(String pattern, boolean multiWordSearchOption, 
          Integer... columnsToCheck) {
    this.ignoreCase = true;
    this.multiWordSearchOption = false;
    // Copying unboxes each index, so a null element throws a NullPointerException.
    this.columnsToCheck = new int[columnsToCheck.length];
    for(int i = 0; i < columnsToCheck.length; i++) {
      this.columnsToCheck[i] = columnsToCheck[i];
    }  
    
    this.multiWordSearchOption = multiWordSearchOption;
    setPattern(pattern);
  }

  public String getPattern() {
    return searchPattern;
  }

  public void setPattern(String pattern) {
    this.searchPattern = pattern;
    // An empty pattern is stored as null, so the filter then accepts every row.
    if(pattern != null && pattern.length() < 1)
      searchPattern = null;
  }

  public boolean isIgnoreCase() {
    return ignoreCase;
  }

  public synchronized void setIgnoreCase(boolean ignoreCase) {
    this.ignoreCase = ignoreCase;
  }

  public PatternExtractor<Object, String> getPatternExtractor() {
    return pe;
  }

  public void setPatternExtractor(PatternExtractor<Object, String> pe) {
    if(pe == null)
      throw new NullPointerException();
    
    this.pe = pe;
  }

  public boolean isMultiWordSearchOption() {
    return multiWordSearchOption;
  }

  public void setMultiWordSearchOption(boolean multiWordSearchOption) {
    this.multiWordSearchOption = multiWordSearchOption;
  }

  /**
   * Gets a copy of the array of columns checked when evaluating whether a row
   * matches the current filter pattern.
   * 
   * @return The indices of the columns filtered by the table row filter, zero
   * length array if all columns are to be filtered.
   */
  public int[] getColumnsToCheck() {
    int[] copy = new int[columnsToCheck.length];
    System.arraycopy(columnsToCheck, 0, copy, 0, copy.length);
    return copy;
  }

  @Override
  public boolean accept(TableRow row) {
    // Without a pattern every row passes.
    if(searchPattern == null)
      return true;

    if(!multiWordSearchOption)
      return containsPattern(row, searchPattern);

    // Splits on spaces only; each word must occur in some checked cell, but different words may
    // match different cells. Example: "john joe" matches ("Johnny","Joe") through "Johnny" and
    // "Joe". A pattern made only of spaces gives no words and accepts the row.
    StringTokenizer st = new StringTokenizer(searchPattern, " ");
    while(st.hasMoreTokens()) {
      String pattern = st.nextToken();
      if(pattern != null && pattern.length() >= 1) {
        if(!containsPattern(row, pattern))
          return false;
      }
    }

    return true;
  }

  /**
   * Checks if any of the values in a specified table row contain a given
   * pattern string.
   *
   * @param row The row to be checked
   * @param pattern The pattern to be checked
   *
   * @return True if the pattern is in the row
   */
  protected boolean containsPattern(TableRow row, String pattern) {
    // Null cells are skipped and never match.
    if(columnsToCheck.length == 0) {
      for(Object value:row) {
        if(value != null) {
          if(containsPattern(value, pattern))
            return true;
        }
      }

    } else {
      for(int i = 0; i < columnsToCheck.length; i++) {
        // The indices refer to positions in the given TableRow.
        Object value = row.getValueAt(columnsToCheck[i]);
        if(value != null) {
          if(containsPattern(value, pattern))
            return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks if a value contains a given string pattern. The pattern extractor
   * is used to generate the string to be searched in.
   *
   * @param value The value to be evaluated
   * @param pattern The pattern to be sought in the value
   */
  protected boolean containsPattern(Object value, String pattern) {
    // If the extractor returns null, the value counts as not matching.
    String str = pe.extractPattern(value);
    if(str == null)
      return false;

    // Case is ignored by default, because the constructor sets ignoreCase to true.
    return ignoreCase ? Strings.containsIgnoreCase(str, pattern)
            : str.contains(pattern);
  }
}
