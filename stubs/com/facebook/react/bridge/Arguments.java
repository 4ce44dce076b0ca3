/* Stand-in for React Native, which can't run here: only what this project and its README example call. */
package com.facebook.react.bridge;

import java.util.HashMap;

/**
 * Holds only strings in a plain HashMap, unlike React Native's native-backed map.
 */
public class Arguments {

    /** A map of strings by key, as JS sends and receives it. */
    public static WritableMap createMap() {
        final HashMap<String, String> values = new HashMap<String, String>();
        return new WritableMap() {
            @Override
            public void putString(String key, String value) {
                values.put(key, value);
            }

            @Override
            public String getString(String name) {
                return values.get(name);
            }
        };
    }
}
