package com.quanotra.engine;

import c.a.g.m;

import com.vallenor.scene.Director;

import javax.microedition.khronos.opengles.GL10;

public class AnimationClock {
    private boolean paused = false;
    private long time;
    private long lastTime;
    private float speed;

    Director background;

    public AnimationClock() {
        c.a.c_2.a();
        m.a(new PlatformBridge());
        this.time = 0;
        this.lastTime = 0;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void update(GL10 gl) {
        c.a.p.e_2.d();
        long now = c.a.p.e_2.c();
        // The paused flag is not read here; only speed gates advancement. While speed is zero
        // lastTime stays put, so the next step spans the whole stopped interval.
        if (speed != 0) {
            float deltaTime = (now - lastTime) / 1000.0f * speed;

            time += (long) deltaTime;
            lastTime = now;
            c.a.p.e_2.a(time);
        }
    }

    public void setBackground(Director background) {
        this.background = background;
    }

    public Director getBackground() {
        return this.background;
    }
}
