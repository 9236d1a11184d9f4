/*
 * Shows a single lyric text passed in through fragment arguments. newInstance stores the text in
 * the argument bundle, and onCreateView reads it back through getLyric into the text view, hiding
 * the loading indicator at once since nothing is fetched.
 */
package com.melmevel.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;

public class LyricsContentFragment extends Fragment {

	private static final String EXTRA_LYRIC_KEY = "lyric";

	private ProgressBar loadingIndicator;
	private TextView tvLyric;

	/**
	 * The framework keeps the arguments when it re-creates the fragment, unlike values set in
	 * constructor fields.
	 */
	public static LyricsContentFragment newInstance(String lyric) {
		LyricsContentFragment fragment = new LyricsContentFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_LYRIC_KEY, lyric);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Requires the fragment to be made by newInstance; without arguments, getArguments returns
	 * null.
	 */
	public String getLyric() {
		return getArguments().getString(EXTRA_LYRIC_KEY);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lyrics_content_fragment, null);
		loadingIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);
		tvLyric = (TextView) view.findViewById(R.id.content_item_lyric);

		tvLyric.setText(getLyric());
		
		loadingIndicator.setVisibility(View.GONE);

		return view;
	}
}
