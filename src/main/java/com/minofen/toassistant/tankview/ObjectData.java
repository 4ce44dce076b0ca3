/*
 * Collects one mesh's raw vertex, UV and face lists and its 3x4 matrix while parsing, before an
 * Object3D is built from them.
 */
package com.minofen.toassistant.tankview;

import java.util.List;

class ObjectData {
    List<Float> vertices;
    List<Float> uvs;
    List<Short> faces;
    String name;
    float m00, m10, m20;
    float m01, m11, m21;
    float m02, m12, m22;
    float m03, m13, m23;
}
