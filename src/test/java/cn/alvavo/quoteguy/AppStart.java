/*
 * Drives the app's launch from start to finish under Robolectric with native graphics. It starts
 * an ApiServer on port 8390, builds MainActivity and accepts the agreement dialog if one is
 * showing. It then waits for the splash to start its next activity and builds HomeActivity from
 * that intent. Each screen's visible text is printed as it is reached, and the home screen's decor
 * view is drawn into a bitmap written out as a PNG. The server is stopped in the finally block
 * whatever step throws.
 */
package cn.alvavo.quoteguy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.alvavo.quoteguy.server.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command: runs the app's launcher activity against the backend stand-in,
 * prints what each screen shows and writes a screenshot of the home screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server starts before any activity, so the app's first requests find it listening.
        ApiServer server = ApiServer.start(8390);
        try {
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // One second of sleeping plus looper time lets start-up post the agreement dialog, or
            // pass it by when the agreement is already stored.
            run(1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // On a launch with no stored agreement the dialog is showing and its confirm button is
            // clicked; when none is showing, start-up carries on by itself.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== agreement dialog ==\n" + texts(dialog.getWindow().getDecorView()));
                dialog.findViewById(R.id.confirmTV).performClick();
            }
            Intent home = null;
            // Polls in 0.1-second steps for at most 100 rounds, about ten seconds, until the
            // splash records its next started activity; if nothing starts, home stays null.
            for (int i = 0; i < 100 && home == null; i++) {
                run(0.1);
                home = shadowOf(main).getNextStartedActivity();
            }
            System.out.println("== splash ==\n" + texts(main.getWindow().getDecorView()));
            // Robolectric only records started activities and does not launch them, so
            // HomeActivity is built separately from the captured intent.
            Activity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
            run(3);
            View screen = activity.getWindow().getDecorView();
            System.out.println("== home ==\n" + texts(screen));
            // The bitmap is sized from the decor view's layout, and createBitmap rejects a zero
            // width or height, so this needs the setup and the three-second run before it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/app-start.png");
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Lets the app run for the given seconds of real and looper time. */
    private static void run(double seconds) throws InterruptedException {
        // Twenty 50 ms steps per second: run(1) makes 20 steps and run(0.1) makes 2. Each step
        // sleeps so background network threads can answer, then moves looper time by the same 50
        // ms so delayed posts fire.
        for (int i = 0; i < seconds * 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String texts(View view) {
        // A view that is not visible is cut off with its whole subtree, so nothing under an
        // invisible parent is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Empty text views are skipped, so the printout holds only lines with content.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        // Children are walked depth-first in child order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
