/*
 * A feed item that lays out an HTML title and description beside a square image, or as plain
 * stacked text when the image has been hidden. On the image path, setContents sizes the image from
 * the feed page height, spans the title over as many lines as fit beside the image, and waits for
 * one layout pass. It then cuts the title to that many lines and fits the description into the
 * remaining height. It ends by calling the callback. Call hideImage before setContents to take the
 * text-only path.
 */
package com.melmevel.widget;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmevel.R;
import com.melmevel.utils.FeedsUtils;
import com.melmevel.utils.SizeUtils;

public class FlowTextView extends LinearLayout {

	private NetworkedCacheableImageView imageView;
	private TextView titleText;
	private TextView descText;
	private Context context;
	
	public FlowTextView(Context context) {
		this(context, null);
	}
	
	public FlowTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.flow_text_view, this);

		imageView = (NetworkedCacheableImageView) findViewById(R.id.image);
		titleText = (TextView) findViewById(R.id.title_text);
		descText = (TextView) findViewById(R.id.desc_text);
	}	

	public void setContents(final int viewHeight, final String title, final String desc, final LoadContentsCallback callback) {
		// These are RelativeLayout params, which matches a RelativeLayout parent; the whole item
		// is fixed to viewHeight.
		setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, viewHeight));
		
		if (imageView.getVisibility() == View.GONE) {			
			setContentWithoutImage(viewHeight, title, desc, callback);
		} else {
			// One row of the feed page minus top and bottom padding; for example, a 600 px page
			// with 4 rows and 15 px padding gives 150 - 30 = 120 px.
			final int imageHeight = SizeUtils.getFeedsPageHeight(context) / FeedsUtils.PAGE_NUM_OF_ROWS -
					context.getResources().getDimensionPixelOffset(R.dimen.feed_item_padding_vertical) * 2;
			imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageHeight, imageHeight));

			float titleLineHeight = titleText.getPaint().getTextSize();
			// Title lines that sit beside the image, rounded; with a 120 px image and 40 px text
			// this is 3.
			final int lines = Math.round(imageHeight / titleLineHeight);
			final int textLeftMargin = imageHeight + 
					context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin);

			// The span takes the line count and left margin over the whole title so the first
			// lines leave room for the image.
			SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(title);
			ss.setSpan(new FlowTextLeadingMarginSpan2(lines, textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			titleText.setText(ss);

			final ViewTreeObserver vto = titleText.getViewTreeObserver(); 
			// Line counts and line ends exist only after the TextView has been laid out, so the
			// rest of the work waits for the next global layout.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override 
				public void onGlobalLayout() { 
					ViewTreeObserver obs = titleText.getViewTreeObserver();
					// The listener removes itself first so that it runs once; before Jelly Bean
					// only the older method name exists.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeOnGlobalLayoutListener(this);
					} else {
						obs.removeGlobalOnLayoutListener(this);
					}

					// For example, with lines = 3 and the third line ending at index 90, the first
					// 87 characters are kept and "..." fills the last three places.
					if (titleText.getLineCount() > lines) {
						int lineEndIndex = titleText.getLayout().getLineEnd(lines-1);
						String text = titleText.getText().subSequence(0, lineEndIndex-3) + "...";

						SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(text);
						ss.setSpan(new FlowTextLeadingMarginSpan2(lines, textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						titleText.setText(ss);
					}

					int titleHeight = titleText.getHeight();
					// Height still free beside the image after the title; linesLeft is that height
					// in description lines, so 120 - 80 px at 20 px a line gives 2.
					int heightLeft = imageHeight - titleHeight;

					float descLineHeight = descText.getLineHeight();
					int linesLeft = Math.round(heightLeft / descLineHeight);

					Log.d("flow_text_view", viewHeight + ", " + titleHeight + 
							", " + descText.getPaint().getTextSize() + ", " + descText.getLineHeight());

					if (desc != null) {
						SpannableStringBuilder ss = (SpannableStringBuilder) Html.fromHtml(desc);
						ss.setSpan(new FlowTextLeadingMarginSpan2(linesLeft, textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						descText.setText(ss);

						// Description lines that fit in the whole item below the title; for
						// example, (200 - 80 - 20) / 20 gives 5.
						int linesCanHold = (int) Math.floor((viewHeight - titleHeight - 
								context.getResources().getDimensionPixelOffset(R.dimen.feed_item_image_margin)) / descLineHeight);
						Log.d("flow_text_view", "line count: " + descText.getLineCount() + ", " + linesCanHold);
						// With no room for even one line, the description is cleared rather than
						// partly drawn.
						if (linesCanHold < 1) {
							descText.setText("");
						} else if (descText.getLineCount() > linesCanHold) {
							int lineEndIndex = descText.getLayout().getLineEnd(linesCanHold-1);
							String text = descText.getText().subSequence(0, lineEndIndex-3) + "...";

							ss = (SpannableStringBuilder) Html.fromHtml(text);
							ss.setSpan(new FlowTextLeadingMarginSpan2(linesLeft, textLeftMargin), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							descText.setText(ss);
						}
					}

					// On this path the callback runs only after the deferred layout work, not when
					// setContents returns.
					if (callback != null) callback.callback();
				} 
			});
		}
	}

	/**
	 * The height is not used; a null description is skipped, as on the image path, and the
	 * callback is called once the texts are set.
	 */
	public void setContentWithoutImage(int viewHeight, String title, String desc, LoadContentsCallback callback) {
		titleText.setText(Html.fromHtml(title));
		if (desc != null)
			descText.setText(Html.fromHtml(desc));		
		if (callback != null) callback.callback();
	}

	public NetworkedCacheableImageView getImageView() {
		return imageView;
	}
	
	/**
	 * The visibility is what setContents checks, so this must come before that call to skip the
	 * image layout.
	 */
	public void hideImage() {
		imageView.setVisibility(View.GONE);
	}

	/**
	 * Called once the title and description have been set, on either path.
	 */
	public static abstract class LoadContentsCallback {
		public abstract void callback();
	}
}
