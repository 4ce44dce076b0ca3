/*
 * Builds 3DS bytes for the parser and loader tests. Every helper returns a byte array, and chunk
 * wraps its concatenated children in an id and a size, so mesh and entry are just nested chunk
 * calls.
 */
package com.minofen.toassistant.tankview;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writes 3DS data for the tests: a chunk is a 2-byte id and a 4-byte size that counts the 6-byte
 * header, then its data, all little-endian.
 */
class Chunks {

    static byte[] chunk(int id, byte[]... parts) {
        byte[] data = concat(parts);
        // E.g. 12 data bytes give a size of 18.
        return concat(shorts(id), ints(6 + data.length), data);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] name(String name) {
        // The zero byte ends the name; the bytes use the platform's default charset.
        return (name + "\0").getBytes();
    }

    static byte[] shorts(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            // Cut to 16 bits, so -1 is written as 0xFFFF.
            buffer.putShort((short) value);
        }
        return buffer.array();
    }

    static byte[] ints(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    static byte[] floats(float... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (float value : values) {
            buffer.putFloat(value);
        }
        return buffer.array();
    }

    /** An object chunk with a mesh: vertices, then faces (index triples). */
    static byte[] mesh(String name, float[] vertices, int... faces) {
        byte[] faceRecords = new byte[0];
        // Expects a multiple of three; each face record is three indices and a fourth short of 0.
        for (int i = 0; i < faces.length; i += 3) {
            faceRecords = concat(faceRecords, shorts(faces[i], faces[i + 1], faces[i + 2], 0));
        }
        // Vertex and face counts are written as shorts ahead of their data.
        return chunk(0x4000, name(name), chunk(0x4100,
                chunk(0x4110, shorts(vertices.length / 3), floats(vertices)),
                chunk(0x4120, shorts(faces.length / 3), faceRecords)));
    }

    /** A keyframer entry: name and parent index, then its position. */
    static byte[] entry(String name, int parent, float x, float y, float z) {
        // The three shorts are two zeros and then the parent; 20 zero bytes come before the three
        // position floats.
        return chunk(0xb002,
                chunk(0xb010, name(name), shorts(0, 0, parent)),
                chunk(0xb020, new byte[20], floats(x, y, z)));
    }
}
