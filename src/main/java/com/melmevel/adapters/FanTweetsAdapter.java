/*
 * Shows news items as tweet rows with avatar, source name, an "@" id, text, relative time and an
 * optional attached image. getView reuses rows through a ViewHolder kept in the view tag and then
 * registers global layout listeners that act after the row is measured. One listener hides the id
 * when its text would be ellipsized, and setupAutoHeight sizes the attachment to its drawable's
 * aspect ratio. Item ids are positions, so they change whenever the list changes.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.utils.TimeUtils;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.ArrayList;

public class FanTweetsAdapter extends BaseAdapter {

    public class ViewHolder {
        NetworkedCacheableImageView tweetAvatarView;
        TextView tweetUserNameView;
        TextView tweetUserIdView;
        TextView tweetContentView;
        TextView tweetDateTimeView;
        NetworkedCacheableImageView tweetAttachedView;
    }

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<NewsItem> tweetsList;

    public FanTweetsAdapter(Context context, ArrayList<NewsItem> tweetsList) {
        this.inflater   = LayoutInflater.from(context);
        this.context    = context;
        this.tweetsList = tweetsList;
    }

    @Override
    public int getCount() {
        return tweetsList.size();
    }

    @Override
    public Object getItem(int position) {
        return tweetsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself and is not tied to the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fan_tweets_item, null);
            viewHolder = new ViewHolder();
            viewHolder.tweetAvatarView      = (NetworkedCacheableImageView) convertView.findViewById(R.id.twitter_avatar_image);
            viewHolder.tweetUserNameView    = (TextView) convertView.findViewById(R.id.twitter_username_text);
            viewHolder.tweetUserIdView      = (TextView) convertView.findViewById(R.id.twitter_userid_text);
            viewHolder.tweetContentView     = (TextView) convertView.findViewById(R.id.twitter_content_text);
            viewHolder.tweetDateTimeView    = (TextView) convertView.findViewById(R.id.twitter_datetime_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        NewsItem newsItem = tweetsList.get(position);

        viewHolder.tweetAvatarView.loadImage(newsItem.getSourceImage(), NetworkedCacheableImageView.IMAGE_SIZE_MID, null);
        viewHolder.tweetUserNameView.setText(newsItem.getSourceName());
        // For example, a source id of "abc" is shown as "@abc".
        viewHolder.tweetUserIdView.setText("@" + newsItem.getSourceId());
        viewHolder.tweetContentView.setText(newsItem.getTitle());

        /*
         * format time for readability
         */
        String dateTimeText = TimeUtils.getRelativeTimeFormat(newsItem.getDateString(), context);
        viewHolder.tweetDateTimeView.setText(dateTimeText);

        /*
         * if tweet userId is ellipsized, then hide userId
         */
        final ViewHolder viewHolderFinal = viewHolder;
        // Whether the id is ellipsized is known only after layout, so the check waits for the next
        // global layout pass.
        ViewTreeObserver vto = viewHolder.tweetUserIdView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver viewTreeObserver = viewHolderFinal.tweetUserIdView.getViewTreeObserver();
                // Removing the listener first makes the check run once per bind instead of on
                // every later layout of the tree.
                viewTreeObserver.removeGlobalOnLayoutListener(this);    // listener is removed

                // Without a text layout there is nothing to measure, so visibility stays as it
                // was; the listener has already been removed.
                if (viewHolderFinal.tweetUserIdView.getLayout() == null)
                    return;

                // Only the first text line is checked; any ellipsized characters there hide the
                // id, and zero shows it again, which also restores an id hidden on a recycled row.
                int ellipsisCnt = viewHolderFinal.tweetUserIdView.getLayout().getEllipsisCount(0);
                if (ellipsisCnt > 0) {
                    // hide userid
                    viewHolderFinal.tweetUserIdView.setVisibility(View.GONE);
                } else {
                    // show userid
                    viewHolderFinal.tweetUserIdView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Null and empty URLs both hide the attachment, so a recycled row does not keep the
        // previous tweet's image.
        viewHolder.tweetAttachedView = (NetworkedCacheableImageView) convertView.findViewById(R.id.twitter_attached_image);
        if (newsItem.getThumbnailUrl() != null && newsItem.getThumbnailUrl().length() > 0) {
            viewHolder.tweetAttachedView.setVisibility(View.VISIBLE);
            viewHolder.tweetAttachedView.loadImage(newsItem.getThumbnailUrl(), NetworkedCacheableImageView.IMAGE_SIZE_LARGE, null);
            // Padding is in pixels, giving the image a 20 pixel gap above it.
            viewHolder.tweetAttachedView.setPadding(0, 20, 0, 0);
            // A new auto-height listener is registered each time an attachment is bound.
            setupAutoHeight(viewHolder.tweetAttachedView);
        } else {
            viewHolder.tweetAttachedView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Resizes the image to keep the drawable's aspect ratio at the view's current width, e.g. a
     * 400x300 drawable in a 600 wide view gets height 300 * 600 / 400 = 450. The listener removes
     * itself once the height is applied.
     */
    private void setupAutoHeight(final NetworkedCacheableImageView view) {
        // The drawable may still be loading, so the sizing waits for a layout pass where both the
        // drawable and the view width are known.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                Drawable d = view.getDrawable();

                // With no drawable yet the listener stays registered and tries again on the next
                // layout pass.
                if (d != null) {

                    int width = d.getIntrinsicWidth();
                    // A zero intrinsic width would divide by zero below, so the pass is skipped
                    // and the listener stays registered to retry.
                    if( width == 0 ) {
                        return;
                    }

                    int originalHeight = d.getIntrinsicHeight();

                    int currentWidth = view.getWidth();

                    // Multiplying before dividing keeps integer precision; dividing first would
                    // cut 300 / 400 to 0.
                    int heightCorrection = originalHeight * currentWidth / width;

                    // The view's params are replaced by LinearLayout params at full parent width
                    // and the computed height.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            heightCorrection);
                    view.setLayoutParams(params);
                    // The listener is removed only after a height is applied, so the early returns
                    // above leave it active.
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

    }
}
