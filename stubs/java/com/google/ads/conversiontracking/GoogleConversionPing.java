// Stands in for the AdWords conversion tracking library's GoogleConversionPing: no network, so no ping is sent.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.Map;

public class GoogleConversionPing {
    public static void recordRemarketingPing(Context context, String conversionId, String label, String screenName, Map<String, String> customParameters) {
    }
}
