/*
 * Forwards each app event, with or without string parameters, unchanged to the static
 * AnalyticsClient, adding no logic of its own.
 */
package app.analytics.core;

import com.calvotix.cyderen.stubs.AnalyticsClient;

import java.util.Map;

/**
 * Reports the app's events to the analytics service client.
 */
public class Analytics {
    public static void logEvent(String event) {
        AnalyticsClient.logEvent(event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        AnalyticsClient.logEvent(event, params);
    }
}
