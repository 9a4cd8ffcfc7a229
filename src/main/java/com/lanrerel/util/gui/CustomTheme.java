/*
 * Metal look-and-feel theme whose six primary and secondary colours, black, white and user text
 * font live in fields. They can be set directly, from Properties, or through a constructor.
 * Colours round-trip through Properties as decimal RGB integers via getProperties and
 * setProperties. Ready-made themes are public static fields, and getThemes collects them by
 * reflection, so a new preset appears there just by adding such a field.
 */
package com.lanrerel.util.gui;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.OceanTheme;

public class CustomTheme extends DefaultMetalTheme {
	public static DefaultMetalTheme OCEAN = new OceanTheme();
	public static DefaultMetalTheme STEEL = new CustomTheme("Steel");
	public static DefaultMetalTheme AQUA = new AquaTheme();
	public static DefaultMetalTheme CHARCOAL = new CharcoalTheme();
	public static DefaultMetalTheme CONTRAST = new ContrastTheme();
	public static DefaultMetalTheme EMERALD = new EmeraldTheme();
	public static DefaultMetalTheme RUBY = new RubyTheme();
	public static DefaultMetalTheme MARS = new MarsTheme();
	/**
	 * Returned by getName; only the no-argument constructor keeps this default.
	 */
	protected String name = "MyColorTheme (theme.example default)";

	/**
	 * Field initializers run after the superclass constructor, so each starts as
	 * DefaultMetalTheme's own value until constructors or setProperties replace it.
	 */
	private ColorUIResource primary1 = super.getPrimary1();
	private ColorUIResource primary2 = super.getPrimary2();
	private ColorUIResource primary3 = super.getPrimary3();
	private ColorUIResource secondary1 = super.getSecondary1();
	private ColorUIResource secondary2 = super.getSecondary2();
	private ColorUIResource secondary3 = super.getSecondary3();
	private ColorUIResource black = super.getBlack();
	private ColorUIResource white = super.getWhite();
	protected FontUIResource userTextFont = super.getUserTextFont();

	public CustomTheme() {
	}

	public CustomTheme(String name) {
		this(name, new Properties());
	}

	public CustomTheme(String name, Properties props) {
		this.name = name;
		setProperties(props);
	}

	public CustomTheme(String name, Color primary1, Color primary2, Color primary3) {
		this.name = name;
		setPrimary1(new ColorUIResource(primary1));
		setPrimary2(new ColorUIResource(primary2));
		setPrimary3(new ColorUIResource(primary3));
	}

	public CustomTheme(String name, Color primary1, Color primary2, Color primary3,
			Color secondary1, Color secondary2, Color secondary3) {
		this.name = name;
		setPrimary1(new ColorUIResource(primary1));
		setPrimary2(new ColorUIResource(primary2));
		setPrimary3(new ColorUIResource(primary3));
		setSecondary1(new ColorUIResource(secondary1));
		setSecondary2(new ColorUIResource(secondary2));
		setSecondary3(new ColorUIResource(secondary3));
	}

	/**
	 * Any failure falls back to dvalue, whether a missing key makes get return null so toString
	 * throws, or the text is not an integer. Only the low 24 bits form the colour, so the -1 that
	 * getProperties writes for white reads back as white.
	 */
	private ColorUIResource color(Properties props, String key, ColorUIResource dvalue) {
		try {
			return new ColorUIResource(Integer.parseInt(props.get(key).toString()));
		} catch (Exception ex) {
			return dvalue;
		}
	}

	/**
	 * Missing or unparsable keys keep the current colour, so the empty Properties that the
	 * one-argument constructor passes leaves the defaults. Black, white and the font are not read.
	 */
	public void setProperties(Properties props) {
		setPrimary1(color(props, "primary1", primary1));
		setPrimary2(color(props, "primary2", primary2));
		setPrimary3(color(props, "primary3", primary3));
		setSecondary1(color(props, "secondary1", secondary1));
		setSecondary2(color(props, "secondary2", secondary2));
		setSecondary3(color(props, "secondary3", secondary3));
	}

	/**
	 * getRGB includes full alpha, so the stored numbers are negative; white, for example, is
	 * stored as -1.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		p.put("primary1", String.valueOf(primary1.getRGB()));
		p.put("primary2", String.valueOf(primary2.getRGB()));
		p.put("primary3", String.valueOf(primary3.getRGB()));
		p.put("secondary1", String.valueOf(secondary1.getRGB()));
		p.put("secondary2", String.valueOf(secondary2.getRGB()));
		p.put("secondary3", String.valueOf(secondary3.getRGB()));
		return p;
	}

	public String getName() {
		return name;
	}

	public ColorUIResource getPrimary1() {
		return primary1;
	}

	public ColorUIResource getPrimary2() {
		return primary2;
	}

	public ColorUIResource getPrimary3() {
		return primary3;
	}

	public ColorUIResource getSecondary1() {
		return secondary1;
	}

	public ColorUIResource getSecondary2() {
		return secondary2;
	}

	public ColorUIResource getSecondary3() {
		return secondary3;
	}

	public ColorUIResource getBlack() {
		return black;
	}

	public ColorUIResource getWhite() {
		return white;
	}

	/**
	 * Every font getter except getUserTextFont defers to the superclass, so only the user text
	 * font can be replaced.
	 */
	public FontUIResource getControlTextFont() {
		return super.getControlTextFont();
	}

	public FontUIResource getMenuTextFont() {
		return super.getMenuTextFont();
	}

	public FontUIResource getSubTextFont() {
		return super.getSubTextFont();
	}

	public FontUIResource getSystemTextFont() {
		return super.getSystemTextFont();
	}

	public FontUIResource getUserTextFont() {
		return userTextFont;
	}

	public FontUIResource getWindowTitleFont() {
		return super.getWindowTitleFont();
	}

	/**
	 * Collects each public static field whose type is a DefaultMetalTheme, reading the static
	 * value with get(null). Order follows Class.getFields, which is unspecified. Access failures
	 * are rethrown unchecked.
	 */
	public static DefaultMetalTheme[] getThemes() {
		try {
			ArrayList<DefaultMetalTheme> list = new ArrayList<DefaultMetalTheme>();
			for (Field field : CustomTheme.class.getFields()) {
				int mod = field.getModifiers();
				if (Modifier.isPublic(mod) && Modifier.isStatic(mod)
						&& DefaultMetalTheme.class.isAssignableFrom(field.getType())) {
					list.add((DefaultMetalTheme) field.get(null));
				}
			}

			return list.toArray(new DefaultMetalTheme[list.size()]);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}

	public void setPrimary1(ColorUIResource primary1) {
		this.primary1 = primary1;
	}

	public void setPrimary2(ColorUIResource primary2) {
		this.primary2 = primary2;
	}

	public void setPrimary3(ColorUIResource primary3) {
		this.primary3 = primary3;
	}

	public void setSecondary1(ColorUIResource secondary1) {
		this.secondary1 = secondary1;
	}

	public void setSecondary2(ColorUIResource secondary2) {
		this.secondary2 = secondary2;
	}

	public void setSecondary3(ColorUIResource secondary3) {
		this.secondary3 = secondary3;
	}

	/**
	 * Black and white can be changed only through these setters, not through Properties.
	 */
	public void setBlack(ColorUIResource black) {
		this.black = black;
	}

	public void setWhite(ColorUIResource white) {
		this.white = white;
	}

	public void setUserTextFont(FontUIResource font) {
		userTextFont = font;
	}
}
