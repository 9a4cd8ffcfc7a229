package com.lanrerel.webdav;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Escapable;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactory;
import net.fortuna.ical4j.model.PropertyFactoryImpl;
import net.fortuna.ical4j.validate.ValidationException;

/**
 * Represents an iCal "ACKNOWLEDGED" property.
 * 
 */
class AcknowledgedProperty extends Property implements Escapable {
	private static final long serialVersionUID = -3379368788383489995L;

	public static String ACK = "ACKNOWLEDGED";

	private String value;

	/**
	 * Default constructor.
	 */
	public AcknowledgedProperty() {
		// No value is set here, so getValue returns null until setValue is called.
		super(ACK, PropertyFactoryImpl.getInstance());
	}

	/**
	 * Creates an "ACKNOWLEDGED" property with the given value.
	 * 
	 * @param aValue the value
	 */
	public AcknowledgedProperty(String aValue) {
		super(ACK, PropertyFactoryImpl.getInstance());
		setValue(aValue);
	}

	/**
	 * Creates an "ACKNOWLEDGED" property with the given parameter list.
	 * 
	 * @param aList the parameter list.
	 * @param aValue the value
	 */
	public AcknowledgedProperty(ParameterList aList, String aValue) {
		super(ACK, aList, PropertyFactoryImpl.getInstance());
		setValue(aValue);
	}

	/* (non-Javadoc)
	 * @see net.fortuna.ical4j.model.Property#validate()
	 */
	public final void validate() throws ValidationException {
	}

	/**
	 * Sets the value of this property.
	 * 
	 * @param aValue the value
	 */
	public final void setValue(String aValue) {
		// The value is stored as given, with no check or escaping, and null is accepted.
		this.value = aValue;
	}

	/**
	 * Returns the value of this property.
	 * 
	 * @return the value
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * Factory to create an "ACKNOWLEDGED" property.
	 */
	public static class Factory extends Content.Factory implements PropertyFactory<AcknowledgedProperty> {
		private static final long serialVersionUID = 1L;

		/**
		 * Default constructor.
		 */
		public Factory() {
			// The factory claims only the ACKNOWLEDGED name. CaldavClient registers it in the
			// builder's property registry, so parsed ACKNOWLEDGED lines become instances of this
			// class.
			super(new String[] { ACK });
		}

		/*
		 * (non-Javadoc)
		 * @see net.fortuna.ical4j.model.PropertyFactory#createProperty(net.fortuna.ical4j.model.ParameterList, java.lang.String)
		 */
		public AcknowledgedProperty createProperty(ParameterList parameters, String value) throws IOException, URISyntaxException, ParseException {
			// The parameter list is handed straight to the new property.
			return new AcknowledgedProperty(parameters, value);
		}

		/*
		 * (non-Javadoc)
		 * @see net.fortuna.ical4j.model.PropertyFactory#createProperty()
		 */
		public AcknowledgedProperty createProperty() {
			return new AcknowledgedProperty();
		}
	}
}
