package com.google.android.gms.games;

/**
 * Stand-in for Play Games' Player (not served): the signed-in player, named after the Google
 * account signed in on the device.
 */
public interface Player {
    String getDisplayName();
}
