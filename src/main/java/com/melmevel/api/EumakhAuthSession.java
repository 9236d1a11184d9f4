/*
 * Runs signup and login requests off the main thread and reports each outcome to the callbacks
 * given at construction. Each public method starts a new AsyncTask that builds a form-encoded
 * body, posts it through EumakhHttp and reads meta.msg from the reply. A msg of "ok" leads to an
 * EumakhUser built from result.user; any other msg becomes the error text. onPostExecute then
 * calls exactly one callback, fail or success, depending on whether an error was recorded.
 */
package com.melmevel.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EumakhAuthSession {
	/**
	 * Every task reports here, from onPostExecute, which AsyncTask runs on the main thread.
	 */
	EumakhAuthInterface authInterface;
	
	public EumakhAuthSession(EumakhAuthInterface authInterface) {
		this.authInterface = authInterface;
	}
	
	private JSONObject post(String uri, String params) throws IOException, JSONException {
		return EumakhHttp.post(uri, params);
	}
	
	/**
	 * Appends the endpoint with no separator, so "login" is placed directly after API_URL.
	 */
	public String createBaseUrl(String endpoint) {
		return EumakhApi.API_URL + endpoint;
	}
	
	private class SignupTask extends AsyncTask<Void, Void, Void> {
		String email;
		String password;
		
		/**
		 * Set on a server-reported or thrown failure; onPostExecute checks only this field, and
		 * user stays null whenever it is set.
		 */
		String err;
		EumakhUser user;
		
		SignupTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String uri = createBaseUrl("signup");
				String formBody = "api_key=" + EumakhApi.API_KEY +
		  				"&email=" + URLEncoder.encode(email, "UTF-8") +
		  				"&password=" + URLEncoder.encode(password, "UTF-8");
				Log.d("EumakhAuthSession", "Signing up, uri=" + uri);
				JSONObject response = post(uri, formBody);
				
				JSONObject meta = response.getJSONObject("meta");
				// Any msg other than exactly "ok" becomes the error text; a missing meta or msg
				// throws and ends in the catch below.
				if (!meta.getString("msg").equals("ok")) {
					err = meta.getString("msg");
					Log.d("EumakhAuthSession", "Signup fail, err=" + err);
				} else {
					JSONObject resp = response.getJSONObject("result");
					// A missing user field throws JSONException here, turning an ok reply into a
					// failure.
					user = new EumakhUser(resp.getJSONObject("user"));
					Log.d("EumakhAuthSession", "Signup success");
				}
			} catch (Exception e) {
				Log.e("EumakhAuthSession", "Signup fail", e);
				// getMessage can be null, so the exception itself names the failure then.
				err = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			if (err != null) {
				authInterface.onSignupFail(err);
			} else {
				authInterface.onSignupSuccess(user);
			}
		}
	}
	
	private class LoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * fbAccessToken stays null when the email and password constructor is used, and that null
		 * picks the form below.
		 */
		String email, password, fbAccessToken, sessionKey;
		
		String err;
		EumakhUser user;
		
		LoginTask(String fbAccessToken) {
			this.fbAccessToken = fbAccessToken;
		}
		
		LoginTask(String email, String password) {
			this.email = email;
			this.password = password;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String uri = createBaseUrl("login");
				String formBody;
				if (fbAccessToken == null) {
					formBody = "api_key=" + EumakhApi.API_KEY +
			  				"&email=" + URLEncoder.encode(email, "UTF-8") +
			  				"&password=" + URLEncoder.encode(password, "UTF-8");
				} else {
					formBody = "api_key=" + EumakhApi.API_KEY +
			  				"&fb_access_token=" + fbAccessToken;
				}
				Log.d("EumakhAuthSession", "Logging in, uri=" + uri);
				JSONObject response = post(uri, formBody);
			
				
				JSONObject meta = response.getJSONObject("meta");
				if (!meta.getString("msg").equals("ok")) {
					err = meta.getString("msg");
					Log.d("EumakhAuthSession", "Login fail, err=" + err);
				} else {
					JSONObject resp = response.getJSONObject("result");
					user = new EumakhUser(resp.getJSONObject("user"));
					Log.d("EumakhAuthSession", "Login success, session_key=" + sessionKey);
				}
			} catch (Exception e) {
				Log.e("EumakhAuthSession", "Login fail", e);
				err = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			if (err != null) {
				authInterface.onLoginFail(err);
			} else {
				authInterface.onLoginSuccess(user);
			}
		}
	}
	
	/**
	 * Each call creates a new task, since an AsyncTask instance can be executed only once.
	 */
	public void signup(String email, String password) {
		(new SignupTask(email, password)).execute();
	}
	
	public void login(String email, String password) {
		(new LoginTask(email, password)).execute();
	}
	
	/**
	 * Sends the token as fb_access_token in place of email and password.
	 */
	public void login(String fbAccessToken) {
		(new LoginTask(fbAccessToken)).execute();
	}
}
