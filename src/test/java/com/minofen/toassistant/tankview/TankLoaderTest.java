/*
 * Runs the loader end to end on file URLs: each part is a folder with object.3ds and four JPEGs,
 * and the model prop is set through the Example host. Tests wait for an event or join every
 * TankLoader thread, then read the shown tank from Tank3DView's tank field by reflection and check
 * the cached copies in the app's files directory. They cover placing the turret on the hull's
 * mount, a stale load that ends late, and repeated, null and failing models.
 */
package com.minofen.toassistant.tankview;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import static com.minofen.toassistant.tankview.Chunks.chunk;
import static com.minofen.toassistant.tankview.Chunks.entry;
import static com.minofen.toassistant.tankview.Chunks.mesh;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TankLoaderTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Tank3DViewExample host = new Tank3DViewExample();

    /** Writes the files of one part: its model and four small JPEGs, image.tnk among them. Returns its URL prefix. */
    private String part(String name, byte[] model) throws IOException {
        File dir = folder.newFolder(name);
        Files.write(new File(dir, "object.3ds").toPath(), model);
        for (String image : new String[]{"details.jpg", "details_alpha.jpg", "lightmap.jpg", "image.tnk"}) {
            try (OutputStream out = new FileOutputStream(new File(dir, image))) {
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The folder exists, so its URI ends in a slash, and prefix plus a file name points inside
        // it.
        return dir.toURI().toString();
    }

    /** Where TankLoader keeps a downloaded file. */
    private File cached(String url) {
        // '.', ':' and '/' all become '_', so file:/x/y.3ds maps to file__x_y_3ds.
        return new File(host.view.getContext().getFilesDir(), url.replaceAll("[.:/]", "_"));
    }

    private TankParts shown() throws Exception {
        Field shown = Tank3DView.class.getDeclaredField("tank");
        shown.setAccessible(true);
        return (TankParts) shown.get(host.view);
    }

    private static void awaitLoaders() throws InterruptedException {
        // Joins each loader alive at this moment; one started afterwards is not waited for.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof TankLoader) {
                thread.join();
            }
        }
    }

    @Test
    public void loadsTheModelAndPlacesTheTurretOnTheMount() throws Exception {
        String hull = part("hull", chunk(0x4d4d,
                chunk(0x3d3d, mesh("hull", new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, 0, 1, 2)),
                chunk(0xb000, entry("hull", -1, 0, 0, 0), entry("mount", 0, 1, 2, 3))));
        String turret = part("turret", chunk(0x4d4d,
                chunk(0x3d3d, mesh("turret", new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, 0, 1, 2))));
        host.createView(5);
        // The hull folder also serves as the coloring, so image.tnk is fetched from it.
        host.setProp("model", Tank3DViewExample.model(hull, turret, hull));

        assertTrue(host.awaitEvent("topLoadingFinish 5"));
        assertEquals(Arrays.asList("topLoadingStart 5", "topLoadingFinish 5"), host.events);
        for (String prefix : new String[]{hull, turret}) {
            for (String file : new String[]{"object.3ds", "details.jpg", "details_alpha.jpg", "lightmap.jpg"}) {
                assertTrue(cached(prefix + file).exists());
            }
        }
        assertTrue(cached(hull + "image.tnk").exists());
        // Each turret vertex is moved by the mount's (1, 2, 3): (1, 0, 0) becomes (2, 2, 3).
        assertArrayEquals(new float[]{1, 2, 3, 2, 2, 3, 1, 3, 3}, shown().turret.vertices, 0);
    }

    @Test
    public void aLoadThatEndsAfterANewerOneIsNotShown() throws Exception {
        byte[] olderHull = chunk(0x4d4d, chunk(0x3d3d, mesh("hull", new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0}, 0, 1, 2)));
        String older = part("older", olderHull);
        String newer = part("newer", chunk(0x4d4d,
                chunk(0x3d3d, mesh("hull", new float[]{0, 0, 0, 2, 0, 0, 0, 2, 0}, 0, 1, 2))));
        // The older hull comes through a pipe, so its download ends only when the test writes it.
        File pipe = new File(folder.getRoot(), "older/object.3ds");
        // The regular file is removed so that mkfifo can create the pipe in its place; this needs
        // a system that has mkfifo.
        assertTrue(pipe.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.createView(7);
        host.setProp("model", Tank3DViewExample.model(older, newer, newer));
        // Replaces the first model while the older hull is still blocked on the pipe.
        host.setProp("model", Tank3DViewExample.model(newer, newer, newer));
        assertTrue(host.awaitEvent("topLoadingFinish 7"));
        // Unblocks the older download only after the newer load has finished.
        Files.write(pipe.toPath(), olderHull);
        awaitLoaders();

        // Only the newer load reports its finish; the late one sends nothing.
        assertEquals(Arrays.asList("topLoadingStart 7", "topLoadingStart 7", "topLoadingFinish 7"), host.events);
        // Index 3 is the second vertex's x, which is 2 only in the newer hull.
        assertEquals(2, shown().hull.vertices[3], 0);
    }

    @Test
    public void unchangedNullAndFailedModelsSendNoMoreEvents() throws Exception {
        String missing = folder.getRoot().toURI() + "missing/";
        host.createView(6);
        // The missing folder makes every download fail.
        host.setProp("model", Tank3DViewExample.model(missing, missing, missing));
        awaitLoaders();
        host.setProp("model", Tank3DViewExample.model(missing, missing, missing));
        host.setProp("model", null);
        host.setProp("model", Tank3DViewExample.model(null, missing, missing));
        host.setProp("model", Tank3DViewExample.model(null, missing, missing));
        awaitLoaders();

        // Two starts and no finish: the failed loads send nothing more, repeating an unchanged
        // model sends nothing, and a failed download leaves no cached file.
        assertEquals(Arrays.asList("topLoadingStart 6", "topLoadingStart 6"), host.events);
        assertFalse(cached(missing + "object.3ds").exists());
    }
}
