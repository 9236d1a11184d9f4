/*
 * Holds the signed-in user's identity as a lazily created singleton. Id, name, avatar and email
 * are kept in fields and mirrored in shared preferences, together with the matching Google
 * account. Sign-in starts by choosing a Google account, either directly when there is one or
 * through a dialog when there are several. Then requestAuthToken asks AccountManager for a
 * profile-scope token. OnTokenAcquired stores the token and starts getGoogleUserInfo on a pool
 * thread, which fetches the profile, registers the user with the backend and saves the result. The
 * outcome is posted to mHandler, which shows a success or failure toast.
 */
package com.melmevel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.R;
import com.melmevel.activity.CategoryActivity;
import com.melmevel.api.EumakhApi;
import com.melmevel.api.EumakhHttp;
import com.melmevel.threading.ThreadPoolManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/*
 *  utilities to manage user account, for example, login account information
 */
public class UserAccount {
	private AccountManager accountManager;
	private Account account;
	private Context activityContext;
	
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * Read from resources when the instance is created; the token is appended to it in
	 * getGoogleUserInfo.
	 */
	private final String USER_INFO_URL = EumakhApplication.getContext().getString(R.string.userinfo_url) + "?access_token=";
	private static final int MSG_GET_GOOGLE_USER_INFO = 0;
	
	private String authToken;
	private String userId, userName, userAvatar, userEmail;
	private SharedPreferences userPrefs;
	
	private int retryGettingGoogleInfoTimes = 0;
	private static final int MAX_RETRY_TIMES = 10;
	
	private static UserAccount instance;
	
	/**
	 * Restores the cached values. The Google account is restored only when the saved email matches
	 * a "com.google" account on the device, so it stays null if that account is gone or none was
	 * saved.
	 */
	private UserAccount() {
		Context context = EumakhApplication.getContext();
		accountManager = AccountManager.get(context);
		userPrefs = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		userId = userPrefs.getString(PREF_KEY_CHAT_USER_ID, null);
		userName = userPrefs.getString(PREF_KEY_CHAT_USER_NAME, null);
		userAvatar = userPrefs.getString(PREF_KEY_CHAT_USER_AVATAR, null);
		userEmail = userPrefs.getString(PREF_KEY_USER_EMAIL, null);
		
		// Get google account
		// If currently not in google account or changed account, the account will be set to null
		if (userEmail != null) {
			Account[] list = accountManager.getAccountsByType("com.google");
			if (list != null && list.length > 0) {
				for (int i = 0; i < list.length; i++) {
					if (list[i].name.equals(userEmail)) {
						account = list[i];
						break;
					}
				}
			}
		}
	}
	
	public static UserAccount getInstance() {
		if (instance == null) {
			instance = new UserAccount();
		}
		return instance;
	}
	
	public void getUserGoogleAccount(Context context) {
		final Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		
		final CharSequence[] emailAddresses = new CharSequence[accounts.length];
		for (int index = 0; index < accounts.length; index++) {
			emailAddresses[index] = accounts[index].name;
		}
		
		// With no accounts, the method returns without any callback. With one, it is chosen
		// without a dialog. With several, the user picks from a dialog.
		if (emailAddresses.length == 0) {
			return;
		} else if (emailAddresses.length == 1) {
			setGoogleAccount(accounts[0]);
			gotUserEmailCallback(emailAddresses[0].toString());
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getString(R.string.email_select));
			builder.setCancelable(false);
			
			// The first address is preselected, and the dialog cannot be cancelled, so closing it
			// requires confirming a choice.
			builder.setSingleChoiceItems(emailAddresses, 0, null).setPositiveButton(
					context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                	int selectedItemPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
		                	// getCheckedItemPosition returns -1 when nothing is checked, and that
		                	// case is ignored.
		                	if (selectedItemPosition >= 0) {
			    				setGoogleAccount(accounts[selectedItemPosition]);
			    				gotUserEmailCallback(emailAddresses[selectedItemPosition].toString());
		                	}
		                }
		            });
			
			builder.show();
		}
	}
	
	private void gotUserEmailCallback(String email) {
		updateUserEmail(email);

		// The email is stored and cached before the activity's follow-up tasks run.
		CategoryActivity.getInstance().runUserEmailRelatedTasks();
	}
	
	public boolean checkUserAccountValid(Context context) {
		// "Valid" means a backend user id has been saved. Without one, the sign-in dialog is shown
		// and false is returned immediately, without waiting for sign-in.
		if (getInstance().getUserId() == null) {
			// Pop up dialog to sign in Google
			popUpSignInDialog(context);
			return false;
		}
		
		return true;
	}
	
	public void popUpSignInDialog(final Context context) {
		new AlertDialog.Builder(context)
		.setMessage(context.getString(R.string.sign_in_with_google))
		.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// This does nothing if no Google account has been set yet.
				requestAuthToken(context);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				
			}
		})
		.show();
	}
	
	public void setGoogleAccount(Account acnt) {
		account = acnt;
	}
	
	public Account getGoogleAccount() {
		return account;
	}

	public static final String PREF_KEY_USER_EMAIL = "user_email";
	public static final String PREF_KEY_CHAT_USER_ID = "chat_user_id";
	public static final String PREF_KEY_CHAT_USER_AVATAR = "chat_user_avatar";
	public static final String PREF_KEY_CHAT_USER_NAME = "chat_user_name";
	
	/**
	 * All four keys go in one commit, and the fields are updated whatever commit returns, unlike
	 * the update methods below.
	 */
	public void saveUserInfo(String id, String name, String avatar, String email) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(PREF_KEY_CHAT_USER_ID, id);
		editor.putString(PREF_KEY_CHAT_USER_NAME, name);
		editor.putString(PREF_KEY_CHAT_USER_AVATAR, avatar);
		editor.putString(PREF_KEY_USER_EMAIL, email);
		editor.commit();
		userId = id;
		userName = name;
		userAvatar = avatar;
		userEmail = email;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}
	
	public String getUserAvatar() {
		return userAvatar;
	}
	
	public String getUserEmail() {
		return userEmail;
	}
	
	/**
	 * Reads the stored value directly; returns null if "userSignupDate" was never saved.
	 */
	public static String getUserSignupDate() {
		Context context = EumakhApplication.getContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
		String date = prefs.getString("userSignupDate", null);
		return date;
	}

	public boolean updateUserName(String name) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(PREF_KEY_CHAT_USER_NAME, name);
		boolean save = editor.commit();
		// The field changes only if the write succeeds, so the field and the stored value stay in
		// agreement.
		if (save) {
			userName = name;
		}
		return save;
	}
	
	public boolean updateUserAvatar(String url) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(PREF_KEY_CHAT_USER_AVATAR, url);
		boolean save = editor.commit();
		if(save){
			userAvatar = url;
		}
		return save;
	}
	
	public boolean updateUserEmail(String email) {
		SharedPreferences.Editor editor = userPrefs.edit();
		editor.putString(PREF_KEY_USER_EMAIL, email);
		boolean save = editor.commit();
		if (save) {
			userEmail = email;
		}
		return save;
	}
	
	public void requestAuthToken(Context context) {
		if (account != null) {
			Bundle options = new Bundle();
			// The context must be an Activity because of the cast below; AccountManager may use it
			// to show a consent screen.
			this.activityContext = context;
			
			// new Handler() delivers OnTokenAcquired on the calling thread's looper.
			accountManager.getAuthToken(account, SCOPE, options, (Activity) context, new OnTokenAcquired(), new Handler());
		}
	}
	
	private void handleSettingUpAccountFailure() {
		if (retryGettingGoogleInfoTimes < MAX_RETRY_TIMES) {
			retryGettingGoogleInfoTimes++;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (UserAccount.this.activityContext != null) {
						UserAccount.this.requestAuthToken(UserAccount.this.activityContext);
						Log.d("UserAccount", "retry getting google account for the " + String.valueOf(retryGettingGoogleInfoTimes));
					}
				}
				
			}, 5000);
		} else {
			Context context = EumakhApplication.getContext();
			ToastUtils.toast(context, R.string.create_user_account_fail);
		}
	}
	
	private void getGoogleUserInfo() {
		// Start the API request
		Runnable requestUserInfo = new Runnable() {
			@Override
			public void run() {
				try {
					// The response must contain "name" and "picture"; if either is missing, a
					// JSONException sends control to the failure message below.
					URL url = new URL(USER_INFO_URL + authToken);
	                URLConnection conn = (HttpURLConnection)url.openConnection();
	                InputStream in = new BufferedInputStream(
	                    conn.getInputStream());
	                String data = EumakhHttp.readStream(in);
	                Log.d("user_account", data);
	                JSONObject obj = new JSONObject(data);
	                String uName = obj.getString("name");
	                String uAvatar = obj.getString("picture");
	                // The email comes from the chosen device account, not from the profile
	                // response.
	                String uEmail = account.name;
	                
	    			EumakhApi eApi = new EumakhApi();
	    			// The name is URL-encoded; the avatar URL is appended as it is.
	    			String params = "name=" + URLEncoder.encode(uName, "UTF-8") + "&image_url=" + uAvatar;
	    			JSONObject response = eApi.postUser(params);
	    			String uId = response.getJSONObject("user").getString("id");

	    			// Values are saved only when the backend returns a non-empty id, but the
	    			// message is sent either way so the handler can choose the toast.
	    			if (uId != null && uId.length() > 0) {
	    				saveUserInfo(uId, uName, uAvatar, uEmail);
	    			}
					
					Message message = mHandler.obtainMessage(MSG_GET_GOOGLE_USER_INFO, uId);
				    mHandler.sendMessage(message);
				} catch (Exception e) {
					e.printStackTrace();
					// A null id makes the handler show the failure toast.
					Message message = mHandler.obtainMessage(MSG_GET_GOOGLE_USER_INFO, null);
				    mHandler.sendMessage(message);
				}
			}
		};
		
		ThreadPoolManager.startApiRequestTask(requestUserInfo);
	}
	
	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				// Get the result of the operation from the AccountManagerFuture.
				Bundle bundle = result.getResult();
				// This field is read by the background request started by the next call.
				authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				
				Log.d("UserAccount", "authToken received");
				getGoogleUserInfo();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("UserAccount", "failed to get authToken: " + e.getMessage());
				
				// A token failure, such as the user denying access, shows the failure toast and
				// does not retry.
				ToastUtils.toast(EumakhApplication.getContext(), R.string.create_user_account_fail);
			}
		}
	}
	
	/**
	 * Created with the instance, so messages are handled on the looper of the thread that first
	 * called getInstance, not on the pool thread that sends them.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			switch(m.what) {
			case MSG_GET_GOOGLE_USER_INFO:
				String uid = (String)m.obj;
				if (uid != null && uid.length() > 0) {
					ToastUtils.toast(EumakhApplication.getContext(), R.string.create_user_account_success);
				} else {
					ToastUtils.toast(EumakhApplication.getContext(), R.string.create_user_account_fail);
				}
				break;
			}
		}
	};	
}
