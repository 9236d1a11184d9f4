/*
 * Feeds a grid of pending chat attachments, one cell per item in the list passed in, showing each
 * item's bitmap with a cancel button that drops it. The adapter reads from and removes from that
 * same list, so the caller's list shrinks when a cell is cancelled. notifyDataSetChanged then
 * makes the grid rebuild its cells.
 */
package com.melmevel.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melmevel.R;
import com.melmevel.model.ChatAttachmentItem;

import java.util.ArrayList;

public class ChatAttachmentGridAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<ChatAttachmentItem> imagesData;

    private LayoutInflater inflater;

    public ChatAttachmentGridAdapter(Context context, ArrayList<ChatAttachmentItem> imgs) {
        this.context = context;
        this.imagesData = imgs;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, so the grid has no cells instead of failing.
        int count = 0;
        if(imagesData!=null) {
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

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_attachment_grid_cell,
                    null);
            holder = new ViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.attachment_image);
            holder.cancelBt = (ImageButton) convertView.findViewById(R.id.attachment_cancel_bt);

            // The holder is stored on the cell so that a recycled cell skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.image.setImageBitmap(imagesData.get(position).getBitmap());

        // The listener is set again on every bind, so after a removal and redraw each button
        // removes the item now at its own position.
        holder.cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imagesData.remove(position);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private class ViewHolder {
        public ImageView image;
        public ImageButton cancelBt;
    }
}
