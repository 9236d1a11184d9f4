/*
 * Holds the events-and-Twitter page and offers methods that other code calls to switch its
 * indicators. They toggle the no-events text against the events list, the Twitter loading and
 * refresh controls, and the event spinner. A static reference set in onCreateView lets callers
 * reach the latest instance through getInstance. Each method looks its views up afresh and does
 * nothing while the fragment has no view.
 */
package com.melmevel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.widget.TweetListView;

public class PagerMainEventFragment extends Fragment
{

	private ProgressBar loadingEvent, loadingTwitter;
	private ProgressBar refreshTwitterPb;
	private ImageView refreshTwitterBtn;
	
	/**
	 * Set on every onCreateView and never cleared here, so it points at the most recently created
	 * instance and is null before the first one.
	 */
	private static PagerMainEventFragment instance = null;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		 instance = PagerMainEventFragment.this;
		return inflater.inflate(R.layout.pager_main_event, container, false);
	}

	public static PagerMainEventFragment getInstance() {
		return instance;
	}
	
	public void toggleNoEventsText(boolean show)
	{
		View v = getView();
		// Returns silently before the view exists or after it is torn down.
		if(v!=null)
		{
			TextView noEventsText = (TextView) getView().findViewById(R.id.no_events_text);
			ListView eventsList = (ListView) getView().findViewById(R.id.eventsList);
			if(show)
			{
				noEventsText.setVisibility(View.VISIBLE);
				eventsList.setVisibility(View.GONE);
			}
			else
			{
				noEventsText.setVisibility(View.GONE);
				eventsList.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setTwitterLoading(boolean isLoading)
	{
		View v = getView();
		if(v!=null) {
			// Views are looked up on each call rather than kept from earlier, because the layout
			// may have been inflated again since.
			loadingTwitter = (ProgressBar) v.findViewById(R.id.loadingTwitter);
			refreshTwitterPb = (ProgressBar) v.findViewById(R.id.twitter_pb);
			refreshTwitterBtn = (ImageView) v.findViewById(R.id.twitter_refresh_btn);		
			
			if(isLoading) {
				refreshTwitterPb.setVisibility(View.VISIBLE);
				refreshTwitterBtn.setVisibility(View.GONE);
			} else {
				// The initial Twitter spinner is only ever hidden here; showing progress during a
				// refresh uses refreshTwitterPb instead.
				loadingTwitter.setVisibility(View.GONE);
				refreshTwitterBtn.setVisibility(View.VISIBLE);
				refreshTwitterPb.setVisibility(View.GONE);
			}
			// The listener is reattached on every call. A click starts a refresh through a new
			// TweetListView built on the current activity.
			refreshTwitterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new TweetListView(getActivity()).update();
				}
			});
		}		
	}

	public void setEventLoading(boolean isLoading)
	{
		View v = getView();
		if(v!=null)
		{
			loadingEvent = (ProgressBar) v.findViewById(R.id.loadingEvent);
			if(isLoading)
			{
				loadingEvent.setVisibility(View.VISIBLE);	
			}
			else
			{
				loadingEvent.setVisibility(View.GONE);
			}
		}
	}
	
}
