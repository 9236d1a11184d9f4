// Stands in for the GCM client library's GCMRegistrar: with no Google server, register() makes an id and delivers it
// to the app's GCMBaseIntentService as a REGISTRATION intent, which stores it in prefs "com.google.android.gcm".
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    /**
     * This checks nothing, whereas the library throws on an unsupported device or a wrong
     * manifest.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        try {
            // The service declared in the manifest that extends GCMBaseIntentService receives the id.
            for (ServiceInfo s : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(s.name, false, context.getClassLoader()))) {
                    context.startService(new Intent(ACTION_REGISTRATION).setClassName(context, s.name)
                            .putExtra("registration_id", "APA91" + UUID.randomUUID().toString().replace("-", "")));
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("GCMRegistrar", "register failed", e);
        }
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString("regId", regId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
