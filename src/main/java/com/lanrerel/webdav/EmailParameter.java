/*
 * Defines an iCalendar EMAIL parameter whose value is stored exactly as given, plus a nested
 * Factory that CaldavClient registers in its parameter registry so that parsing builds this class
 * for EMAIL parameters.
 */
package com.lanrerel.webdav;

import java.net.URISyntaxException;

import net.fortuna.ical4j.model.Content;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactory;
import net.fortuna.ical4j.model.ParameterFactoryImpl;

class EmailParameter extends Parameter {
	private static final long serialVersionUID = -5947835236799002664L;
	public static final String EMAIL = "EMAIL";

	/**
	 * Default param factory impl.
	 */
	public static class Factory extends Content.Factory implements ParameterFactory<EmailParameter> {
		private static final long serialVersionUID = -6270644662023475159L;

		/**
		 * Default constructor.
		 */
		public Factory() {
			// The name list handed to Content.Factory holds only EMAIL, so this factory covers
			// that one parameter name.
			super(new String[] { EMAIL });
		}

		/* (non-Javadoc)
		 * @see net.fortuna.ical4j.model.ParameterFactory#createParameter(java.lang.String)
		 */
		public EmailParameter createParameter(final String value) throws URISyntaxException {
			return new EmailParameter(value);
		}
	}
	
	public EmailParameter(String value) {
		super("EMAIL", ParameterFactoryImpl.getInstance());
		// No check is made on the value, so null or empty text is stored and returned unchanged by
		// getValue.
		this.value = value;
	}
	
	private String value;
	
	public String getValue() {
		return value;
	}
}
