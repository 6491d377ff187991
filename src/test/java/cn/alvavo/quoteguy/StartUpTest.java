package cn.alvavo.quoteguy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Start-up against the backend stand-in. */
public class StartUpTest extends BackendTest {

    @Test
    public void laterLaunchGoesFromSplashToHome() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
