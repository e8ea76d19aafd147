package engine.core.input.tracking;

/**
 * The finger's point from touch-down to its latest position; two fingers count as their middle.
 * Y grows upward here: it is the screen y negated.
 */
public class TouchTracker {
    private float startX, startY, x, y;

    public void touchDown(float x, float y) {
        this.startX = this.x = x;
        this.startY = this.y = -y;
    }

    public void touchDown(float x1, float y1, float x2, float y2) {
        touchDown((x1 + x2) / 2, (y1 + y2) / 2);
    }

    public void touchUp(float x, float y) {
        this.x = x;
        this.y = -y;
    }

    public void touchUp(float x1, float y1, float x2, float y2) {
        touchUp((x1 + x2) / 2, (y1 + y2) / 2);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getDeltaX() {
        return x - startX;
    }

    public float getDeltaY() {
        return y - startY;
    }
}
