/*
 * A list that loads artist events in the background and shows each one's title with its day, month
 * and year. onFinishInflate sets up the API client, the shared eventsList, the adapter, the UTC
 * date parser and the click handler, then starts the first load. EventLoaderTask fetches the
 * "result" object off the UI thread and, back on the UI thread, rebuilds eventsList from its
 * "events" array. It then refreshes the adapter and fades the list in. The fragment from
 * PagerMainEventFragment.getInstance() is told when loading starts and ends and whether any events
 * are shown. A tapped row opens its event's url.
 */
package com.melmevel.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.fragments.PagerMainEventFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventListView extends ListView {

    private EumakhApi eumakhApi;
    private ArrayList<Event> eventsList;
    private EventsAdapter eventsAdapter;
    /**
     * Set up in onFinishInflate and used by each Event, which as an inner class reaches it through
     * this view.
     */
    private SimpleDateFormat dateparser;
    /**
     * These static formatters are shared by every instance and use the device's default time zone
     * and locale, so a UTC time near midnight can show a different day from its UTC date.
     */
    private static SimpleDateFormat dayFormatter  = new SimpleDateFormat("dd");
    private static SimpleDateFormat monthFormatter  = new SimpleDateFormat("MMM");
    private static SimpleDateFormat yearFormatter  = new SimpleDateFormat("yyyy");


    /**
     * Fields stay null until onFinishInflate, which runs only when the view is inflated from XML.
     */
    public EventListView(Context context) {
        super(context);
    }

    public EventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        eumakhApi = new EumakhApi();
        eventsList = new ArrayList<Event>();
        eventsAdapter = new EventsAdapter(getContext());
        setAdapter(eventsAdapter);
        // The trailing 'Z' in the pattern is a quoted literal, not a zone, so without setting UTC
        // here a time such as 10:00 would be read as 10:00 local time.
        dateparser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateparser.setTimeZone(TimeZone.getTimeZone("UTC"));


        // On Click

        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position indexes eventsList directly, which is the same list the adapter counts,
                // so rows and events stay in step.
                Event event = eventsList.get(position);

                // An event with no "url" field gets an empty string from optString; it has nothing
                // to open.
                if (event.getUrl().length() == 0) {
                    return;
                }
                Uri uri = Uri.parse(event.getUrl());
                EumakhApi.track("Clicked artist event");
                Intent i = new Intent(Intent.ACTION_VIEW,uri);
                getContext().startActivity(i);
                }
        });



        // The first load starts as soon as inflation ends, before the view is attached or shown.
        update();
    }


    /**
     * Each call runs a new EventLoaderTask, so calling it again reloads the list; the newest task
     * to finish decides the contents.
     */
    public void update() {
        String searchURL = "http://search.twitter.com/search.json?q=%23snsd";
        new EventLoaderTask().execute( searchURL );
    }



    @SuppressLint("NewApi")
    private void fadeIn() {
        // Property animators exist only from Honeycomb on; older devices show the list at once,
        // without the 500 ms alpha fade from 0 to 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            PropertyValuesHolder pvhAlpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
            ObjectAnimator.ofPropertyValuesHolder(this, pvhAlpha).setDuration(500).start();
        }
    }



    private class Event {

        private String text;
        /**
         * Starts as the time of construction and keeps it if parsing fails, so such an event shows
         * today's date.
         */
        private Date datetime = new Date();
        private String url;


        public Event(String text, String datetime, String url) {
            this.text = text;
            try {
                // An empty or malformed string, such as the empty string optString gives for a
                // missing "datetime", throws here and is only logged.
                this.datetime = dateparser.parse(datetime);
            } catch(Exception e) {
                Log.e("EventListView", "Parse date error", e);
            }
            this.url = url;
        }

        public String getText() { return text; }
        public Date getDate() { return datetime; }
        public String getUrl() {return url;}
    }


    private class EventsAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public EventsAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads eventsList live, so any change to the list must be followed by
            // notifyDataSetChanged before the ListView lays out again.
            return eventsList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and every field below is set again for each position
                // so no stale values stay.
                convertView = inflater.inflate(R.layout.event_item, null);
            }

            Event event = eventsList.get(position);
            TextView text = (TextView) convertView.findViewById(R.id.eventText);
            text.setText(event.getText());


            Date eventDate = event.getDate();


            
            // Pretty date
            if(eventDate != null) {
                String day = dayFormatter.format(eventDate);
                String month = monthFormatter.format(eventDate);
                String year = yearFormatter.format(eventDate);

                ((TextView)convertView.findViewById(R.id.eventDay)).setText(day);
                ((TextView)convertView.findViewById(R.id.eventMonth)).setText(month);
                ((TextView)convertView.findViewById(R.id.eventYear)).setText(year);

            }


            return convertView;
        }
    }


    private class EventLoaderTask extends AsyncTask<String, Void, JSONObject> {

        private PagerMainEventFragment instance;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Kept in a field so that onPostExecute reports to the same fragment; it may be null,
            // and then no loading state is shown.
            instance = PagerMainEventFragment.getInstance();
            if(instance != null) instance.setEventLoading(true);
        }


        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonResult = null;
            try {
                // Any exception in this chain, including a missing "result" key, is swallowed and
                // leaves null, which onPostExecute treats as a failed load.
                jsonResult = eumakhApi.setChannel(getContext().getString(R.string.eumakh_channel_id)).get("event/artist").getJSONObject("result");
            } catch (Exception e) {
            }
            return jsonResult;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On a failed load the old events are kept rather than cleared.
            if (result != null) {
                eventsList.clear();

                // A result without an "events" array means no events.
                JSONArray eventsArray = result.optJSONArray("events");
                for (int i = 0; eventsArray != null && i < eventsArray.length(); i++) {
                    JSONObject eventOb = eventsArray.optJSONObject(i);
                    String text = eventOb.optString("title");
                    String datetime = eventOb.optString("datetime");
                    String url = eventOb.optString("url");
                    eventsList.add(new Event(text, datetime, url));
                }
                // The adapter must be notified after the list is rebuilt; the fade replays on
                // every successful load.
                eventsAdapter.notifyDataSetChanged();
                fadeIn();
            }


            if(instance != null) {
                instance.setEventLoading(false);
                // After a failed load, this reflects the events kept from the previous load, so
                // the no-events text shows only when nothing has loaded yet.
                if(eventsList == null || eventsList.size() == 0) {
                    instance.toggleNoEventsText(true);
                } else {
                    instance.toggleNoEventsText(false);
                }
            }
        }
    }

}
