/*
 * Starts Live2D with a platform bridge when constructed, then on each update advances a private
 * clock by the elapsed real time scaled by speed and hands it to Live2D as its user time; a
 * Director can be attached for other code to fetch.
 */
package com.quanotra.engine;

import jp.live2d.Live2D;
import jp.live2d.framework.Live2DFramework;
import jp.live2d.util.UtSystem;

import com.vallenor.scene.Director;

import javax.microedition.khronos.opengles.GL10;

public class AnimationClock {
    private boolean paused = false;
    private long time;
    private long lastTime;
    private float speed;

    Director director;

    public AnimationClock() {
        Live2D.init();
        Live2DFramework.setPlatformManager(new PlatformBridge());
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
        UtSystem.updateUserTimeMSec();
        long now = UtSystem.getUserTimeMSec();
        // At speed zero, time and lastTime stay unchanged and Live2D keeps the real time just
        // read.
        if (speed != 0) {
            float deltaTime = (now - lastTime) / 1000.0f * speed;

            time += (long) deltaTime;
            lastTime = now;
            UtSystem.setUserTimeMSec(time);
        }
    }

    public void setDirector(Director director) {
        this.director = director;
    }

    public Director getDirector() {
        return this.director;
    }
}
