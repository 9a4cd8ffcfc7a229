/*
 * Declares which SnailMailAddress properties JavaBeans introspection sees: the seven address parts
 * plus the per-locale full-address map, with locale left out. The Introspector finds this class by
 * its name beside SnailMailAddress, so XMLEncoder writes only these properties.
 */
package com.lanrerel.crm;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class SnailMailAddressBeanInfo extends SimpleBeanInfo {

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return new PropertyDescriptor[]{
                        new PropertyDescriptor("title", SnailMailAddress.class),
                        new PropertyDescriptor("street", SnailMailAddress.class),
                        new PropertyDescriptor("streetNumber", SnailMailAddress.class),
                        new PropertyDescriptor("zip", SnailMailAddress.class),
                        new PropertyDescriptor("city", SnailMailAddress.class),
                        new PropertyDescriptor("state", SnailMailAddress.class),
                        new PropertyDescriptor("country", SnailMailAddress.class),
                        new PropertyDescriptor("fullAddressMap", SnailMailAddress.class),};
        } catch (IntrospectionException ex) {
            // Each descriptor needs a public getter and setter on SnailMailAddress; renaming one
            // makes every call throw here.
            throw new RuntimeException(ex);
        }
    }
}
