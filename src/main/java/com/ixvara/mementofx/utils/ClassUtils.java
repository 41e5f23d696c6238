/*
 * Deep copy made by serializing and deserializing, so every object reachable from the argument
 * must be Serializable.
 */
package com.ixvara.mementofx.utils;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

public class ClassUtils {
    public static <T extends Serializable> T deepCopy(T object) {
        return SerializationUtils.clone(object);
    }
}
