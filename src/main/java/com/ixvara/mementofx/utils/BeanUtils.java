/*
 * Builds ControlsFX property sheet items that read and write a bean property through its accessor
 * methods.
 */
package com.ixvara.mementofx.utils;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import org.controlsfx.control.PropertySheet;
import org.controlsfx.property.BeanProperty;

public class BeanUtils {
    /**
     * A property sheet item over the bean's getter and setter of the named property.
     */
    public static PropertySheet.Item createBeanProperty(Object bean, String property, String displayName) {
        try {
            // Accessors are looked up by JavaBeans naming on the bean's runtime class; a missing
            // accessor raises IntrospectionException, which is rethrown unchecked.
            PropertyDescriptor descriptor = new PropertyDescriptor(property, bean.getClass());
            descriptor.setDisplayName(displayName);
            return new BeanProperty(bean, descriptor);
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("No bean property " + property + " in " + bean.getClass().getName(), e);
        }
    }
}
