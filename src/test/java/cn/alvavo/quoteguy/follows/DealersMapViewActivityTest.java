/*
 * Robolectric tests of the dealers map, reached the way a user reaches it: a follow is recorded,
 * the dealers list is opened through the helpers of DealersInfoListActivityTest, and the intent
 * the list starts is fed to DealersMapViewActivity. openMap builds the map and idles the main
 * looper, and tap turns a latitude and longitude into touches on the map view. The tests check
 * which dealer the info panel shows after a marker tap or when a single dealer is passed, and what
 * the navigate button starts or toasts. The @After method clears the location property that locate
 * sets.
 */
package cn.alvavo.quoteguy.follows;

import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.fromFollowPage;
import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.locate;
import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.open;
import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** DealersMapViewActivity, opened from the dealers list. */
public class DealersMapViewActivityTest extends BackendTest {

    @After
    public void clearLocation() {
        // Same cleanup as the list tests, so the unlocated test here starts without a location.
        System.clearProperty("quoteguy.location");
    }

    private static Activity openMap(Intent intent) {
        Activity map = Robolectric.buildActivity(DealersMapViewActivity.class, intent).setup().get();
        // Advancing the paused main looper by 50 ms lets callbacks posted during setup run before
        // the test reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return map;
    }

    /** Taps just above a marker's anchor; the camera is on the first dealer (北京南城汽车城) at zoom 12. */
    private static void tap(Activity map, double lat, double lon) {
        View view = map.findViewById(R.id.map_view);
        // Pixels per degree at zoom 12: 256 × 2^12 / 360 ≈ 2912.7 dp, times the screen density; at
        // density 1.5 that is about 4369 px per degree.
        float scale = (float) (256 * Math.pow(2, 12) / 360) * map.getResources().getDisplayMetrics().density;
        // The camera is centred on 北京南城汽车城 at longitude 116.2871, so its marker sits at the
        // horizontal centre, and the user's marker 0.01 degrees east lies about 29.1 dp to the
        // right.
        float x = view.getWidth() / 2f + (float) (lon - 116.2871) * scale;
        // Screen y grows downward, so a higher latitude is subtracted; the extra 2 px puts the tap
        // just above the anchor point.
        float y = view.getHeight() / 2f - (float) (lat - 39.8326) * scale - 2;
        // A DOWN followed by an UP at the same point, with no movement in between, makes a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void markerTapShowsTheDealerAndNavigates() throws Exception {
        // The user stands 0.01 degrees north-east of the first dealer, so 北京南城汽车城 comes first in
        // the list and the camera is centred on it.
        locate("39.8426,116.2971,北京市");
        Activity list = open(fromFollowPage("111", "110000", R.id.dealers_info_tv));
        list.findViewById(R.id.option_mapView).performClick();
        Activity map = openMap(shadowOf(list).getNextStartedActivity());
        // Before any marker is tapped, the hint shows and the dealer panel is hidden.
        assertEquals(View.VISIBLE, map.findViewById(R.id.tip_tv).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.dealer_info_rl).getVisibility());

        // Tapping the dealer's own coordinates selects it and fills the panel.
        tap(map, 39.8326, 116.2871);
        assertEquals("北京南城汽车城", text(map, R.id.company_tv));
        assertEquals("北京市丰台区南四环西路168号", text(map, R.id.address_tv));
        assertEquals(View.GONE, map.findViewById(R.id.tip_tv).getVisibility());
        tap(map, 39.8426, 116.2971); // the user's own marker
        // The user's marker carries no dealer, so the panel keeps the last dealer tapped.
        assertEquals("北京南城汽车城", text(map, R.id.company_tv));
        map.findViewById(R.id.navigate_iv).performClick();
        Intent geo = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " geo:39.8326,116.2871?q=39.8326,116.2871(" + Uri.encode("北京南城汽车城") + ")", geo.getAction() + " " + geo.getDataString());
    }

    @Test
    public void oneDealerShowsAtOnceAndNoNavigationAppSaysSo() throws Exception {
        // Unlocated, the rows keep the backend's order, so row 0 is 北京恒通奥迪4S店.
        Activity list = open(fromFollowPage("111", "110000", R.id.dealers_info_tv));
        ListView rows = (ListView) list.findViewById(R.id.list_view);
        // A row click hands the map a list of one dealer.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Activity map = openMap(shadowOf(list).getNextStartedActivity());
        assertEquals("北京恒通奥迪4S店", text(map, R.id.company_tv));
        // With a single dealer the panel is filled and shown without any tap.
        assertEquals(View.VISIBLE, map.findViewById(R.id.dealer_info_rl).getVisibility());

        // Once checkActivities is on, no activity resolves geo:, so navigating shows a toast
        // instead of starting a map app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        map.findViewById(R.id.navigate_iv).performClick();
        assertEquals("您的手机未安装任何导航软件！", ShadowToast.getTextOfLatestToast());
    }
}
