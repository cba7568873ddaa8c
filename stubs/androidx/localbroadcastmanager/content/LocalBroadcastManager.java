// Stand-in for the support library's in-process broadcaster: delivers matching intents on the main looper.
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * The support library keeps its first instance for the life of the process instead.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        // A new application context (only in tests, where each test gets one) starts afresh.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean matched = false;
        for (int i = 0; i < receivers.size(); i++) {
            int match = filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                    intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
            if (match >= 0) {
                matched = true;
                final BroadcastReceiver receiver = receivers.get(i);
                final IntentFilter filter = filters.get(i);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRegistered(receiver, filter)) {
                            receiver.onReceive(appContext, intent);
                        }
                    }
                });
            }
        }
        return matched;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver, IntentFilter filter) {
        for (int i = 0; i < receivers.size(); i++) {
            if (receivers.get(i) == receiver && filters.get(i) == filter) {
                return true;
            }
        }
        return false;
    }
}
