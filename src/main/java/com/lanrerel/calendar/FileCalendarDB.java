package com.lanrerel.calendar;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.io.MyFile;
import com.lanrerel.util.Filter;
import com.lanrerel.util.UniversalComparator;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of the {@link CalendarDB} interface based on a simple file.
 *
 *
 */
public class FileCalendarDB
implements CalendarDB
{
    private MyFile dbFile;
    /**
     * insertEntry takes the ID of the last element in this ordering plus one.
     */
    private TreeSet<CalendarEntry> set=new TreeSet<CalendarEntry>(UniversalComparator.getDefaultInstance());

    /**
     * Creates a FileCalendarDB from a file.
     *
     * @param dbFile the file, which might already exist
     * @throws IOException if the file cannot be created
     * @throws ClassNotFoundException
     * @throws ClassCastException if the file contains no valid
     * serialized Set of {@link CalendarEntry CalendarEntries}
     * @throws NullPointerException if dbFile is null
     */
    public FileCalendarDB( File dbFile )
    throws IOException, ClassNotFoundException, ClassCastException {
        this.dbFile = new MyFile( dbFile );

        if ( dbFile.exists() )
        {
            // The file must hold a serialized Set whose elements are all CalendarEntry objects;
            // any other element type throws ClassCastException.
            Set<?> s = (Set<?>)this.dbFile.loadObject();
            for(Object obj : s) {
                set.add((CalendarEntry)obj);
            }
        }
        else { this.dbFile.touch(); }
    }

    public synchronized boolean containsEntry( CalendarEntry entry ) { return set.contains(entry); }

    public boolean deleteEntry( CalendarEntry entry ) throws DatabaseException
    {
        throw new DatabaseException( "not implemented, yet" );
    }

    public synchronized void updateEntry( CalendarEntry entry )
    throws CalendarException
    {
        if ( !set.contains(entry) )
        { throw new CalendarException( "entry doesn't exist" ); }
        try
        {
            // the set keeps an equal old element on add, so it goes first
            set.remove( entry );
            set.add( entry );
            // The whole set is rewritten to the file on every change.
            dbFile.writeObject( set, false );
        }
        catch ( IOException ex ) { throw new CalendarException( ex ); }
    }

    public synchronized CalendarEntry insertEntry( CalendarEntry entry )
    throws DatabaseException
    {
        CalendarEntry last = set.isEmpty() ? null : set.last();
        // The first ID is 1. Existing IDs must be Integer, or the cast throws ClassCastException.
        Object id = last==null ? 1 : ((Integer)last.getID()).intValue()+1;

        // A new entry carrying the assigned ID is stored and returned in place of the argument.
        entry=new CalendarEntry( id, entry );
        try
        {
            set.add( entry );
            dbFile.writeObject(set, false);
            return entry;
        }
        catch ( IOException ex )
        { throw new DatabaseException( ex ); }
    }

    public synchronized Collection<CalendarEntry> getEntries( Filter<CalendarEntry> filter )
    throws DatabaseException
    {
        // The result is a fresh set, so changing it does not alter the stored entries.
        HashSet<CalendarEntry> nset=new HashSet<CalendarEntry>();
        for(CalendarEntry e : set)
        {
            if ( filter.accept(e) ) { nset.add(e); }
        }
        return nset;
    }

    public Collection<Alert> getActiveAlerts() throws DatabaseException { throw new Error(); }
    public Collection<Alert> getAlerts( Filter<Alert> filter ) throws DatabaseException { throw new Error(); }
    public void insertAlert( Alert alert ) throws DatabaseException,CalendarException { throw new Error(); }
    public void updateAlert( Alert alert ) throws DatabaseException,CalendarException { throw new Error(); }

    public void close() {}
}
