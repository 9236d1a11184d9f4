/*
 * Shows a YouTube video item: title, source and date text above a nested PlayerViewFragment that
 * plays the item's video id. onCreate reads the item and the "ARGS_IS_VIDEO_SHOWN" flag from the
 * arguments. onCreateView fills in the texts and adds the player fragment, starting the player at
 * once only when that flag is set; otherwise a host calls initializePlayer later.
 * toggleVideoFullscreen switches both the player and this fragment's surrounding views between
 * fullscreen and the normal card look.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.TimeUtils;

public class YoutubeVideoFragment extends Fragment {
	
	public static String KEY_SELECTED_ID = "key_selected_id";

	private PlayerViewFragment playerFragment;

	private DatabaseHandler database;

	private NewsItem item;

	private boolean isVideoShown;

	private View fragmentView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		database = new DatabaseHandler(getActivity());

		item = (NewsItem) getArguments().getSerializable("ARGS_FEED_ITEM");
		isVideoShown = getArguments().getBoolean("ARGS_IS_VIDEO_SHOWN");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.youtube_video_fragment, container, false);

		((TextView) fragmentView.findViewById(R.id.feed_content_text_title)).setText(item.getTitle());
		((TextView) fragmentView.findViewById(R.id.feed_content_text_source)).setText(item.getSourceName());

		// The pattern gives a two-digit day, a short month name and a four-digit year.
		String formatDate = TimeUtils.getLocalTimeString(item.getDateString(), "dd MMM yyyy");

		((TextView) fragmentView.findViewById(R.id.feed_content_text_date)).setText(formatDate);

		setPlayerViewFragment();

		return fragmentView;
	}
	
	/**
	 * Does nothing until setPlayerViewFragment has created the player fragment; errors are
	 * printed.
	 */
	public void initializePlayer(){
		try{
			if(playerFragment != null){
				playerFragment.initializePlayer();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private void setPlayerViewFragment() {
		try {
			// The player fragment is added through getFragmentManager into the
			// youtube_player_fragment container inside this fragment's layout.
			FragmentTransaction trans = getFragmentManager().beginTransaction();

			Bundle args = new Bundle();
			String videoId = item.getVideoId();
			args.putString(PlayerViewFragment.KEY_VIDEO_ID, videoId);
			// instantiate creates the fragment by class name with args attached, and
			// PlayerViewFragment reads KEY_VIDEO_ID in its onCreate.
			playerFragment = (PlayerViewFragment) PlayerViewFragment.instantiate(getActivity(), PlayerViewFragment.class.getName(), args);

			trans.add(R.id.youtube_player_fragment, playerFragment);
			// commit only schedules the transaction, so the player fragment has not run onCreate
			// yet when initializePlayer is called below.
			trans.commit();
			
			// Starts right away only for the visible item; other instances wait for a later
			// initializePlayer call.
			if(isVideoShown){
				playerFragment.initializePlayer();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * playerFragment is set only once onCreateView has assigned fragmentView, so before that this
	 * does nothing.
	 */
	public void toggleVideoFullscreen(boolean isFullscreen) {
		try {
			if(playerFragment != null){
				playerFragment.setFullscreen(isFullscreen);
				
				if(isFullscreen){
					fragmentView.findViewById(R.id.youtube_fragment_top_texts).setVisibility(View.GONE);
					fragmentView.setPadding(0, 0, 0, 0);
					fragmentView.setBackgroundColor(getResources().getColor(R.color.youtube_player_bg));
					
					((RelativeLayout) fragmentView.findViewById(R.id.youtube_player_fragment)).setGravity(Gravity.CENTER);
				} else {
					fragmentView.findViewById(R.id.youtube_fragment_top_texts).setVisibility(View.VISIBLE);
					// getDimension returns float pixels, and the int casts below truncate, so
					// 12.75 px becomes 12.
					float paddingVertical = getResources().getDimension(R.dimen.feed_item_padding_vertical);
					float paddingHorizontal = getResources().getDimension(R.dimen.feed_item_padding_horizontal);
					// getDimension already gives pixels, the padding the layout sets.
					fragmentView.setPadding((int) paddingHorizontal, (int) paddingVertical, (int) paddingHorizontal, (int) paddingVertical);
					fragmentView.setBackgroundColor(getResources().getColor(R.color.feed_item_bg));
					((RelativeLayout) fragmentView.findViewById(R.id.youtube_player_fragment)).setGravity(Gravity.TOP);
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
	}
}
