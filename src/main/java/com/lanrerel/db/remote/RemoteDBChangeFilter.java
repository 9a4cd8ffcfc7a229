package com.lanrerel.db.remote;

import com.lanrerel.db.DBEntry;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;

import java.io.Serializable;

/**
 * Remote change notification filter for delivering only DBUpdateEvents with
 * the given DBEntry class names
 */
public class RemoteDBChangeFilter implements Serializable,Filter<RemoteDBUpdateEvent> {

    private static final long serialVersionUID = -5041939480277806896L;
    
    private String[] entryClassNames;

    /**
     * Initializes a new change filter
     * @param entryClasses one or more DBEntry classes
     * @throws NullPointerException if entry has null value
     * @throws IllegalArgumentException if entryClasses contains classes that aren't DBEntry types 
     */
    public RemoteDBChangeFilter(Class<?>... entryClasses) throws IllegalArgumentException {
        this(makeNamesArray(entryClasses));
    }

    /**
     * Initializes a new change filter
     * @param entryClassNames one or more DBEntry class names
     */
    public RemoteDBChangeFilter(String... entryClassNames) {
        this.entryClassNames = entryClassNames;
    }
    
    static String[] makeNamesArray(Class<?>... entryClasses) throws IllegalArgumentException {
        if(entryClasses == null)
            return null;
        for(Class<?> type:entryClasses) {
            if(!DBEntry.class.isAssignableFrom(type))
                throw new IllegalArgumentException("not a DBEntry type: "+type);
        }
        String[] array = new String[entryClasses.length];
        for(int i = 0;i < array.length;i++) {
            array[i] = entryClasses[i].getName();
        }
        return array;
    }

    public String[] getEntryClassNames() {
        return entryClassNames;
    }
    
    @Override
    public boolean accept(RemoteDBUpdateEvent entry) {
        if(entryClassNames == null || entryClassNames.length == 0)
            return true;
        return Misc.isObjectIn(entry.getEntryClassName(),(Object[])entryClassNames);
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        if(entryClassNames != null && entryClassNames.length > 0) {
            sb.append("(");
            for(String type:entryClassNames) {
                sb.append(type);
                sb.append(", ");
            }
            if(sb.charAt(sb.length()-1) == ' ')
                sb.delete(sb.length()-2,sb.length());
            sb.append(")");
        }
        return sb.toString();
    }
}
