/*
 * Builds a two-place OpenGeoDB data set in the test database: Bayern, and Erlangen inside it. It
 * then checks OpenGeoDB's location tree, type lookups and value queries, and the searches of
 * OpenLocationServiceDE for a city by zip code, dialling code and car plate. The six tables are
 * dropped and made again from the shipped script on each run, so rows from earlier runs cannot
 * change the counts. OpenGeoDB is closed in finally whatever the asserts do.
 */
package com.lanrerel.opengeodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrerel.sql.TestDB;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * Lookups of OpenGeoDB and OpenLocationServiceDE over the shipped schema and a few locations.
 */
public class OpenGeoDBTest {

	@Test
	public void locationsAndLookups() throws Exception {
		Connection con = TestDB.connect();
		try (Statement st = con.createStatement()) {
			// Dropping first lets the script create every table empty.
			for (String table : new String[] {"geodb_type_names", "geodb_locations", "geodb_textdata", "geodb_intdata", "geodb_floatdata", "geodb_coordinates"})
				st.execute("DROP TABLE IF EXISTS " + table);
			TestDB.script(con, "/com/lanrerel/opengeodb/opengeodb.sql");
			// Names each type code the rows below use; code 500100000 has a second name under
			// de_CH, the same code in another locale.
			st.execute("INSERT INTO geodb_type_names VALUES (500100000,'de','Name'),(400100000,'de','Teil von'),(400200000,'de','Ebene'),"
					+ "(500300000,'de','Postleitzahl'),(500400000,'de','Telefonvorwahl'),(500500000,'de','KFZ-Kennzeichen'),"
					+ "(600700000,'de','Einwohner'),(200100000,'de','Koordinaten'),(500100000,'de_CH','Name CH')");
			st.execute("INSERT INTO geodb_locations VALUES (100),(200)");
			// Bayern has layer 3 and no "Teil von" row, while Erlangen is part of location 100 at
			// layer 6 with two zip codes, dialling code 09131 and plate ER.
			st.execute("INSERT INTO geodb_textdata (loc_id,text_type,text_val,text_locale) VALUES "
					+ "(100,500100000,'Bayern','de'),(100,400200000,'3',NULL),"
					+ "(200,500100000,'Erlangen','de'),(200,400100000,'100',NULL),(200,400200000,'6',NULL),"
					+ "(200,500300000,'91052',NULL),(200,500300000,'91054',NULL),(200,500400000,'09131',NULL),(200,500500000,'ER',NULL)");
			st.execute("INSERT INTO geodb_intdata (loc_id,int_type,int_val) VALUES (200,600700000,113000)");
			st.execute("INSERT INTO geodb_coordinates (loc_id,coord_type,lat,lon) VALUES (200,200100000,49.5897,11.0120)");
		}

		OpenGeoDB db = new OpenGeoDB(con);
		try {
			List<GeoLocation> roots = db.getRootLocations();
			// Only Bayern has no parent row, so it is the single root; Erlangen is its one
			// sub-location.
			assertEquals(1, roots.size());
			GeoLocation bayern = roots.get(0);
			assertEquals("Bayern", bayern.getCategoryName());
			List<GeoLocation> towns = bayern.getSubCategories(db);
			assertEquals(1, towns.size());
			GeoLocation erlangen = towns.get(0);
			assertEquals("Erlangen", erlangen.toString());
			assertEquals("Bayern", erlangen.getParentCategory().getCategoryName());
			// The layer is read from the "Ebene" text value '6'.
			assertEquals(6, erlangen.getLayer());
			assertEquals(49.5897, erlangen.getGeoPoint().getLatitude().doubleValue(), 1e-6);

			GeoTypeName zip = db.getTypeNameFor(500300000);
			assertEquals("Postleitzahl", zip.getName());
			// The zip code type has its values in geodb_textdata, so it is TEXT; Einwohner is
			// stored in geodb_intdata, so it is INT.
			assertEquals(GeoType.TEXT, db.getTypeFor(zip));
			assertEquals(GeoType.INT, db.getTypeFor(db.getTypeNameFor(600700000)));
			assertEquals(new HashSet<Object>(Arrays.asList("91052", "91054")), db.listValues(zip));
			// Asks for the zip codes of locations whose plate is ER, which gives both codes of
			// Erlangen.
			assertEquals(new HashSet<Object>(Arrays.asList("91052", "91054")),
					new HashSet<Object>(db.getPropertyValues(zip, db.getTypeNameFor(500500000), "ER")));

			OpenLocationServiceDE service = new OpenLocationServiceDE(db);
			assertEquals("Erlangen", service.getCityForZip("91054"));
			assertEquals("Erlangen", service.queryCityForZip("91052"));
			// With a trailing star the phone query matches by prefix, so "0913*" finds 09131; "X*"
			// matches no plate at all.
			assertEquals(Arrays.asList("Erlangen"), service.queryCityNamesForPhone("0913*"));
			assertEquals(Arrays.asList("Erlangen"), service.queryCityNamesForCar("ER"));
			assertTrue(service.queryCityNamesForCar("X*").isEmpty());
		} finally {
			db.close();
		}
	}
}
