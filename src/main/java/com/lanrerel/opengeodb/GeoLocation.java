/*
 * Represents one location as a list of typed properties that GeoLocationStore's mapper fills in.
 * It derives its name, sort key, layer, coordinates and parent by scanning that list for the first
 * property of the matching kind. Locations order by layer, then by sort name. As categories, they
 * link to the resolved parent and ask OpenGeoDB for their children.
 */
package com.lanrerel.opengeodb;

import com.lanrerel.db.AbstractDBEntry;
import com.lanrerel.db.Category;
import com.lanrerel.db.Stub;
import com.lanrerel.math.GeoEncoded;
import com.lanrerel.math.GeoPoint;
import com.lanrerel.util.DetailedString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class GeoLocation
	extends AbstractDBEntry
	implements	GeoEncoded, Category<OpenGeoDB>, DetailedString,
				Iterable<GeoProperty>, Comparable<GeoLocation>{
	private static final long serialVersionUID = 7504930418238616900L;
	final ArrayList<GeoProperty> props = new ArrayList<GeoProperty>();
	/**
	 * Set by the mapper from getParent(), so it stays null when no parent property exists.
	 */
	GeoLocation parent;

	public GeoLocation(Object id) {
		super(id);
	}

	public List<GeoProperty> getProperties(){
		return Collections.unmodifiableList(props);
	}
	
	public Iterator<GeoProperty> iterator() {
		return props.iterator();
	}
	
	public GeoPoint getGeoPoint(){
		for (GeoProperty p : this){
			if (p.getType().equals(GeoType.GEO)){
				return (GeoPoint) p.getRelevantValue();
			}	
		}
		return null;
	}
	
	public String toDetailedString(){
		StringBuilder sb = new StringBuilder(toString());
		sb.append("\nID: "+getID());
		for (GeoProperty p : props){
			sb.append("\n"+p.toString());
		}
		return sb.toString();
	}

	public int compareTo(GeoLocation gl) {
		// Layer decides first: layer 1 sorts before layer 2 whatever the names, and equal layers
		// fall back to comparing sort names.
		int c = new Integer(getLayer()).compareTo(gl.getLayer());
		if (c!=0){
			return c;
		}
		return getSortName().compareTo(gl.getSortName());
	}

	public String getSortName() {
		for (GeoProperty p : this){
			// The first property with this value-type ID wins; without one, the display name from
			// getCategoryName is used.
			if (p.getValueType().getID()==500100002){
				return (String) p.getRelevantValue();
			}
		}
		return getCategoryName();
	}

	public int getLayer() {
		for (GeoProperty p : this){
			if (p.getValueType().getID()==400200000){
				return Integer.parseInt((String) p.getRelevantValue());
			}
		}
		return 0;
	}

	public Stub<GeoLocation> getParent() {
		for (GeoProperty p : this){
			if (p.getValueType().isParentName()){
				return new Stub<GeoLocation>(Integer.parseInt((String) p.getRelevantValue()),null,GeoLocation.class);
			}
		}
		return null;
	}

	public String toString(){
		return getCategoryName();
	}
	
	@Override
	public String getCategoryName() {
		for (GeoProperty p : this){
			if (p.getValueType().isName()){
				return p.getRelevantValue().toString();
			}
		}
		// Without a name property, the ID text serves as the name.
		return getID().toString();
	}

	@Override
	public GeoLocation getParentCategory() {
		return parent;
	}

	@Override
	public List<GeoLocation> getSubCategories(OpenGeoDB context)
			throws IOException {
		return context.getSubCategories(getID());
	}
}
