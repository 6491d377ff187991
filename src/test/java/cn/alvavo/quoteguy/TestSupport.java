package cn.alvavo.quoteguy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the tests share: waiting for Volley's answers on the paused main looper, and a fresh start
 * for the app's own singletons that cache per-user state.
 */
public class TestSupport {

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Forgets the token that SharedPreferencesManager caches across tests. */
    public static void resetSingletons() throws Exception {
        Field field = SharedPreferencesManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
