// Stand-in for Fabric's com.crashlytics.android.answers.CustomEvent: an event name with
// string attributes.
package com.crashlytics.android.answers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps every attribute unchanged, with no limit on how many there are or how long they are,
 * unlike Fabric's class, which enforces both.
 */
public class CustomEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public CustomEvent(String name) {
        this.name = name;
    }

    /** Adds (or replaces) an attribute. */
    public CustomEvent a(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
