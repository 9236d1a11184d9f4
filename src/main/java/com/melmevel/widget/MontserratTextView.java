/*
 * Gives every instance the Montserrat Regular typeface from the assets: the two shorter
 * constructors chain into the three-argument one, which loads the font into a static field on
 * first use and shares it with all later instances.
 */
package com.melmevel.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn in Montserrat Regular from the assets, except in the layout editor.
 */
public class MontserratTextView extends TextView {

	private static Typeface montserrat;

	public MontserratTextView(Context context){
		this(context, null);
	}
	public MontserratTextView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public MontserratTextView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		// In the layout editor the view keeps its default typeface and no asset is read.
		if(!isInEditMode()){
			if(montserrat == null){
				montserrat = Typeface.createFromAsset(context.getAssets(), "fonts/montserrat/Montserrat-Regular.ttf");
			}
			setTypeface(montserrat);
		}
	}
}
