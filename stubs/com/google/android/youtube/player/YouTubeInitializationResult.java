// Stand-in for the YouTube Android Player API (not served by any registry): why a player could
// not be made. The stand-in player never fails, so this only completes the listener's shape.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING
}
