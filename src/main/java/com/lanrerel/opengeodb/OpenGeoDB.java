/*
 * Connects to the schema and, at construction, loads all type names and which type names each data
 * table uses, then registers the GeoLocation store. Queries use getTypeFor to find the table for a
 * type name and build SQL from that table's columns. They do so either directly, as in listValues
 * and getPropertyValues, or through GeoLocationFilter sub-selects.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.db.DBUtils;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.sql.Connector;
import com.lanrerel.sql.SQLDatabase;
import com.lanrerel.sql.SQLDirectQueryEntryFilter;
import com.lanrerel.sql.SubSelectCondition;
import com.lanrerel.util.Misc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OpenGeoDB extends SQLDatabase{
	private final HashMap<Integer,GeoTypeName> names;
	private final HashMap<GeoType,Set<GeoTypeName>> typeMap;
	
	public OpenGeoDB(String server, String dbname, String user, String password) throws SQLException, DatabaseException{
		this(new Connector().getMySQLConnection(server, dbname, user, password));
	}

	public OpenGeoDB(Connection con) throws SQLException, DatabaseException {
		super(con);
		setAutomatedTransactions(true);
		// names must be loaded before typeMap, because loadTypeMap looks up table type IDs in it.
		names = loadTypeNames();
		typeMap = loadTypeMap();
		putClassStore(GeoLocation.class, new GeoLocationStore(this));
	}

	public ArrayList<GeoLocation> getRootLocations() throws DatabaseException{
		// Selects every location that has no geodb_textdata row with this text_type.
		SQLDirectQueryEntryFilter<GeoLocation> filter = new SQLDirectQueryEntryFilter<GeoLocation>(
				"select * from geodb_locations where loc_id not in (" +
				"select loc_id from geodb_textdata where text_type=400100000)"
				);
		
		return DBUtils.listEntries(getStore(GeoLocation.class), filter);
	}
	
	public Set<Object> listValues(GeoTypeName name) throws SQLException{
		try{
			GeoType type = getTypeFor(name);
			StringBuilder sb = new StringBuilder("select distinct "+type.getValueColumn());
			sb.append(" from "+type.getTableName());
			sb.append(" where "+type.getTypeColumn()+"=?");
			ResultSet rs = getHelper().getResultSet(sb.toString(),name.getID());
			HashSet<Object> set = new HashSet<Object>();
			try{
				while (rs.next()){
					set.add(rs.getObject(1));
				}
				return set;
			}finally{
				rs.getStatement().close();
			}
		}catch(IllegalArgumentException ex){
			return Collections.emptySet();
		}catch(UnsupportedOperationException ex){
			return Collections.emptySet();
		}
	}
	
	public ArrayList<Object> getPropertyValues(GeoTypeName valueType, GeoTypeName restrictionType, Object restrictionValue) throws SQLException{
		GeoType type = getTypeFor(valueType);
		StringBuilder sb = new StringBuilder("select distinct "+type.getValueColumn());
		sb.append(" from "+type.getTableName());
		// only values of valueType: the table holds values of many type names
		sb.append(" where "+type.getTypeColumn()+"=? and loc_id in (");
		SubSelectCondition ssc = new GeoLocationFilter(restrictionType, restrictionValue).createSSC(this);
		sb.append(ssc.getSubQueryString());
		sb.append(")");
		// Parameters follow the SQL order: valueType's ID fills the outer placeholder, then come
		// the sub-select's parameters. With two sub-select parameters, the array has three
		// entries, valueType's ID first.
		Object[] params = new Object[ssc.getParameters().length+1];
		params[0] = valueType.getID();
		System.arraycopy(ssc.getParameters(), 0, params, 1, params.length-1);
		ResultSet rs = getHelper().getResultSet(sb.toString(),params);
		ArrayList<Object> list = new ArrayList<Object>();
		try{
			while (rs.next()){
				list.add(rs.getObject(1));
			}
			return list;
		}finally{
			rs.getStatement().close();
		}
	}

	public Collection<GeoTypeName> getTypeNames(){
		return Collections.unmodifiableCollection(names.values());
	}
	
	public GeoTypeName getTypeNameFor(int nr){
		return names.get(nr);
	}
	
	public GeoType getTypeFor(GeoTypeName name){
		// Scans the enum in declaration order, so a name used by several tables resolves to the
		// first of GEO, TEXT, INT and FLOAT that contains it; an unknown name throws
		// IllegalArgumentException.
		for (GeoType type : GeoType.values()){
			if (Misc.isObjectIn(name, typeMap.get(type).toArray())){
				return type;
			}	
		}
		throw new IllegalArgumentException(name.toString());
	}
	
	public Set<GeoTypeName> getTypeNamesFor(GeoType type){
		return Collections.unmodifiableSet(typeMap.get(type));
	}

	List<GeoLocation> getSubCategories(Object id) throws DatabaseException {
		// Children are the locations whose parent-type property equals this ID, found through the
		// filter that the store turns into SQL.
		GeoLocationFilter filter = new GeoLocationFilter(getTypeNameFor(GeoTypeName.PARENT), id);
		return DBUtils.listEntries(getStore(GeoLocation.class), filter);
	}
	
	private HashMap<Integer, GeoTypeName> loadTypeNames() throws SQLException{
		HashMap<Integer,GeoTypeName> map = new HashMap<Integer, GeoTypeName>();
		ResultSet rs = getHelper().getResultSet("select * from geodb_type_names");
		try{
			while (rs.next()){
				// Rows in the de_CH locale are skipped, and a later row with the same ID
				// overwrites an earlier one in the map.
				if (rs.getString("type_locale").equals("de_CH")){
					continue;
				}
				GeoTypeName name = new GeoTypeName(rs);
				map.put(name.getID(), name);
			}
		}finally{
			rs.getStatement().close();
		}
		return map;
	}
	
	private HashMap<GeoType, Set<GeoTypeName>> loadTypeMap() throws SQLException{
		HashMap<GeoType,Set<GeoTypeName>> map = new HashMap<GeoType, Set<GeoTypeName>>(); 
		for (GeoType type : GeoType.values()){
			HashSet<Object> values = getHelper().getDistinctValues(type.getTableName(), type.getTypeColumn());
			HashSet<GeoTypeName> set = new HashSet<GeoTypeName>();
			for (Object value : values){
				for (GeoTypeName name : names.values()){
					// Only type IDs that have a loaded name enter the set, so IDs from skipped or
					// absent rows are dropped.
					if (name.getID()==((Integer) value).intValue()){
						set.add(name);
					}
				}
			}
			map.put(type, set);
		}

		return map;
	}
}
