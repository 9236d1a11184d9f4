package com.melmevel;

/**
 * Holds the API key and sender id as compile-time constants; real values must be filled in before
 * building.
 */
public class DeveloperKey {

    //    Obtain the following credentials from https://code.google.com/apis/console
//    You'll need to create a project, enable the Youtube Data API and generate credentials
    public static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";


//    Obtain these credentials from http://developer.android.com/google/gcm/gs.html
//    You'll need to create a project, enable GCM for android and generate credentials

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
