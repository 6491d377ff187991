/*
 * Runs MainActivity's start-up against the ApiServer and checks each path from launch to
 * HomeActivity. The paths are a later launch, first-launch decline and accept, a refused login
 * with retry, a configured splash image, the skip button, and optional or forced upgrade dialogs.
 * Tests set the version, app address and splash through public fields on the class-wide server,
 * and the After method puts them back so each test starts from the same values. Time is driven by
 * idling the paused main looper for given milliseconds. This lets assertHomeAfter check that
 * HomeActivity starts neither early nor late.
 */
package cn.alvavo.quoteguy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Start-up against the backend stand-in. */
public class StartUpTest extends BackendTest {

    @After
    public void resetServer() {
        // One server instance serves the whole class, so every field a test changes is reset here;
        // these are the values a plain launch such as laterLaunchGoesFromSplashToHome runs with.
        server.latestVersion = server.minVersion = "1.0.0";
        server.appUrl = "";
        server.splashImage = null;
        server.splashSeconds = 3;
    }

    @Test
    public void laterLaunchGoesFromSplashToHome() throws Exception {
        // BackendTest has already logged in and stored the agreement, so no dialog holds up this
        // launch.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent[] started = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each check also moves looper time by 500 ms, so the splash's delayed start of
                // HomeActivity is reached within the twenty-second wait.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(HomeActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void firstLaunchDeclineClosesAgreeLogsInAndGoesHomeAfterTheSplash() throws Exception {
        firstLaunch();
        MainActivity declined = launch();
        // Declining finishes the activity and leaves the agreement unstored, so the next launch
        // shows the dialog again.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelTV).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(SharedPreferencesManager.getInstance().isHomeAgreementDialogShowed(declined));

        final MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        // Both token and user id are stored before the splash timing is measured from here.
        waitForLogin(activity);
        assertHomeAfter(activity, 2000);
    }

    @Test
    public void refusedLoginShowsRetryDialogWhoseRetryLogsInAgain() throws Exception {
        firstLaunch();
        // The stand-in refuses a city it does not know.
        CityBean city = ((AppApplication) RuntimeEnvironment.getApplication()).getCurrentCity();
        city.setId("999999");
        final MainActivity activity = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmTV).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return latest instanceof AlertDialog && latest.isShowing()
                        && "通信失败，请重试！".equals(shadowOf((AlertDialog) latest).getMessage().toString());
            }
        });
        // A refused login stores no token, and firstLaunch blanked the old one, so the token stays
        // blank.
        assertTrue(StringUtils.isBlank(SharedPreferencesManager.getInstance().getApiToken(activity)));

        // The id is set back to a city the server accepts before retry is pressed, so the second
        // login succeeds.
        city.setId("110000");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForLogin(activity);
        assertHomeAfter(activity, 2000);
    }

    @Test
    public void configuredSplashShowsTheStandInsImageForItsInterval() throws Exception {
        // A one-second interval instead of the default 3 shows the app takes the length from the
        // server; assertHomeAfter below expects 1000 ms.
        server.splashImage = "splash.png";
        server.splashSeconds = 1;
        MainActivity activity = launch();
        final ImageView splash = (ImageView) activity.findViewById(R.id.splash_iv);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.getDrawable() instanceof GlideBitmapDrawable;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.skip_tv).getVisibility());
        assertHomeAfter(activity, 1000);
    }

    @Test
    public void skipGoesHomeAtOnce() throws Exception {
        // With no splash image set, the skip view must be visible and the splash drawable loaded
        // before it is clicked.
        MainActivity activity = launch();
        final View skip = activity.findViewById(R.id.skip_tv);
        final ImageView splash = (ImageView) activity.findViewById(R.id.splash_iv);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the app's own img_splash, loaded by Glide
                return skip.getVisibility() == View.VISIBLE && splash.getDrawable() instanceof GlideBitmapDrawable;
            }
        });
        skip.performClick();
        // A delay of 0 skips the early check: HomeActivity must already be started right after the
        // click.
        assertHomeAfter(activity, 0);
    }

    @Test
    public void upgradeDialogShowsTheTextAndLaterContinuesTheStartUp() throws Exception {
        // Latest above the installed version with min still 1.0.0 makes the upgrade optional, so
        // cancel lets start-up go on.
        server.latestVersion = "1.0.1";
        MainActivity activity = launch();
        Dialog dialog = waitForUpdateDialog();
        assertEquals(server.desc, text(dialog, R.id.desc_tv));
        assertEquals("马上升级", text(dialog, R.id.confirm_tv));
        assertEquals("下次再说", text(dialog, R.id.cancel_tv));
        dialog.findViewById(R.id.cancel_tv).performClick();
        assertFalse(dialog.isShowing());
        // Runs what the cancel click posted before the splash timing is measured.
        idle(0);
        assertHomeAfter(activity, 2000);
    }

    /** 马上升级 and 退出 end the process: System.exit is caught here by a security manager (JDK 17). */
    @Test
    public void forcedUpgradeOffersExitAndHandsTheAppAddressToTheSystem() throws Exception {
        // Raising the min version as well makes the upgrade forced, and the cancel button then
        // reads as exit.
        server.latestVersion = server.minVersion = "1.0.1";
        server.appUrl = ApiEndpoints.BASE_URL + "quoteguy.apk";
        MainActivity activity = launch();
        Dialog dialog = waitForUpdateDialog();
        assertEquals("退出", text(dialog, R.id.cancel_tv));
        // Only exitVM permissions throw, so the app's System.exit becomes a SecurityException out
        // of performClick while every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
                if (permission.getName().startsWith("exitVM")) {
                    throw new SecurityException(permission.getName());
                }
            }
        });
        try {
            dialog.findViewById(R.id.confirm_tv).performClick();
            fail("no System.exit");
        } catch (SecurityException e) {
            // exitVM.0 means the app asked to exit with status 0.
            assertEquals("exitVM.0", e.getMessage());
        } finally {
            // Removed in finally so that later code in the same JVM runs without this manager.
            System.setSecurityManager(null);
        }
        // The ACTION_VIEW intent was recorded before System.exit was refused, so it can still be
        // read from the shadow.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.appUrl, view.getDataString());
    }

    /** Forgets the agreement, the token and the user id. */
    private static void firstLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes at once, so the next launch reads the cleared preferences.
        context.getSharedPreferences("SysInfo", Context.MODE_PRIVATE).edit().clear().commit();
        SharedPreferencesManager.getInstance().setApiToken(context, "");
        SharedPreferencesManager.getInstance().setUserId(context, "");
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle(0) runs only what is already due, letting start-up post its first dialog or request
        // without moving the clock.
        idle(0);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitForLogin(final Context context) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the token is polled for; once it is set, the user id is asserted as stored
                // by the same login.
                return StringUtils.isNotBlank(SharedPreferencesManager.getInstance().getApiToken(context));
            }
        });
        assertTrue(StringUtils.isNotBlank(SharedPreferencesManager.getInstance().getUserId(context)));
    }

    /** HomeActivity starts after the given delay (give or take the looper's frames), not before. */
    private static void assertHomeAfter(MainActivity activity, long millis) {
        if (millis > 0) {
            // Idles to 100 ms before the deadline and checks nothing has started, then 200 ms more
            // to pass it. Example: millis 2000 checks at 1900 ms and expects HomeActivity by 2100
            // ms.
            idle(millis - 100);
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        idle(millis > 0 ? 200 : 0);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The splash activity must finish itself when it hands over to HomeActivity.
        assertTrue(activity.isFinishing());
    }

    private static Dialog waitForUpdateDialog() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // Having a desc_tv marks the upgrade dialog, which tells it apart from other
                // dialogs that could be the latest one.
                return latest != null && latest.isShowing() && latest.findViewById(R.id.desc_tv) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
