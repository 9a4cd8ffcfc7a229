/*
 * A wrong-data exception tagged with the WarningOnly interface; its constructors only pass the
 * message and cause on to the superclass.
 */
package com.lanrerel.db;

import com.lanrerel.util.WarningOnly;

public class NotApplicableDataWarning extends WrongDataException implements WarningOnly {

  private static final long serialVersionUID = 2698129546808200666L;

  public NotApplicableDataWarning(String message, Throwable cause) {
    super(message, cause);
  }

  public NotApplicableDataWarning(String message) {
    super(message);
  }

  public NotApplicableDataWarning(Throwable cause) {
    super(cause);
  }

}
