/*
 * Shows one album in two views: a header taken from intent extras above a track list, and a lyrics
 * view with a language bar. LoadTracksTask and LoadLyricsTask follow the same cache path: read the
 * database, fetch from EumakhApi and insert each row only when that read is null, then read the
 * database again, so the screen always shows what is stored. A tapped track starts LoadLyricsTask
 * with that track's id, and onPostExecute switches from the list to the lyrics view. onBackPressed
 * switches back, and only leaves the activity once the list is showing.
 */
package com.melmevel.activity;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.fragments.LyricsContentFragment;
import com.melmevel.model.LyricContentItem;
import com.melmevel.model.LyricTrackItem;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.google.ads.conversiontracking.GoogleConversionPing;

import io.segment.android.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An album's header and tracks; a tapped track shows its lyrics, one button per language. Tracks
 * and lyrics are read from the database and fetched (then stored) only when it has none.
 */
public class LyricsTrackActivity extends SherlockFragmentActivity {
	private DatabaseHandler database;
	private String albumId;
	/**
	 * Null until LoadTracksTask delivers its result; the click listener indexes it by list
	 * position, which lines up because trackLabels is filled from it in the same order.
	 */
	private ArrayList<LyricTrackItem> tracks;
	/**
	 * Backing list of tracksAdapter, so labels appended to it appear after notifyDataSetChanged;
	 * each reads "track. title", e.g. "3. Intro" for track 3.
	 */
	private ArrayList<String> trackLabels = new ArrayList<String>();
	private ArrayAdapter<String> tracksAdapter;
	private ListView tracksList;
	/**
	 * Its visibility is the only record of which view is showing; onBackPressed reads it and
	 * LoadLyricsTask sets it.
	 */
	private View lyricsView;
	/**
	 * Each task hides it in onPostExecute whether or not data came back, so a failed load does not
	 * leave it spinning.
	 */
	private View loadingIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyrics_track_activity);
		database = new DatabaseHandler(this);

		albumId = getIntent().getStringExtra("albumId");
		getSupportActionBar().setTitle(getIntent().getStringExtra("albumTitle"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((TextView) findViewById(R.id.album_title)).setText(getIntent().getStringExtra("albumTitle"));
		((TextView) findViewById(R.id.album_publish)).setText(getIntent().getStringExtra("albumPublish"));
		((TextView) findViewById(R.id.album_tracks)).setText(getIntent().getStringExtra("albumTracks"));
		NetworkedCacheableImageView cover = (NetworkedCacheableImageView) findViewById(R.id.album_cover);
		// Cover bytes passed by the caller take priority; without them the cover is loaded from
		// "albumCoverUrl" at the mid image size.
		byte[] coverBytes = getIntent().getByteArrayExtra("albumCover");
		if (coverBytes != null) {
			cover.setImageBitmap(BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.length));
		} else {
			cover.loadImage(getIntent().getStringExtra("albumCoverUrl"), NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
		}

		lyricsView = findViewById(R.id.lyrics_view);
		loadingIndicator = findViewById(R.id.loadingIndicator);
		tracksList = (ListView) findViewById(R.id.tracks_list);
		tracksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, trackLabels);
		tracksList.setAdapter(tracksAdapter);
		tracksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				loadingIndicator.setVisibility(View.VISIBLE);
				// The track id arrives in LoadLyricsTask as trackId[0].
				new LoadLyricsTask().execute(tracks.get(position).id);
			}
		});
		// Started after the adapter is attached, because onPostExecute writes into trackLabels and
		// notifies tracksAdapter.
		new LoadTracksTask().execute();

		Analytics.onCreate(this);
		EumakhApi.track("Viewed Lyric Track List");
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onPause() {
		Analytics.activityPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.activityResume(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes through onBackPressed, so from the lyrics it returns to the list rather than
		// closing. Every item is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	/** Back from the lyrics returns to the track list. */
	@Override
	public void onBackPressed() {
		if (lyricsView.getVisibility() == View.VISIBLE) {
			lyricsView.setVisibility(View.GONE);
			tracksList.setVisibility(View.VISIBLE);
		} else {
			finish();
		}
	}

	/**
	 * replace swaps out whatever fragment holds R.id.lyrics_container, so only one language's text
	 * is shown at a time.
	 */
	private void showLyric(String lyric) {
		getSupportFragmentManager().beginTransaction().replace(R.id.lyrics_container, LyricsContentFragment.newInstance(lyric)).commit();
	}

	/** getLyricsTrackList result: {"tracks":[{_id, title, track, videoId}]}. */
	private class LoadTracksTask extends AsyncTask<Void, Void, ArrayList<LyricTrackItem>> {
		@Override
		protected ArrayList<LyricTrackItem> doInBackground(Void... params) {
			// A null read means nothing is stored for this album; a download or parse error is
			// only printed, and the second read below decides the result, with null leading to the
			// error toast.
			if (database.getLyricsTracksByAlbumId(albumId) == null) {
				try {
					JSONArray array = new EumakhApi().getLyricsTrackList(albumId).getJSONArray("tracks");
					for (int i = 0; i < array.length(); i++) {
						LyricTrackItem track = new LyricTrackItem(array.getJSONObject(i));
						// Stored with albumId so the next getLyricsTracksByAlbumId for this album
						// finds it and skips the network.
						database.insertLyricsTrack(track.id, track.track, track.title, track.duration, track.videoId, albumId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return database.getLyricsTracksByAlbumId(albumId);
		}

		@Override
		protected void onPostExecute(ArrayList<LyricTrackItem> result) {
			loadingIndicator.setVisibility(View.GONE);
			// On failure the list stays as it was and tracks keeps its previous value.
			if (result == null) {
				Toast.makeText(LyricsTrackActivity.this, R.string.lyric_download_error, Toast.LENGTH_SHORT).show();
				return;
			}
			tracks = result;
			// Labels are appended, not replaced, to the adapter's list.
			for (LyricTrackItem track : tracks) {
				trackLabels.add(track.track + ". " + track.title);
			}
			tracksAdapter.notifyDataSetChanged();
		}
	}

	/** getLyricsContent result: {"lyrics":[{lang, content}]}. */
	private class LoadLyricsTask extends AsyncTask<String, Void, List<LyricContentItem>> {
		@Override
		protected List<LyricContentItem> doInBackground(String... trackId) {
			// Same cache check as the track task, keyed by track id; rows inserted before an
			// exception stay stored.
			if (database.getLyricsContentByTrackId(trackId[0]) == null) {
				try {
					JSONArray array = new EumakhApi().getLyricsContent(trackId[0]).getJSONArray("lyrics");
					for (int i = 0; i < array.length(); i++) {
						JSONObject lyric = array.getJSONObject(i);
						// getString throws when "lang" or "content" is missing, which ends the
						// loop and leaves the later entries unstored.
						database.insertLyricsContent(lyric.getString("lang"), lyric.getString("content"), trackId[0]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return database.getLyricsContentByTrackId(trackId[0]);
		}

		@Override
		protected void onPostExecute(List<LyricContentItem> lyrics) {
			loadingIndicator.setVisibility(View.GONE);
			if (lyrics == null) {
				Toast.makeText(LyricsTrackActivity.this, R.string.lyric_download_error, Toast.LENGTH_SHORT).show();
				return;
			}
			LinearLayout langBar = (LinearLayout) findViewById(R.id.lyrics_lang_bar);
			// Cleared first so the buttons of a previously opened track do not pile up.
			langBar.removeAllViews();
			for (final LyricContentItem lyric : lyrics) {
				Button button = new Button(LyricsTrackActivity.this);
				button.setText(lyric.lang);
				// Each listener captures its own final lyric, so a button always shows the
				// language it is labelled with.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showLyric(lyric.content);
					}
				});
				langBar.addView(button);
			}
			// The first stored language is shown until another button is tapped.
			showLyric(lyrics.get(0).content);
			// This is the state that onBackPressed reverses.
			tracksList.setVisibility(View.GONE);
			lyricsView.setVisibility(View.VISIBLE);
		}
	}
}
