package jp.live2d.framework;

/**
 * Stand-in for the Live2D Cubism 2 framework's L2DModelMatrix (not served): places a model's
 * canvas (y down) in the view (y up), scaled to a width and centred on the origin.
 */
public class L2DModelMatrix {
    private final float width;
    private final float height;
    private float scale = 1.0f;

    public L2DModelMatrix(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public void setWidth(float viewWidth) {
        scale = viewWidth / width;
    }

    public float[] getArray() {
        return new float[]{
                scale, 0, 0, 0,
                0, -scale, 0, 0,
                0, 0, 1, 0,
                -width / 2 * scale, height / 2 * scale, 0, 1};
    }

    public float invertTransformX(float x) {
        return x / scale + width / 2;
    }

    public float invertTransformY(float y) {
        return height / 2 - y / scale;
    }
}
