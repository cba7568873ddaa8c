// Stand-in for the analytics client: logs each event and its parameters.
package d.c.a;

import android.util.Log;

import java.util.Map;

public class b_2 {

    public static void a(String event) {
        Log.i("cyderen.Analytics", event);
    }

    public static void b(String event, Map<String, String> params) {
        Log.i("cyderen.Analytics", event + " " + params);
    }
}
