/*
 * Checks Tank3DView's renderer lifecycle through the Example host. A renderer thread runs only
 * while both a tank and a surface exist, a new tank replaces the running renderer, and after a
 * resize the view stays transparent for three surface updates.
 */
package com.minofen.toassistant.tankview;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Tank3DViewTest {

    private final Tank3DViewExample host = new Tank3DViewExample();
    private final SurfaceTexture surface = new SurfaceTexture(0);

    @Before
    public void createView() {
        host.createView(3);
    }

    private static TankParts tank() {
        TankParts tank = new TankParts();
        tank.hull = new Object3D("hull");
        tank.hull.vertices = new float[]{0, 0, 0, 1, 0, 0, 0, 1, 1};
        tank.hull.faces = new short[]{0, 1, 2};
        // One 2 by 2 bitmap serves as all four images; the turret and its images stay null, so
        // only the hull is drawn.
        tank.coloring = tank.hullDetails = tank.hullAlpha = tank.hullLightmap =
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        return tank;
    }

    /**
     * Counts the live TankRenderer threads among all threads in the process.
     */
    private static List<TankRenderer> runningRenderers() {
        List<TankRenderer> renderers = new ArrayList<TankRenderer>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TankRenderer && thread.isAlive()) {
                renderers.add((TankRenderer) thread);
            }
        }
        return renderers;
    }

    @Test
    public void rendersWhileBothTankAndSurfaceExist() throws Exception {
        host.view.showTank(tank());
        // A tank alone starts no renderer until a surface is available.
        assertTrue(runningRenderers().isEmpty());
        host.view.onSurfaceTextureAvailable(surface, 64, 48);
        List<TankRenderer> first = runningRenderers();
        assertEquals(1, first.size());
        Thread.sleep(100);

        host.view.showTank(tank());
        // Checked right after showTank returns, so the old renderer must already be stopped and
        // joined inside that call.
        assertFalse(first.get(0).isAlive());
        assertEquals(1, runningRenderers().size());

        host.view.onSurfaceTextureDestroyed(surface);
        assertTrue(runningRenderers().isEmpty());
    }

    @Test
    public void staysHiddenForThreeUpdatesAfterResize() {
        host.view.onSurfaceTextureSizeChanged(surface, 80, 60);
        // Alpha is still 0 before each of the first three updates and after the third; the fourth
        // makes it 1.
        for (int i = 0; i < 3; i++) {
            assertEquals(0, host.view.getAlpha(), 0);
            host.view.onSurfaceTextureUpdated(surface);
        }
        assertEquals(0, host.view.getAlpha(), 0);
        host.view.onSurfaceTextureUpdated(surface);
        assertEquals(1, host.view.getAlpha(), 0);
    }
}
