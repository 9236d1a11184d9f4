/*
 * Shows a list of notices, each row a 64 dp thumbnail beside a bold title and a grey preview, both
 * capped at two lines. A row's view tree is built in code the first time and kept with a
 * ViewHolder in its tag; recycled rows only get new data. The adapter holds the caller's list, so
 * the caller must call notifyDataSetChanged after filling it.
 */
package com.melmevel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.activity.NoticesActivity.NoticeInfo;
import com.melmevel.widget.NetworkedCacheableImageView;

import java.util.ArrayList;

/**
 * Notices list: one row per notice with its thumbnail, title and preview text. Rows are built in
 * code; the adapter shares the caller's list, which is filled later.
 */
public class NoticesAdapter extends ArrayAdapter<NoticeInfo> {

    public NoticesAdapter(Context context, ArrayList<NoticeInfo> notices) {
        // Resource id 0 is never inflated, because getView builds each row itself.
        super(context, 0, notices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a row with nothing to recycle builds views; a recycled row finds its views again
        // through the holder stored in its tag.
        if (convertView == null) {
            Context context = getContext();
            // 10 dp of padding on all sides of the row, converted to pixels for this screen.
            int pad = EumakhApplication.dpToPx(10);
            LinearLayout row = new LinearLayout(context);
            row.setPadding(pad, pad, pad, pad);
            holder = new ViewHolder();
            holder.thumbnail = new NetworkedCacheableImageView(context);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = EumakhApplication.dpToPx(64);
            row.addView(holder.thumbnail, new LinearLayout.LayoutParams(size, size));
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(pad, 0, 0, 0);
            holder.title = newText(context, 16, Color.parseColor("#333333"));
            holder.title.setTypeface(Typeface.DEFAULT_BOLD);
            holder.preview = newText(context, 14, Color.parseColor("#777777"));
            texts.addView(holder.title);
            texts.addView(holder.preview);
            // Width 0 with weight 1 lets the text column take all the width left after the
            // fixed-size thumbnail.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.setTag(holder);
            convertView = row;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NoticeInfo notice = getItem(position);
        // Clearing first keeps a recycled row from showing the previous notice's image while the
        // new one loads.
        holder.thumbnail.setImageDrawable(null);
        holder.thumbnail.loadImage(notice.thumbnailImageUrl, NetworkedCacheableImageView.IMAGE_SIZE_ORIGINAL, null);
        holder.title.setText(notice.noticeTitle);
        holder.preview.setText(notice.previewText);
        return convertView;
    }

    /**
     * Builds a text view with the given size in sp and colour, limited to two lines and cut with
     * an ellipsis at the end.
     */
    private static TextView newText(Context context, int sp, int color) {
        TextView text = new TextView(context);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        text.setTextColor(color);
        text.setMaxLines(2);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private static class ViewHolder {
        NetworkedCacheableImageView thumbnail;
        TextView title;
        TextView preview;
    }
}
