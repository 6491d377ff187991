/*
 * Launches MainActivity after clearing the app's singletons, with nothing answering at the app's
 * address, and checks the first-launch flow. The agreement text holds exactly two clickable spans,
 * and each opens WebViewActivity with its own agreement address. Confirming stores the agreement
 * and starts a login that fails with an alert offering retry. Pressing retry makes another attempt
 * that fails with a new alert. waitForLoginFailure polls for an alert that differs from the dialog
 * passed in and carries the failure message.
 */
package cn.alvavo.quoteguy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.WebViewActivity;
import cn.alvavo.quoteguy.common.sharedpreferences.SharedPreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The first launch with no backend running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears the cached token, Volley's queue and the broadcast receivers, so nothing from an
        // earlier test in the same JVM reaches this launch.
        TestSupport.resetSingletons();
    }

    @Test
    public void firstLaunchShowsAgreementThenLoginFailureWithRetry() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs whatever start-up posted to the main looper before the latest dialog is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());

        TextView content = (TextView) agreement.findViewById(R.id.contentTV);
        // The spans are collected over the whole text in their order there: the first opens
        // AGREEMENT_URL and the second AGREEMENT_NEW_URL.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.getText().length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Calling onClick directly works like a tap; the started intent is read from the shadow
        // because Robolectric does not launch it.
        links[0].onClick(content);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(ApiEndpoints.AGREEMENT_URL, web.getStringExtra("url"));
        links[1].onClick(content);
        assertEquals(ApiEndpoints.AGREEMENT_NEW_URL, shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        agreement.findViewById(R.id.confirmTV).performClick();
        // The flag is already stored when the click returns, before any login reply arrives.
        assertTrue(SharedPreferencesManager.getInstance().isHomeAgreementDialogShowed(activity));
        final AlertDialog failed = waitForLoginFailure(agreement);

        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passing the first alert as before makes the helper wait for a second one, so this passes
        // only if retry led to a new failure dialog.
        assertNotSame(failed, waitForLoginFailure(failed));
    }

    private static AlertDialog waitForLoginFailure(final Dialog before) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                // The dialog passed in is excluded so that an earlier alert with the same message
                // cannot satisfy the wait; the message must match exactly.
                return latest != before && latest instanceof AlertDialog && latest.isShowing()
                        && "通信失败，请重试！".equals(shadowOf((AlertDialog) latest).getMessage().toString());
            }
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
