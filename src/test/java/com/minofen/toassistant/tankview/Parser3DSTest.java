/*
 * Tests Parser3DS on files built with Chunks. parse wraps the bytes and returns the parser, whose
 * objects list and the parents list at the same indices are then checked. The cases cover
 * keyframer order, parents and local vertices, a scene without a keyframer, and chunk sizes that
 * are too small or run past their parent.
 */
package com.minofen.toassistant.tankview;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static com.minofen.toassistant.tankview.Chunks.chunk;
import static com.minofen.toassistant.tankview.Chunks.concat;
import static com.minofen.toassistant.tankview.Chunks.entry;
import static com.minofen.toassistant.tankview.Chunks.floats;
import static com.minofen.toassistant.tankview.Chunks.mesh;
import static com.minofen.toassistant.tankview.Chunks.name;
import static com.minofen.toassistant.tankview.Chunks.shorts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class Parser3DSTest {

    private static Parser3DS parse(byte[] file) {
        Parser3DS parser = new Parser3DS();
        parser.parse(ByteBuffer.wrap(file));
        return parser;
    }

    private static String names(Parser3DS parser) {
        StringBuilder names = new StringBuilder();
        // Joins object names with single spaces, in list order.
        for (Object3D object : parser.objects) {
            names.append(object.name).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void keyframerGivesEntriesInOrderWithParentsAndLocalVertices() {
        // The transform is a rotation by 90 degrees about Z, a scale of 2 and a move by (1, 2, 3),
        // stored column by column.
        byte[] hull = chunk(0x4000, name("hull"), chunk(0x4100,
                chunk(0x4110, shorts(3), floats(3, 4, 5, 1, 2, 3, 1, 2, 5)),
                chunk(0x4140, shorts(3), floats(0, 0.25f, 1, 0, 0, 1)),
                chunk(0x4120, shorts(2), shorts(0, 1, 2, 0, 0, 1, 3, 0)),
                chunk(0x4160, floats(0, 2, 0, -2, 0, 0, 0, 0, 2, 1, 2, 3))));
        // Three entries: the hull with no parent and an extra chunk of three 0.5 values, a second
        // hull whose parent is entry 0, and a mount whose parent 5 names no entry.
        byte[] keyframer = chunk(0xb000,
                chunk(0xb002, chunk(0xb010, name("hull"), shorts(0, 0, -1)),
                        chunk(0xb013, floats(0.5f, 0.5f, 0.5f)),
                        chunk(0xb020, new byte[20], floats(7, 8, 9))),
                entry("hull", 0, 0, 0, 0),
                entry("mount", 5, 1, 2, 3));
        Parser3DS parser = parse(chunk(0x4d4d, chunk(0x3d3d, hull), keyframer));

        // The repeated name gets a numeric suffix, and the mount, which has no mesh, still becomes
        // an object.
        assertEquals("hull hull1 mount", names(parser));
        assertNull(parser.parents.get(0));
        assertSame(parser.objects.get(0), parser.parents.get(1));
        assertNull(parser.parents.get(2));

        Object3D first = parser.objects.get(0);
        // Vertex (3, 4, 5) less the move is (2, 2, 2); undoing the rotation and scale gives (1,
        // -1, 1), and subtracting the 0.5 values gives (0.5, -1.5, 0.5).
        assertArrayEquals(new float[]{0.5f, -1.5f, 0.5f, -0.5f, -0.5f, -0.5f, -0.5f, -0.5f, 0.5f}, first.vertices, 1e-6f);
        // The placement is the first entry's three position floats.
        assertArrayEquals(new float[]{7, 8, 9}, new float[]{first.x, first.y, first.z}, 0);
        // Each v becomes 1 - v, so 0.25 becomes 0.75, 0 becomes 1 and 1 becomes 0.
        assertArrayEquals(new float[]{0, 0.75f, 1, 1, 0, 0}, first.uvs, 0);
        // The second face names vertex 3 of only three vertices and is left out.
        assertArrayEquals(new short[]{0, 1, 2}, first.faces);
        // The copy has its own, once inverted, matrix and no pivot.
        assertArrayEquals(new float[]{1, -1, 1}, Arrays.copyOf(parser.objects.get(1).vertices, 3), 1e-6f);
        Object3D mount = parser.objects.get(2);
        assertNull(mount.vertices);
        assertArrayEquals(new float[]{1, 2, 3}, new float[]{mount.x, mount.y, mount.z}, 0);

        // Matches "HUL" to the first hull, ignoring case and without needing the whole name; a
        // name absent from the scene gives null.
        assertSame(first, parser.getObjectByName("HUL"));
        assertNull(parser.getObjectByName("turret"));
    }

    @Test
    public void withoutKeyframerEveryMeshKeepsItsVerticesAndNoParent() {
        // The light has no mesh chunk and is not kept, since no keyframer lists it.
        byte[] scene = chunk(0x3d3d,
                mesh("a", new float[]{1, 2, 3}, 0, 0, 0),
                chunk(0x4000, name("light")));
        Parser3DS parser = parse(chunk(0x4d4d, scene));

        assertEquals("a", names(parser));
        assertNull(parser.parents.get(0));
        assertArrayEquals(new float[]{1, 2, 3}, parser.objects.get(0).vertices, 0);
        // With no UV chunk, uvs stays null.
        assertNull(parser.objects.get(0).uvs);
    }

    @Test
    public void chunksOutOfBoundsEndTheWalk() {
        byte[] a = chunk(0x3d3d, mesh("a", new float[]{1, 2, 3}, 0, 0, 0));
        byte[] b = chunk(0x3d3d, mesh("b", new float[]{1, 2, 3}, 0, 0, 0));
        // One header has a size of 3, below the 6-byte header, and the other a size past its
        // parent; either one ends the walk, so b is never reached.
        byte[] tooSmall = concat(shorts(0x1234), Chunks.ints(3));
        byte[] pastParent = concat(shorts(0x1234), Chunks.ints(1000));

        assertEquals("a", names(parse(chunk(0x4d4d, a, tooSmall, b))));
        assertEquals("a", names(parse(chunk(0x4d4d, a, pastParent, b))));

        Parser3DS parser = parse(chunk(0x4d4d, a));
        // Parsing again drops the earlier results, and five bytes, short of one header, give
        // nothing.
        parser.parse(ByteBuffer.wrap(new byte[5]));
        assertTrue(parser.objects.isEmpty());
        assertTrue(parser.parents.isEmpty());
    }
}
