/* Stand-in for React Native, which can't run here: only what this project and its README example call. */
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
