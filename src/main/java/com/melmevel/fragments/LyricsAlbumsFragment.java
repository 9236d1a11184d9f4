/*
 * Shows lyrics albums as a two-column grid, filled first from the local database and then
 * refreshed from the server, and opens the track screen for a tapped album. onCreateView starts
 * LoadLyricsAlbumFromDB, whose onPostExecute always starts LoadLyricsAlbumTask; the network task
 * syncs database rows with the server list and updates the adapter. A tap copies the album's
 * fields into instance fields, then GetCoverBitmap downloads the cover and prepareExtraData hands
 * those fields and the cover bytes to LyricsTrackActivity. isAlbumClicked blocks further taps
 * until that chain resets it, and mAlbumList is shared by the tasks, the adapter and the click
 * listener.
 */
package com.melmevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.LyricsTrackActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.model.LyricAlbumItem;
import com.melmevel.model.LyricTrackItem;
import com.melmevel.resource.web.ImageDownloader;
import com.melmevel.utils.SizeUtils;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;

public class LyricsAlbumsFragment extends Fragment {

	private static final String TAG = "LyricsAlbumsFragment";
	private static final int NUM_COLUMNS_PER_ROW = 2;
	/**
	 * Pixels subtracted from half the screen width to give each column's width.
	 */
	private static final int COLUMN_MARGIN = 20;

	/**
	 * Set when the database load begins, and cleared once albums are shown or the network task
	 * finishes.
	 */
	private boolean isAlbumsLoading = false;
	/**
	 * True from a tap that yields an album id until the track screen is started or the offline
	 * notice is shown; taps in between are ignored.
	 */
	private boolean isAlbumClicked;

	private ProgressBar loadingIndicator;
	private ProgressBar loadingTracks;
	private GridView albumGrid;

	private ArrayList<LyricAlbumItem> mAlbumList;
	private LyricsAlbumAdapter lyricsAlbumAdapter;
	private LoadLyricsAlbumTask loadLyricsAlbumTask;
	private LoadLyricsAlbumFromDB loadLyricsAlbumFromDB;
	private DatabaseHandler database;
	
	/**
	 * The tapped cell's cover, dimmed while loading and restored afterward.
	 */
	private NetworkedCacheableImageView imageView;

	/**
	 * Fields of the last tapped album, set by the click listener and read later by GetCoverBitmap
	 * and prepareExtraData.
	 */
	private String albumId;
	private String albumTitle;
	private String albumPublish;
	private String albumTracks;
	private String albumCoverUrl;

	private int gridColWidth;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		Log.d("LyricsAlbumFragment", "Lyrics album fragment created");
		View view = inflater.inflate(R.layout.lyrics_album_fragment, container, false);
		loadingIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);

		setAlbumGridView(view);
        database = EumakhApplication.getApplication(getActivity()).getDatabaseHandler();
		// database must be assigned before this task runs, because both loading tasks read it.
		loadLyricsAlbumFromDB = new LoadLyricsAlbumFromDB();
		loadLyricsAlbumFromDB.execute();
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Cancelling here stops pending onPostExecute calls from touching this fragment's views
		// after destruction.
		if (loadLyricsAlbumFromDB != null) {
			loadLyricsAlbumFromDB.cancel(true);
			loadLyricsAlbumFromDB = null;
		}
		if (loadLyricsAlbumTask != null) {
			loadLyricsAlbumTask.cancel(true);
			loadLyricsAlbumTask = null;
		}
	}

	private void setAlbumGridView(View view) {
		// Gets the album GridView from the XML layout file.
		albumGrid = (GridView) view.findViewById(R.id.albumGridView);
		if (albumGrid != null) {

			// Sets the number of grid per row
			albumGrid.setNumColumns(NUM_COLUMNS_PER_ROW);
			
			// Get device's screen size
			int[] screenSize = SizeUtils.getScreenSize(getActivity());
			int screenWidth = screenSize[0];
			// Example: a 1080 pixel wide screen gives 1080 / 2 - 20 = 520 pixels per column; the
			// adapter also uses this value to make each cover image square.
			gridColWidth = (screenWidth / NUM_COLUMNS_PER_ROW) - COLUMN_MARGIN;
			// Sets the width of each column
			albumGrid.setColumnWidth(gridColWidth);

			albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!isAlbumClicked) {				
						imageView = (NetworkedCacheableImageView) view.findViewById(R.id.album_item_image);
						imageView.setAlpha(30);

						loadingTracks = (ProgressBar) view.findViewById(R.id.loadingTracksIndicator);
						loadingTracks.setVisibility(View.VISIBLE);

						LyricAlbumItem item = mAlbumList.get(position);
						albumId = item.id;
						albumTitle = item.title;
							
						// item.month must be a numeric string, because getEngMonth parses it; "3"
						// gives "Mar", so albumPublish reads "Mar" followed by the year.
						String engMonth = getEngMonth(item.month);
						albumPublish = engMonth + " " + item.year;
						albumTracks = item.tracks + " tracks";
						albumCoverUrl = item.coverImgUrl;

						// Only an album with an id starts the cover download and locks further
						// taps.
						if (albumId != null) {
							isAlbumClicked = true;
							new GetCoverBitmap().execute();
						}
					}				
				}
			});
		}
	}

	private String getEngMonth(String month) {
		String engMonth;
		// Values outside 1 to 12 give an empty string; "07" parses to 7 and gives "Jul".
		switch (Integer.parseInt(month)) {
		case 1:
			engMonth = "Jan";
			break;
		case 2:
			engMonth = "Feb";
			break;
		case 3:
			engMonth = "Mar";
			break;
		case 4:
			engMonth = "Apr";
			break;
		case 5:
			engMonth = "May";
			break;
		case 6:
			engMonth = "Jun";
			break;
		case 7:
			engMonth = "Jul";
			break;
		case 8:
			engMonth = "Aug";
			break;
		case 9:
			engMonth = "Sep";
			break;
		case 10:
			engMonth = "Oct";
			break;
		case 11:
			engMonth = "Nov";
			break;
		case 12:
			engMonth = "Dec";
			break;
		default:
			engMonth = "";
		}
		return engMonth;
	}
	
	@SuppressLint("SimpleDateFormat")
	private boolean checkUpdate(String dbUpdateAt, String nowUpdateAt) {
		boolean isUpdateDate = false;
		try {
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		    Date orgDate = formatter.parse(dbUpdateAt);
		    Date nowDate = formatter.parse(nowUpdateAt);
			isUpdateDate = nowDate.after(orgDate);
		}catch (Exception e) { 
			e.printStackTrace();
		}
		return isUpdateDate;
	}

	private class LoadLyricsAlbumTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected JSONArray doInBackground(Void... params) {
			// Stays null if the request throws, which onPostExecute treats as no data.
			JSONArray returnData = null;
			try {				
				EumakhApi eumakhApi = new EumakhApi();
				eumakhApi.setChannel(EumakhApplication.getContext().getString(R.string.eumakh_channel_id));
				returnData = eumakhApi.getLyricsAlbumList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return returnData;
		}

		@Override
		protected void onPostExecute(JSONArray data) {
			// Skips all work once the fragment is detached, since getActivity and the views would
			// no longer be usable.
			if (LyricsAlbumsFragment.this.isAdded()) {
				if (data != null) {
					ArrayList<LyricAlbumItem> deleteAlbumList = null;
					// Read before mAlbumList is cleared; it is the earlier album set, used below
					// to find albums the server no longer lists.
					ArrayList<LyricAlbumItem> oldAlbumList = database.getLyricsAlbums();
					if (mAlbumList == null) {
						mAlbumList = new ArrayList<LyricAlbumItem>();
					}
					// When LoadLyricsAlbumFromDB built the adapter, the adapter holds this same
					// list object, so clearing and refilling it in place is what
					// notifyDataSetChanged later picks up.
					mAlbumList.clear();
					for (int i=0;i<data.length();i++) {
						try {
							LyricAlbumItem item = new LyricAlbumItem(data.getJSONObject(i));
							String nowUpdateAt = item.updateTime;
							// A null stored time means the album is new, so it is inserted.
							// Otherwise, if the server copy is newer, the cached tracks and their
							// lyrics are deleted so they get fetched again, and the album row is
							// stored anew with the server's fields and time.
							String dbUpdateAt = database.getLyricAlbumUpdateTime(item.id);
							if(dbUpdateAt == null) {
								database.insertLyricsAlbum(item.id, item.coverImgUrl, item.title, 
										item.year, item.month, item.tracks, item.updateTime);
							} else {
								if(checkUpdate(dbUpdateAt, nowUpdateAt)) {
									ArrayList<LyricTrackItem> tracks = database.getLyricsTracksByAlbumId(item.id);
									if (tracks != null && tracks.size() > 0) {
										for (LyricTrackItem track : tracks) {
											database.deleteLyricsContents(track.id);
										}
										database.deleteLyricsTracks(item.id);
									}
									database.deleteLyricsAlbum(item.id);
									database.insertLyricsAlbum(item.id, item.coverImgUrl, item.title,
											item.year, item.month, item.tracks, item.updateTime);
								}
							}
							// An item that fails to parse or to save is left out of the list, and
							// the loop goes on with the remaining items.
							mAlbumList.add(item);
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					ArrayList<LyricAlbumItem> newAlbumList = mAlbumList;
					// Example: the database holds A, B and C and the server returns A and C; A and
					// C are taken off the copy, leaving B, whose album row is deleted.
					if ((oldAlbumList != null)&&(oldAlbumList.size() > 0)) {
						deleteAlbumList = new ArrayList<LyricAlbumItem>(oldAlbumList);  
						for(LyricAlbumItem oldItem : oldAlbumList) {
							boolean isExist = false;
							for(LyricAlbumItem newItem : newAlbumList) {
								if(oldItem.id.equals(newItem.id)) {
									isExist=true;
									break;
								}
							}
							if(isExist) {
								deleteAlbumList.remove(oldItem);
							}
						}
						for(LyricAlbumItem delItem : deleteAlbumList) {
							database.deleteLyricsAlbum(delItem.id);
						}
					}
					// The adapter is created here only when the database load found no albums.
					if (lyricsAlbumAdapter == null) {
						lyricsAlbumAdapter = new LyricsAlbumAdapter(getActivity(), mAlbumList, gridColWidth);
						albumGrid.setAdapter(lyricsAlbumAdapter);
					} else {
						lyricsAlbumAdapter.notifyDataSetChanged();
					}
				} else {
					Log.d("LyricsAlbumsFragment LoadLyricsAlbumTask error:", "Album Data is null");
				}

				// Runs with or without data, so the spinner stops once the server answers.
				loadingIndicator.setVisibility(View.GONE);
				isAlbumsLoading = false;
			}
		}
	}
	
	/* 
	 * Loads Lyrics Albums from DB
	 */
	private class LoadLyricsAlbumFromDB extends AsyncTask<Void, Void, ArrayList<LyricAlbumItem>> {
		@Override
		protected ArrayList<LyricAlbumItem> doInBackground(Void... params) {
			try {
				Log.d("LyricsAlbumFragment", "Start load lyrics album from db");

				// These tasks can be put into the background, so lower their
				// priority so that they don't impact the responsiveness of the
				// UI.
				android.os.Process.setThreadPriority(9);

				// If a load is already in progress, the current list is returned without reading
				// the database.
				if (isAlbumsLoading) {
					return mAlbumList;
				} else {
					isAlbumsLoading = true;
					mAlbumList = database.getLyricsAlbums();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return mAlbumList;
		}

		@Override
		protected void onPostExecute(ArrayList<LyricAlbumItem> albums) {
			// With an empty cache the spinner stays up until LoadLyricsAlbumTask finishes.
			if (albums != null && albums.size() > 0) {
				lyricsAlbumAdapter = new LyricsAlbumAdapter(getActivity(), albums, gridColWidth);
				albumGrid.setAdapter(lyricsAlbumAdapter);
				loadingIndicator.setVisibility(View.GONE);
				isAlbumsLoading = false;
			}
			// The network refresh always follows, so cached albums appear first and are then
			// replaced by the server's list.
			loadLyricsAlbumTask = new LoadLyricsAlbumTask();
			loadLyricsAlbumTask.execute();

	    	Log.d("LyricsAlbumFragment", "Complete load lyrics album from db");
		}
	}
	

	/* adapter */
	public class LyricsAlbumAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<LyricAlbumItem> albumsList;
		private int gridColWidth;

		public LyricsAlbumAdapter(Context context, ArrayList<LyricAlbumItem> items, int gridColWidth) {
			inflater = LayoutInflater.from(context);
			albumsList = items;
			this.gridColWidth = gridColWidth;
		}

		@Override
		public int getCount() {
			return albumsList.size();
		}

		@Override
		public Object getItem(int pos) {
			return albumsList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}
			
		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewHolder holder;

			// A new cell gets a square cover of gridColWidth on each side and a ViewHolder stored
			// in its tag. Recycled cells reuse the holder, and the image and title are set for
			// every position.
			if (view == null) {
				view = inflater.inflate(R.layout.lyrics_album_item, parent, false);

				holder = new ViewHolder();
				holder.imageView = (NetworkedCacheableImageView) view.findViewById(R.id.album_item_image);
				holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(gridColWidth, gridColWidth));
				holder.titleView = (TextView) view.findViewById(R.id.album_item_title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			LyricAlbumItem item = albumsList.get(pos);
			holder.imageView.loadImage(item.coverImgUrl, NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
			holder.titleView.setText(item.title);

			return view;
		}

		private class ViewHolder {
			public NetworkedCacheableImageView imageView;
			public TextView titleView;
		}
	}

	private class GetCoverBitmap extends	AsyncTask<Void, Void, byte[]> {
		@Override
		protected byte[] doInBackground(Void... params) {
			URL urlAlbumCover;
			Bitmap bitmapCover = null;
			try {
				// Goes to the catch blocks when albumCoverUrl is null or malformed or the download
				// gives no bitmap, and the method then returns null.
				urlAlbumCover = new URL(albumCoverUrl);
				bitmapCover = ImageDownloader.getImageBitmap(urlAlbumCover);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The PNG bytes are copied out before the finally block recycles the bitmap, so
				// the returned array stays usable after recycling.
				bitmapCover.compress(Bitmap.CompressFormat.PNG, 100, stream);
				return stream.toByteArray();
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if ((bitmapCover != null) && (!bitmapCover.isRecycled())) {
					bitmapCover.recycle();
					bitmapCover = null;
					Log.d("Lyric Cover Bitmap", "bitmap recycled");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(byte[] byteArrayCover) {
			try {
				// The notice appears only when no tracks are cached for the album and there is no
				// network. Otherwise the track screen opens, with a null cover if the download
				// failed.
				int tracks = database.countLyricsTracksByAlbumId(albumId);
				if((tracks == 0) && (!isOnline())) {
					Toast.makeText(getActivity(), getResources().getString(R.string.lyric_download_error), Toast.LENGTH_SHORT).show();
					isAlbumClicked = false;
					loadingTracks.setVisibility(View.GONE);
					imageView.setAlpha(255);
				} else {
					prepareExtraData(byteArrayCover);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must be called after a tap has set the album fields, imageView and loadingTracks. It starts
	 * LyricsTrackActivity with them, then clears the tap lock and undoes the dimming and the
	 * spinner.
	 */
	private void prepareExtraData(byte[] albumCoverStream) {
		
		Intent trackIntent = new Intent(getActivity(), LyricsTrackActivity.class);
		trackIntent.putExtra("albumId", albumId);
		trackIntent.putExtra("albumTitle", albumTitle);
		trackIntent.putExtra("albumCover", albumCoverStream);
		trackIntent.putExtra("albumCoverUrl", albumCoverUrl);
		trackIntent.putExtra("albumPublish", albumPublish);
		trackIntent.putExtra("albumTracks", albumTracks);
		startActivity(trackIntent);
		
		isAlbumClicked = false;
		loadingTracks.setVisibility(View.GONE);
		imageView.setAlpha(255);
	}
	
	public boolean isOnline(){
		ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// True when a network is connected or connecting; no active network gives false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	} 

}
