package engine.core.drag;

/**
 * A point that eases toward its target, a fifth of the way each update. The target is kept within
 * -1 to 1 on each axis.
 */
public class Dragger {
    private float x, y, targetX, targetY;

    public void setTarget(float x, float y) {
        targetX = Math.max(-1, Math.min(1, x));
        targetY = Math.max(-1, Math.min(1, y));
    }

    public void update() {
        x += (targetX - x) * 0.2f;
        y += (targetY - y) * 0.2f;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
