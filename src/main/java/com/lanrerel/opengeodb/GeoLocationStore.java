/*
 * Loads GeoLocation entries for OpenGeoDB through a read-only, cached JDBC store. For each
 * geodb_locations row, the mapper queries every GeoType table for that ID and then resolves the
 * parent through the database, which loads ancestors the same way. fetch turns a GeoLocationFilter
 * into its SQL form before delegating.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.db.DBClassStoreCache;
import com.lanrerel.db.DBEnumeration;
import com.lanrerel.db.DatabaseException;
import com.lanrerel.db.ReadOnlyStore;
import com.lanrerel.db.Stub;
import com.lanrerel.db.WrappedDBClassStore;
import com.lanrerel.db.WrongDataException;
import com.lanrerel.sql.BaseRowMapper;
import com.lanrerel.sql.JDBCRowStore;
import com.lanrerel.sql.RowItem;
import com.lanrerel.util.Filter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

class GeoLocationStore extends WrappedDBClassStore<GeoLocation>{
	static class Mapper extends BaseRowMapper<GeoLocation> {
		public Mapper(OpenGeoDB db) throws DatabaseException {
			super(db, "geodb_locations", "loc_id");
		}
	
		public GeoLocation instantiate(RowItem row) throws Exception {
			GeoLocation entry = new GeoLocation(row.getID());
			for (GeoType type : GeoType.values()){
				entry.props.addAll(loadProperties(type, row.getID()));
			}
			Stub<GeoLocation> parent = entry.getParent();
			if (parent!=null){
				entry.parent = parent.getOriginalInstance(db);
			}
			return entry;
		}

		ArrayList<GeoProperty> loadProperties(GeoType type, Object id) throws SQLException, DatabaseException {
			// [t] and [c] are swapped for the enum's table and type column, so one template serves
			// all four tables; the join attaches the type-name row to each value row.
			String sql = "select * from [t] join geodb_type_names on [t].[c]=geodb_type_names.type_id where loc_id=?";
			sql=sql.replace("[t]", type.getTableName());
			sql=sql.replace("[c]", type.getTypeColumn());
			ResultSet rs = helper.getResultSet(sql,id);
			ArrayList<GeoProperty> list = new ArrayList<GeoProperty>();
			try{
				while (rs.next()){
					list.add(type.createProperty((OpenGeoDB) db,rs));
				}
				return list;
			}finally{
				// Closing the statement in finally releases it even when createProperty throws
				// partway through the loop.
				rs.getStatement().close();
			}
		}

		@Override
		protected Map<String, Object> generateRowProperties(GeoLocation entry)
				throws WrongDataException {
			// Entries are never written back, matching the ReadOnlyStore wrapper added in the
			// constructor.
			throw new UnsupportedOperationException();
		}
	}

	public GeoLocationStore(OpenGeoDB db) throws DatabaseException {
		// Each wrapper takes the previous store, so the cache ends up outermost and is what fetch
		// and fetchStubs reach.
		this.store=new JDBCRowStore<GeoLocation>(db, new Mapper(db), GeoLocation.class);
		store = new ReadOnlyStore<GeoLocation>(store);
		store = new DBClassStoreCache<GeoLocation>(store);
	}
	
	@Override //do the cast
	public synchronized DBEnumeration<GeoLocation> fetch(Filter<? super GeoLocation> filter)
			throws DatabaseException {
		if (filter instanceof GeoLocationFilter){
			filter = ((GeoLocationFilter)filter).toSQLMapFilter((OpenGeoDB) getDatabase());
		}
		return super.fetch(filter);
	}
	
	@Override
	public synchronized DBEnumeration<Stub<GeoLocation>> fetchStubs(Filter<? super Stub<?>> filter)
			throws DatabaseException {
		return super.fetchStubs(filter);
	}
}
