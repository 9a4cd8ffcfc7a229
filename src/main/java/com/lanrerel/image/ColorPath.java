/*
 * Maps float keys to colors and works out a color for any number from the entries around it.
 * getColor scans the sorted map for the nearest lower and higher keys and, unless onlyFullColors
 * is set, blends their colors linearly with deriveColor. Values below the first key take the first
 * color, and values at or above the last key take the last color. The path can be written and read
 * as bean XML. importXML decodes a whole ColorPath and copies its state into this one through
 * setAllFrom. The mutators and getColor synchronize on the instance.
 */
package com.lanrerel.image;

import com.lanrerel.io.XMLSerializable;
import com.lanrerel.util.Forgeable;
import com.lanrerel.util.XmlHelper;

import java.awt.Color;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.SAXException;

/**
 * A ColorPath is a path of colors, each assigned
 * to a number. The color for a value between two
 * neighbouring entries is derived from both colors.
 */
public class ColorPath implements Serializable,XMLSerializable,Forgeable<ColorPath> {
	
	private static final long serialVersionUID = 7225690882813033955L;
	
	/**
	 * The TreeMap keeps keys in ascending order, and getColor's single forward scan depends on
	 * that order to find the neighbours.
	 */
	private final TreeMap<Float, Color> map = new TreeMap<Float, Color>();
	/**
	 * When true, a value between two keys gets the lower key's color instead of a blend.
	 */
	private boolean onlyFullColors;
	
	public ColorPath(boolean onlyFullColors) {
		this.onlyFullColors = onlyFullColors;
	}
	
	public ColorPath() {
		this(false);
	}
	
	public ColorPath(Map<? extends Number, ? extends Color> map) {
		this(map, false);
	}
	
	/**
	 * Keys are narrowed to float, so distinct numbers that round to the same float collapse into
	 * one entry, and the later entry in iteration order wins.
	 */
	public ColorPath(Map<? extends Number, ? extends Color> map, boolean onlyFullColors) {
		this(onlyFullColors);
		for (Map.Entry<? extends Number, ? extends Color> me : map.entrySet())
			this.map.put(new Float(me.getKey().floatValue()), me.getValue());
	}
	
	public boolean isOnlyFullColors() {
		return onlyFullColors;
	}
	
	public synchronized void setOnlyFullColors(boolean onlyFullColors) {
		this.onlyFullColors=onlyFullColors;
	}
	
	public Map<Float, Color> getColorMap() {
		return Collections.unmodifiableMap(map);
	}
	
	public synchronized void setColorMap(Map<? extends Number, Color> map) {
		this.map.clear();
		if (map == null)
			return;
		for (Map.Entry<? extends Number, Color> me : map.entrySet())
			this.map.put(me.getKey().floatValue(), me.getValue());
	}
	
	public synchronized void clear() {
		map.clear();
	}
	
	/**
	 * A null color is rejected. A key that already exists has its color replaced.
	 */
	public synchronized void add(Color c, float n) {
		if (c == null)
			throw new NullPointerException();
		map.put(n, c);
	}
	
	public synchronized Color remove(float n) {
		return map.remove(n);
	}
	
	/**
	 * Removes every entry holding an equal color, not only the first one. A null color matches
	 * nothing and returns false.
	 */
	public synchronized boolean remove(Color c) {
		boolean flag = false;
		for (Iterator<Map.Entry<Float, Color>> it = map.entrySet().iterator(); it.hasNext();) {
			if (it.next().getValue().equals(c)) {
				it.remove();
				flag = true;
			}
		}
		return flag;
	}
	
	public Color getColor(Number n) {
		return getColor(n.floatValue());
	}
	
	/**
	 * me1 ends as the last entry with key <= n, or as the first entry if every key is larger, and
	 * me2 is the first key above n. With entries 0 → black and 10 → white and n = 2.5, f = 1 - (10
	 * - 2.5) / (10 - 0) = 0.25, so each channel becomes (int)(255 * 0.25) = 63. When n equals a
	 * key, f is 0 and that key's exact color comes back. Because n >= me1's key and n < me2's key,
	 * f stays in [0, 1) here.
	 */
	public synchronized Color getColor(float n) {
		Map.Entry<Float, Color> me1 = null;
		Map.Entry<Float, Color> me2 = null;
		for (Map.Entry<Float, Color> me : map.entrySet()) {
			if (me1 == null) {
				me1 = me;
			} else if (me.getKey()<=n){
				me1 = me;
			} else if (me.getKey()>n) {
				me2 = me;
				break;
			}
		}
		
		// no colors specified
		if (me1 == null)
			return null;
		
		// no color specified for x value
		if (me1.getKey() > n)
			return me1.getValue();
		
		// only one color who's key is less than x
		if (me2 == null)
			return me1.getValue();
		
		// between a lower and higher color
		float f = 1.0f - (me2.getKey() - n)/(me2.getKey()-me1.getKey());
		if (onlyFullColors) {
			return me1.getValue();
		} else {
			return deriveColor(me1.getValue(), me2.getValue(), f);
		}
	}
	
	// --- XMLSerializable ---
	
	@Override
	public void exportXML(OutputStream out) throws IOException {
		XMLEncoder encoder = new XMLEncoder(out);
		encoder.writeObject(this);
		encoder.close();
	}
	
	@Override
	public void importXML(InputStream source) 
		throws SAXException, IOException, ClassCastException 
	{
		// The stream first goes through XmlHelper.checkBeanXML with the listed classes and the
		// method names put and unmodifiableMap. The decoded object is then cast, so a
		// non-ColorPath root throws ClassCastException. Only after that cast is this instance
		// overwritten.
		XMLDecoder decoder = new XMLDecoder(XmlHelper.checkBeanXML(source, Arrays.asList(ColorPath.class, Color.class,
			Float.class, Collections.class, HashMap.class, TreeMap.class), "put", "unmodifiableMap"));
		ColorPath cp = (ColorPath)decoder.readObject();;
		setAllFrom(cp);
	}
	
	@Override 
	public synchronized void setAllFrom(ColorPath cp)
		throws NullPointerException, IllegalArgumentException 
	{
		// Replaces both the flag and all entries, so no old keys survive. A null argument throws
		// NullPointerException.
		onlyFullColors = cp.onlyFullColors;
		map.clear();
		map.putAll(cp.map);
	}
	
	// static utility methods
	
	public static Color deriveColor(Color color1, Color color2, float weight) {
		// A weight of exactly 0 or 1 returns the given Color object itself. Other weights build a
		// new opaque color, which means alpha is not blended.
		if (weight > 1.0f || weight < 0.0f)
			throw new IllegalArgumentException(
				"weight must be between 0 and 1: " + weight);
		
		if (weight == 0.0f) {
			return color1;
		} else if (weight == 1.0f) {
			return color2;
		} else {
			int r = adjust(color1.getRed(), color2.getRed(), weight);
			int g = adjust(color1.getGreen(), color2.getGreen(), weight);
			int b = adjust(color1.getBlue(), color2.getBlue(), weight);
			return new Color(r, g, b);
		}
	}
	
	/**
	 * Return a version of the given color with the given alpha value.
	 * @param color the color
	 * @param transparency The alpha value: 0 fully transparent; 1 opaque
	 * @return the color with the alpha value applied
	 */
	public static Color makeTransparent(Color color, float transparency) {
		if (transparency < 0.0f || transparency > 1.0f)
			throw new IllegalArgumentException(
					"transparency must be between 0 and 1: " + transparency);
		// Truncates, so a transparency of 0.5 gives alpha 127 and only 1.0 gives 255.
		int a = (int)(255*transparency);
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
	}

	private static int adjust(int c1, int c2, float weight) {
		// The difference is scaled and then truncated toward zero. For example, c1 = 0, c2 = 255
		// and weight 0.5 give (int) 127.5 = 127.
		int d = (int)((c2-c1)* weight);
		return c1 + d;
	}

}
