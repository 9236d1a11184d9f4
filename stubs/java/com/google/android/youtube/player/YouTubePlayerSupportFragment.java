// Stands in for the YouTube Android Player API's support fragment: an empty view; once it exists, initialize() hands
// the listener a player that only records the cued video (no playback).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener pendingListener;
    private volatile String cuedVideoId;
    private final YouTubePlayer player = new YouTubePlayer() {
        @Override
        public void release() {
        }

        @Override
        public void cueVideo(String videoId) {
            cuedVideoId = videoId;
        }

        @Override
        public void addFullscreenControlFlag(int flag) {
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
        }
    };

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        pendingListener = listener;
        if (getView() != null) deliver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        deliver();
    }

    /** The video id last cued on this fragment's player, or null. */
    public String getCuedVideoId() {
        return cuedVideoId;
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        // This always reports success, never a restored player, and the developer key is never
        // checked, unlike the library.
        if (listener != null) listener.onInitializationSuccess(this, player, false);
    }
}
