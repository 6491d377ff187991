package cn.alvavo.quoteguy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;
import cn.alvavo.quoteguy.utils.http.VolleyRequestQueueManager;

import com.android.volley.RequestQueue;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * What the tests share: waiting for Volley's answers on the paused main looper, and a fresh start
 * for the app's own singletons that cache per-user state.
 */
public class TestSupport {

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline, because the condition waits on Volley's threads, which run in
        // real time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle runs only tasks due now and does not move the looper's clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Checked after the condition, so a condition met at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            // Gives network and worker threads time between rounds.
            Thread.sleep(20);
        }
    }

    /**
     * Forgets what the app's singletons keep across tests: the cached token, Volley's queue (a
     * reply dropped with the last test's looper would hold back later requests to its address)
     * and the receivers of the last test's screens.
     */
    public static void resetSingletons() {
        ReflectionHelpers.setStaticField(SharedPreferencesManager.class, "instance", null);
        RequestQueue queue = ReflectionHelpers.getField(VolleyRequestQueueManager.getInstance(), "mQueue");
        if (queue != null) {
            // Stopped before it is dropped, so its threads do not keep working into the next test.
            queue.stop();
        }
        ReflectionHelpers.setField(VolleyRequestQueueManager.getInstance(), "mQueue", null);
        // Dropped before init, so AppLocalBroadcastManager starts on a fresh LocalBroadcastManager
        // without the last test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppLocalBroadcastManager.getInstance().init(RuntimeEnvironment.getApplication());
    }
}
