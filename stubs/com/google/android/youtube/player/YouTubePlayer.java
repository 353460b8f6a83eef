// Stand-in for the YouTube Android Player API (not served by any registry): the player interface
// that VideoDetailActivity drives. It plays nothing; see YouTubePlayerSupportFragment.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    /** Loads the video with this YouTube id, ready to play. */
    void cueVideo(String videoId);

    /** What hands out a player (the player fragment). */
    interface Provider {
    }

    /** Told once the player behind a Provider is ready, or could not be made. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
