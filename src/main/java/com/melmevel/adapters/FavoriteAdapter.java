/*
 * Lists favorite news items, each row showing an image chosen by item type, the title, source name
 * and a type label. Tapping the favorite area asks for confirmation, then toggles the item in the
 * database, removes it from the list given to the constructor, refreshes the rows, shows a toast
 * and sends a tracking event. Because the adapter keeps that list object rather than a copy of it,
 * a removal here also changes the caller's list. setFavoriteImage decides which of the avatar and
 * thumbnail views is shown.
 */
package com.melmevel.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melmevel.EumakhApplication;
import com.melmevel.NewsItem;
import com.melmevel.R;
import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;
import com.melmevel.utils.NewsItemTypeEnum;
import com.melmevel.widget.NetworkedCacheableImageView;
import com.melmevel.widget.RoundedImageView;

import io.segment.android.models.EventProperties;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteAdapter extends BaseAdapter {

    public class ViewHolder {
        LinearLayout imageLayout;
        NetworkedCacheableImageView thumbnailImageView;
        RoundedImageView avatarImageView;
        TextView titleView;
        TextView descView;
        TextView typeView;
        LinearLayout favLayout;
        ToggleButton favBtn;
        TextView favCnt;
    }

    /**
     * Background for the favorite toggle; every row uses the same one.
     */
    private static final int DRAWABLE_FAVORITE = R.drawable.feed__favorite;

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<NewsItem> favoritesList;

    public FavoriteAdapter(Context context, ArrayList<NewsItem> favoritesList) {
        this.inflater      = LayoutInflater.from(context);
        this.context       = context;
        this.favoritesList = favoritesList;
    }

    @Override
    public int getCount() {
        return favoritesList.size();
    }

    @Override
    public Object getItem(int position) {
        return favoritesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself and is not tied to the item.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorite_item, null);

            holder = new ViewHolder();
            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.favoriteImage);
            holder.thumbnailImageView = (NetworkedCacheableImageView) convertView.findViewById(R.id.thumbnailImage);
            holder.avatarImageView    = (RoundedImageView) convertView.findViewById(R.id.avatarImage);
            holder.titleView          = (TextView) convertView.findViewById(R.id.favoriteTitle);
            holder.descView           = (TextView) convertView.findViewById(R.id.favoriteDescription);
            holder.typeView           = (TextView) convertView.findViewById(R.id.favoriteType);
            holder.favLayout          = (LinearLayout) convertView.findViewById(R.id.feed_item_favorite_layout);
            holder.favBtn             = (ToggleButton) convertView.findViewById(R.id.feed_item_favorite_bt);
            holder.favCnt             = (TextView) convertView.findViewById(R.id.feed_item_favorite_cnt);

            // These are set only when a row is inflated, because they are the same for every row;
            // this list never shows a favorite count.
            holder.favBtn.setBackgroundResource(DRAWABLE_FAVORITE);
            holder.favCnt.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final NewsItem item = favoritesList.get(position);
        // The two social types show the source's image as a rounded avatar instead of a content
        // thumbnail.
        if (item.getType().equals(NewsItemTypeEnum.TWITTER.getType()) || item.getType().equals(NewsItemTypeEnum.FACEBOOK.getType())) {
            String sourceImage = item.getSourceImage();
            holder.avatarImageView.loadImage(sourceImage, NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
            setFavoriteImage(holder, true);
        } else if (item.getType().equals(NewsItemTypeEnum.IMAGE_GROUP.getType())) {
            try {
                // For image groups the thumbnail field holds a JSON array, and the "url" of its
                // first object is loaded. Malformed JSON, an empty array or a missing "url"
                // throws, and the exception is printed while the image views keep the visibility
                // they already had.
                JSONArray jArray = new JSONArray(item.getThumbnailUrl());
                JSONObject jObject = jArray.getJSONObject(0);
                holder.thumbnailImageView.loadImage(jObject.getString("url"), NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
                setFavoriteImage(holder, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            String thumbnailUrl = item.getThumbnailUrl();
            // Only a null URL hides the image area; an empty string is still passed to loadImage
            // and shown.
            if (thumbnailUrl != null) {
                holder.thumbnailImageView.loadImage(thumbnailUrl, NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
                holder.imageLayout.setVisibility(View.VISIBLE);
                setFavoriteImage(holder, false);
            } else {
                holder.imageLayout.setVisibility(View.GONE);
            }
        }

        holder.titleView.setText(item.getTitle());
        holder.descView.setText(item.getSourceName());
        holder.typeView.setText(NewsItemTypeEnum.getDisplayText(context, item.getType()));

        // The listener is replaced on every bind and captures this row's item and position.
        holder.favLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                String favRemoveText = context.getResources().getString(R.string.favorite_remove_confirm);
                builder.setMessage(favRemoveText);
                // The dialog can't be dismissed with the back button, so the user must answer yes
                // or no.
                builder.setCancelable(false);
                builder.setPositiveButton(context.getResources().getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            DatabaseHandler db = EumakhApplication.getApplication(context).getDatabaseHandler();
                            // The database is changed by item id, while the in-memory list below
                            // is changed by the captured position.
                            db.toggleFavorite(item.getId());
                            // Removing by position shifts later items down, and
                            // notifyDataSetChanged rebinds the rows so their listeners capture the
                            // new positions.
                            favoritesList.remove(position);

                            String toastText = context.getResources().getString(R.string.favorite_remove_success);
                            Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
                            toast.show();

                            notifyDataSetChanged();

                            // track content
                            EventProperties message = new EventProperties("contentType",
                                item.getType(), "ref", "content","contentId", item.getId());
                            EumakhApi.track("Unliked content", message);
                        }
                });
                builder.setNegativeButton(context.getResources().getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        // The no button does nothing; the dialog closes when a button is pressed.
                        public void onClick(DialogInterface dialog, int id) {
                        }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        return convertView;
    }

    /**
     * Shows the image area with exactly one of avatar and thumbnail visible, chosen by whether the
     * item is a social type.
     */
    private void setFavoriteImage(ViewHolder holder, boolean isSocialType) {
        // The image area is shown in both cases because the non-social path hides it when a row
        // has no thumbnail URL, and a recycled row may still carry that state.
        holder.imageLayout.setVisibility(View.VISIBLE);
        if (isSocialType) {
            holder.avatarImageView.setVisibility(View.VISIBLE);
            holder.thumbnailImageView.setVisibility(View.GONE);
        } else {
            holder.avatarImageView.setVisibility(View.GONE);
            holder.thumbnailImageView.setVisibility(View.VISIBLE);
        }
    }
}
