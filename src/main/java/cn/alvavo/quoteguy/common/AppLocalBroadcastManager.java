/*
 * Process-wide singleton around the support LocalBroadcastManager, so broadcasts stay inside the
 * app. Overloads build an intent from an action alone, or from an action with one string or int
 * extra. Until init runs, mManager is null and every other method throws NullPointerException.
 */
package cn.alvavo.quoteguy.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * 应用内广播，AppApplication.onCreate 中调用 init(Context)
 */
public class AppLocalBroadcastManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final AppLocalBroadcastManager instance = new AppLocalBroadcastManager();

    private LocalBroadcastManager mManager;

    public static AppLocalBroadcastManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        // The application context keeps the manager from holding on to an activity.
        mManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public void registerReceiver(BroadcastReceiver receiver, String action) {
        // Each call builds a filter for a single action.
        mManager.registerReceiver(receiver, new IntentFilter(action));
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        mManager.unregisterReceiver(receiver);
    }

    public void sendBroadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    public void sendBroadcast(String action, String key, String value) {
        sendBroadcast(new Intent(action).putExtra(key, value));
    }

    public void sendBroadcast(String action, String key, int value) {
        sendBroadcast(new Intent(action).putExtra(key, value));
    }

    public void sendBroadcast(Intent intent) {
        mManager.sendBroadcast(intent);
    }
}
