/*
 * Names the service the GCM receiver starts: GCMIntentServiceExtended when that class loads,
 * otherwise GCMIntentService.
 */
package com.melmevel;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MyGCMBroadcastReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		String realClass = GCMIntentService.class.getName() + "Extended";

		try {
			Class.forName(realClass);
		} catch (ClassNotFoundException e) {
			return "com.melmevel.GCMIntentService";
		}
		
		return "com.melmevel.GCMIntentServiceExtended";
	}
}
