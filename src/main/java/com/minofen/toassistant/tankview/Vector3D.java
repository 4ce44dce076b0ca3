/*
 * A mutable triple of float coordinates.
 */
package com.minofen.toassistant.tankview;

class Vector3D {
    float x;
    float y;
    float z;

    Vector3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
