/*
 * Defines extra named logging levels for database events. Each constant pairs its own name with
 * the importance of an existing Level constant, so several can share one importance: DBLOGIN and
 * DBLOGOUT both take INFO's.
 */
package com.lanrerel.db;

import com.lanrerel.util.logging.Level;

/**
 * Special level class which provides additional levels to use for database logging.
 * 
 */
public class DBAccessLoggerLevel extends Level {

    private static final long serialVersionUID = -2674044981940096288L;

    public static final DBAccessLoggerLevel DBLOGIN = 
        new DBAccessLoggerLevel("DBLogin", Level.INFO.getImportance());
    public static final DBAccessLoggerLevel DBLOGOUT = 
        new DBAccessLoggerLevel("DBLogout", Level.INFO.getImportance());
    public static final DBAccessLoggerLevel DBACCESS = 
        new DBAccessLoggerLevel("DBAccess", Level.FINER.getImportance());
    public static final DBAccessLoggerLevel DBUPDATE = 
        new DBAccessLoggerLevel("DBUpdate", Level.FINE.getImportance());
    public static final DBAccessLoggerLevel DBCHANGE =
        new DBAccessLoggerLevel("DBChange", Level.NORMAL.getImportance());
    /**
     * DB_PREPARE_ACCESS and DBFETCH both copy FINEST's importance, so only their names tell them
     * apart.
     */
    public static final DBAccessLoggerLevel DB_PREPARE_ACCESS = 
        new DBAccessLoggerLevel("DBPrepareAccess", Level.FINEST.getImportance());
    public static final DBAccessLoggerLevel DBERROR = 
            new DBAccessLoggerLevel("DBError", Level.EXCEPTION.getImportance());
    public static final DBAccessLoggerLevel DBFETCH = 
        new DBAccessLoggerLevel("DBFetch", Level.FINEST.getImportance());
    public static final DBAccessLoggerLevel DB_LISTENER_DEBUG = 
        new DBAccessLoggerLevel("DBListenerDebug", Level.DEBUG.getImportance());

    /**
     * Protected, so further levels can be created only by subclasses or code in this package, each
     * passing an importance taken from an existing Level.
     */
    protected DBAccessLoggerLevel(String type, int importance) {
        super(type, importance);
    }
}
