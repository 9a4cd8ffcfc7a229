package com.lanrerel.db;

/**
 * Decides which passwords may be set for a user.
 */
public interface PasswordPolicy {

  /**
   * Verifies whether a given password is allowed to be set for a user.
   * A password could be rejected if it does not match the required
   * length, format or type.
   * @param user user whose password is to be changed; may be null to create a
   *        new user.
   * @return true if password is acceptable; false to reject it and request
   *        a new password
   */
  public boolean accept(User user, char[] password);

  /**
   * Generates and returns a display String with the requirements for
   * the password.
   * @param user user whose password is to be changed; may be null to create a
   *        new user.
   * @return short text message that can be used to inform the user about 
   *          the password requirements. May contain HTML
   */
  public String getPasswordRequirementsString(User user);
}
