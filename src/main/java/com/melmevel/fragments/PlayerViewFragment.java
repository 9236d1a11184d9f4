/*
 * Hosts a YouTube player in a support fragment, taking the video id from its arguments in onCreate
 * and cueing that video once a player exists. initializePlayer is the entry point: while no player
 * is stored it starts asynchronous initialization with this fragment as the listener, and later
 * calls cue the video directly. On failure it logs, shows an outdated-player message when the
 * service needs an update, and asks a ContentViewActivity host to open a browser. The player is
 * released in onDestroy.
 */
package com.melmevel.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.melmevel.R;
import com.melmevel.activity.ContentViewActivity;
import com.bugsense.trace.BugSenseHandler;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class PlayerViewFragment extends YouTubePlayerSupportFragment implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {

	public static final String KEY_IS_SELECTED = "SELECTED";

	public static final String KEY_VIDEO_ID = "VIDEO_ID";

	private YouTubePlayer player;

	private String videoId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments must be set before creation, because getArguments returns null otherwise and
		// this line throws.
		videoId = getArguments().getString(KEY_VIDEO_ID);
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// player stays null when initialization never succeeded, so there is nothing to
			// release then.
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public void onFullscreen(boolean isFullscreen) {
	}

	public void initializePlayer() {
		try {
			// player is assigned only in onInitializationSuccess, so calls made before that
			// callback arrives each start initialization again.
			if (player == null) { // initialize the player.
				initialize("YOUR_YOUTUBE_API_KEY", this);
			} else {// initialized earlier.
				player.cueVideo(videoId);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
		Log.e("PlayerViewFragment.onInitializationFailure", "Failed to initialize YouTube player." + error.toString());

		try {
			// getActivity returns null while the fragment is detached, so every use here checks it
			// first.
			if (getActivity() != null && error == YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED) {
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_player_outdated), Toast.LENGTH_LONG).show();
			}
			if (getActivity() != null && getActivity() instanceof ContentViewActivity) {
				((ContentViewActivity) getActivity()).openBrowser(getActivity());
			}
		} catch (Exception e) {
			// Any exception while reacting to the failure is reported and the host activity is
			// closed.
			BugSenseHandler.sendException(e);
			Activity act = getActivity();
			if (act != null) {
				act.finish();
			}
		}
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		try {
			// The custom layout flag leaves fullscreen layout changes to the app, as
			// YoutubeVideoFragment.toggleVideoFullscreen does.
			player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
			Log.d("playerdebug", "Player initialized, videoId=" + videoId);

			this.player = player;
			// A restored player keeps its earlier video state, so the video is cued only on a
			// fresh start.
			if (!wasRestored) {
				player.cueVideo(videoId);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing until initialization has succeeded and player is set.
	 */
	public void setFullscreen(Boolean isFullscreen) {
		if (player != null) {
			player.setFullscreen(isFullscreen);
		}
	}

}
