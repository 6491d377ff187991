/*
 * Runs QuotePriceInputActivity under Robolectric, opened from an intent built by fromFollowPage.
 * The tests fill the form and submit it through submit, then check three things: the toast, the
 * ask-price requests the backend recorded, and the next activity started. After a submit that
 * passes the form's checks, waitForProgressToEnd must run before any reply is read, because it
 * polls until the form finishes or its latest dialog closes. The first test then follows the
 * success page back to HomeActivity. It also reopens the same intent to see the stored buyer
 * details.
 */
package cn.alvavo.quoteguy.follows;

import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.fromFollowPage;
import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

/** QuotePriceInputActivity from a follow page's 联系我, and QuotePriceSucceedActivity after it. */
public class QuotePriceInputActivityTest extends BackendTest {

    /**
     * setup() takes the activity through create, start and resume with the given intent, so the
     * same intent can be opened again later to see what the form remembered.
     */
    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(QuotePriceInputActivity.class, intent).setup().get();
    }

    /** Fills name and phone, submits, and gives the toast shown. */
    private static String submit(Activity form, String name, String phone) {
        ((EditText) form.findViewById(R.id.name_et)).setText(name);
        ((EditText) form.findViewById(R.id.phone_et)).setText(phone);
        // Resetting first means a click that shows no toast cannot return a message left over from
        // an earlier submit.
        ShadowToast.reset();
        form.findViewById(R.id.confirm_tv).performClick();
        // Idling runs whatever the click posted to the main looper, so a validation toast exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void waitForProgressToEnd(final Activity form) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Finishing means the form accepted the reply and moved on, while a closed dialog
                // with the form still open means it was refused.
                return form.isFinishing() || !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void goodFormIsStoredThenSucceedGoesToFollowsAndTheNextFormRemembers() throws Exception {
        // Model 111 and city 110000 reach the request as model_id and city_id, and the form shows
        // them as the series name and 北京.
        Intent intent = fromFollowPage("111", "110000", R.id.call_me_tv);
        Activity form = open(intent);
        assertEquals("完善购车信息", text(form, R.id.title_tv));
        assertEquals("2024款 40 TFSI 时尚动感型", text(form, R.id.series_name_tv));
        assertEquals("北京", text(form, R.id.city_name_tv));
        // Consent must be given before submitting; the second test shows the message shown without
        // it.
        form.findViewById(R.id.agrreement_ll).performClick();
        // Choosing a loan and replacing the old car are sent as loan=1 and replace=1.
        form.findViewById(R.id.loan_rb).performClick();
        form.findViewById(R.id.replace_cb).performClick();
        submit(form, "张三", "13800138000");
        waitForProgressToEnd(form);
        // The most recent recorded request is the one this submit made.
        Map<String, String> ask = server.getAskPrices().get(server.getAskPrices().size() - 1);
        // Each "key=value" is rebuilt as "key=" plus the recorded value. For example, "loan=1"
        // becomes "loan=" + ask.get("loan"), and a missing field shows up as "loan=null" in the
        // failure.
        for (String pair : "model_id=111 city_id=110000 nickname=张三 phone=13800138000 loan=1 replace=1 trail_page=6".split(" ")) {
            assertEquals(pair, pair.replaceAll("=.*", "=") + ask.get(pair.replaceAll("=.*", "")));
        }

        // The success page is built from the intent the form started, not started by hand.
        Activity done = Robolectric.buildActivity(QuotePriceSucceedActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        assertEquals("奥迪A4L", text(done, R.id.titleView));
        done.findViewById(R.id.confirm_tv).performClick();
        Intent home = shadowOf(done).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(0, home.getIntExtra("index", -1));
        // Masking isolates CLEAR_TOP, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The same intent now gives the 确认 title with name and phone filled in from the accepted
        // submit.
        Activity next = open(intent);
        assertEquals("确认购车信息", text(next, R.id.title_tv));
        assertEquals("张三", text(next, R.id.name_et));
        assertEquals("13800138000", text(next, R.id.phone_et));
    }

    @Test
    public void badFormsAreRefusedWithTheirMessageAndNothingIsSent() throws Exception {
        Intent intent = fromFollowPage("111", "110000", R.id.call_me_tv);
        // The request count is taken before any submit, so the last assertion can prove that no
        // refused form was sent.
        int sent = server.getAskPrices().size();
        Activity form = open(intent);
        // Without consent this message comes first, even with a valid name and phone.
        assertEquals("请同意《用户服务协议》和《个人信息保护协议》", submit(form, "张三", "13800138000"));
        form.findViewById(R.id.agrreement_ll).performClick();
        // One character, Latin letters and a digit all fail the 2-5 Chinese character rule.
        for (String name : new String[] {"张", "Li Lei", "张3"}) {
            assertEquals("姓名必须为2-5个汉字", submit(form, name, "13800138000"));
        }
        // A number starting 12 and a ten-digit number both fail the phone check.
        assertEquals("请输入正确的手机号码", submit(form, "张三", "12800138000"));
        assertEquals("请输入正确的手机号码", submit(form, "张三", "1380013800"));

        // Six characters pass the form but the stand-in refuses them: its message shows, the form stays open.
        submit(form, "欧阳娜娜娜娜", "13800138000");
        waitForProgressToEnd(form);
        assertEquals("姓名必须为2-5个汉字", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(shadowOf(form).getNextStartedActivity());
        // The refused six-character name left nothing new among the recorded requests.
        assertEquals(sent, server.getAskPrices().size());

        // Without city_info the form has no city, and its city check fires. Consent is tapped
        // again because this is a new activity.
        intent.removeExtra("city_info");
        Activity noCity = open(intent);
        noCity.findViewById(R.id.agrreement_ll).performClick();
        assertEquals("请选择城市", submit(noCity, "张三", "13800138000"));
    }
}
