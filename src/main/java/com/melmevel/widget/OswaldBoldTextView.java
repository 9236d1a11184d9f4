/*
 * A TextView that sets the application's shared Oswald bold typeface in its constructor. The one-
 * and two-argument constructors chain into the three-argument one, and the font step is skipped
 * when the view is drawn in the layout editor.
 */
package com.melmevel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melmevel.EumakhApplication;

public class OswaldBoldTextView extends TextView {
	public OswaldBoldTextView(Context context){
		this(context, null);
	}
	public OswaldBoldTextView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public OswaldBoldTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		if(!isInEditMode()){
			setTypeface(EumakhApplication.getApplication(context).getOswaldBoldTypeface());
		}
	}
}
