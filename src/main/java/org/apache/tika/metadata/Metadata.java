package org.apache.tika.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document's metadata: names, in the order first set, each with one or more values.
 */
public class Metadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, List<String>> values = new LinkedHashMap<>();

    /**
     * @return the first value of the name, or null
     */
    public String get(String name) {
        List<String> list = values.get(name);
        return list == null ? null : list.get(0);
    }

    public String[] getValues(String name) {
        return values.getOrDefault(name, List.of()).toArray(new String[0]);
    }

    public String[] names() {
        return values.keySet().toArray(new String[0]);
    }

    /**
     * Replaces any values of the name.
     */
    public void set(String name, String value) {
        values.put(name, new ArrayList<>(List.of(value)));
    }

    public void add(String name, String value) {
        values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
}
