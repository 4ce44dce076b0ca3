/*
 * Plain holder handed to TankRenderer: a null or vertex-less mesh is skipped, and a null bitmap
 * leaves its texture empty.
 */
package com.minofen.toassistant.tankview;

import android.graphics.Bitmap;

/**
 * A loaded tank: both meshes, the paint, and each part's details, details alpha and lightmap.
 */
class TankParts {
    Object3D hull;
    Object3D turret;
    Bitmap coloring;
    Bitmap hullDetails;
    Bitmap hullAlpha;
    Bitmap hullLightmap;
    Bitmap turretDetails;
    Bitmap turretAlpha;
    Bitmap turretLightmap;
}
