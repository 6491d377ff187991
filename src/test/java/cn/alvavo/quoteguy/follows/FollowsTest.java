/*
 * Robolectric tests of the follows tab of HomeActivity, a vertically paged pager with one page per
 * follow, newest first, and a default page at the end. Each test seeds follows or browses at the
 * backend with post, opens home and drives it with real touch drags, clicks and drawn frames.
 * settle waits after each step until no progress dialog or progress view is left and a page is
 * shown. Screens the tab starts for a result are built with started and their results fed back
 * with returned; these must be called in that order because they share the request field. stored
 * reads the backend's follow list back, so each test can check what the tab changed.
 */
package cn.alvavo.quoteguy.follows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;
import cn.alvavo.quoteguy.common.WebViewActivity;
import cn.alvavo.quoteguy.dialog.FollowsRecommendCitiesDialog;
import cn.alvavo.quoteguy.server.ApiServer;
import cn.alvavo.quoteguy.widget.CustomProgressDialog;
import cn.alvavo.quoteguy.widget.share.ShareDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The follows tab of HomeActivity and the screens it opens, against the backend stand-in. */
public class FollowsTest extends BackendTest {

    /**
     * Kept so closeHome can take home through pause, stop and destroy; it stays null when a test
     * never opens home.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private ViewPager pager;
    /**
     * The last for-result request taken by started; returned answers it, so each returned call
     * must follow its own started call.
     */
    private IntentForResult request;
    /**
     * The recommend-cities dialog last found by recommended; confirmRecommended clicks its confirm
     * button, so recommended must run first.
     */
    private Dialog recommend;

    /** Test setup: the user follows the model in the city. */
    private static void follow(String modelId, String cityId) throws Exception {
        post(ApiEndpoints.FOLLOW_BROWSE_MODEL, "model_id", modelId, "city_id", cityId);
    }

    /** The user's follows at the stand-in, newest first: "model:city:type" each. */
    private static String stored() throws Exception {
        StringBuilder b = new StringBuilder();
        // Parses the reply as data.model_list and appends one space-led entry per follow, in the
        // list's order.
        for (JsonElement e : new JsonParser().parse(post(ApiEndpoints.GET_FOLLOW_LIST)).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("model_list")) {
            JsonObject f = e.getAsJsonObject();
            // follow_type is 1 after the follow button is pressed and 0 after it is pressed again,
            // as followAndUnfollowOnAPage checks.
            b.append(' ').append(f.get("model_id").getAsString()).append(':').append(f.get("city_id").getAsString()).append(':').append(f.get("follow_type").getAsInt());
        }
        // Trimming drops the leading space; with no follows the result is the empty string.
        return b.toString().trim();
    }

    private void openHome() throws Exception {
        // setup() creates, starts and resumes home, so the tab begins loading its list here.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        pager = (ViewPager) home.findViewById(R.id.directional_vp);
        settle();
    }

    /** Closes the home screen, so its tab stops hearing the app's broadcasts (LocalBroadcastManager outlives a test). */
    @After
    public void closeHome() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Waits until the tab has no request pending and shows a page. */
    private void settle() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A CustomProgressDialog still showing means a request is in flight.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    if (d instanceof CustomProgressDialog && d.isShowing()) return false;
                }
                // Both the tab's own progress view and any progress dialog must be gone, and
                // page() must find a visible fragment, before the wait ends.
                return home.findViewById(R.id.progress_rl).getVisibility() == View.GONE && page() != null;
            }
        });
    }

    /** The page shown: the pager's primary fragment. */
    private Fragment page() {
        // The tab is the fragment tagged "follows"; its pager keeps the pages in its child
        // fragment manager, whose list can hold null slots.
        for (Fragment f : home.getSupportFragmentManager().findFragmentByTag("follows").getChildFragmentManager().getFragments()) {
            // The pager marks its primary item user-visible, and the view check skips pages whose
            // view is not created.
            if (f != null && f.getUserVisibleHint() && f.getView() != null) return f;
        }
        return null;
    }

    private String text(int id) {
        // Each of these helpers calls page() anew, so after a drag they read the newly shown page.
        return text(page().getView(), id);
    }

    private boolean shown(int id) {
        return page().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
    }

    /** A finger drag over the tab, from one fraction of the pager's height to another. */
    private void drag(float fromY, float toY) throws Exception {
        // Touches use window coordinates, so the pager's position in the window offsets both x and
        // y.
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        float x = at[0] + pager.getWidth() / 2f;
        // One base time keeps all events in a single gesture, each 30 ms after the last, 330 ms in
        // all.
        long t = SystemClock.uptimeMillis();
        View root = home.getWindow().getDecorView();
        // Twelve events: DOWN at i = 0, MOVEs in between, and UP at i = 11.
        for (int i = 0; i <= 11; i++) {
            // Math.min caps the fraction at 1, so i = 10 and the UP at i = 11 both sit at toY; for
            // nextPage, 0.8 to 0.1 moves 7% of the pager's height per step.
            float y = at[1] + (fromY + (toY - fromY) * Math.min(i, 10) / 10) * pager.getHeight();
            // Sent from the decor view downward, as a real touch would be, so any parent of the
            // pager can intercept the gesture.
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The frames let scrolls and page animations finish before settle waits for the resulting
        // page.
        frames(home);
        settle();
    }

    private void nextPage() throws Exception {
        // An upward swipe over 70% of the pager's height turns to the next page; the opposite
        // drag, 0.1 to 0.9, is the pull used on the first page.
        drag(0.8f, 0.1f);
    }

    /** A second of screen frames: the clock moves and the window draws (scrolls and view animations run on draw). */
    private static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // An offscreen bitmap the size of the window receives the draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Sixty frames of 16 ms each advance the clock by 960 ms.
        for (int i = 0; i < 60; i++) {
            // as ViewRootImpl does each frame: the drawing time moves, then the window draws
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            // Drawing runs the scroll computation and view animations, which read the drawing time
            // just set.
            root.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Starts the activity the tab asked for a result from, as the system would. */
    private <T extends Activity> T started(Class<T> cls) {
        // Takes the next for-result request home made and keeps it in request for returned.
        request = shadowOf(home).getNextStartedActivityForResult();
        // Fails the test if the tab started some other screen.
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        // The screen is built from the tab's own intent, so it sees the same extras it would on a
        // device.
        return Robolectric.buildActivity(cls, request.intent).setup().get();
    }

    /** Hands the finished activity's result back to the tab. */
    private void returned(Activity sub) throws Exception {
        // The picker must have called finish() after its choice; otherwise no result is ready.
        assertTrue(sub.isFinishing());
        // Robolectric matches the result to the original request by its intent, so the request
        // code reaches home's result handling.
        shadowOf(home).receiveResult(request.intent, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        // Waits out any reload the result triggers.
        settle();
    }

    private static void waitForRows(final ListView list, final int count) throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Only the exact count ends the wait, so a list with more or fewer rows keeps it
                // going.
                return list.getAdapter() != null && list.getAdapter().getCount() == count;
            }
        });
    }

    /** Taps a list row; returns the row's view. */
    private static View tapRow(ListView list, int position) {
        // A fresh row from the adapter works even when the ListView has not laid out that
        // position; it is the view handed to the click listener.
        View row = list.getAdapter().getView(position, null, list);
        // The position also serves as the row id.
        list.performItemClick(row, position, position);
        return row;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Picks a municipality in SelectCityActivity, opened from the page's city row. */
    private void pickCity(final int municipalityId) throws Exception {
        // The city row opens SelectCityActivity for a result.
        click(R.id.follow_city_tv);
        final SelectCityActivity select = started(SelectCityActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The municipality buttons appear only after the picker loads, so they are polled
                // for by id and visibility.
                return select.findViewById(municipalityId) != null && select.findViewById(municipalityId).getVisibility() == View.VISIBLE;
            }
        });
        select.findViewById(municipalityId).performClick();
        returned(select);
    }

    /** From the default page: picks the brand, then its series, in SelectFollowsSeriesActivity. */
    private void pickSeries(int brand, int brandSeries, int series, String seriesName) throws Exception {
        // find_car_tv is on the default page, so the tab must be showing it.
        click(R.id.find_car_tv);
        SelectFollowsSeriesActivity select = started(SelectFollowsSeriesActivity.class);
        ListView brands = (ListView) select.findViewById(R.id.brands_lv);
        // The brand list has five rows from the backend.
        waitForRows(brands, 5);
        tapRow(brands, brand);
        frames(select); // the drawer slides open
        // Picking a brand opens the right-hand drawer with that brand's series.
        assertTrue(((DrawerLayout) select.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));
        ListView list = (ListView) select.findViewById(R.id.series_lv);
        // brandSeries is the series count expected for the brand, for example 2 for brand row 1
        // and 3 for brand row 3 in the tests below.
        waitForRows(list, brandSeries);
        // The tapped row's name confirms the series picked before its result goes back.
        assertEquals(seriesName, text(tapRow(list, series), R.id.series_name_tv));
        returned(select);
    }

    /** The tab's recommend-cities dialog once it shows, and its city boxes by name. */
    private Map<String, CheckBox> recommended() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // Shown dialogs from every screen are listed, so the base context must be this
                    // home; the last match found is kept.
                    if (d instanceof FollowsRecommendCitiesDialog && d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == home) recommend = d;
                }
                return recommend != null;
            }
        });
        // The city boxes are siblings of content_tv in the same panel.
        ViewGroup group = (ViewGroup) recommend.findViewById(R.id.content_tv).getParent();
        // Insertion order keeps the boxes in layout order, so keySet().toString() lists them as
        // they are laid out.
        Map<String, CheckBox> boxes = new LinkedHashMap<String, CheckBox>();
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // Hidden boxes are left out, and each box is keyed by its city name.
            if (v instanceof CheckBox && v.getVisibility() == View.VISIBLE) boxes.put(((CheckBox) v).getText().toString(), (CheckBox) v);
        }
        return boxes;
    }

    private void confirmRecommended() throws Exception {
        // Clicks confirm on the dialog found by the last recommended() call.
        recommend.findViewById(R.id.confirm_tv).performClick();
        settle();
    }

    @Test
    public void listShowsAPageAFollowThenTheDefaultPage() throws Exception {
        // Seeds three entries, oldest first: a follow of 111 in 110000, a browse of series 41 in
        // 310000, and a follow of 421 in 120000.
        follow("111", "110000");
        post(ApiEndpoints.ADD_BROWSE_MODEL, "series_id", "41", "city_id", "310000");
        follow("421", "120000");
        openHome();
        // Three follow pages plus the default page.
        assertEquals(4, pager.getAdapter().getCount());
        // newest first: 朗逸 in 天津, where no dealer sells it
        assertEquals("报价城市：天津", text(R.id.follow_city_tv));
        assertEquals("经销商暂无报价", text(R.id.dealer_price_tv));
        assertEquals("小哥已出发 询到底价通知你", text(R.id.day_price_tv));
        assertTrue(shown(R.id.chart_no_data_ll));
        nextPage();
        // 速腾, only browsed, with one dealer in 上海
        assertEquals("速腾", text(R.id.series_name_tv));
        assertEquals("关注降价", text(R.id.follow_tv));
        assertEquals("关注降价后报价小哥就出发", text(R.id.day_price_tv));
        // A browsed-only page hides the dealer price row.
        assertFalse(shown(R.id.dealer_price_ll));
        nextPage();
        assertEquals("奥迪A4L", text(R.id.series_name_tv));
        assertEquals("2024款 40 TFSI 时尚动感型", text(R.id.model_name_tv));
        assertEquals("厂商指导价：32.18万", text(R.id.model_price_tv));
        assertEquals("30.14万", text(R.id.dealer_price_tv));
        assertEquals("29.98万", text(R.id.day_price_tv));
        assertEquals("↓", text(R.id.up_or_down_tv));
        // 2.20万 is 32.18万 minus 29.98万, shown with ↓ as a drop below the guide price.
        assertEquals("2.20万", text(R.id.diff_price_tv));
        assertTrue(shown(R.id.line_chart_view));
        assertFalse(shown(R.id.chart_no_data_ll));
        nextPage();
        // After the last follow comes the default page.
        assertTrue(page() instanceof FollowsDefaultItemFragment);
    }

    @Test
    public void pullOnTheFirstPageReloadsTheList() throws Exception {
        follow("111", "110000");
        openHome();
        // This follow is made after home has loaded, so only a reload can show it.
        follow("421", "310000");
        drag(0.1f, 0.9f);
        // Two follows and the default page.
        assertEquals(3, pager.getAdapter().getCount());
        // The new follow is the newest, so it is page 0.
        assertEquals("朗逸", text(R.id.series_name_tv));
        // on a later page the pull goes to the pager: back to the first page, no reload
        nextPage();
        // A reload would make four pages; the count staying at 3 shows the pull did not reload.
        follow("511", "440100");
        drag(0.1f, 0.9f);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void followAndUnfollowOnAPage() throws Exception {
        post(ApiEndpoints.ADD_BROWSE_MODEL, "series_id", "41", "city_id", "310000");
        openHome();
        // Follows the browsed series, which the backend then stores as model 411 with type 1.
        click(R.id.follow_tv);
        settle();
        assertEquals("取消关注", text(R.id.follow_tv));
        assertFalse(shown(R.id.click_here_iv));
        assertEquals("411:310000:1", stored());
        click(R.id.follow_tv);
        settle();
        assertEquals("关注降价", text(R.id.follow_tv));
        assertEquals("411:310000:0", stored());
        // refused (the follow is gone at the stand-in): the page stays as it was
        post(ApiEndpoints.REMOVE_FOLLOW_SERIES, "series_id", "41");
        click(R.id.follow_tv);
        settle();
        // The list is now empty at the backend, yet the button keeps its unfollowed text.
        assertEquals("", stored());
        assertEquals("关注降价", text(R.id.follow_tv));
    }

    @Test
    public void changeCityShowsTheNewCity() throws Exception {
        follow("421", "310000");
        openHome();
        pickCity(R.id.municipality_bj_tv);
        assertEquals("报价城市：北京", text(R.id.follow_city_tv));
        // The follow moves to 110000 rather than gaining a second city.
        assertEquals("421:110000:1", stored());
    }

    @Test
    public void cityWithoutDealerOffersRecommendedCities() throws Exception {
        follow("421", "310000");
        openHome();
        pickCity(R.id.municipality_tj_tv); // no dealer sells 朗逸 in 天津
        assertEquals("报价城市：天津", text(R.id.follow_city_tv));
        Map<String, CheckBox> boxes = recommended();
        // Three cities that sell the model are offered, in this order.
        assertEquals("[北京, 上海, 杭州]", boxes.keySet().toString());
        // the white panel keeps its 280dp, so the whole question shows
        View panel = (View) recommend.findViewById(R.id.content_tv).getParent();
        // 280 dp in pixels, rounded: at density 1.5 this is 420 px.
        assertEquals(Math.round(280 * home.getResources().getDisplayMetrics().density), panel.getWidth());
        confirmRecommended();
        // Confirming with no box checked shows a toast and keeps the dialog open.
        assertEquals("至少选择一个城市", ShadowToast.getTextOfLatestToast());
        assertTrue(recommend.isShowing());
        boxes.get("杭州").performClick();
        boxes.get("北京").performClick();
        confirmRecommended();
        assertFalse(recommend.isShowing());
        // Both picked cities, 330100 and 110000, are stored alongside the follow in 120000.
        assertEquals("421:330100:1 421:110000:1 421:120000:1", stored());
        assertEquals(0, pager.getCurrentItem());
        // The tab goes back to page 0, which shows 杭州, first in the stored order.
        assertEquals("报价城市：杭州", text(R.id.follow_city_tv));
    }

    @Test
    public void mergedFollowsGoToTheFirstPage() throws Exception {
        follow("421", "120000");
        follow("421", "110000");
        follow("421", "310000");
        // Four follows, newest first: 111 in 110000, then 421 in 310000, 110000 and 120000.
        follow("111", "110000");
        openHome();
        // Page 1 is 421 in 310000.
        nextPage();
        pickCity(R.id.municipality_bj_tv); // 朗逸 in 上海 moves to 北京, where it is followed and sold
        assertEquals(0, pager.getCurrentItem());
        assertEquals("报价城市：北京", text(R.id.follow_city_tv));
        // Merging removes the moved follow, so the pages go from five to four: three follows and
        // the default page.
        assertEquals(4, pager.getAdapter().getCount());
        // merged again, into 天津 where no dealer sells it: the picked city is added for the merged follow
        pickCity(R.id.municipality_tj_tv);
        recommended().get("上海").performClick();
        confirmRecommended();
        // After the second merge the backend holds three follows, newest first.
        assertEquals("421:310000:1 421:120000:1 111:110000:1", stored());
        assertEquals("报价城市：上海", text(R.id.follow_city_tv));
    }

    @Test
    public void changeModelShowsTheNewModel() throws Exception {
        follow("421", "310000");
        openHome();
        click(R.id.model_name_tv);
        SelectFollowsModelActivity select = started(SelectFollowsModelActivity.class);
        ListView list = (ListView) select.findViewById(R.id.list_view);
        // The series has three models.
        waitForRows(list, 3);
        // models by year, the year on the first of each
        assertEquals("2024", text(list.getAdapter().getView(0, null, list), R.id.year_tv));
        assertEquals("2023", text(list.getAdapter().getView(2, null, list), R.id.year_tv));
        View row = tapRow(list, 1);
        // Row 1 shares its year with row 0, so its year header is hidden.
        assertEquals(View.GONE, row.findViewById(R.id.year_tv).getVisibility());
        returned(select);
        assertEquals("2024款 1.5L 自动满逸版", text(R.id.model_name_tv));
        // The follow keeps its city and type but moves to model 422.
        assertEquals("422:310000:1", stored());
    }

    @Test
    public void addAFollowFromTheDefaultPage() throws Exception {
        follow("111", "110000");
        openHome();
        // With a single follow, page 1 is the default page.
        nextPage();
        // Brand row 3, whose drawer lists three series, then series row 1, 朗逸.
        pickSeries(3, 3, 1, "朗逸");
        assertEquals(0, pager.getCurrentItem());
        assertEquals("朗逸", text(R.id.series_name_tv));
        // The new follow is stored as 421 in 110000 with type 0, ahead of the older follow.
        assertEquals("421:110000:0 111:110000:1", stored());
    }

    @Test
    public void addingASeriesNotSoldInTheCityOffersRecommendedCities() throws Exception {
        CityBean shanghai = new CityBean();
        shanghai.setId("310000");
        shanghai.setName("上海");
        ((AppApplication) RuntimeEnvironment.getApplication()).setCurrentCity(shanghai);
        openHome();
        // Brand row 1 has two series, and its row 0 is 宝马3系.
        pickSeries(1, 2, 0, "宝马3系");
        assertEquals("[南京]", recommended().keySet().toString());
        // A second call finds the same dialog again.
        recommended().get("南京").performClick();
        confirmRecommended();
        // The series is stored in the picked 320100 and in the current city 310000, both with type
        // 0.
        assertEquals("211:320100:0 211:310000:0", stored());
        assertEquals("报价城市：南京", text(R.id.follow_city_tv));
    }

    @Test
    public void shareHandsOverTheFollowShown() throws Exception {
        follow("111", "110000");
        openHome();
        home.findViewById(R.id.home_share_tv).performClick();
        // The share dialog is the latest one shown.
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        // The private fields are read by reflection; the path carries the city and model ids of
        // the follow shown.
        assertEquals("/pages/index/index?sharetype=402&city_id=110000&share_id=111", ReflectionHelpers.getField(share, "mWxMiniProgramPath"));
        assertEquals("奥迪A4L降价了，点击查看！", ReflectionHelpers.getField(share, "mShareTitle"));
        share.dismiss();
        nextPage();
        home.findViewById(R.id.home_share_tv).performClick();
        // On the default page the path carries no city or model.
        assertEquals("/pages/index/index?sharetype=401", ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mWxMiniProgramPath"));
    }

    @Test
    public void withoutFollowsOnlyTheDefaultPageWhoseLinksOpenTheAgreements() throws Exception {
        openHome();
        // With no follows, the default page stands alone.
        assertEquals(1, pager.getAdapter().getCount());
        click(R.id.agreement_tv);
        Intent it = shadowOf(home).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(ApiEndpoints.AGREEMENT_URL, it.getStringExtra("url"));
        click(R.id.agreement_new_tv);
        assertEquals(ApiEndpoints.AGREEMENT_NEW_URL, shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void seriesPickerShowsTheLettersAndRetriesAfterAFailedLoad() throws Exception {
        openHome();
        // With the backend stopped, the picker's first load fails and it shows the retry view.
        server.stop();
        click(R.id.find_car_tv);
        final SelectFollowsSeriesActivity select = started(SelectFollowsSeriesActivity.class);
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return select.findViewById(R.id.failed_retry_tv) != null;
            }
        });
        // A new server starts on the port of BASE_URL, so the app's requests reach it again.
        server = ApiServer.start(new URL(ApiEndpoints.BASE_URL).getPort());
        select.findViewById(R.id.failed_retry_tv).performClick();
        ListView brands = (ListView) select.findViewById(R.id.brands_lv);
        waitForRows(brands, 5);
        // Five brands fall under four letters, so one letter holds two brands.
        assertEquals("[A, B, D, F]", Arrays.toString((String[]) ReflectionHelpers.getField(select.findViewById(R.id.side_bar), "mIndexItems")));
        // brands under their letters: 比亚迪 follows 宝马 under B
        assertEquals(View.VISIBLE, brands.getAdapter().getView(1, null, brands).findViewById(R.id.key_word_tv).getVisibility());
        // Row 2 shares row 1's letter, so its header is hidden.
        assertEquals(View.GONE, brands.getAdapter().getView(2, null, brands).findViewById(R.id.key_word_tv).getVisibility());
    }
}
