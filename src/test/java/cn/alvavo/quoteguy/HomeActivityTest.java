/*
 * Checks HomeActivity against the ApiServer with the logged-in user that BackendTest sets up. The
 * first test clicks the two tab labels and checks which fragment, looked up by its tag "follows"
 * or "choose_car", is visible. It also checks that the share view shows only with follows, and
 * that an intent sent back from QuotePriceSucceedActivity through newIntent returns to follows.
 * The second test follows a model on the server, waits until the pager holds two pages, then
 * checks the path the share dialog carries. It ends by checking what a WeChat share does on a
 * device without WeChat.
 */
package cn.alvavo.quoteguy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.follows.QuotePriceSucceedActivity;
import cn.alvavo.quoteguy.widget.share.ShareDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** The home screen: its two tabs, the "index" extra and the share button. */
public class HomeActivityTest extends BackendTest {

    @Test
    public void tabsSwitchAndTheIndexExtraOfANewIntentPicksTheTab() throws Exception {
        // setup() runs create, start and resume, so a tab is already chosen before the first
        // assertion.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        View share = home.findViewById(R.id.home_share_tv);
        // Follows is the tab shown at launch, and the share view is visible with it.
        assertTabShown(home, "follows", "choose_car");
        assertEquals(View.VISIBLE, share.getVisibility());

        // Switching tabs hides the other fragment instead of leaving it visible; assertTabShown
        // checks both by tag.
        home.findViewById(R.id.home_tab_choose_car_tv).performClick();
        assertTabShown(home, "choose_car", "follows");
        assertEquals(View.GONE, share.getVisibility());
        home.findViewById(R.id.home_tab_follows_tv).performClick();
        assertTabShown(home, "follows", "choose_car");
        assertEquals(View.VISIBLE, share.getVisibility());

        // QuotePriceSucceedActivity's button brings the singleTask home back to the follows tab.
        home.findViewById(R.id.home_tab_choose_car_tv).performClick();
        // Built on its own with no extras; only the intent its confirm button starts is used here.
        QuotePriceSucceedActivity succeed = Robolectric.buildActivity(QuotePriceSucceedActivity.class).setup().get();
        succeed.findViewById(R.id.confirm_tv).performClick();
        // Robolectric records this intent without delivering it, so newIntent passes it to the
        // HomeActivity already running.
        Intent back = shadowOf(succeed).getNextStartedActivity();
        controller.newIntent(back);
        assertTabShown(home, "follows", "choose_car");
        assertEquals(View.VISIBLE, share.getVisibility());
    }

    @Test
    public void shareSharesTheFollowShownAndWeChatIsNotInstalled() throws Exception {
        // Following model 111 in city 110000 gives the follows tab something to share; a reply
        // without result true stops the test here.
        assertTrue(post(ApiEndpoints.FOLLOW_BROWSE_MODEL, "model_id", "111", "city_id", "110000").contains("\"result\":true"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ViewPager pager = (ViewPager) home.findViewById(R.id.directional_vp);
        // The pager is filled only after the follows reply is handled on the looper, so the test
        // polls until the adapter reports two pages before sharing.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 2;
            }
        });

        home.findViewById(R.id.home_share_tv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        // The mini-program path is read from a private field; its share_id and city_id are the
        // model and city posted above.
        assertEquals("/pages/index/index?sharetype=402&city_id=110000&share_id=111",
                ReflectionHelpers.getField(dialog, "mWxMiniProgramPath"));

        // With no WeChat installed on the Robolectric device, tapping friend share shows a toast
        // and closes the dialog.
        dialog.findViewById(R.id.share_wx_friend_ll).performClick();
        assertEquals("未安装微信客户端，请下载安装", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    private static void assertTabShown(HomeActivity home, String shown, String other) {
        // Fragment transactions from a click or newIntent commit on a later looper pass, so the
        // looper is idled before any fragment is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment fragment = home.getSupportFragmentManager().findFragmentByTag(shown);
        assertTrue(fragment.isVisible());
        Fragment hidden = home.getSupportFragmentManager().findFragmentByTag(other);
        // The other tab's fragment can be null if that tab was never opened; only a fragment that
        // exists must be hidden.
        if (hidden != null) {
            assertTrue(hidden.isHidden());
        }
    }
}
