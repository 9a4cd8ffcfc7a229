package com.lanrerel.opengeodb;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One row of geodb_type_names: the id of a property type and its name in one locale.
 * Two type names are equal when their ids are.
 */
public class GeoTypeName implements Serializable{
	private static final long serialVersionUID = -3370523394521768157L;

	/** type id of a location's name */
	public static final int NAME = 500100000;
	/** type id of the id of a location's parent */
	public static final int PARENT = 400100000;

	private final int id;
	private final String name;
	private final String locale;

	/**
	 * Reads type_id, name and type_locale from the current row.
	 */
	public GeoTypeName(ResultSet rs) throws SQLException{
		this.id = rs.getInt("type_id");
		this.name = rs.getString("name");
		this.locale = rs.getString("type_locale");
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isName(){
		return id==NAME;
	}

	public boolean isParentName(){
		return id==PARENT;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GeoTypeName && ((GeoTypeName) obj).id==id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString(){
		return name;
	}
}
