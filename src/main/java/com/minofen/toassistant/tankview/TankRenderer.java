/*
 * Renders one TankParts on a dedicated thread. run measures the box around both parts, creates an
 * EGL context on the SurfaceTexture, builds the shader program and uploads every texture, then
 * draws hull and turret and swaps buffers until rendering is cleared. During the loop, resize is
 * the only call from other threads: it writes the size under this object's lock and sets
 * sizeChanged, which updateCamera consumes at the start of a frame. stopRendering joins the
 * thread, so EGL is released before it returns. Every GL call must stay on this thread, because
 * the context is current only here.
 */
package com.minofen.toassistant.tankview;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a tank with OpenGL ES 2 on a SurfaceTexture, on its own thread, about 60 frames a second
 * until stopRendering. The camera is fixed and sees both parts whole. Bitmaps are uploaded, not
 * recycled, and the SurfaceTexture is left to its owner.
 */
class TankRenderer extends Thread {

    /** Длительность кадра, мс */
    private static final long FRAME_MILLIS = 16;
    /** Вертикальный угол обзора камеры, градусы */
    private static final float FIELD_OF_VIEW = 45;
    /** Направление от центра танка к камере: сбоку (X), спереди (Y) и сверху (Z, вверх в 3DS) */
    private static final float[] VIEW_DIRECTION = {0.5f, 1f, 0.6f};

    /** The colour is the coloring mixed towards the details by the details alpha, times the lightmap. */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n"
            + "attribute vec3 aPosition;\n"
            + "attribute vec2 aUv;\n"
            + "varying vec2 vUv;\n"
            + "void main() {\n"
            + "    vUv = aUv;\n"
            + "    gl_Position = uMatrix * vec4(aPosition, 1.0);\n"
            + "}\n";
    /**
     * Output alpha is always 1, so drawn pixels are opaque while cleared pixels keep alpha 0.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uColoring;\n"
            + "uniform sampler2D uDetails;\n"
            + "uniform sampler2D uAlpha;\n"
            + "uniform sampler2D uLightmap;\n"
            + "varying vec2 vUv;\n"
            + "void main() {\n"
            + "    vec3 coloring = texture2D(uColoring, vUv).rgb;\n"
            + "    vec3 details = texture2D(uDetails, vUv).rgb;\n"
            + "    vec3 color = mix(coloring, details, texture2D(uAlpha, vUv).r);\n"
            + "    gl_FragColor = vec4(color * texture2D(uLightmap, vUv).rgb, 1.0);\n"
            + "}\n";

    private final TankParts tank;
    private final SurfaceTexture surface;
    /** Размер поверхности; меняется из другого потока, поэтому под синхронизацией */
    private int width;
    private int height;
    /**
     * Starts true so the first frame sets the viewport and camera; guarded by the same lock as
     * width and height.
     */
    private boolean sizeChanged = true;
    /**
     * Volatile so the loop sees stopRendering's write without locking; it is cleared once and
     * never set again.
     */
    private volatile boolean rendering = true;

    /** Центр и радиус сферы вокруг обеих частей танка */
    private final float[] center = new float[3];
    /**
     * Half the box diagonal, at least 1e-3, or 1 when nothing is drawn; set by measure before the
     * first camera update.
     */
    private float radius;

    /**
     * Created in setUpEgl and released in releaseEgl, both on the renderer thread.
     */
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface eglSurface;

    /**
     * Looked up once after linking and shared by both Parts, as there is a single program.
     */
    private int aPosition;
    private int aUv;
    private int uMatrix;
    /**
     * Rebuilt only when the size changes; each Part translates it into matrix, which both share
     * because they draw one after another on this thread.
     */
    private final float[] viewProjection = new float[16];
    private final float[] matrix = new float[16];

    /**
     * Only stores its arguments; the caller must start the thread, and all GL work waits for run.
     */
    TankRenderer(TankParts tank, SurfaceTexture surface, int width, int height) {
        this.tank = tank;
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    /**
     * Takes effect from the next frame.
     */
    synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
        sizeChanged = true;
    }

    /**
     * Ends the loop and returns once the thread has released its EGL surface and context, so the
     * same SurfaceTexture can go to the next renderer.
     */
    void stopRendering() {
        rendering = false;
        try {
            // The loop is not interrupted, so this waits for the current frame and its sleep, up
            // to about one frame, and then for releaseEgl.
            join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; if join was cut short, the renderer may still be
            // running when this returns.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void run() {
        // Needs no GL, but must come before the first updateCamera, which derives the distance
        // from center and radius.
        measure();
        setUpEgl();
        setUpProgram();
        // Uploaded once and shared by both parts as texture unit 0.
        int coloring = loadTexture(tank.coloring);
        Part hull = new Part(tank.hull, coloring, tank.hullDetails, tank.hullAlpha, tank.hullLightmap);
        Part turret = new Part(tank.turret, coloring, tank.turretDetails, tank.turretAlpha, tank.turretLightmap);
        // A transparent clear, so only the tank covers what lies behind the view.
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        while (rendering) {
            long frameStart = System.currentTimeMillis();
            updateCamera();
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            hull.draw();
            turret.draw();
            EGL14.eglSwapBuffers(display, eglSurface);
            // A frame that took 5 ms sleeps 11 ms; one that took 16 ms or more doesn't sleep at
            // all.
            long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    // Only stopRendering ends the loop.
                }
            }
        }
        // Reached only after rendering turns false, and done here because the context is current
        // on this thread.
        releaseEgl();
    }

    /**
     * A window surface on the SurfaceTexture: RGBA 8888 with alpha, as the view is not opaque, a
     * depth buffer and an ES 2 context.
     */
    private void setUpEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the EGL major and minor version into the two slots of version.
        EGL14.eglInitialize(display, version, 0, version, 1);
        int[] configAttributes = {
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for at most one config; the context and the window surface both use it.
        EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
        // Every later GL call in run relies on this context being current on this thread.
        EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);
    }

    private void releaseEgl() {
        // Unbinds before destroying, so the surface and context are freed at once rather than
        // deferred while current, which lets the SurfaceTexture take another window surface.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }

    private void setUpProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // The program stays in use for the thread's life, so the sampler units set here and the
        // matrix set in draw apply to every frame.
        GLES20.glUseProgram(program);
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aUv = GLES20.glGetAttribLocation(program, "aUv");
        uMatrix = GLES20.glGetUniformLocation(program, "uMatrix");
        // Texture units 0 to 3, in the order Part.draw binds them.
        String[] samplers = {"uColoring", "uDetails", "uAlpha", "uLightmap"};
        for (int i = 0; i < samplers.length; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Linear filtering, clamped to the edge, no mipmaps, as the images need not be powers of two.
     */
    private static int loadTexture(Bitmap bitmap) {
        // Leaves the new texture bound to the active unit; Part.draw rebinds all four units before
        // each draw, so that binding doesn't matter later.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // An image that failed to decode leaves the texture empty.
        if (bitmap != null) {
            // Uploads mip level 0 in the bitmap's own size and format.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        }
        return texture[0];
    }

    /**
     * measure and Part apply the same test, so the box covers exactly the parts that are drawn.
     */
    private static boolean isDrawn(Object3D part) {
        return part != null && part.vertices != null && part.vertices.length > 0;
    }

    /**
     * Finds the box around both parts' placed vertices; the camera looks at its centre.
     */
    private void measure() {
        // Start values let the first vertex set both bounds on every axis.
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Object3D part : new Object3D[]{tank.hull, tank.turret}) {
            if (!isDrawn(part)) {
                continue;
            }
            // Vertices are local to the part; adding its placement gives the position draw will
            // produce, e.g. local (1, 0, 0) placed at (0, 0, 5) becomes (1, 0, 5).
            float[] placement = {part.x, part.y, part.z};
            // The array is flat x, y, z triples, so i % 3 picks the axis.
            for (int i = 0; i < part.vertices.length; i++) {
                float value = part.vertices[i] + placement[i % 3];
                min[i % 3] = Math.min(min[i % 3], value);
                max[i % 3] = Math.max(max[i % 3], value);
            }
        }
        // Any vertex makes min no greater than max, so min above max on x means no part had a
        // vertex.
        if (min[0] > max[0]) {
            // Nothing to draw: any camera will do.
            radius = 1;
            return;
        }
        for (int i = 0; i < 3; i++) {
            // E.g. x from -2 to 4 gives a centre x of 1.
            center[i] = (min[i] + max[i]) / 2;
        }
        // A box of 2 by 2 by 1 has diagonal 3 and radius 1.5, a sphere holding the whole box; the
        // 1e-3 floor keeps a single-point model from giving a zero distance and near plane.
        radius = Math.max(Matrix.length(max[0] - min[0], max[1] - min[1], max[2] - min[2]) / 2, 1e-3f);
    }

    /**
     * After a resize: viewport, projection with the new aspect ratio, and a distance at which the
     * whole box fits both across and up.
     */
    private void updateCamera() {
        int width;
        int height;
        // Copies the size under the lock, then does the GL work outside it, so resize never waits
        // on GL.
        synchronized (this) {
            if (!sizeChanged) {
                // On most frames nothing changed, and the previous viewProjection stays.
                return;
            }
            sizeChanged = false;
            width = this.width;
            height = this.height;
        }
        GLES20.glViewport(0, 0, width, height);
        float aspect = (float) width / height;
        // Tangent of half the 45-degree vertical angle, about 0.414.
        double halfHeight = Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
        // Picks the narrower half-angle: at 640 by 480 the horizontal tangent is 0.552, so the
        // vertical 0.414 wins; at 480 by 640 the horizontal 0.311 wins.
        double halfAngle = Math.atan(Math.min(halfHeight, halfHeight * aspect));
        // At radius / sin(a) the sphere just touches a cone of half-angle a; with a at 22.5
        // degrees, sin is about 0.383, so a radius of 1.5 gives about 3.92.
        float distance = (float) (radius / Math.sin(halfAngle));
        float[] projection = new float[16];
        // Near and far bracket the sphere at distance minus and plus radius: 2.42 and 5.42 for the
        // numbers above.
        Matrix.perspectiveM(projection, 0, FIELD_OF_VIEW, aspect, Math.max(distance - radius, radius / 100), distance + radius);
        // The direction's length is sqrt(0.25 + 1 + 0.36), about 1.27, so this scale puts the
        // camera exactly distance away from the centre.
        float scale = distance / Matrix.length(VIEW_DIRECTION[0], VIEW_DIRECTION[1], VIEW_DIRECTION[2]);
        float[] view = new float[16];
        // Up is +Z, matching the Z-up sense of VIEW_DIRECTION.
        Matrix.setLookAtM(view, 0,
                center[0] + VIEW_DIRECTION[0] * scale, center[1] + VIEW_DIRECTION[1] * scale, center[2] + VIEW_DIRECTION[2] * scale,
                center[0], center[1], center[2],
                0, 0, 1);
        // Projection times view, so a vertex goes through the view first.
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);
    }

    private static FloatBuffer toBuffer(float[] values) {
        // A direct buffer in native byte order, which glVertexAttribPointer reads from client
        // memory; 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinds to the start so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * One part's mesh buffers and textures, made on the renderer thread.
     */
    private class Part {
        private final Object3D object;
        /**
         * Stay null for an undrawn part, which turns draw into a no-op.
         */
        private FloatBuffer vertices;
        private FloatBuffer uvs;
        private ShortBuffer faces;
        /** Окраска, детализация, альфа детализации и свечение: блоки текстур 0..3 */
        private final int[] textures = new int[4];

        /**
         * Runs on the renderer thread with the context current, since it uploads textures; a drawn
         * object is expected to have faces as well.
         */
        Part(Object3D object, int coloring, Bitmap details, Bitmap alpha, Bitmap lightmap) {
            this.object = object;
            if (!isDrawn(object)) {
                return;
            }
            vertices = toBuffer(object.vertices);
            if (object.uvs != null) {
                uvs = toBuffer(object.uvs);
            }
            // Two bytes per index; draw reads them as GL_UNSIGNED_SHORT, so an index above 32767
            // stored as a negative short still reads as its unsigned value.
            faces = ByteBuffer.allocateDirect(object.faces.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
            faces.put(object.faces).position(0);
            textures[0] = coloring;
            textures[1] = loadTexture(details);
            textures[2] = loadTexture(alpha);
            textures[3] = loadTexture(lightmap);
        }

        void draw() {
            if (vertices == null) {
                return;
            }
            // matrix becomes viewProjection times a move to the part's placement, the same offset
            // that measure added.
            Matrix.translateM(matrix, 0, viewProjection, 0, object.x, object.y, object.z);
            GLES20.glUniformMatrix4fv(uMatrix, 1, false, matrix, 0);
            // Rebinds all four units on every draw, since hull and turret differ on units 1 to 3.
            for (int i = 0; i < textures.length; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            }
            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, vertices);
            // Without UVs the array is turned off, also undoing what an earlier part enabled, and
            // the constant (0, 0) makes every fragment sample the corner texel.
            if (uvs != null) {
                GLES20.glEnableVertexAttribArray(aUv);
                GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, uvs);
            } else {
                GLES20.glDisableVertexAttribArray(aUv);
                GLES20.glVertexAttrib2f(aUv, 0, 0);
            }
            // The count is the number of indices, three per triangle.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, faces.capacity(), GLES20.GL_UNSIGNED_SHORT, faces);
        }
    }
}
