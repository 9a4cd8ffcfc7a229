package com.lanrerel.crm;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Locale;

/**
 * The properties of GlobalAddress as found by introspection, except that XML persistence keeps the
 * locale that was set (specifiedLocale), not the one getLocale derives from the country, so an
 * address is read back as it was written.
 */
public class GlobalAddressBeanInfo extends SimpleBeanInfo {

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		try {
			PropertyDescriptor[] pds = Introspector.getBeanInfo(GlobalAddress.class, Introspector.IGNORE_IMMEDIATE_BEANINFO)
					.getPropertyDescriptors();
			for (int i = 0; i < pds.length; i++) {
				if (pds[i].getName().equals("locale"))
					pds[i].setValue("transient", Boolean.TRUE);
				else if (pds[i].getName().equals("specifiedLocale"))
					pds[i] = new PropertyDescriptor("specifiedLocale", GlobalAddress.class.getMethod("getSpecifiedLocale"),
							GlobalAddress.class.getMethod("setLocale", Locale.class));
			}
			return pds;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
