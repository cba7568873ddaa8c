package app.analytics.core;

import java.util.Map;

/**
 * Reports the app's events to the analytics service client.
 */
public class Analytics {
    public static void logEvent(String event, Map<String, String> params) {
        d.c.a.b_2.b(event, params);
    }
}
