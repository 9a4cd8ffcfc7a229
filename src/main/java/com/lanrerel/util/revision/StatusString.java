/*
 * A non-null string used as a status and database entry; identity, hashing, ordering and display
 * all derive from that string alone.
 */
package com.lanrerel.util.revision;

import com.lanrerel.db.DBEntry;

/**
 * This class represents a simple status string
 * 
 */
public class StatusString 
  implements Status, DBEntry, Comparable<StatusString> {
  
  private static final long serialVersionUID = 546494316248307097L;
  
  private final String statusString;
  
  public StatusString(String statusString) {
    // Null is rejected up front so equals, hashCode and compareTo never meet a null field.
    if (statusString == null) {
      throw new NullPointerException();
    }
    
    this.statusString = statusString;
  }
  
  @Override
  public Object getID() {
    // The string itself serves as the database ID.
    return this.statusString;
  }

  @Override
  public String toString() {
    return this.statusString;
  }

  @Override
  public int hashCode() {
    return this.statusString.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    
    if (!(obj instanceof StatusString)) return false;
    
    return ((StatusString)obj).statusString.equals(this.statusString);
  }

  @Override
  public int compareTo(StatusString ss) {
    return this.statusString.compareTo(ss.statusString);
  }
}
