package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Games' Players API (not served): the player of a connected games client.
 */
public interface Players {
    Player getCurrentPlayer(GoogleApiClient apiClient);
}
