// Stands in for the YouTube Android Player API's YouTubePlayer and its listener interfaces.
package com.google.android.youtube.player;

/**
 * Declares only a few members of the real YouTubePlayer interface.
 */
public interface YouTubePlayer {
    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    void release();

    void cueVideo(String videoId);

    void addFullscreenControlFlag(int flag);

    void setFullscreen(boolean fullscreen);

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }
}
