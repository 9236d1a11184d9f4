/*
 * A status box placed inside a layout that shows either a loading spinner with text or a plain
 * message. It inflates its own layout and starts hidden. loading() makes it visible and leaves it
 * up until dismiss() is called. toast() hides the spinner, sets the message and posts a delayed
 * hide.
 */
package com.melmevel.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmevel.R;

public class ToastBox extends LinearLayout {

	/**
	 * These are delays in milliseconds, handed to Handler.postDelayed by toast().
	 */
	public static final long DURATION_SHORT = 500;
	public static final long DURATION_NORMAL = 1000;
	public static final long DURATION_LONG = 2000;
	
	private ProgressBar toastLoadingView;
	private TextView toastTextView;

	public ToastBox(Context context) {
		this(context, null);
	}

	public ToastBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.toast_box, this, true);
		toastLoadingView = (ProgressBar) findViewById(R.id.toast_progress_bar);
		toastTextView = (TextView) findViewById(R.id.toast_text);
		
		setVisibility(GONE);
	}
	
	public void loading(){
		setVisibility(VISIBLE);
		toastLoadingView.setVisibility(VISIBLE);
		toastTextView.setText(getContext().getString(R.string.loading));
	}
	
	public void dismiss(){
		setVisibility(GONE);
	}
	
	public void toast(String msg, long millis){
		toastLoadingView.setVisibility(GONE);
		toastTextView.setText(msg);
		Runnable runnable = new Runnable(){

			@Override
			public void run() {
				setVisibility(GONE);
			}
			
		};
		// new Handler() binds to the looper of the calling thread, so toast must be called from a
		// thread that has one, normally the main thread.
		Handler handler = new Handler();
		handler.postDelayed(runnable, millis);
	}
	
	public void toast(String msg){
		toast(msg, DURATION_NORMAL);
	}
	
	public void toastDataLoadingFailure(){
		toast(getContext().getString(R.string.loading_data_failed));
	}

}
