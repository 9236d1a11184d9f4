/*
 * Instrumentation test that launches CategoryActivity and drives it with Robotium. It closes a
 * confirm dialog if one is showing, swipes to the chat tab, taps the first row and checks that
 * ChatThreadDetailActivity opens; setUp must run first to create the Solo.
 */
package com.melmevel.test;

import android.app.Activity;
import android.test.ActivityInstrumentationTestCase2;
import android.view.Display;

import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.activity.ChatThreadDetailActivity;
import com.melmevel.utils.SizeUtils;
import com.robotium.solo.Solo;

public class CategoryActivityTest extends ActivityInstrumentationTestCase2<CategoryActivity> {
	private CategoryActivity activity;
	private Solo solo;
	
	public CategoryActivityTest() {
		super(CategoryActivity.class);
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		activity = getActivity();
		solo = new Solo(getInstrumentation(), getActivity());
	}

	public void testChat() {		
		if (solo.searchButton(activity.getString(R.string.confirm))) {
			solo.clickOnButton(activity.getString(R.string.confirm));
			solo.waitForDialogToClose(2000);
		}
		
		// Swipe left to the chat tab
		swipeToChat();
		int screenWidth = SizeUtils.getScreenSize(activity)[0];
		// Action bar height plus status bar height plus 10 px puts the tap just inside the first
		// list row.
		int firstRowY = SizeUtils.getActionBarDefaultHeight(activity) + SizeUtils.getStatusBarHeight(activity) + 10;
		solo.clickOnScreen(screenWidth/2, firstRowY);
		solo.waitForActivity(ChatThreadDetailActivity.class.getName());
		solo.assertCurrentActivity("ChatThreadDetailActivity not launched", ChatThreadDetailActivity.class);
	}
	
	public void swipeToChat() {
		Activity currentActivity = solo.getCurrentActivity();
		Display display = currentActivity.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// Drags from 10 px inside the right edge to x = 10 at mid-height in one step, which is a
		// right-to-left swipe.
		solo.drag(screenWidth - 10, 10, screenHeight/2, screenHeight/2, 1);
	}
}
