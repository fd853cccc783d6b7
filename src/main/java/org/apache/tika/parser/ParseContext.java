package org.apache.tika.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings and helpers for one parse, one object per class.
 */
public class ParseContext {

    private final Map<Class<?>, Object> objects = new HashMap<>();

    public <T> void set(Class<T> key, T object) {
        objects.put(key, object);
    }

    /**
     * @return the object set for the class, or null when none is
     */
    public <T> T get(Class<T> key) {
        return key.cast(objects.get(key));
    }
}
