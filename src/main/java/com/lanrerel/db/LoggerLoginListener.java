/*
 * Turns login events into log records on a logger that can be swapped at runtime. Logins and
 * logouts are logged at the database login and logout levels, with the store, the user and, for
 * logins, the user's ID and location as extra arguments. The logger can never be set to null.
 */
package com.lanrerel.db;

import com.lanrerel.util.logging.Level;
import com.lanrerel.util.logging.Logger;

public class LoggerLoginListener implements LoginListener {

  private Logger logger;

  public LoggerLoginListener(Logger logger) {
    if (logger == null)
      throw new NullPointerException();
    this.logger = logger;
  }

  @Override
  public synchronized void loginPerformed(UserLoginStore uls, User user,
      String location) {
    logger.log(this, DBAccessLoggerLevel.DBLOGIN, "user logged in: " + user,
        uls, user, user.getID(), location);
  }

  @Override
  public synchronized void logoutPerformed(UserLoginStore uls, User user) {
    logger.log(this, DBAccessLoggerLevel.DBLOGOUT, "user logged out: " + user,
        uls, user);
  }

  @Override
  public void failedLogin(UserLoginStore uls, String location, Exception exception) {
    // A null exception marks a canceled login, logged at the access level; otherwise the failure
    // is logged as a warning carrying the exception.
    if (exception == null)
      logger.log(this, DBAccessLoggerLevel.DBACCESS, "canceled user login", 
          uls, null, null, location);
    else
      logger.log(this, Level.WARNING, exception, 
          "failed user login", 
          uls, null, null, location);
  }

  public Logger getLogger() {
    return logger;
  }

  public synchronized void setLogger(Logger logger) {
    if (logger == null)
      throw new NullPointerException();
    this.logger = logger;
  }
}
