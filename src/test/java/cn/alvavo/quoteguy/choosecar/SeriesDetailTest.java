/*
 * Robolectric tests of SeriesDetailActivity, opened on series "42" in the city 北京 (id "110000"),
 * which is set on AppApplication before each open. The helpers flatten the visible text under a
 * view into a '|'-joined string, read the model rows below the list's header, and wait on
 * HomeActivity's follows pager to see follows arrive there. The tests cover the header, the year
 * chips, following the series and single models, switching city, asking a price, sharing, going
 * home and back to the top, the follows-changed broadcast, and retry after a failed load. The
 * class-wide h1600dp qualifier gives a tall screen, so rows, which reads only laid-out children,
 * can see every model.
 */
package cn.alvavo.quoteguy.choosecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;
import cn.alvavo.quoteguy.follows.QuotePriceInputActivity;
import cn.alvavo.quoteguy.follows.SelectCityActivity;
import cn.alvavo.quoteguy.widget.directionalviewpager.DirectionalViewPager;
import cn.alvavo.quoteguy.widget.share.ShareDialog;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Series detail (朗逸: 1.4T 2023, 1.5L 2024 ×2) as a user in 北京 meets it, against the stand-in. */
@Config(qualifiers = "h1600dp")
public class SeriesDetailTest extends BackendTest {

    /** Opens 朗逸 with the extras ChooseCarFragment and ChooseCarResultActivity put, in 北京. */
    static SeriesDetailActivity open() throws Exception {
        // The city is set on the application before the activity is built. Its id shows up again
        // later, in the quote form's intent and in the share path.
        CityBean city = new CityBean();
        city.setId("110000");
        city.setName("北京");
        ((AppApplication) RuntimeEnvironment.getApplication()).setCurrentCity(city);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class);
        intent.putExtra("series_id", "42");
        intent.putExtra("series_name", "朗逸");
        SeriesDetailActivity activity = Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup().get();
        // The guidance price appears only once the series has loaded, so callers get a filled
        // screen.
        waitForText(activity.findViewById(R.id.guidance_price_tv), "9.99-15.49万");
        return activity;
    }

    static void waitForText(final View view, final String text) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // texts joins everything shown, so the text may sit in any TextView under the
                // view, and a substring is enough to match.
                return texts(view).contains(text);
            }
        });
    }

    /** The shown texts under the view, each followed by '|'. */
    static String texts(View v) {
        // A view that isn't VISIBLE adds nothing, and its children aren't visited either.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView, buttons included, gives its own text and is not descended into. Example: a
        // layout holding TextViews "A" and a hidden "B" gives "A|".
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        // The instanceof check sits in the loop condition, so a view that is neither a TextView
        // nor a group gives "".
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The model rows on screen (the list's children after its header). */
    static ArrayList<String> rows(SeriesDetailActivity a) {
        ListView list = (ListView) a.findViewById(R.id.list_view);
        ArrayList<String> rows = new ArrayList<String>();
        // Child 0 is the header, and the children are only the rows laid out, not every adapter
        // item.
        for (int i = 1; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    static View row(SeriesDetailActivity a, int index, int id) {
        // index counts models, so the +1 steps over the header child.
        return ((ListView) a.findViewById(R.id.list_view)).getChildAt(index + 1).findViewById(id);
    }

    static void idle() {
        // Runs the main looper's work that falls due within the next 100 ms.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Home on the follows tab, its list loaded. */
    static ActivityController<HomeActivity> home() throws Exception {
        // The activity is built with no "index" extra; tests compare page counts against the
        // single page this waits for.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        waitForPages(home.get(), 1);
        return home;
    }

    static DirectionalViewPager pager(HomeActivity home) {
        return (DirectionalViewPager) home.findViewById(R.id.directional_vp);
    }

    static void waitForPages(final HomeActivity home, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wait ends when the progress view is hidden and the pager has the given page
                // count; following a model moves it from 1 to 2.
                return home.findViewById(R.id.progress_rl).getVisibility() != View.VISIBLE && pager(home).getAdapter().getCount() == count;
            }
        });
    }

    @Test
    public void showsHeaderAndModelsByVolumeWithYearChips() throws Exception {
        SeriesDetailActivity a = open();
        assertEquals("朗逸", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        assertEquals("关注降价", ((TextView) a.findViewById(R.id.follow_tv)).getText().toString());
        assertEquals("北京", ((TextView) a.findViewById(R.id.city_name_tv)).getText().toString());
        ViewGroup years = (ViewGroup) a.findViewById(R.id.series_years_ll);
        // The year chips list all models first, then years newest first, each text ending in '|'.
        assertEquals("全部在售款|2024款|2023款|", texts(years));
        // volume groups in order, the heading on a group's first row only; 北京's lowest dealer price or 暂无
        assertEquals("1.4T|2023款 280TSI DSG 满逸版|经销商报价：|暂无|指导价：15.49万|参数配置|关注走势|询底价|", rows(a).get(0));
        assertEquals("1.5L|2024款 1.5L 手动新逸版|经销商报价：|9.37万|指导价：9.99万|参数配置|关注走势|询底价|", rows(a).get(1));
        // The third model falls in the same 1.5L group, so its row starts straight with its name.
        assertTrue(rows(a).get(2).startsWith("2024款 1.5L 自动满逸版|经销商报价：|暂无|"));

        final ImageView picture = (ImageView) a.findViewById(R.id.series_pic_iv);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The drawable becomes a GlideBitmapDrawable once Glide has loaded the series
                // picture.
                return picture.getDrawable() instanceof GlideBitmapDrawable;
            }
        });
        // Chip 1 (2024款) keeps only the two 2024 models, now headed by 1.5L, and turns its text
        // red_color4; chip 0 brings all three back.
        years.getChildAt(1).performClick();
        idle();
        assertEquals(2, rows(a).size());
        assertTrue(rows(a).get(0).startsWith("1.5L|2024款 1.5L 手动新逸版|"));
        assertEquals(a.getResources().getColor(R.color.red_color4), ((TextView) years.getChildAt(1).findViewById(R.id.year_tv)).getCurrentTextColor());
        years.getChildAt(0).performClick();
        idle();
        assertEquals(3, rows(a).size());
    }

    @Test
    public void followAndUnfollowSeriesReachesTheFollowsTab() throws Exception {
        // Home is built first so its follows pager is loaded, with one page, before the series is
        // followed.
        HomeActivity home = home().get();
        SeriesDetailActivity a = open();
        a.findViewById(R.id.follow_tv).performClick();
        waitForText(a.findViewById(R.id.follow_tv), "取消关注");
        // The follow reaches the open HomeActivity: its pager grows to two pages and shows a 2024
        // model of the series.
        waitForPages(home, 2);
        assertTrue(texts(pager(home)).contains("2024款 1.5L 手动新逸版"));
        // A second, freshly opened detail also shows the follow, from its own load.
        assertEquals("取消关注", ((TextView) open().findViewById(R.id.follow_tv)).getText().toString());

        a.findViewById(R.id.follow_tv).performClick();
        waitForText(a.findViewById(R.id.follow_tv), "关注降价");
        // Unfollowing takes the pager back to one page.
        waitForPages(home, 1);
    }

    @Test
    public void pickedCityReloadsWithItsPrices() throws Exception {
        SeriesDetailActivity a = open();
        // city_ll starts SelectCityActivity, which is built here from that intent; clicking 上海
        // finishes it.
        a.findViewById(R.id.city_ll).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectCityActivity.class.getName(), started.getComponent().getClassName());
        final SelectCityActivity select = Robolectric.buildActivity(SelectCityActivity.class, started).setup().get();
        waitForText(select.getWindow().getDecorView(), "上海");
        select.findViewById(R.id.municipality_sh_tv).performClick();
        assertTrue(select.isFinishing());

        // No activity result is passed back to the detail here; the reload shows up as Shanghai
        // prices in its list.
        waitForText(a.findViewById(R.id.list_view), "12.79万");
        assertEquals("上海", ((TextView) a.findViewById(R.id.city_name_tv)).getText().toString());
        assertTrue(rows(a).get(0).contains("13.82万"));
        assertTrue(rows(a).get(1).contains("9.74万"));
    }

    @Test
    public void modelFollowGoesHomeOnThatFollow() throws Exception {
        ActivityController<HomeActivity> home = home();
        final SeriesDetailActivity a = open();
        // add_follow on the third model. The home intent is started only after the answer arrives,
        // hence the wait.
        row(a, 2, R.id.add_follow_tv).performClick();
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the assignment keeps it
                // for the checks below.
                return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
            }
        });
        Intent started = next[0];
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("index", -1));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // newIntent hands the started intent to the existing home controller, as CLEAR_TOP brings
        // an existing activity back; home then shows two pages on its first tab.
        home.newIntent(started);
        waitForPages(home.get(), 2);
        assertEquals(0, pager(home.get()).getCurItem());
        assertTrue(texts(pager(home.get())).contains("2024款 1.5L 自动满逸版"));
    }

    /** A follow answered without its id still goes home, and the follows tab hears of the change. */
    @Test
    public void modelFollowAnsweredWithoutDataStillGoesHome() throws Exception {
        final SeriesDetailActivity a = open();
        final ArrayList<Intent> heard = new ArrayList<Intent>();
        // The receiver records each intent of the follows-changed action.
        AppLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, "app_broadcast_follows_changed");
        // The reply has result true but no data field, so no follow id comes back.
        HttpServer http = replyInstead("{\"result\":true,\"error_code\":0,\"message\":\"成功\"}");
        try {
            row(a, 2, R.id.add_follow_tv).performClick();
            TestSupport.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !heard.isEmpty();
                }
            });
            // The broadcast still goes out, without a follow-id extra, and home is still started.
            assertNull(heard.get(0).getStringExtra("follow-id"));
            assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            restore(http);
        }
    }

    @Test
    public void askPriceFollowsTheModelAndOpensTheQuoteForm() throws Exception {
        SeriesDetailActivity a = open();
        // Ask price on the second model starts QuotePriceInputActivity with model id "421" and the
        // current city.
        row(a, 1, R.id.ask_price_tv).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(QuotePriceInputActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("421", started.getStringExtra("model_id"));
        assertEquals("110000", ((CityBean) started.getSerializableExtra("city_info")).getId());
        // Asking also switches the series' follow button to 取消关注.
        waitForText(a.findViewById(R.id.follow_tv), "取消关注");
        // The form, built from the same intent, shows the model's name and the city.
        View form = Robolectric.buildActivity(QuotePriceInputActivity.class, started).setup().get().getWindow().getDecorView();
        assertTrue(texts(form).contains("2024款 1.5L 手动新逸版"));
        assertTrue(texts(form).contains("北京"));
    }

    @Test
    public void shareHandsTitlePictureAndMiniProgramPath() throws Exception {
        SeriesDetailActivity a = open();
        a.findViewById(R.id.option_shareView).performClick();
        // getLatestDialog returns the share dialog just opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());
        // The fields are read by reflection: the title, a picture URL ending in the series'
        // picture, and a mini program path carrying share_id 42 and city_id 110000.
        assertEquals("朗逸最新报价", ReflectionHelpers.getField(dialog, "mShareTitle"));
        assertTrue(((String) ReflectionHelpers.getField(dialog, "mSharePicUrl")).endsWith("/images/series_42.png"));
        assertEquals("/pages/index/index?sharetype=403&share_id=42&city_id=110000", ReflectionHelpers.getField(dialog, "mWxMiniProgramPath"));
        ((ShareDialog) dialog).shareForIntent(); // the system share, with no picture: text
        // The system share is wrapped in a chooser, whose EXTRA_INTENT holds the text/plain share
        // intent.
        assertEquals("text/plain", ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void goHomeAndGoTop() throws Exception {
        // The small w320dp-h470dp screen lets the list scroll, which the go-top check needs.
        SeriesDetailActivity a = open();
        a.findViewById(R.id.go_home_iv).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // go_home starts HomeActivity on index 0.
        assertEquals(0, started.getIntExtra("index", -1));

        ListView list = (ListView) a.findViewById(R.id.list_view);
        View goTop = a.findViewById(R.id.go_top_iv);
        assertEquals(View.INVISIBLE, goTop.getVisibility());
        // go_top_iv becomes visible once the list is scrolled away from its top.
        list.scrollListBy(200);
        assertEquals(View.VISIBLE, goTop.getVisibility());
        goTop.performClick();
        // Two seconds of main-looper time let the scroll back run to its end. The first child's
        // top at 0 shows the list is fully back, and the button hides again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, list.getFirstVisiblePosition());
        assertEquals(0, list.getChildAt(0).getTop());
        assertEquals(View.INVISIBLE, goTop.getVisibility());
    }

    /** Ask price follows only an unfollowed model; a followed one names its follow; unfollowing the series clears them. */
    @Test
    public void askPriceOfFollowedModelNamesItsFollowAndUnfollowClearsIt() throws Exception {
        final ArrayList<Intent> heard = new ArrayList<Intent>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        };
        AppLocalBroadcastManager.getInstance().registerReceiver(receiver, "app_broadcast_follows_changed");
        SeriesDetailActivity a = open();
        // The first ask on an unfollowed model follows it, and the broadcast carries no follow-id.
        row(a, 1, R.id.ask_price_tv).performClick();
        waitForText(a.findViewById(R.id.follow_tv), "取消关注");
        idle();
        assertNull(heard.get(0).getStringExtra("follow-id"));

        // A second ask on the now-followed model sends a second broadcast, this time with a
        // follow-id.
        row(a, 1, R.id.ask_price_tv).performClick();
        idle();
        assertEquals(2, heard.size());
        assertTrue(heard.get(1).getStringExtra("follow-id") != null);
        // The receiver is removed before the unfollow, so heard stops growing.
        AppLocalBroadcastManager.getInstance().unregisterReceiver(receiver);

        // Unfollowing the series makes the button read 关注降价, and asking the price again switches
        // it back to 取消关注.
        a.findViewById(R.id.follow_tv).performClick();
        waitForText(a.findViewById(R.id.follow_tv), "关注降价");
        row(a, 1, R.id.ask_price_tv).performClick();
        waitForText(a.findViewById(R.id.follow_tv), "取消关注");
    }

    @Test
    public void failedLoadShowsRetryThatLoadsAgain() throws Exception {
        // The server is stopped before the activity exists, so its first load fails; no
        // series_name extra is passed.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesDetailActivity.class).putExtra("series_id", "42");
        final SeriesDetailActivity a = Robolectric.buildActivity(SeriesDetailActivity.class, intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.findViewById(R.id.failed_retry_tv) != null;
            }
        });
        // With no series data loaded, the title shows 报价小哥.
        assertEquals("报价小哥", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        // The server is restarted on the port of ApiEndpoints.BASE_URL before retry is clicked.
        restart(new URL(ApiEndpoints.BASE_URL).getPort());
        a.findViewById(R.id.failed_retry_tv).performClick();
        waitForText(a.findViewById(R.id.series_name_tv), "朗逸");
        // Once the reload is done, the retry view has been removed.
        assertNull(a.findViewById(R.id.failed_retry_tv));
    }
}
