// Stands in for the Facebook SDK 3.x Settings: no network, so no install is published.
package com.facebook;

import android.content.Context;

public final class Settings {
    public static void publishInstallAsync(Context context, String applicationId) {
    }
}
