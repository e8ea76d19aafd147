package com.quanotra.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.ViewConfiguration;

import com.vallenor.scene.Director;
import com.vallenor.scene.Node;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the clock's Director on a GL surface and hands it the touches. The scene is built once the
 * surface has a size, so it starts with its viewport: x from -1 to 1, y as far as the aspect goes.
 * Two fingers move and scale the avatar ("adjusting") once they have moved past the touch slop.
 */
public class ModelRenderer implements GLSurfaceView.Renderer {
    private final AnimationClock clock;
    private boolean adjusting = false;
    private boolean released = false;
    private int width = 1;
    private int touchSlop = 0;
    private float startDistance, startCenterX, startCenterY, startX, startY, startScale;

    public ModelRenderer(AnimationClock clock) {
        this.clock = clock;
    }

    public void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        // Textures from bitmaps are premultiplied, and sprites draw with premultiplied colours.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        Director director = clock.getDirector();
        float aspect = (float) height / width;
        director.setViewport(gl, width, height, -1, 1, -aspect, aspect);
        if (!director.isStarted()) {
            director.onSurfaceCreated(gl);
        }
        director.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (released) {
            return;
        }
        gl.glClearColor(0, 0, 0, 1);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        clock.update(gl);
        Director director = clock.getDirector();
        director.onDrawFrame(gl);
        director.render(gl, 1f);
    }

    /**
     * Null until the scene has a surface: touches before that have nothing to land on.
     */
    private Director scene() {
        Director director = released ? null : clock.getDirector();
        return director != null && director.isStarted() ? director : null;
    }

    public void onTouchDown(float x, float y) {
        if (scene() != null) {
            scene().dispatchTouchDown(new int[]{(int) x}, new int[]{(int) y});
        }
    }

    public void onTouchMove(float x, float y) {
        if (scene() != null) {
            scene().dispatchTouchMove(new int[]{(int) x}, new int[]{(int) y});
        }
    }

    public void onTouchUp(float x, float y) {
        setAdjusting(false);
        if (scene() != null) {
            scene().dispatchTouchUp(new int[]{(int) x}, new int[]{(int) y});
        }
    }

    public void onMultiTouchDown(float x1, float y1, float x2, float y2) {
        Node avatar = avatar();
        if (avatar != null) {
            begin(avatar, x1, y1, x2, y2);
            scene().dispatchTouchDown(new int[]{(int) x1, (int) x2}, new int[]{(int) y1, (int) y2});
        }
    }

    private void begin(Node avatar, float x1, float y1, float x2, float y2) {
        startDistance = distance(x1, y1, x2, y2);
        startCenterX = (x1 + x2) / 2;
        startCenterY = (y1 + y2) / 2;
        startX = avatar.getX();
        startY = avatar.getY();
        startScale = avatar.getScaleX();
    }

    /**
     * The first two-finger move starts the gesture when no two-finger down came before it.
     */
    public void onMultiTouchMove(float x1, float y1, float x2, float y2) {
        Node avatar = avatar();
        if (avatar == null) {
            return;
        }
        if (startDistance == 0) {
            begin(avatar, x1, y1, x2, y2);
            return;
        }
        float distance = distance(x1, y1, x2, y2);
        float dx = (x1 + x2) / 2 - startCenterX;
        float dy = (y1 + y2) / 2 - startCenterY;
        if (!adjusting && Math.abs(distance - startDistance) < touchSlop && Math.hypot(dx, dy) < touchSlop) {
            return;
        }
        adjusting = true;
        // The view is 2 units across; screen y grows downward.
        float unit = 2f / width;
        avatar.translate2D(startX + dx * unit, startY - dy * unit);
        float scale = startScale * distance / startDistance;
        avatar.setScale(scale, scale);
    }

    private Node avatar() {
        return scene() == null ? null : scene().getRoot().findChild("avatar");
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public boolean isAdjusting() {
        return adjusting;
    }

    public void setAdjusting(boolean adjusting) {
        this.adjusting = adjusting;
        if (!adjusting) {
            startDistance = 0;
        }
    }

    /**
     * Nothing to do on a pause or resume: the engine stops and restarts the frames, and the scene
     * keeps its state.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void release() {
        released = true;
    }
}
