/*
 * Looks up texts by zip, phone or car key in the text table. Each query fills baseSQL's @ with the
 * type ID of the searched text and pairs it with the same location's de-locale text of the fixed
 * type, returning the latter. Zip lookups go either through a whole map built by the retriever
 * held in zips or through a single query.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.sql.ConnectionHelper;
import com.lanrerel.util.SoftHolder;
import com.lanrerel.util.ValueRetriever;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OpenLocationServiceDE {
	private final OpenGeoDB db;
	private final ConnectionHelper helper;
	private final SoftHolder<HashMap<String,String>> zips;

	/**
	 * column1 is the searched text b and column2 the paired text a of the same location; @ must be
	 * replaced before the SQL is usable.
	 */
	private final String baseSQL = 
			"select distinct b.text_val as column1, a.text_val as column2 "+
			"from geodb_textdata a, geodb_textdata b " +
			"where a.loc_id=b.loc_id " +
			"and a.text_locale='de' " +
			"and a.text_type=500100000 " +
			"and b.text_type=@";
	
	public OpenLocationServiceDE(OpenGeoDB db){
		this.db=db;
		this.helper=new ConnectionHelper(db.getDatabaseService());
		zips = new SoftHolder<HashMap<String,String>>(new ValueRetriever<HashMap<String,String>>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public HashMap<String,String> getRelevantValue() throws IOException{
				String sql = baseSQL.replace("@", String.valueOf(500300000));
				try {
					return helper.loadAsMap(sql, "column1","column2",null);
				} catch (SQLException ex) {
					// SQLException is wrapped so the retriever fits the IOException signature of
					// getRelevantValue.
					throw new IOException(ex);
				}
			}
		});
	}
	
	public Map<String,String> getZipMap() throws IOException{
		return Collections.unmodifiableMap(zips.getRelevantValue());
	}
	
	public String getCityForZip(String zip) throws IOException{
		// Returns null when the zip is not a key of the map.
		return getZipMap().get(zip);
	}

	public String queryCityForZip(String zip) throws SQLException {
		String sql = baseSQL.replace("@", String.valueOf(500300000));
		sql+=" and b.text_val=?";
		ResultSet rs = helper.getResultSet(sql,zip);
		try{
			if (rs.next()){
				// Only the first row's column2 is returned; null when nothing matches.
				return rs.getString(2);
			}
		}finally{
			rs.getStatement().close();
		}
		return null;
	}
	
	public ArrayList<String> queryCityNamesForPhone(String phone) throws SQLException{
		return queryCityNamesFor(phone, String.valueOf(500400000));
	}
	
	public ArrayList<String> queryCityNamesForCar(String car) throws SQLException{
		return queryCityNamesFor(car, String.valueOf(500500000));
	}
	
	protected ArrayList<String> queryCityNamesFor(String txt, String kind) throws SQLException{
		// Asterisks act as wildcards: "04*" becomes "04%" and is matched with LIKE, while input
		// without % is compared exactly.
		txt = txt.replace("*", "%");
		String sql;
		if (txt.contains("%")){
			sql = baseSQL.replace("@", kind);
			sql+=" and b.text_val like ?";			
		}else{
			sql = baseSQL.replace("@", kind);
			sql+=" and b.text_val=?";
		}
		ResultSet rs = helper.getResultSet(sql,txt);
		ArrayList<String> list = new ArrayList<String>();
		try{
			while (rs.next()){
				list.add(rs.getString(2));
			}
		}finally{
			rs.getStatement().close();
		}
		return list;
	}
}
