/*
 * Holds a built mesh: name, flat vertex, UV and index arrays, and a position offset.
 */
package com.minofen.toassistant.tankview;

class Object3D {
    String name;
    float[] vertices;
    float[] uvs;
    short[] faces;
    float x;
    float y;
    float z;

    Object3D(String name) {
        this.name = name;
    }
}
