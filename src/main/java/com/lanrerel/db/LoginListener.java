package com.lanrerel.db;

import java.util.EventListener;

/**
 * Allows to be notified when users log in or out.
 */
public interface LoginListener extends EventListener {

  /**
   * Is called when a user has logged in successfully.
   * @param uls source/host of login
   * @param user user that has logged in
   * @param location location/user identification of this login
   */
  public void loginPerformed(UserLoginStore uls, User user, String location);

  /**
   * Is called when a user has logged out.
   */
  public void logoutPerformed(UserLoginStore uls, User user);

  /**
   * Is called when a requested login has been canceled or has failed
   * @param uls source/host of this attempted login
   * @param location the location/user identification encoded for this
   *        login cf. loginPerformed
   * @param exception exception thrown during login
   */
  public void failedLogin(UserLoginStore uls, String location, 
      Exception exception);
  
  /**
   * Has no-op implementations for all methods
   */
  public static abstract class Adapter implements LoginListener {

    /**
     * All three methods are empty, so a subclass overrides only the events it cares about. The
     * class is abstract even though it leaves nothing unimplemented.
     */
    @Override
    public void failedLogin(UserLoginStore uls, String location, 
          Exception exception) {
    }

    @Override
    public void loginPerformed(UserLoginStore uls, User user, String location) {
    }

    /**
     * Subclasses that track sessions must override this as well as loginPerformed.
     */
    @Override
    public void logoutPerformed(UserLoginStore uls, User user) {
    }
    
  }
}
