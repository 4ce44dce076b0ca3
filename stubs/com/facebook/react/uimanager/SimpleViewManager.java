/* Stand-in for React Native, which can't run here: only what this project and its README example call. */
package com.facebook.react.uimanager;

import android.view.View;

public abstract class SimpleViewManager<T extends View> extends ViewManager<T> {
}
