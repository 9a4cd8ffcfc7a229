/*
 * Serializable snapshot of a local DBUpdateEvent for sending between processes. It keeps the entry
 * class as a name and the user as a DefaultDBReference, and it records the sending host from
 * LOCALHOST. On the receiving side, makeDBUpdateEvent resolves the class name against that side's
 * Database and wraps the sender's host and user in an Option attached to the rebuilt event.
 */
package com.lanrerel.db.remote;

import com.lanrerel.db.DBClassStore;
import com.lanrerel.db.DBEntry;
import com.lanrerel.db.DBReference;
import com.lanrerel.db.DBUpdateEvent;
import com.lanrerel.db.Database;
import com.lanrerel.db.DefaultDBReference;
import com.lanrerel.db.User;
import com.lanrerel.util.Filter;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.EventObject;

/**
 * Wrapper class of DBUpdateEvents for remote change notification
 * Information about causer user and source computer are added.
 */
public class RemoteDBUpdateEvent extends EventObject {
    
    private static final long serialVersionUID = 6399720223763748079L;
    public static InetAddress LOCALHOST;
    static {
        // Resolved once when the class loads. A lookup failure becomes a RuntimeException, so
        // class initialization fails.
        try { LOCALHOST = InetAddress.getLocalHost(); }
        catch(UnknownHostException ex) { throw new RuntimeException(ex); }
    }
    
    /**
     * Origin of a remote change: the sending host and, if known, the user who made the change.
     */
    public static class Option implements Serializable {

        private static final long serialVersionUID = -7608056922682218382L;

        private final InetAddress computer;
        private final DefaultDBReference user;

        public Option(InetAddress computer,DBReference user) throws IllegalArgumentException,NullPointerException {
            // A user reference must point at a User type, and a null user is allowed. The computer
            // is required.
            if(user != null && !User.class.isAssignableFrom(user.getReferenceClass()))
                throw new IllegalArgumentException("not a user class: "+user.getReferenceClass());
            if(computer == null)
                throw new NullPointerException();
            // Copies id, class and string into a DefaultDBReference, whatever DBReference type is
            // passed in.
            this.user = user == null?null:new DefaultDBReference(user.getReferenceID(),user.getReferenceClass(),user.getReferenceString());
            this.computer = computer;
        }

        public Option(InetAddress computer,User user) {
            if(computer == null)
                throw new NullPointerException();
            this.computer = computer;
            this.user = user == null?null:DefaultDBReference.fromEntry(user);
        }

        public InetAddress getComputer() {
            return computer;
        }

        public DefaultDBReference getUser() {
            return user;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("RemoteOption: ");
            sb.append(computer.toString());
            if(user != null) {
                sb.append("(");
                sb.append(user.toString());
                sb.append(")");
            }
            return sb.toString();
        }
    }
    
    private final InetAddress computer;
    
    private final DefaultDBReference user;
    private final String entryClassName;
    private final DBClassStore.DBMethod type;
    private final Object parameter;
    private final long time;
    private final Object returnValue;

    /**
     * Creates a remote event from the given local update event;
     * filter parameters are replaced by Filter.EXCLUDE_ALL_FILTER
     * 
     * @param ev the local update event
     */
    public RemoteDBUpdateEvent(DBUpdateEvent ev) {
        // EventObject's source field is transient, so the real store is not carried. The entry
        // class name stands in for it.
        super(RemoteDBUpdateEvent.class);
        User u = ev.getUser();
        this.user = u == null?null:DefaultDBReference.fromEntry(u);
        this.entryClassName = ev.getSource().getEntryClass().getName();
        this.type = ev.getType();
        Object p = ev.getParameter();
        // Any Filter parameter becomes EXCLUDE_ALL_FILTER. Other parameters are kept as they are.
        this.parameter = p instanceof Filter?Filter.EXCLUDE_ALL_FILTER:p;
        this.time = ev.getTime();
        this.returnValue = ev.getReturnValue();
        // Records the host that created the event, not the host that later receives it.
        this.computer = LOCALHOST;
    }

    public InetAddress getComputer() {
        return computer;
    }

    public synchronized DefaultDBReference getUser() {
        return user;
    }

    public synchronized String getEntryClassName() {
        return entryClassName;
    }
    
    public synchronized Class<? extends DBEntry> getEntryClass() throws ClassNotFoundException {
        // The receiving JVM must be able to load the class, otherwise ClassNotFoundException is
        // thrown. The cast is unchecked.
        return (Class<? extends DBEntry>)Class.forName(entryClassName);
    }

    public DBClassStore.DBMethod getType() {
        return type;
    }

    public Object getParameter() {
        return parameter;
    }

    public long getTime() {
        return time;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public DBUpdateEvent makeDBUpdateEvent(Database<?> db) throws IllegalArgumentException,NullPointerException,ClassNotFoundException {
        // Rebuilds the event against the store for this class in the given database, keeping the
        // original time and return value.
        return new DBUpdateEvent(db.getStore(getEntryClass()), type, parameter,time,new Option(computer,user),returnValue);
    }
}
