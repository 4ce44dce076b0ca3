/*
 * Stands in for React Native as the host of Tank3DView under Robolectric. It gets the manager from
 * Tank3DViewPackage, makes a view with a chosen tag, sets props by reflection on @ReactProp
 * methods, and records events that reach the RCTEventEmitter. The view, loader and renderer tests
 * reuse these helpers. show loads a real model named by system properties, waits for it to finish,
 * then drives the TextureView callbacks.
 */
package com.minofen.toassistant.tankview;

import android.content.Context;
import android.graphics.SurfaceTexture;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/**
 * The README's example. It plays React Native's part under Robolectric: shows the model given by
 * -Dhull, -Dturret and -Dcoloring (URL prefixes) and prints the events that JS gets. `mvn test`
 * leaves it out by its name; run it with -Dtest=Tank3DViewExample.
 */
@RunWith(RobolectricTestRunner.class)
public class Tank3DViewExample {

    /** JS's side: prints each event and keeps it as "name tag". */
    final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Events arrive from other threads while awaitEvent polls, which the copy-on-write list
     * allows.
     */
    final RCTEventEmitter js = new RCTEventEmitter() {
        @Override
        public void receiveEvent(int targetTag, String eventName, WritableMap event) {
            System.out.println("JS got " + eventName + " from view " + targetTag);
            events.add(eventName + " " + targetTag);
        }
    };
    ViewManager<?> manager;
    Tank3DView view;

    /** As React Native does: the manager that JS names, from the app's package, makes the view. */
    void createView(int reactTag) {
        Context app = RuntimeEnvironment.getApplication();
        ReactApplicationContext reactContext = new ReactApplicationContext(app, js);
        // Keeps the last manager named RCTTank3DView; if none matches, the previous manager, or
        // null on the first call, is used.
        for (ViewManager<?> candidate : new Tank3DViewPackage().createViewManagers(reactContext)) {
            if (candidate.getName().equals("RCTTank3DView")) {
                manager = candidate;
            }
        }
        view = (Tank3DView) manager.createView(reactTag, new ThemedReactContext(reactContext, app));
    }

    /** Sets a prop by its @ReactProp name, as React Native does. */
    void setProp(String name, Object value) throws Exception {
        for (Method method : manager.getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop != null && prop.name().equals(name)) {
                // Invokes every setter with that prop name, passing the view and the value; an
                // unknown name does nothing.
                method.invoke(manager, view, value);
            }
        }
    }

    static WritableMap model(String hull, String turret, String coloring) {
        WritableMap model = Arguments.createMap();
        model.putString("hull", hull);
        model.putString("turret", turret);
        model.putString("coloring", coloring);
        return model;
    }

    /** Waits up to 20 s for an event; true when it came. */
    boolean awaitEvent(String event) throws InterruptedException {
        // 200 checks 100 ms apart give the 20 s; the last contains call catches an event that
        // arrives during the final sleep.
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            Thread.sleep(100);
        }
        return events.contains(event);
    }

    @Test
    public void show() throws Exception {
        String hull = System.getProperty("hull");
        String turret = System.getProperty("turret");
        String coloring = System.getProperty("coloring");
        assertTrue("give -Dhull=URL -Dturret=URL -Dcoloring=URL", hull != null && turret != null && coloring != null);
        createView(1);
        setProp(Tank3DViewManager.PROP_MODEL, model(hull, turret, coloring));
        assertTrue("no topLoadingFinish: the model did not load", awaitEvent("topLoadingFinish 1"));

        // What Android does for a TextureView on screen.
        SurfaceTexture surface = new SurfaceTexture(0);
        view.onSurfaceTextureAvailable(surface, 640, 480);
        // The resize follows creation, and the half second lets the renderer draw some frames
        // before the surface goes away.
        view.onSurfaceTextureSizeChanged(surface, 800, 600);
        Thread.sleep(500);
        view.onSurfaceTextureDestroyed(surface);
        // Released only after onSurfaceTextureDestroyed, which ends the renderer that was drawing
        // on it.
        surface.release();
        System.out.println("Shown, resized and taken off screen.");
    }
}
