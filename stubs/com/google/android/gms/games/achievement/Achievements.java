package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Play Games' Achievements API (not served): unlocks and increments of the player's
 * achievements, and their list. The client must be connected.
 */
public interface Achievements {

    Intent getAchievementsIntent(GoogleApiClient apiClient);

    PendingResult<LoadAchievementsResult> load(GoogleApiClient apiClient, boolean forceReload);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient apiClient, String id);

    PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient apiClient, String id, int numSteps);

    interface UpdateAchievementResult extends Result {
    }

    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }
}
