/* Stand-in for React Native's WritableMap (its Android artifact cannot run here): a map that values can be put into. */
package com.facebook.react.bridge;

/**
 * Lacks React Native's putArray and merge methods.
 */
public interface WritableMap extends ReadableMap {

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putMap(String key, ReadableMap value);

    void putNull(String key);
}
