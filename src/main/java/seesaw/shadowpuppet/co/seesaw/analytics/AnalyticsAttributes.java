/*
 * Holds analytics attribute values keyed by name in a ConcurrentHashMap. Both put overloads skip
 * any entry whose key or value fails their checks, rather than storing it or throwing.
 */
package seesaw.shadowpuppet.co.seesaw.analytics;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class AnalyticsAttributes {

    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    public Object getAttribute(Object k) {
        return attributes.get(k);
    }

    /**
     * Returns the map's live key view, so puts made later can show up during iteration.
     */
    public Set getKeys() {
        return attributes.keySet();
    }

    /**
     * An absent key reads as an empty string, never as null.
     */
    public String getValueAsString(Object k) {
        Object value = getAttribute(k);
        if (value != null) {
            return String.valueOf(value);

        } else {
            return "";
        }
    }

    public int size() {
        return attributes.size();
    }

    public void put(String k, String v)
    {
        if (StringUtils.isNotEmpty(k) && StringUtils.isNotEmpty(v)) {
            attributes.put(k, v);
        }
    }

    public void put(String k, Number v)
    {
        if (StringUtils.isNotEmpty(k) && v != null) {
            attributes.put(k, v);
        }
    }
}
