/*
 * Robolectric tests of the dealers list that the home screen's follow page opens, plus static
 * helpers that the map tests in this package import. Each test first records a follow at the
 * backend through fromFollowPage, which builds HomeActivity, waits for the follow page's button,
 * clicks it and returns the intent the click starts. open then builds DealersInfoListActivity from
 * that intent and polls until rows or the no-data view appear. locate sets the quoteguy.location
 * system property and grants location permissions, and the @After method clears the property, so a
 * test that never calls locate runs unlocated. Started intents are read back through the activity
 * shadow to check dials, geo links and the screens opened.
 */
package cn.alvavo.quoteguy.follows;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.beans.DealerInfoBean;
import cn.alvavo.quoteguy.common.ApiEndpoints;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

/** The dealers of model 111 in Beijing: 北京南城汽车城 (no phone), 北京恒通奥迪4S店 (a phone). Holds helpers of the follows/ tests. */
public class DealersInfoListActivityTest extends BackendTest {

    @After
    public void clearLocation() {
        // Clearing after every test means the next test starts unlocated unless it calls locate
        // itself; unlocatedNoSellerAndNoNavigationApp relies on that.
        System.clearProperty("quoteguy.location");
    }

    /** The device stands at "lat,lng,city"; location is granted. */
    static void locate(String setting) {
        // The value is one string of latitude, longitude and city name joined by commas, as in
        // "39.8426,116.2971,北京市".
        System.setProperty("quoteguy.location", setting);
        // Both coarse and fine permissions are granted on the application shadow, so a permission
        // check for either one passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static String text(Object holder, int id) {
        // Works on an Activity or any View; a holder of another type, or a found view that is not
        // a TextView, throws ClassCastException, and an id that is not found ends in a
        // NullPointerException on getText.
        View view = holder instanceof Activity ? ((Activity) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Follows the model in the city at the stand-in, opens home and taps a button of the follow page. */
    static Intent fromFollowPage(String modelId, String cityId, final int button) throws Exception {
        // Recording the follow before home is built makes it the newest follow, so it is the page
        // the tab shows first.
        post(ApiEndpoints.FOLLOW_BROWSE_MODEL, "model_id", modelId, "city_id", cityId);
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The tab fills in only after its own request returns, so the button is polled for rather
        // than looked up once.
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.findViewById(button) != null;
            }
        });
        home.findViewById(button).performClick();
        // The next intent home started, or null when the click started nothing; callers pass it
        // straight to open.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the list and waits for its rows or its no-data view. */
    static Activity open(Intent intent) throws Exception {
        // setup() runs create, start and resume, so the list starts loading at once.
        final Activity list = Robolectric.buildActivity(DealersInfoListActivity.class, intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll advances the paused main looper by 20 ms, so callbacks posted by the
                // loading code run between checks.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                // Either condition ends the wait: rows for a city with dealers, or the visible
                // no-data view for a city without.
                return ((ListView) list.findViewById(R.id.list_view)).getChildCount() > 0
                        || list.findViewById(R.id.no_data_tv).getVisibility() == View.VISIBLE;
            }
        });
        return list;
    }

    @Test
    public void listsTheModelsDealersNearestFirstWithDistance() throws Exception {
        // The user stands 0.01 degrees north and 0.01 degrees east of 北京南城汽车城, which is why it
        // sorts ahead of 北京恒通奥迪4S店.
        locate("39.8426,116.2971,北京市");
        ListView list = (ListView) open(fromFollowPage("111", "110000", R.id.dealers_info_tv)).findViewById(R.id.list_view);
        assertEquals("北京南城汽车城", text(list.getChildAt(0), R.id.name_tv));
        // The distance is prefixed to the address: 0.01 degrees of latitude is about 1.11 km and
        // 0.01 of longitude about 0.85 km at latitude 39.84 (1.11 × cos 39.84°), and the
        // hypotenuse of the two rounds to 1.4 km.
        assertEquals("距您1.4公里 | 北京市丰台区南四环西路168号", text(list.getChildAt(0), R.id.address_tv));
        assertEquals("北京恒通奥迪4S店", text(list.getChildAt(1), R.id.name_tv));
    }

    @Test
    public void callGoAskRowAndMapButtons() throws Exception {
        locate("39.8426,116.2971,北京市");
        Activity activity = open(fromFollowPage("111", "110000", R.id.dealers_info_tv));
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // Row 0 is 北京南城汽车城 and row 1 is 北京恒通奥迪4S店, the nearest-first order checked in the test
        // above.
        View nancheng = list.getChildAt(0), hengtong = list.getChildAt(1);

        // The dealer with a phone number offers a call; the one without offers a visit.
        assertEquals("打电话", text(hengtong, R.id.go_dealer_tv));
        hengtong.findViewById(R.id.go_dealer_tv).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in and places no call itself.
        assertEquals(Intent.ACTION_DIAL + " tel:010-64561234", dial.getAction() + " " + dial.getDataString());
        // The click also reports a behaviour to the backend asynchronously, so the count is taken
        // first and polled until it grows; the record at index before is the one this click sent.
        final int before = server.getBehaviours().size();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.getBehaviours().size() > before;
            }
        });
        Map<String, String> record = server.getBehaviours().get(before);
        assertEquals("9 72 拨打了电话:010-64561234", record.get("current_page") + " " + record.get("type") + " " + record.get("content"));

        assertEquals("到店看看", text(nancheng, R.id.go_dealer_tv));
        nancheng.findViewById(R.id.go_dealer_tv).performClick();
        // Without a phone the button opens a geo: URI at the dealer's coordinates, with its
        // URL-encoded name as the label.
        assertEquals("geo:39.8326,116.2871?q=39.8326,116.2871(" + Uri.encode("北京南城汽车城") + ")", shadowOf(activity).getNextStartedActivity().getDataString());

        // The inquiry button opens the price form with the model id, the followed city as a
        // CityBean and a trail_page of 7.
        nancheng.findViewById(R.id.inquiry_tv).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuotePriceInputActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("111 110000 7", ask.getStringExtra("model_id") + " "
                + ((CityBean) ask.getSerializableExtra("city_info")).getId() + " " + ask.getIntExtra("trail_page", 0));

        // Clicking a row hands the map a list holding only that row's dealer.
        list.performItemClick(hengtong, 1, 1);
        ArrayList<?> one = (ArrayList<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("dealers_data");
        assertEquals("北京恒通奥迪4S店", ((DealerInfoBean) one.get(0)).getName());
        assertEquals(1, one.size());
        // The map option hands over every dealer in the list, two here.
        activity.findViewById(R.id.option_mapView).performClick();
        assertEquals(2, ((ArrayList<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("dealers_data")).size());
    }

    @Test
    public void unlocatedNoSellerAndNoNavigationApp() throws Exception {
        // Location refused: the stand-in's order and the plain address.
        ListView list = (ListView) open(fromFollowPage("111", "110000", R.id.dealers_info_tv)).findViewById(R.id.list_view);
        // With no location permission granted, the rows keep the backend's order, so 北京恒通奥迪4S店 is
        // first, and the address carries no distance prefix.
        assertEquals("北京恒通奥迪4S店", text(list.getChildAt(0), R.id.name_tv));
        assertEquals("北京市丰台区南四环西路168号", text(list.getChildAt(1), R.id.address_tv));

        // The follow in 310000 is now the newest, so fromFollowPage opens its list, where no
        // dealer sells the model.
        Activity none = open(fromFollowPage("111", "310000", R.id.dealers_info_tv)); // the newest follow comes first
        assertEquals(View.GONE, none.findViewById(R.id.list_view).getVisibility());
        assertEquals("该地区暂无经销商", text(none, R.id.no_data_tv));

        // With checkActivities on, startActivity throws when no activity resolves the intent, and
        // the app answers with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nothing takes geo:
        // Row 1 is 北京南城汽车城, which has no phone, so this button starts the geo: intent.
        list.getChildAt(1).findViewById(R.id.go_dealer_tv).performClick();
        assertEquals("您的手机未安装任何导航软件！", ShadowToast.getTextOfLatestToast());
    }
}
