package com.minofen.toassistant.tankview;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.text.TextUtils;
import android.view.TextureView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Shows a tank on a transparent TextureView. Rendering starts only once both a loaded tank and a
 * surface exist, whichever arrives last.
 */
public class Tank3DView extends TextureView implements TextureView.SurfaceTextureListener {

    /** Идентификатор корпуса */
    private String hullId = "";
    /** Идентификатор башни */
    private String turretId = "";
    /** Идентификатор окраски */
    private String coloringId = "";

    private TankParts tank;
    /** Загрузчик последней заданной модели */
    private TankLoader loader;

    /** Рендерер */
    private TankRenderer renderer;
    /** Поверхность для рисования */
    private SurfaceTexture surface;
    /** Ширина поверхности */
    private int width;
    /** Высота поверхности */
    private int height;

    public Tank3DView(Context context) {
        super(context);
        setOpaque(false);
        setSurfaceTextureListener(this);
    }

    /**
     * Задаёт модель для отображения.
     * @param hullId идентификатор корпуса
     * @param turretId идентификатор башни
     * @param coloringId идентификатор окраски
     */
    public synchronized void setModel(String hullId, String turretId, String coloringId) {
        // Unchanged ids, nulls included, do nothing. Otherwise a start event goes to React Native,
        // the previous loader is interrupted and a new loader thread starts. Synchronized with
        // showTank, so the interrupt comes before or after it, never while it stops a renderer.
        if (isDiffersFromCurrent(hullId, turretId, coloringId)) {
            this.hullId = hullId;
            this.turretId = turretId;
            this.coloringId = coloringId;
            sendEventToReactNative("topLoadingStart");
            if (loader != null) {
                loader.interrupt();
            }
            loader = new TankLoader(this, hullId, turretId, coloringId);
            loader.start();
        }
    }

    /**
     * Проверяет, отличается ли модель от текущей.
     * @param hullId идентификатор корпуса
     * @param turretId идентификатор башни
     * @param coloringId идентификатор окраски
     * @return true, если отличается от текущей
     */
    private boolean isDiffersFromCurrent(String hullId, String turretId, String coloringId) {
        return !(TextUtils.equals(this.hullId, hullId) && TextUtils.equals(this.turretId, turretId)
                && TextUtils.equals(this.coloringId, coloringId));
    }

    /**
     * Отображает танк.
     * @param tank данные, описывающие танк
     */
    public synchronized void showTank(TankParts tank) {
        // Called from the loader thread. Synchronized with setModel and the surface callbacks, so it
        // and onSurfaceTextureAvailable cannot both start a renderer for the same tank. A loader
        // interrupted by a newer model shows nothing.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        sendEventToReactNative("topLoadingFinish");
        if (renderer != null) {
            renderer.stopRendering();
        }
        if (surface != null) {
            renderer = new TankRenderer(tank, surface, width, height);
            renderer.start();
        }
        this.tank = tank;
    }

    @Override
    synchronized public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        this.width = width;
        // A zero height becomes 1, so the renderer never receives zero.
        this.height = height != 0 ? height : 1;
        if (tank != null) {
            renderer = new TankRenderer(tank, surfaceTexture, width, this.height);
            renderer.start();
        }
        surface = surfaceTexture;
    }

    @Override
    synchronized public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (renderer != null) {
            renderer.stopRendering();
        }
        renderer = null;
        surface = null;
        // The renderer has stopped, so TextureView may release the SurfaceTexture itself.
        return true;
    }

    @Override
    synchronized public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        this.width = width;
        this.height = height != 0 ? height : 1;
        if (renderer != null) {
            renderer.resize(width, this.height);
        }
        // Скрываем вью
        setAlpha(0);
        // After a resize, three updates pass while hidden; the fourth sets alpha back to 1.
        redrawsAfterResize = 0;
    }

    /** Количество вызовов перерисовки поверхности, пока вью скрыта */
    private int redrawsAfterResize = 0;

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // Делаем пару перерисовок со скрытым вью, затем отображаем его. Это позволяет избежать мигания.
        if (redrawsAfterResize < 3) {
            redrawsAfterResize++;
            return;
        }
        setAlpha(1);
    }

    /**
     * The context must be a ReactContext, which the manager provides. Sends an empty event map.
     */
    private void sendEventToReactNative(String eventName) {
        WritableMap event = Arguments.createMap();
        ReactContext reactContext = (ReactContext) getContext();
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), eventName, event);
    }

}
