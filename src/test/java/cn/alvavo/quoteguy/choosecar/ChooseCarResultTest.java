/*
 * Robolectric tests of ChooseCarResultActivity, reached the way a user reaches it. open uses
 * ChooseCarFragmentTest.openTab and checks the hot conditions at the given positions; results then
 * clicks the tab's confirm and builds the result screen from the intent the tab started. results
 * sets screen and list, which waitShown, waitRows and scrollUp read, so each test goes through it
 * first. The tests check the series list, paging, the price sort, the brand drawer, the condition
 * chips, the empty state and retry after failures. They use the server and the replyInstead,
 * restore and restart helpers from BackendTest.
 */
package cn.alvavo.quoteguy.choosecar;

import static cn.alvavo.quoteguy.choosecar.ChooseCarFragmentTest.clickItem;
import static cn.alvavo.quoteguy.choosecar.ChooseCarFragmentTest.text;
import static cn.alvavo.quoteguy.choosecar.ChooseCarFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.widget.rangebar.RangeBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** ChooseCarResultActivity, opened from the choose-car tab, against the backend stand-in. */
public class ChooseCarResultTest extends BackendTest {

    private HomeActivity home;
    private ChooseCarResultActivity screen;
    private ListView list;

    /** Checks the tab's hot conditions at those positions and opens the results as its confirm does. */
    private void open(int... hots) throws Exception {
        home = ChooseCarFragmentTest.openTab();
        // progress_rl is looked up once. After each hot click the loop waits for it to be GONE, so
        // each query ends before the next click or the confirm.
        final View progress = home.findViewById(R.id.progress_rl);
        for (int hot : hots) {
            clickItem((GridView) home.findViewById(R.id.choose_condition_gv), hot);
            waitFor(home, new Callable<Boolean>() {
                public Boolean call() {
                    return progress.getVisibility() == View.GONE;
                }
            });
        }
        results();
    }

    private void results() {
        home.findViewById(R.id.choose_confirm_tv).performClick();
        // Robolectric records startActivity without launching anything, so the screen is built
        // here from the tab's intent and set up through resume.
        screen = Robolectric.buildActivity(ChooseCarResultActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        list = (ListView) screen.findViewById(R.id.list_view);
    }

    private void waitShown(final int id) throws Exception {
        waitFor(screen, new Callable<Boolean>() {
            public Boolean call() {
                // findViewById can return null while the failure or empty layout hasn't been
                // added, and isShown also needs every ancestor to be visible.
                return screen.findViewById(id) != null && screen.findViewById(id).isShown();
            }
        });
    }

    /** Waits until the list shows that many series, the first named so. */
    private void waitRows(final int rows, final String first) throws Exception {
        waitFor(screen, new Callable<Boolean>() {
            public Boolean call() {
                // The list holds one entry beyond the series, so 10 series give a count of 11.
                // Requiring first position 0 and the expected first name means the wait ends only
                // on a list loaded again from its top.
                return list.getAdapter() != null && list.getCount() == rows + 1 && list.getChildCount() > 0
                        && list.getFirstVisiblePosition() == 0 && first.equals(text(list.getChildAt(0), R.id.series_name_tv));
            }
        });
    }

    @Test
    public void resultsShowFollowOpenAndModify() throws Exception {
        open();
        // With no condition checked, the first page holds 10 series, led by 秦PLUS.
        waitRows(10, "秦PLUS");
        assertEquals("指导价：7.98万-12.98万", text(list.getChildAt(0), R.id.series_price_tv));
        list.getChildAt(0).findViewById(R.id.follow_tv).performClick();
        ChooseCarFragmentTest.waitRow(screen, list, 0, R.id.follow_tv, "取消关注");
        clickItem(list, 1);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("34", detail.getStringExtra("series_id"));
        screen.findViewById(R.id.modify_condition_tv).performClick();
        Intent modify = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChooseCarConditionActivity.class.getName(), modify.getComponent().getClassName());
        // Modify passes the current query on as find_url; here it is the query with no condition
        // set.
        assertEquals("1-100-0-0-0-0-0-0-0-0-0-0-0", modify.getStringExtra("find_url"));
    }

    /** Drags the list up by its height, too slowly to fling. */
    private void scrollUp() {
        // The 21 points, two floats each, run from 10 px above the bottom up to the top, at the
        // list's horizontal centre, 1000 ms apart. Example: a list 810 px tall moves 40 px per
        // step, which is 40 px per second and far too slow to fling.
        float[] xy = new float[42];
        for (int i = 0; i <= 20; i++) {
            xy[2 * i] = list.getWidth() / 2f;
            xy[2 * i + 1] = (list.getHeight() - 10) * (20 - i) / 20f;
        }
        ChooseCarFragmentTest.gesture(list, 1000, xy);
    }

    @Test
    public void scrollingToTheEndLoadsPagesUntilTheLast() throws Exception {
        open();
        waitRows(10, "秦PLUS");
        final View end = screen.findViewById(R.id.end_tv);
        assertEquals(View.GONE, end.getVisibility());
        // A count of 11 means only the first page is shown, so up to four drags are tried until
        // the next page arrives. Each drag waits for the latest dialog to close, which requires
        // that some dialog was shown earlier.
        for (int i = 0; i < 4 && list.getCount() == 11; i++) {
            scrollUp();
            waitFor(screen, new Callable<Boolean>() {
                public Boolean call() {
                    return !ShadowDialog.getLatestDialog().isShowing();
                }
            });
        }
        // After paging, the list holds 14 series plus the extra entry, and end_tv is shown.
        assertEquals(15, list.getCount());
        assertEquals(View.VISIBLE, end.getVisibility());
        scrollUp();
        // This is checked right after the drag, with no idling: no dialog is showing, so no
        // further page was asked for.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no page asked past the last

        // the sort flips and starts again from page 1
        View sort = screen.findViewById(R.id.price_sort_view);
        // Each click on price_sort_ll flips the order and reloads from page 1. The first click
        // puts 奥迪Q5L on top with the ic_sort_desc icon; the second goes back to 秦PLUS with
        // ic_sort_asc. end_tv hides again after the first click.
        screen.findViewById(R.id.price_sort_ll).performClick();
        waitRows(10, "奥迪Q5L");
        assertEquals(View.GONE, end.getVisibility());
        // getCreatedFromResId names the drawable resource the background was built from.
        assertEquals(R.drawable.ic_sort_desc, shadowOf(sort.getBackground()).getCreatedFromResId());
        screen.findViewById(R.id.price_sort_ll).performClick();
        waitRows(10, "秦PLUS");
        assertEquals(R.drawable.ic_sort_asc, shadowOf(sort.getBackground()).getCreatedFromResId());
    }

    private void openBrands(final ListView brands) throws Exception {
        screen.findViewById(R.id.brands_ll).performClick();
        waitFor(screen, new Callable<Boolean>() {
            public Boolean call() {
                // More than one child means rows below the header have been made.
                return brands.getChildCount() > 1;
            }
        });
    }

    @Test
    public void brandDrawerFiltersByCheckedBrandsAndItsHeaderClears() throws Exception {
        open();
        waitRows(10, "秦PLUS");
        ListView brands = (ListView) screen.findViewById(R.id.brands_lv);
        openBrands(brands);
        assertEquals(5, brands.getCount()); // the header, A B D F
        assertEquals("A", text(brands.getChildAt(1), R.id.key_tv));
        View audi = ((ViewGroup) brands.getChildAt(1).findViewById(R.id.choose_brands_gv)).getChildAt(0);
        assertEquals("奥迪", text(audi, R.id.brand_name_tv));
        audi.performClick();
        // Confirming with 奥迪 checked narrows the list to 2 series.
        screen.findViewById(R.id.choose_brands_tv).performClick();
        waitRows(2, "奥迪A4L");

        openBrands(brands);
        // The rows are rebuilt when the drawer reopens, so the cell is fetched again; its
        // background is now the checked drawable.
        audi = ((ViewGroup) brands.getChildAt(1).findViewById(R.id.choose_brands_gv)).getChildAt(0);
        assertEquals(R.drawable.table_btn2_storke_corners_bg_p, shadowOf(audi.getBackground()).getCreatedFromResId());
        // Clicking the header, child 0, clears the brand filter, brings back the 10 series and
        // closes the drawer.
        brands.getChildAt(0).performClick();
        waitRows(10, "秦PLUS");
        assertFalse(screen.findViewById(R.id.drawer_menu_rl).isShown());
    }

    @Test
    public void groupWithoutBrandsConfirmsToAllBrands() throws Exception {
        open();
        waitRows(10, "秦PLUS");
        // The reply's brands map holds only group A, with null in place of a brand list. restore
        // in the finally block hands the HttpServer back whether openBrands passes or not.
        HttpServer http = replyInstead("{\"result\":true,\"error_code\":0,\"message\":\"成功\",\"data\":{\"brands\":{\"A\":null}}}");
        try {
            openBrands((ListView) screen.findViewById(R.id.brands_lv));
        } finally {
            restore(http);
        }
        // With no brand checkable, confirming leaves every brand in, so the list shows the
        // unfiltered 10.
        screen.findViewById(R.id.choose_brands_tv).performClick();
        waitRows(10, "秦PLUS");
        assertFalse(screen.findViewById(R.id.drawer_menu_rl).isShown());
    }

    @Test
    public void removingAConditionChipQueriesAgain() throws Exception {
        open(0, 2); // SUV, 新能源
        waitRows(1, "宋PLUS");
        // There is one chip per checked condition part: SUV first and 插电混动 last of three.
        ViewGroup chips = (ViewGroup) screen.findViewById(R.id.conditions_ll);
        assertEquals(3, chips.getChildCount());
        assertEquals("SUV", text(chips.getChildAt(0), R.id.condition_tv));
        assertEquals("插电混动", text(chips.getChildAt(2), R.id.condition_tv));
        // Clicking a chip removes its condition and queries again, leaving 4 series and 2 chips.
        chips.getChildAt(0).performClick();
        waitRows(4, "秦PLUS");
        assertEquals(2, chips.getChildCount());
        screen.findViewById(R.id.modify_condition_tv).performClick();
        // With SUV removed, find_url's third field is 0 and its fourth holds 2_3.
        assertEquals("1-100-0-2_3-0-0-0-0-0-0-0-0-0", shadowOf(screen).getNextStartedActivity().getStringExtra("find_url"));
    }

    @Test
    public void emptyResultShowsNoData() throws Exception {
        home = ChooseCarFragmentTest.openTab();
        // Dragging the right pin from 101 to tick 5 leaves no car, so the count reads 0 before
        // results opens.
        ChooseCarFragmentTest.drag((RangeBar) home.findViewById(R.id.choose_price_rangebar), 101, 5);
        ChooseCarFragmentTest.waitCount((TextView) home.findViewById(R.id.choose_confirm_tv), 0);
        results();
        waitShown(R.id.no_data_ll);
        // The empty layout takes the list's place, and the list is GONE.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void failedLoadsRetryTheStepThatFailed() throws Exception {
        open(0, 2);
        waitRows(1, "宋PLUS");
        int port = server.getPort();
        server.stop();
        screen.findViewById(R.id.price_sort_ll).performClick(); // a failed load: retry loads again
        // The test waits for the retry view, then restarts the server on the port the stopped one
        // had before clicking retry.
        waitShown(R.id.failed_retry_tv);
        restart(port);
        screen.findViewById(R.id.failed_retry_tv).performClick();
        waitRows(1, "宋PLUS");

        server.stop();
        ((ViewGroup) screen.findViewById(R.id.conditions_ll)).getChildAt(0).performClick(); // a failed find: retry finds again
        waitShown(R.id.failed_retry_tv);
        restart(port);
        screen.findViewById(R.id.failed_retry_tv).performClick();
        // After the sort was flipped in the first stage, the same SUV removal that put 秦PLUS first
        // in removingAConditionChipQueriesAgain now puts 汉 first.
        waitRows(4, "汉");
    }
}
