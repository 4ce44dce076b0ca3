/*
 * Holds one parsed animation node: name, parent index, position, pivot and built object.
 */
package com.minofen.toassistant.tankview;

class AnimationData {
    int parentIndex;
    String objectName;
    Vector3D position;
    Vector3D pivot;
    Object3D object;
}
