/*
 * Lists the four data tables, each with the Java class of its values, its table name and its
 * type-ID column. createProperty reads one result row of such a table into a GeoProperty.
 * getValueColumn names the value column that OpenGeoDB and GeoLocationFilter build queries
 * against.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.Stub;
import com.lanrerel.math.GeoPoint;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public enum GeoType {
	GEO(GeoPoint.class,"geodb_coordinates","coord_type"),
	TEXT(String.class, "geodb_textdata", "text_type"),
	INT(Integer.class, "geodb_intdata", "int_type"),
	FLOAT(Float.class, "geodb_floatdata", "float_type");
	
	private final Class<?> valueClass;
	private final String tableName;
	private final String typeColumn;
	
	private GeoType(Class<?> valueClass,String table, String typeColumn){
		this.valueClass=valueClass;
		this.tableName=table;
		this.typeColumn=typeColumn;
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTypeColumn() {
		return typeColumn;
	}
	
	public String getValueColumn(){
		switch (this){
		case FLOAT:
			return "float_val";
		case INT:
			return "int_val";
		case TEXT:
			return "text_val";
		default:
			// GEO rows have no single value column, since createProperty reads lat and lon
			// instead, so value queries for coordinate types fail here; OpenGeoDB.listValues turns
			// this into an empty set.
			throw new UnsupportedOperationException();
		}
	}

	GeoProperty createProperty(OpenGeoDB db, ResultSet rs) throws SQLException, DatabaseException {
		Date begin = rs.getDate("valid_since");
		// The validity columns exist in all four tables, so they are read before the per-table
		// branch; an ID with no loaded name yields null.
		GeoTypeName beginType = db.getTypeNameFor(rs.getInt("date_type_since"));
		Date end = rs.getDate("valid_until");
		GeoTypeName endType = db.getTypeNameFor(rs.getInt("date_type_until"));
		Stub<GeoLocation> location = new Stub<GeoLocation>(rs.getObject("loc_id"),null,GeoLocation.class);
		switch (this){
		case FLOAT:
			float floatValue = rs.getFloat(getValueColumn());
			GeoTypeName floatType = db.getTypeNameFor(rs.getInt(typeColumn));
			return new GeoProperty(location, floatValue, floatType, begin, beginType, end, endType, this);
		case INT:
			int intValue = rs.getInt(getValueColumn());
			GeoTypeName intType = db.getTypeNameFor(rs.getInt(typeColumn));
			return new GeoProperty(location, intValue, intType, begin, beginType, end, endType, this);
		case TEXT:
			GeoTypeName textType = db.getTypeNameFor(rs.getInt(typeColumn));
			String text = rs.getString(getValueColumn());
			GeoProperty p = new GeoProperty(location, text, textType, begin, beginType, end, endType, this);
			// Only text rows carry language flags and a locale; they are set after construction
			// because the constructor has no parameters for them.
			p.nativeLang = rs.getBoolean("is_native_lang");
			p.defaultName = rs.getBoolean("is_default_name");
			p.locale = rs.getString("text_locale");
			return p;
		case GEO:
			final GeoPoint gp = new GeoPoint(rs.getBigDecimal("lat"),rs.getBigDecimal("lon"));
			GeoTypeName gpType = db.getTypeNameFor(rs.getInt(typeColumn));
			return new GeoProperty(location, gp, gpType, begin, beginType, end, endType, this);
		}

		// Every constant is handled above, so this is reached only if a constant is added without
		// a branch.
		throw new AssertionError();
	}
}
