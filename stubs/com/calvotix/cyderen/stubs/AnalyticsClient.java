// Stand-in for the analytics client: logs each event and its parameters.
package com.calvotix.cyderen.stubs;

import android.util.Log;

import java.util.Map;

public class AnalyticsClient {

    public static void logEvent(String event) {
        Log.i("cyderen.Analytics", event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i("cyderen.Analytics", event + " " + params);
    }
}
