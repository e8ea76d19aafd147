package jp.live2d.android;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.live2d.utils.android.BufferUtil;

/**
 * Stand-in for the Live2D Cubism 2 SDK's Live2DModelAndroid (not served). The proprietary .moc is
 * not read, so the model is a plain shape: its first texture on a unit canvas, shifted a little as
 * the head and body turn (PARAM_ANGLE_X/Y, PARAM_BODY_ANGLE_X/Y). Every drawable covers the whole
 * canvas, so a hit area is the model's bounds.
 */
public class Live2DModelAndroid {
    private static final float CANVAS_SIZE = 1.0f;
    private static final float[] TEX_COORDS = {0, 0, 1, 0, 1, 1, 0, 1};

    private GL10 gl;
    private final Map<Integer, Integer> textures = new HashMap<Integer, Integer>();
    private final Map<String, Float> params = new HashMap<String, Float>();
    private final List<String> drawIds = new ArrayList<String>();
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;

    public static Live2DModelAndroid loadModel(byte[] moc) {
        return new Live2DModelAndroid();
    }

    public void setGL(GL10 gl) {
        this.gl = gl;
    }

    public void setTexture(int no, int textureId) {
        textures.put(no, textureId);
    }

    public void setParamFloat(String id, float value) {
        params.put(id, value);
    }

    public float getCanvasWidth() {
        return CANVAS_SIZE;
    }

    public float getCanvasHeight() {
        return CANVAS_SIZE;
    }

    public int getDrawIndex(String id) {
        if (!drawIds.contains(id)) {
            drawIds.add(id);
        }
        return drawIds.indexOf(id);
    }

    public float[] getDrawPoints(int index) {
        return new float[]{0, 0, CANVAS_SIZE, 0, CANVAS_SIZE, CANVAS_SIZE, 0, CANVAS_SIZE};
    }

    public void draw() {
        // 30 degrees of turn moves the shape by a twentieth of the canvas; the canvas y grows down.
        float dx = (param("PARAM_ANGLE_X") + param("PARAM_BODY_ANGLE_X")) / 30 * 0.05f * CANVAS_SIZE;
        float dy = -(param("PARAM_ANGLE_Y") + param("PARAM_BODY_ANGLE_Y")) / 30 * 0.05f * CANVAS_SIZE;
        vertexBuffer = BufferUtil.setupFloatBuffer(vertexBuffer, new float[]{
                dx, dy, CANVAS_SIZE + dx, dy, CANVAS_SIZE + dx, CANVAS_SIZE + dy, dx, CANVAS_SIZE + dy});
        texCoordBuffer = BufferUtil.setupFloatBuffer(texCoordBuffer, TEX_COORDS);
        if (textures.containsKey(0)) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures.get(0));
        }
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 4);
    }

    private float param(String id) {
        Float value = params.get(id);
        return value == null ? 0 : value;
    }
}
