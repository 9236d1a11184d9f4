/*
 * Launch screen that loads the account preferences on a background task, then records the
 * signup-date analytics and hands control to CategoryActivity, finishing itself. It also
 * implements the auth callbacks. On login or signup success it stores the returned user in the
 * same preferences, dismisses the progress dialog and takes the same start path. On failure it
 * dismisses the dialog and shows the error text. The callbacks need progressDialog to have been
 * created by showLoading, and accountPreferences to have been set by the setup task, before they
 * run.
 */
package com.melmevel.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.melmevel.R;
import com.melmevel.api.EumakhAuthInterface;
import com.melmevel.api.EumakhUser;
import com.melmevel.utils.TrackerUtils;
import com.facebook.Settings;
import com.google.ads.conversiontracking.GoogleConversionPing;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MainActivity extends Activity implements EumakhAuthInterface {

	private AlertDialog.Builder messageDialog;
	private ProgressDialog progressDialog;

	private String userEmail;

	private SharedPreferences accountPreferences;

	private String userSignupDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preferences are read off the main thread; startApp runs only when the task finishes,
		// from onPostExecute on the UI thread.
		new InitSetupTask().execute();
		
		GoogleConversionPing.recordRemarketingPing(getApplicationContext(), "YOUR_CONVERSION_ID", "YOUR_CONVERSION_LABEL", getClass().getSimpleName(), null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume and passes the Facebook app id from string resources to the SDK's
		// asynchronous install report.
		Settings.publishInstallAsync(this, getString(R.string.fb_app_id));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void startApp() {
		// Analytics runs first so the signup date is saved and sent before this activity finishes.
		sendLoginAnalytics();

		Intent intent = new Intent(MainActivity.this, CategoryActivity.class);
		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back from CategoryActivity does
		// not return here.
		finish();
	}

	@SuppressWarnings("rawtypes")
	private Class getCategoryActivityClass() {
		Class c;
		// For example, com.melmevel.activity.CategoryActivity becomes
		// com.melmevel.activity.CategoryActivityExtended; if no class has that name,
		// CategoryActivity itself is returned.
		String extClassName = CategoryActivity.class.getName() + "Extended";
		try {
			c = Class.forName(extClassName);
		} catch (ClassNotFoundException e) {
			c = CategoryActivity.class;
		}

		return c;
	}

	private class InitSetupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Intent intent = getIntent();
			intent.getData();

			// MODE_PRIVATE file that also holds the login fields written by setLoginUser and the
			// signup date read by sendLoginAnalytics.
			accountPreferences = getSharedPreferences(
					getString(R.string.preference_file_name), MODE_PRIVATE);

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			startApp();
		}
	}

	private void sendLoginAnalytics() {
		if (accountPreferences != null) {
			userSignupDate = accountPreferences.getString("userSignupDate",
					null);
		}

		// A stored date wins; otherwise today's local date, zero-padded as year-month-day, is
		// saved so later launches report the same value.
		if (userSignupDate == null) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			userSignupDate = df.format(date);

			// Store userSignupDate
			SharedPreferences.Editor editor = accountPreferences.edit();
			editor.putString("userSignupDate", userSignupDate);
			editor.commit();
		}

		// Custom dimension 1 is set on the shared tracker before the event is sent, so the event
		// carries the signup date.
		TrackerUtils.getGoogleTracker().set(Fields.customDimension(1),
				userSignupDate);
		TrackerUtils.getGoogleTracker().send(
				MapBuilder.createEvent("Other", "Set Signup Date", null, null)
						.build());
	}

	private void showMessage(String msg) {
		messageDialog = new AlertDialog.Builder(this);
		messageDialog.setTitle("Oops!");
		messageDialog.setMessage(msg);
		messageDialog.setPositiveButton("Okay", null);
		messageDialog.setCancelable(false);
		messageDialog.create().show();
	}

	private void showLoading(String msg) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	/**
	 * The server's signup date overwrites any locally saved first-launch date, so the next
	 * sendLoginAnalytics reports the account's date instead.
	 */
	private void setLoginUser(EumakhUser user) {
		// Store account information
		SharedPreferences.Editor editor = accountPreferences.edit();
		editor.putBoolean("loggedIn", true);
		editor.putString("user_email", userEmail);
		editor.putString("eumakhSessionKey", user.SESSION_KEY);
		editor.putString("name", user.NAME);
		editor.putString("firstName", user.FIRST_NAME);
		editor.putString("lastName", user.LAST_NAME);
		Log.d("Happy", "dialog user:" + user.SIGNUP_DATE);
		editor.putString("userSignupDate", user.SIGNUP_DATE);
		editor.commit();
	}

	@Override
	public void onLoginSuccess(EumakhUser user) {
		// commit is synchronous, so the user fields are already stored when startApp reads
		// userSignupDate back.
		setLoginUser(user);
		progressDialog.dismiss();
		startApp();
	}

	@Override
	public void onLoginFail(String err) {
		progressDialog.dismiss();
		showMessage(err);
	}

	@Override
	public void onSignupSuccess(EumakhUser user) {
		setLoginUser(user);
		progressDialog.dismiss();
		startApp();
	}

	@Override
	public void onSignupFail(String err) {
		progressDialog.dismiss();
		showMessage(err);
	}
}
