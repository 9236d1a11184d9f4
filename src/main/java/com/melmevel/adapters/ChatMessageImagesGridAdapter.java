/*
 * Shows the images of one chat message as a grid of square thumbnails loaded by URL, and opens a
 * full image viewer when one is tapped. Cells are built in code instead of inflated, and recycled
 * cells are reused as they are. Every bind loads the thumbnail for its item. The tap handler
 * passes the viewer the URLs of all images in this message plus the tapped index.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melmevel.R;
import com.melmevel.activity.ChatImageViewActivity;
import com.melmevel.model.ChatMessageImageItem;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.ArrayList;

public class ChatMessageImagesGridAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<ChatMessageImageItem> imagesData;

    public ChatMessageImagesGridAdapter(Context context, ArrayList<ChatMessageImageItem> imgs) {
        this.context = context;
        this.imagesData = imgs;
    }

    @Override
    public int getCount() {
        int count = 0;
        // A null list counts as an empty grid.
        if (imagesData != null) {
            Log.d("chat_attachment_image_grid", "" + imagesData.size());
            count = imagesData.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return imagesData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NetworkedCacheableImageView imageView = null;
        if (convertView == null) {
            imageView = new NetworkedCacheableImageView(context);
            // Each cell gets the same width and height from a dimension resource, and CENTER_CROP
            // fills that square without distorting the image.
            int itemSize = context.getResources().getDimensionPixelSize(R.dimen.chat_attach_image_grid_cell_size);
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(0, 0, 0, 0);
            imageView.setBackgroundColor(context.getResources().getColor(R.color.image_grid_background_grey));
        } else {
            imageView = (NetworkedCacheableImageView) convertView;
        }

        ChatMessageImageItem item = imagesData.get(position);
        // Loads the small size, which is enough for a thumbnail. The click listener is also reset
        // on each bind, so a recycled cell opens its new position.
        imageView.loadImage(item.url, NetworkedCacheableImageView.IMAGE_SIZE_SMALL, null);
        Log.d("msg_img_grid", "load url:" + item.url);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChatImageViewActivity.class);
                // The URL list is rebuilt at tap time, so it reflects the list's contents at that
                // moment. For example, tapping the second of three images sends all three URLs
                // with position 1.
                ArrayList<String> urlsList = new ArrayList<String>();
                for (int i = 0; i < imagesData.size(); i++) {
                    urlsList.add(imagesData.get(i).url);
                }
                intent.putStringArrayListExtra("image_urls_list", urlsList);
                intent.putExtra("position_in_list", position);
                context.startActivity(intent);
            }
        });

        return imageView;
    }
}
