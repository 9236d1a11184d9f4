// Stands in for legacy AdMob's AdRequest (only its ErrorCode is used, as a parameter type of AdListener).
package com.google.ads;

public class AdRequest {
    /**
     * Unlike AdMob's ErrorCode, this has no constants.
     */
    public enum ErrorCode {}
}
