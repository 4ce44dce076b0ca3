/*
 * Registers Tank3DView with React Native under a component name and forwards the model prop's
 * hull, turret and coloring strings to the view, which then loads and shows the tank.
 */
package com.minofen.toassistant.tankview;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Используется для добавления свойств в React-Native компонент.
 */
public class Tank3DViewManager extends SimpleViewManager<Tank3DView> {

    public static final String PROP_MODEL = "model";
    public static final String REACT_CLASS = "RCTTank3DView";

    /**
     * JavaScript looks up this native component by the name returned here.
     */
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected Tank3DView createViewInstance(ThemedReactContext reactContext) {
        return new Tank3DView(reactContext);
    }

    @SuppressWarnings("unused")
    @ReactProp(name = PROP_MODEL)
    public void setModel(Tank3DView view, ReadableMap model) {
        // A null model map leaves the view's current model unchanged.
        if (model != null) {
            view.setModel(model.getString("hull"), model.getString("turret"), model.getString("coloring"));
        }
    }


}
