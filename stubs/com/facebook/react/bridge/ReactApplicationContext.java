/* Stand-in for React Native, which can't run here: only what this project and its README example call. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {

    /**
     * Takes the JS side directly; React Native's constructor takes only a Context.
     */
    public ReactApplicationContext(Context base, Object jsModule) {
        super(base, jsModule);
    }
}
