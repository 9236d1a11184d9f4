/*
 * Keeps an item's stored favourite flag in step with a toggle button and reports each change. The
 * button's tag holds the item id. The handler compares the new checked state with the database,
 * and only when they differ does it update the flag, show a toast and send a tracking event. When
 * an item is favourited, a server popularity call is made as well.
 */
package com.melmevel;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melmevel.api.EumakhApi;
import com.melmevel.data.DatabaseHandler;

import io.segment.android.models.EventProperties;

public class FavoriteObserver implements CompoundButton.OnCheckedChangeListener {

    private DatabaseHandler databaseHandler;

    public FavoriteObserver(DatabaseHandler databaseHandler) {
        this.databaseHandler = databaseHandler;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The tag must hold an Integer item id before the listener fires; a null or non-Integer
        // tag throws here.
        int itemId = (Integer) compoundButton.getTag();
        // Only a stored value of 1 counts as favourited.
        boolean isFaved = databaseHandler.getFavorited(itemId) == 1;

        // Setting the button to the state already saved does nothing, so the toast and tracking
        // run only on a real change.
        if(isChecked != isFaved) {
            Log.d("FavoriteObserver", "Triggered check changed="+ isChecked + " itemId=" + itemId);

            if(isChecked) {
                Toast.makeText(compoundButton.getContext(), compoundButton.getContext().getResources().getString(R.string.favorite_add_success), Toast.LENGTH_SHORT).show();
                databaseHandler.setFavorite(itemId, true);

                // track in segment
                String itemType = databaseHandler.getItemType(itemId);
                String contentId = databaseHandler.getContentId(itemId);
                EumakhApi.track("Liked content",
                        new EventProperties("contentType", itemType, "ref", "feed", "contentId", contentId)
                );

                // register popularity server-side
                EumakhApi popularityTrackingApi = new EumakhApi();
                // The popularity call is made only when favouriting; unfavouriting sends the
                // tracking event alone.
                popularityTrackingApi.popularityTrackFeedFavorite(contentId);
            }

            if(!isChecked) {
                Toast.makeText(compoundButton.getContext(), compoundButton.getContext().getResources().getString(R.string.favorite_remove_success), Toast.LENGTH_SHORT).show();
                databaseHandler.setFavorite(itemId, false);

                // track in segment
                String itemType = databaseHandler.getItemType(itemId);
                String contentId = databaseHandler.getContentId(itemId);
                EumakhApi.track("Unliked content",
                    new EventProperties("contentType", itemType, "ref", "feed", "contentId", contentId)
                );
            }
        }
    }
}
