package com.google.android.gms.games.achievement;

import android.net.Uri;

/**
 * Stand-in for Play Games' Achievement (not served): one achievement of the player as the local
 * Games stand-in keeps it (id, steps, unlocked, time of the last change).
 */
public interface Achievement {
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;

    String getAchievementId();

    String getName();

    String getDescription();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();

    Uri getUnlockedImageUri();

    Uri getRevealedImageUri();

    long getLastUpdatedTimestamp();
}
