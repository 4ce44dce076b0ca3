/* Stand-in for React Native, which can't run here: only what this project and its README example call. */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactContext extends ContextWrapper {

    /** JS's side, as the host hands it in. */
    private final Object jsModule;

    public ReactContext(Context base, Object jsModule) {
        super(base);
        this.jsModule = jsModule;
    }

    /**
     * Casts one stored object; React Native returns a per-interface proxy.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(jsModule);
    }
}
