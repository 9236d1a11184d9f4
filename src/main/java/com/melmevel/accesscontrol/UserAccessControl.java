/*
 * Keeps one process-wide set of permission strings for a single account, identified by its
 * lowercased email. Choosing an account through forUser reloads the set from PermissionCache and
 * starts a background thread whose run asks EumakhApi for the granted permissions and, on success,
 * replaces the set and writes it back to the cache. grantPermission and revokePermission edit the
 * in-memory list and rewrite the cache straight away, while canAccess only reads the list.
 */
package com.melmevel.accesscontrol;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Log;

import com.melmevel.EumakhApplication;
import com.melmevel.api.EumakhApi;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages an account's access on upgrade content and premium features.
 * 
 */
public class UserAccessControl implements Runnable {

	/**
	 * Created once by forUser and then reused; a later account switch changes its fields instead
	 * of building a new object.
	 */
	private static UserAccessControl instance;

	/**
	 * Filled from the cache by loadPermissionsFromCache and replaced wholesale by syncServer;
	 * grantPermission keeps it free of duplicates it would add.
	 */
	private ArrayList<String>						allowedPermissions;
	private String									userEmail;
	private Thread									synchronizationThread;

	/**
	 * The thread is only prepared here; sync is what starts it.
	 */
	private UserAccessControl() {
		allowedPermissions = new ArrayList<String>();
		synchronizationThread = new Thread(this);
		synchronizationThread.setName("UserAccessControl Synchronization");
	}

	/**
	 * Returns the shared instance for the given account, creating it or
	 * re-synchronizing it when the account changes.
	 */
	public static UserAccessControl forUser(String email) {

		if (email == null) { // No account provided. Use Google default.
			email = AccountManager.get(EumakhApplication.getContext()).getAccountsByType(
							"com.google")[0].name;
		}

		email = email.toLowerCase(); // Make it lowercase. Emails are case
										// insensitive.

		if (instance == null) { // First time running this class
			instance = new UserAccessControl();
			instance.userEmail = new String(email);
			instance.sync();

		} else if (!instance.userEmail.equals(email)) { // User account has
															// changed
			Log.w("UserAccessControl", "User account changed from " + instance.userEmail + " to " + email);
			// PermissionCache keeps a single file for all users, so after a switch the stored
			// signature, built with the old email, no longer matches; the file is emptied and the
			// list stays empty until the server answers.
			instance.userEmail = new String(email);
			instance.sync();
		}

		return instance;
	}

	/**
	 * With an existing instance its account is kept, whatever it is. Otherwise a default is chosen
	 * only when exactly one Google account exists; with zero or two accounts this returns null.
	 */
	public static UserAccessControl forUser() {

		if (instance != null) {
			Log.i("UserAccessControl", "Loaded user account: " + instance.userEmail);
		} else {
			AccountManager accountManager = AccountManager.get(EumakhApplication.getContext());
			Account[] googleAccounts = accountManager.getAccountsByType("com.google");

			if (googleAccounts.length == 0) {
				Log.w("UserAccessControl", "Unable to determine a default Google account.");
			} else if (googleAccounts.length == 1) {
				Log.d("UserAccessControl", "Assuming default account: " + googleAccounts[0].name);
				return forUser(googleAccounts[0].name);
			}
		}
		return instance;
	}

	/**
	 * Check if a type of permission is accessible for this user.
	 */
	public boolean canAccess(String permissionType) {
		// Linear scan with case-sensitive equals, so "remove_ads" would not match REMOVE_ADS.
		for (String permission : allowedPermissions) {
			if (permission.equals(permissionType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Launches a new thread to synchronize permissions.
	 */
	public void sync() {

		// The cache is read synchronously first so canAccess has an answer before the network
		// thread finishes.
		loadPermissionsFromCache();

		// A second request while one is running is dropped; the running thread still uses the
		// current userEmail when it reads it.
		if (synchronizationThread.isAlive()) {
			Log.w("UserAccessControl", "Ignoring sync request because synchronization is in progress.");
		} else {
			Log.i("UserAccessControl", "Synchronizing user access.");
			try {
				// A finished thread cannot be started again
				if (synchronizationThread.getState() == Thread.State.TERMINATED) {
					synchronizationThread = new Thread(this);
					synchronizationThread.setName("UserAccessControl Synchronization");
				}
				synchronizationThread.start();
			} catch (IllegalThreadStateException e) {
				Log.w("UserAccessControl", "Encounter issue while running synchronization.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on the instance so two runs cannot interleave their clear and addAll. A null
	 * reply counts as failure and leaves the current list untouched.
	 */
	synchronized private boolean syncServer() {
		boolean success = false;
		EumakhApi provider = new EumakhApi();

		ArrayList<String> grantedPermissions = provider.getGrantedAccess(userEmail);
		
		if (grantedPermissions == null) {
			success = false;
		} else {
			allowedPermissions.clear();
			allowedPermissions.addAll(grantedPermissions);
			success = true;
		}

		return success;

	}

	synchronized private boolean syncGoogle() {
		// Access content API
		boolean success = false;
		return success;
	}

	/**
	 * loads all allowed access permissions from cache.
	 */
	private void loadPermissionsFromCache() {
		// Clearing first keeps permissions of a previous account from mixing into the new one.
		allowedPermissions.clear();
		allowedPermissions.addAll(PermissionCache.loadPermissions(userEmail));
	}

	/**
	 * Grants a permission.
	 */
	public void grantPermission(String permissionType) {
		// An already present permission returns early without touching the cache.
		for (String permission : allowedPermissions) {
			if (permission.equals(permissionType)) {
				return;
			}
		}
		allowedPermissions.add(permissionType);
		// The whole list is rewritten with a fresh signature, not just the new entry appended.
		PermissionCache.savePermissions(allowedPermissions, userEmail);
		return;
	}

	/**
	 * Revoke permission.
	 */
	public void revokePermission(String permissionType) {

		boolean needUpdateCache = false;
		Iterator<String> iterator = allowedPermissions.iterator();
		while (iterator.hasNext()) {
			String permission = iterator.next();
			if (permission.equals(permissionType)) {
				// Only the first matching entry is removed, since the loop breaks right after it.
				iterator.remove();
				needUpdateCache = true;
				break;
			}
		}

		// The cache file is rewritten only when something was actually removed.
		if (needUpdateCache) {
			PermissionCache.savePermissions(allowedPermissions, userEmail);
		}

	}

	@Override
	public void run() {
		// The cache is written only after a successful sync, so a failed attempt leaves the
		// previously cached permissions in place.
		if (syncServer()) {
			PermissionCache.savePermissions(allowedPermissions, userEmail);
			Log.i("UserAccessControl", "Synchronized user access with server.");
		} else {
			Log.w("UserAccessControl", "Failed to sync permissions with API server. Attempting to sync with Google...");
			if (syncGoogle()) {
				PermissionCache.savePermissions(allowedPermissions, userEmail);
				Log.i("UserAccessControl", "Synchronized user access with Google Play.");
			} else {
				Log.w("UserAccessControl", "Failed to sync permissions with Google server.");
			}
		}
	}
}
