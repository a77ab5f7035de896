/* Stand-in for React Native's ReadableMap (its Android artifact cannot run here): a read-only view of a key/value map passed between Java and JavaScript. */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * React Native's ReadableMap also has hasKey, getDouble, getArray and getType.
 */
public interface ReadableMap {

    /** Returns the string under {@code name}, or null when missing. */
    String getString(String name);

    /** Returns the boolean under {@code name}; throws when missing. */
    boolean getBoolean(String name);

    /** Returns the int under {@code name}; throws when missing. */
    int getInt(String name);

    /** Returns the map under {@code name}, or null when missing. */
    ReadableMap getMap(String name);

    /** Returns a copy; nested maps become HashMaps too. */
    HashMap<String, Object> toHashMap();
}
