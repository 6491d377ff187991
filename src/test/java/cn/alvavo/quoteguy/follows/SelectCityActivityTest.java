/*
 * Runs SelectCityActivity under Robolectric. The located city comes from the system property
 * quoteguy.location, which locate sets and clearLocation removes after each test. open idles the
 * main looper in 20 ms steps until current_city_tv exists, because the view is only there after
 * posted work has run. The first test picks a city through the side bar and the province list. It
 * then checks both the activity result and the local broadcast, and feeds the result back into the
 * quote form. The second test covers a refused permission, a city missing from the list and a
 * failed fix. In each case the list must still pick cities.
 */
package cn.alvavo.quoteguy.follows;

import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.locate;
import static cn.alvavo.quoteguy.follows.DealersInfoListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import cn.alvavo.quoteguy.AppApplication;
import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;
import cn.alvavo.quoteguy.beans.CityBean;
import cn.alvavo.quoteguy.common.AppLocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** SelectCityActivity, opened by the quote form's 更换城市 (the stand-in's letters: B C G J S T Z). */
public class SelectCityActivityTest extends BackendTest {

    @After
    public void clearLocation() {
        // With the property gone, a later test's fix fails unless that test calls locate again.
        System.clearProperty("quoteguy.location");
    }

    private static Activity open(Intent intent) throws Exception {
        final Activity select = Robolectric.buildActivity(SelectCityActivity.class, intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return select.findViewById(R.id.current_city_tv) != null;
            }
        });
        return select;
    }

    private static void touchSideBar(Activity select, int letter) {
        View bar = select.findViewById(R.id.side_bar);
        // Seven letters share the bar. Each item is 18dp, or a seventh of the bar's height if that
        // is smaller, and the group is centred vertically.
        float item = Math.min(18 * select.getResources().getDisplayMetrics().density, bar.getHeight() / 7f);
        // For density 1 and a 700 px bar: item = min(18, 100) = 18, and the top gap is (700 - 126)
        // / 2 = 287. Letter 2 (G) is then touched at y = 287 + 18 × 2.5 = 332.
        float y = (bar.getHeight() - item * 7) / 2 + item * (letter + 0.5f);
        // Only ACTION_DOWN is sent, and the list is expected to jump to the letter on that alone.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Taps the index-th row on screen; gives its name. */
    private static String tapRow(ExpandableListView list, int index) {
        View row = list.getChildAt(index);
        // getChildAt counts visible rows, so adding getFirstVisiblePosition gives the flat list
        // position that performItemClick expects.
        list.performItemClick(row, list.getFirstVisiblePosition() + index, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // City rows carry city_name_tv; province group rows carry provinces_name_tv instead.
        return text(row, row.findViewById(R.id.city_name_tv) != null ? R.id.city_name_tv : R.id.provinces_name_tv);
    }

    @Test
    public void locatedCityMunicipalitiesProvincesSideBarAndPick() throws Exception {
        // The fix names "上海市", and the screen shows "上海" with id 310000, so the activity matches
        // the fix to its own list entry.
        locate("31.23,121.47,上海市");
        final CityBean[] heard = new CityBean[1];
        // The local broadcast is caught too, so the test proves the pick is both broadcast and
        // returned as the result.
        AppLocalBroadcastManager.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = (CityBean) intent.getSerializableExtra("city_data");
            }
        }, "app_broadcast_selected_city");
        Activity form = Robolectric.buildActivity(QuotePriceInputActivity.class).setup().get();
        form.findViewById(R.id.change_city_tv).performClick();
        // The request is kept so that its result can be delivered back to the form at the end.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        Activity select = open(request.intent);

        assertEquals("上海", text(select, R.id.current_city_tv));
        assertEquals("310000", ((AppApplication) select.getApplication()).getCurrentCity().getId());
        assertEquals("北京", text(select, R.id.municipality_bj_tv));
        assertEquals("重庆", text(select, R.id.municipality_cq_tv));

        ExpandableListView list = (ExpandableListView) select.findViewById(R.id.select_follows_city_list);
        touchSideBar(select, 2);
        // Letter 2 brings 广东 to the top. Tapping its group row expands it, which puts 广州 in row 1.
        assertEquals("广东", tapRow(list, 0)); // opens to its cities
        assertEquals("广州", text(list.getChildAt(1), R.id.city_name_tv));
        touchSideBar(select, 3);
        assertEquals("江苏", tapRow(list, 0));
        // After 江苏 expands, row 2 is its second city, 苏州, whose id is 320500.
        assertEquals("苏州", tapRow(list, 2));

        Intent result = shadowOf(select).getResultIntent();
        assertEquals("320500", ((CityBean) result.getSerializableExtra("city_data")).getId());
        assertEquals("苏州", heard[0].getName());
        // Delivering the picked result to the waiting form replaces its displayed city.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals("苏州", text(form, R.id.city_name_tv));
    }

    @Test
    public void refusedFailingOrUnknownLocationLeavesTheListWorking() throws Exception {
        // Refused: 去设置 opens the app's settings; back from there without it, the system is asked again.
        Activity select = open(new Intent(RuntimeEnvironment.getApplication(), SelectCityActivity.class));
        // Robolectric records the permission request as a started activity. Its request code 6 is
        // checked again after the return from settings.
        ShadowActivity.IntentForResult ask = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(6, ask.requestCode);
        // The denial is delivered the way the system's permission screen returns it: names and
        // results as extras.
        shadowOf(select).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("需要定位权限才能获取您所在的城市，请在设置中开启", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(select).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The app settings screen is opened with request code 9000, so its return can be told
        // apart from the permission reply.
        assertEquals(9000, settings.requestCode);
        shadowOf(select).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Coming back from settings without the permission asks the system again with code 6.
        assertEquals(6, shadowOf(select).getNextStartedActivityForResult().requestCode);
        assertEquals("定位中", text(select, R.id.current_city_tv));
        // With no located city, the municipality shortcut still returns Beijing's id 110000.
        select.findViewById(R.id.municipality_bj_tv).performClick();
        assertEquals("110000", ((CityBean) shadowOf(select).getResultIntent().getSerializableExtra("city_data")).getId());

        // Granted, but the fix names a city the stand-in does not list, or fails (no position set).
        locate("30.66,104.06,成都市");
        // Pass 0 locates Chengdu, which the list does not contain. Pass 1 clears the position so
        // that the fix fails.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                System.clearProperty("quoteguy.location");
            }
            select = open(new Intent(RuntimeEnvironment.getApplication(), SelectCityActivity.class));
            assertEquals("定位中", text(select, R.id.current_city_tv));
            // In both cases the application's current city keeps a null id.
            assertNull(((AppApplication) select.getApplication()).getCurrentCity().getId());
            // Tapping the unresolved current city neither picks anything nor closes the screen.
            select.findViewById(R.id.current_city_tv).performClick();
            assertFalse(select.isFinishing());
        }
    }
}
