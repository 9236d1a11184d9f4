/*
 * A LinearLayout that inflates an empty-state view with a message, an image and an optional action
 * button into itself; callers fill all three through setupEmptyLayout.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmevel.R;

public class EmptyLayout extends LinearLayout
{
	private TextView emptyTextView;
	private ImageView emptyEmotionView;
	private LinearLayout emptyBtnLayout;
	private TextView emptyBtnTextView;
	
	View contextView; 
	
	public EmptyLayout(Context context)
    {
        this(context, null);
    }

    public EmptyLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With attachToRoot true, inflate returns this view itself, so the lookups below search
        // this layout's own children.
        contextView= LayoutInflater.from(context).inflate(R.layout.empty_layout, this, true);
		
		emptyTextView = (TextView)contextView.findViewById(R.id.empty_text);
		emptyEmotionView = (ImageView)contextView.findViewById(R.id.empty_emotion);
		emptyBtnLayout = (LinearLayout)contextView.findViewById(R.id.content_button);
		// The label is found inside the button container rather than the whole layout.
		emptyBtnTextView = (TextView) emptyBtnLayout.findViewById(R.id.btn_text);
    }

	@Override
	public void onFinishInflate()
	{		
		super.onFinishInflate();
	}
	
	public void setupEmptyLayout(String textString, String btnTextString, int imageResourceID, android.view.View.OnClickListener clickListener)
	{
		emptyTextView.setText(textString);
		emptyBtnTextView.setText(btnTextString);
		emptyEmotionView.setImageResource(imageResourceID);
		
		// A null listener hides the button container, so calling again with null hides a button
		// shown earlier.
		if(clickListener != null)
		{
			emptyBtnLayout.setOnClickListener(clickListener);
			emptyBtnLayout.setVisibility(View.VISIBLE); 
		}
		else
		{	
			emptyBtnLayout.setVisibility(View.GONE);
		}
	}
}
