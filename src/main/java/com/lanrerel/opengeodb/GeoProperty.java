/*
 * Holds one value read from a typed data table, together with its value-type name, its validity
 * dates with their date-type names, and the owning location as a stub. GeoType.createProperty
 * builds it and fills the language fields only for text rows. GeoLocation and GeoLocationFilter
 * read it through the getters.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.db.Stub;
import com.lanrerel.util.LifeCycleObject;
import com.lanrerel.util.ValueRetriever;

import java.util.Date;

public class GeoProperty implements LifeCycleObject, ValueRetriever<Object> {
	GeoType type;
	Stub<GeoLocation> location;
	Object value;
	GeoTypeName valueType;
	Date begin;
	GeoTypeName beginType;
	Date end;
	GeoTypeName endType;
	/**
	 * These stay false and null for non-text properties, since only the TEXT branch of
	 * createProperty sets them.
	 */
	boolean nativeLang;
	boolean defaultName;
	String locale;

	GeoProperty(Stub<GeoLocation> location, Object value,
			GeoTypeName valueType, Date begin, GeoTypeName beginType,
			Date end, GeoTypeName endType, GeoType type) {
		super();
		this.location = location;
		this.value = value;
		this.valueType = valueType;
		this.begin = begin;
		this.beginType = beginType;
		this.end = end;
		this.endType = endType;
		this.type = type;
	}

	public GeoType getType() {
		return type;
	}
	
	public Date getBeginTime() {
		return begin;
	}

	public Date getEndTime() {
		return end;
	}
	
	public String toString(){
		// The value type is one of the names loaded by OpenGeoDB, or null if none was loaded.
		return (valueType == null ? "null" : valueType.getName())+": "+value;
	}
	
	public Object getRelevantValue() {
		return value;
	}

	public Stub<GeoLocation> getLocation() {
		return location;
	}

	public GeoTypeName getValueType() {
		return valueType;
	}

	public GeoTypeName getBeginType() {
		return beginType;
	}

	public GeoTypeName getEndType() {
		return endType;
	}

	public boolean isNativeLang() {
		return nativeLang;
	}

	public boolean isDefaultName() {
		return defaultName;
	}

	public String getLocale() {
		return locale;
	}
}
