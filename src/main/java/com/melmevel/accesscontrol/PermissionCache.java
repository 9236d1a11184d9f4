package com.melmevel.accesscontrol;

import android.provider.Settings;
import android.util.Log;

import com.melmevel.EumakhApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * A class to cache previously granted access permissions for a user.
 *
 */
public class PermissionCache {

	/**
	 * Saves all the allowed permissions in a file.
	 * @param permissions an {@link ArrayList} with al the allowes types of {@link String}
	 */
	public static synchronized void savePermissions(ArrayList<String> permissions, String userId) {
		// The file name does not depend on userId, so every user shares one cache file and a save
		// for one user replaces another's list.
		File cacheFile = cacheFile(userId);
		// An empty list leaves a zero-length file, which loadPermissions treats as an empty cache
		// without reading a signature.
		if (permissions.size() == 0) {
			emptyCacheFile(cacheFile);
		} else {
			// The first line of the file is the signature and each permission follows on its own
			// line, the layout loadPermissions reads back.
			String signature = generateSignature(permissions, userId);
			try {
				FileOutputStream fos = new FileOutputStream(cacheFile);
				fos.write(signature.getBytes());
				for(String permission : permissions) {
					fos.write("\n".getBytes());
					fos.write(permission.getBytes());
				}
				fos.flush();
				fos.close();
			} catch (IOException e) {
				Log.e("PermissionCache", "Unable to save permission cache.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Generates a unique signature for the app install and user environment 
	 * based on the User ID and permissions present.
	 */
	private static String generateSignature(ArrayList<String> permissions, String userId) {
		// Permissions are joined with no separator, so ["AB","C"] and ["A","BC"] produce the same
		// signature; order does matter.
		StringBuffer plaintext = new StringBuffer();
		for(String permission : permissions) {
			plaintext.append(permission);
		}

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("PermissionCache", "MD5 function not supported.");
			e.printStackTrace();
			return null;
		}


		// Binding the digest to the device ID means a file copied to another device fails the
		// check and is cleared on load.
		String android_id = Settings.Secure.getString(EumakhApplication.getContext().getContentResolver(), 
				Settings.Secure.ANDROID_ID); 

		md.update(android_id
						.concat(userId)
						.concat(plaintext.toString())
						.getBytes());

		// The hex string has no leading zeros, so a digest starting with 0x0f gives 31 characters
		// instead of 32; save and load both format it this way, so they still compare equal.
		return new BigInteger(1,md.digest()).toString(16);
	}

	/**
	 * Loads the permissions saved in the file.
	 * @return An ArrayList with all the permission types.
	 */
	public static ArrayList<String> loadPermissions(String userId) {

		ArrayList<String> allowed = new ArrayList<String>();
		File cacheFile = cacheFile(userId);
		//Let's not unserialize if it's empty.
		if(cacheFile.length() == 0) return allowed;

		try {
			BufferedReader freader = new BufferedReader(new InputStreamReader(
					new FileInputStream(cacheFile)));

			// A file holding only a signature line yields an empty list, which still has to match
			// the stored signature.
			String storedSignature = freader.readLine();
			String permission = "";
			while( (permission = freader.readLine()) != null) {
				allowed.add(permission);
			}

			String signature = generateSignature(allowed, userId);
			// generateSignature returns null when MD5 is unavailable, and this call would then
			// throw.
			if(signature.equals(storedSignature)) {
				freader.close();
				return allowed;
			} else {
				//Invalid signature, sir.
				Log.w("PermissionCache", "Invalid signature.");
				freader.close();
				// On a mismatch the file is wiped so the next load returns empty at once instead
				// of failing the check again.
				emptyCacheFile(cacheFile);
				allowed.clear();
				return allowed;
			}

		} catch (FileNotFoundException e) {
			Log.e("PermissionCache", "Cannot find load permission cache file.");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("PermissionCache", "Cannot close permission cache file.");
			e.printStackTrace();
		}
		return allowed;
	}
	
	/**
	 * Deletes a file and recreates it. Used to clear the Permission Cache.
	 */
	private static void emptyCacheFile(File file) {
		file.delete();
		Log.i("PermissionCache", "Permission cache file cleared.");
		try {
			file.createNewFile();
		} catch (IOException e) {
			Log.e("PermissionCache", "Unable to create permission cache file.");
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Gets or create the permission cache file.
	 */
	private static File cacheFile(String userId) {
		// The file is created if missing, so callers always get an existing path, which may be
		// zero length.
		File cacheFile = new File(EumakhApplication.getContext().getCacheDir(), "ac");

		if(!cacheFile.exists()) {
			Log.d("PermissionCache", "Permission file does not exist. Creating a new one.");
			try { cacheFile.createNewFile(); } catch (IOException e) { e.printStackTrace(); }
		}
		return cacheFile;
	}

}
