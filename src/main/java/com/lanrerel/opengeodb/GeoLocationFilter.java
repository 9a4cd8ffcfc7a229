/*
 * Selects locations by one value-type name and a value. It does this either in memory through
 * accept, or through createSSC as an SQL sub-select over that type's table, which GeoLocationStore
 * and OpenGeoDB embed in their queries.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.sql.LikeCondition;
import com.lanrerel.sql.SQLConstraint;
import com.lanrerel.sql.SQLMapFilter;
import com.lanrerel.sql.SubSelectCondition;
import com.lanrerel.util.Filter;
import com.lanrerel.util.Misc;
import com.lanrerel.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GeoLocationFilter implements Filter<GeoLocation>{
	GeoTypeName name;
	Object value;
	
	public GeoLocationFilter(GeoTypeName name, Object value){
		if (name==null || value==null){
			throw new NullPointerException();
		}
		this.name=name;
		this.value=value;
	}
	/**
	 * Only the first property whose value type equals the filter name is tested; a location
	 * without such a property is rejected.
	 */
	public boolean accept(GeoLocation entry) {
		for (GeoProperty p : entry){
			if (!p.getValueType().equals(name)){
				continue;
			}
			// An array value matches when the property value is any one of its elements.
			if (value instanceof Object[]){
				return Misc.isObjectIn(p.getRelevantValue(), (Object[]) value);
			}
			if (value instanceof Range){
				return ((Range) value).isInRangeUnchecked(p.getRelevantValue());
			}
			// LIKE and NOT_NULL conditions are accepted as soon as a property of the filter's type
			// exists.
			if (value instanceof LikeCondition){
				return true;
			}
			if (value.equals(SQLConstraint.NOT_NULL)){
				return true;
			}
			return value.equals(p.getRelevantValue());
		}
		return false;
	}

	public SQLMapFilter<GeoLocation> toSQLMapFilter(OpenGeoDB db) {
		return new SQLMapFilter<GeoLocation>("loc_id", createSSC(db));
	}

	SubSelectCondition createSSC(OpenGeoDB db) {
		GeoType type = db.getTypeFor(name);

		StringBuilder sb = new StringBuilder("select geodb_locations.loc_id from geodb_locations join ");
		sb.append(type.getTableName());
		sb.append(" on geodb_locations.loc_id=");
		sb.append(type.getTableName());
		sb.append(".loc_id");
		sb.append(" where ");

		ArrayList<Object> params = new ArrayList<Object>();
		ConnectionHelper helper = new ConnectionHelper(db.getDatabaseService());
		Map<String,Object> map = new HashMap<String,Object>();
		// The value column and the type-ID column both go into the WHERE clause, so only rows of
		// this exact type name match; the result is an IN test on loc_id.
		map.put(type.getValueColumn(), value);
		map.put(type.getTypeColumn(),name.getID());
		helper.addWhereClause(sb, params, map);
		return new SubSelectCondition(SubSelectCondition.Operator.IN, sb.toString(), params.toArray());
	}
}
