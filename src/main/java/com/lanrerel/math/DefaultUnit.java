/*
 * Implements Unit with a required symbol and an optional name, where getUnitName and toString fall
 * back to the symbol when the name is null; equality and hashing use only the exact runtime class
 * and the symbol, so the name and locale never affect them.
 */
package com.lanrerel.math;

import java.util.Locale;

public class DefaultUnit implements Unit {
    private static final long serialVersionUID = -937407585708755577L;
    protected final String symbol;
    protected final String name;
    /**
     * Transient, so a deserialized unit has a null locale until setLocale is called again.
     */
    private transient Locale locale;
    
    public DefaultUnit(String symbol) {
        this(symbol, null);
    }

    public DefaultUnit(String symbol, String name) {
        if (symbol == null) {
            throw new NullPointerException();
        }
        
        this.symbol = symbol;
        this.name = name;
    }
    
    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public synchronized void setLocale(Locale locale, Object context) {
        this.locale = locale;
    }

    @Override
    public String getUnitSymbol() {
        return symbol;
    }
    
    @Override
    public String getUnitName() {
        return name == null ? symbol : name;
    }
    
    @Override
    public String toString() {
        return getUnitName();
    }

    @Override
    public int hashCode() {
        // Mixing in the class hash matches the exact-class test in equals, so subclasses with one
        // symbol hash differently.
        return getClass().hashCode()*17+symbol.hashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        
        return ((DefaultUnit)obj).symbol.equals(symbol);
    }
}
