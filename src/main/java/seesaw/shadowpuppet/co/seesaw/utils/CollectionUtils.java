/*
 * Null-safe emptiness checks: a null collection counts as empty, so isNotNullAndNotEmpty returns
 * false for it.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isNotNullAndNotEmpty(Collection collection) {
        return !isNullOrEmpty(collection);
    }

    public static boolean isNullOrEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
