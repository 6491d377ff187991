/*
 * Robolectric tests drive HomeActivity's choose-car tab through its real views and check its
 * labels, the count on the confirm button and the intents the tab starts. Each test calls open
 * first: it builds the activity with extra "index" 1, waits for the first count, and stores home
 * and the fragment's view in tab. The private helpers confirm and waitDrawer read those fields, so
 * they only work after open. The package-visible static helpers take their targets as arguments
 * and ChooseCarResultTest reuses them. Requests go to the server inherited from BackendTest, which
 * failedFirstLoadShowsRetry stops and later replaces.
 */
package cn.alvavo.quoteguy.choosecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.HomeActivity;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;
import cn.alvavo.quoteguy.server.ApiServer;
import cn.alvavo.quoteguy.widget.rangebar.RangeBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The choose-car tab of HomeActivity against the backend stand-in. */
public class ChooseCarFragmentTest extends BackendTest {

    /**
     * Set by open and null until then, so confirm and waitDrawer need open to have run.
     */
    private HomeActivity home;
    private View tab;

    /** HomeActivity opened on the choose-car tab ("index" 1), its first load shown. */
    static HomeActivity openTab() throws Exception {
        HomeActivity home = startTab();
        // 14 is the count the button shows with no condition set; the price and condition tests
        // come back to it once every filter is undone.
        waitCount((TextView) home.findViewById(R.id.choose_confirm_tv), 14);
        return home;
    }

    static HomeActivity startTab() {
        // Touch mode is set before the activity is built, so its views start in touch mode, as
        // they do under a finger, and not in focus-driven key mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a user's fingers
        // setup() runs create, start and resume and makes the window visible, so the views are
        // measured and laid out before the coordinate-based gestures below hit them.
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("index", 1)).setup().get();
    }

    /** Waits for the count on the confirm button. */
    static void waitCount(final TextView confirm, int count) throws Exception {
        // The whole label is compared, so for count 8 the button must read "找到了8款车，去看看"; a partial
        // match such as 1 inside 14 can't pass.
        final String text = "找到了" + count + "款车，去看看";
        try {
            TestSupport.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return text.equals(confirm.getText().toString());
                }
            });
        } catch (AssertionError e) {
            // If TestSupport.waitFor gives up with an AssertionError, this fails again with the
            // expected and actual label side by side, which says more than a bare timeout.
            assertEquals(text, confirm.getText().toString());
        }
    }

    /** Waits, drawing the window's frames as the device does (DrawerLayout settles while it draws). */
    static void waitFor(final Activity activity, final Callable<Boolean> condition) throws Exception {
        // The decor must already be laid out, because a zero width or height makes
        // Bitmap.createBitmap throw.
        final View decor = activity.getWindow().getDecorView();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Each poll advances the paused main looper by 16 ms, about one frame at 60 fps,
                // and then draws once. Animations that only move on while frames are drawn, such
                // as a settling DrawerLayout, therefore progress step by step before the condition
                // is checked.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                decor.draw(canvas);
                return condition.call();
            }
        });
    }

    /** A finger on the window through points (x, y) of the view, dt ms apart: down, moves, up. */
    static void gesture(View view, long dt, float... xy) {
        // xy holds n = xy.length / 2 points, given relative to the view and shifted by its place
        // in the window; a trailing odd value is ignored. Point 0 is DOWN, point n-1 is UP and the
        // rest are MOVE, so four points give DOWN, MOVE, MOVE, UP, while a single point gives only
        // DOWN.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Every event shares downTime t and is stamped t + i * dt. The clock itself doesn't
        // advance; only the timestamps differ, and those are what velocity tracking reads.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length / 2; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length / 2 - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Dispatching from the root view lets each parent on the path see the event and
            // intercept it, as with a real touch.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * dt, action, at[0] + xy[2 * i], at[1] + xy[2 * i + 1], 0));
        }
    }

    /** Drags a pin of the laid-out bar from one tick to another (pins sit 20dp in from its padding). */
    static void drag(RangeBar bar, int from, int to) {
        // left is the x of tick 0: the padding plus 20dp, turned into pixels by the screen
        // density.
        float left = bar.getPaddingLeft() + 20 * bar.getResources().getDisplayMetrics().density;
        // The span between the two pin ends is cut into 101 steps, so ticks run from 0 to 101 and
        // tick 101 is the right end. Example: width 1000 px, no padding and density 2 give left 40
        // and step (1000 - 40 - 40) / 101 ≈ 9.11, so tick 20 sits at x ≈ 222.
        float step = (bar.getWidth() - bar.getPaddingRight() - 20 * bar.getResources().getDisplayMetrics().density - left) / 101;
        float y = bar.getHeight() / 2f;
        // The four points are the start tick, halfway, the target, and the target again, so the
        // last MOVE and the UP both land on the target tick.
        gesture(bar, 50, left + from * step, y, left + (from + to) / 2f * step, y, left + to * step, y, left + to * step, y);
    }

    /** Clicks a list's or grid's item as a tap on its row does. */
    static void clickItem(AbsListView list, int position) {
        // getChildAt takes a child index, not an adapter position, hence the shift by the first
        // visible position; the item must be on screen, or row is null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The text of the view of that id under root; id 0: root's own. */
    static String text(View root, int id) {
        // The view found must be a TextView, or the cast throws.
        return ((TextView) (id == 0 ? root : root.findViewById(id))).getText().toString();
    }

    /** Waits until that row of the list shows the text in its view of that id (rows are made anew on each change). */
    static void waitRow(Activity activity, final ListView list, final int row, final int id, final String text) throws Exception {
        waitFor(activity, new Callable<Boolean>() {
            public Boolean call() {
                // The child count is checked first because rows vanish while the list rebuilds.
                // row is a child index, which equals the adapter position only while the list sits
                // at its top.
                return list.getChildCount() > row && text.equals(text(list.getChildAt(row), id));
            }
        });
    }

    private TextView confirm() {
        return (TextView) tab.findViewById(R.id.choose_confirm_tv);
    }

    private void open() throws Exception {
        home = openTab();
        // The fragment's view is found by the tag "choose_car", and every tab lookup below starts
        // from it instead of from the whole activity.
        tab = home.getSupportFragmentManager().findFragmentByTag("choose_car").getView();
    }

    @Test
    public void tabShowsConditionsBrandsAndCount() throws Exception {
        open();
        GridView hots = (GridView) tab.findViewById(R.id.choose_condition_gv);
        assertEquals(8, hots.getCount());
        assertEquals("SUV", text(hots.getChildAt(0), R.id.choose_item_text));
        assertEquals("更多条件", text(hots.getChildAt(7), R.id.choose_item_text));
        GridView hotBrands = (GridView) tab.findViewById(R.id.choose_hot_brands_gv);
        assertEquals("比亚迪", text(hotBrands.getChildAt(0), R.id.brand_name_tv));
        assertEquals(3, hotBrands.getCount());

        ListView brands = (ListView) tab.findViewById(R.id.brands_lv);
        assertEquals(6, brands.getCount()); // the header and five brands
        // getView with a null convertView builds fresh rows for adapter positions 2 and 3 whether
        // or not they are on screen.
        View second = brands.getAdapter().getView(2, null, brands), third = brands.getAdapter().getView(3, null, brands);
        assertEquals("宝马", text(second, R.id.brand_name_tv));
        assertEquals("B", text(second, R.id.key_word_tv));
        // The letter band key_word_ll shows on the row at position 2 and is gone on the row at
        // position 3.
        assertEquals(View.VISIBLE, second.findViewById(R.id.key_word_ll).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.key_word_ll).getVisibility());

        // the side bar: 选 A B D F; A jumps to the first brand (below the header), 选 back to the top
        View bar = tab.findViewById(R.id.side_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Each side-bar entry is taken as 18dp tall, with the five entries centred in the bar's
        // height, so top is the y of the first entry. Example: a bar 400 px tall at density 2
        // gives item 36 and top (400 - 180) / 2 = 110.
        float item = 18 * bar.getResources().getDisplayMetrics().density, top = (bar.getHeight() - 5 * item) / 2;
        // top + 1.5 items is the middle of the second entry, A; a DOWN and an UP on the same point
        // act as a tap. The 100 ms idle lets the list's scroll run before its position is read.
        gesture(bar, 50, 5, top + 1.5f * item, 5, top + 1.5f * item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, brands.getFirstVisiblePosition());
        // top + 0.5 items is the first entry, 选, which brings the header back to position 0.
        gesture(bar, 50, 5, top + 0.5f * item, 5, top + 0.5f * item);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, brands.getFirstVisiblePosition());
    }

    @Test
    public void draggingThePriceAsksFind() throws Exception {
        open();
        // Moving only the left pin to tick 20 leaves the right pin on 101, so the label gives a
        // lower bound alone and the count falls from 14 to 8.
        drag((RangeBar) tab.findViewById(R.id.choose_price_rangebar), 0, 20);
        assertEquals("20万以上", text(tab, R.id.choose_price_tv));
        waitCount(confirm(), 8);
        confirm().performClick();
        Intent result = shadowOf(home).getNextStartedActivity();
        assertEquals(ChooseCarResultActivity.class.getName(), result.getComponent().getClassName());
        // The started intent carries the pins as min_price 20 and max_price 101, while the first
        // two fields of find_url read 20 and 100.
        assertEquals("20-100-0-0-0-0-0-0-0-0-0-0-0", result.getStringExtra("find_url"));
        assertEquals(20, result.getIntExtra("min_price", -1));
        assertEquals(101, result.getIntExtra("max_price", -1));
    }

    @Test
    public void priceLabelsFollowThePins() throws Exception {
        open();
        RangeBar bar = (RangeBar) tab.findViewById(R.id.choose_price_rangebar);
        // The pins move in this order, each move checked by label and count: right pin 101→30
        // gives 10, left 0→20 gives 4, the pin on 20 to 50 gives 5, the pin on 30 to 0 gives 14,
        // 50→40 gives 13, and 40→101 leaves no bound, back at 14.
        drag(bar, 101, 30);
        assertEquals("30万以下", text(tab, R.id.choose_price_tv));
        waitCount(confirm(), 10);
        drag(bar, 0, 20);
        assertEquals("20-30万", text(tab, R.id.choose_price_tv));
        waitCount(confirm(), 4);
        drag(bar, 20, 50); // the left pin dragged past the right one: they swap
        assertEquals("30-50万", text(tab, R.id.choose_price_tv));
        waitCount(confirm(), 5);
        // After the swap the pins sit on 30 and 50, so this drag picks up the lower pin at 30.
        drag(bar, 30, 0);
        assertEquals("50万以下", text(tab, R.id.choose_price_tv));
        waitCount(confirm(), 14);
        drag(bar, 50, 40);
        waitCount(confirm(), 13);
        drag(bar, 40, 101);
        assertEquals("价格不限", text(tab, R.id.choose_price_tv));
        waitCount(confirm(), 14);
    }

    @Test
    public void hotConditionsToggleAndJoinByType() throws Exception {
        open();
        GridView hots = (GridView) tab.findViewById(R.id.choose_condition_gv);
        clickItem(hots, 0); // SUV: level=2
        waitCount(confirm(), 5);
        // A checked item's text turns blue_color7; after it is unchecked at the end of the test,
        // it reads black_color_word2 again.
        assertEquals(home.getResources().getColor(R.color.blue_color7), ((TextView) hots.getChildAt(0).findViewById(R.id.choose_item_text)).getCurrentTextColor());
        clickItem(hots, 1); // 轿车: level=2,1
        waitCount(confirm(), 13);
        clickItem(hots, 2); // 新能源: energy=2,3 and level=2,1
        waitCount(confirm(), 4);
        clickItem(hots, 1); // unchecked: SUV's own ids alone again
        // Only SUV and 新能源 stay checked, and one car matches both. Unchecking 新能源 then gives SUV's
        // 5 again, and unchecking SUV gives the full 14.
        waitCount(confirm(), 1);
        clickItem(hots, 2);
        waitCount(confirm(), 5);
        clickItem(hots, 0);
        waitCount(confirm(), 14);
        assertEquals(home.getResources().getColor(R.color.black_color_word2), ((TextView) hots.getChildAt(0).findViewById(R.id.choose_item_text)).getCurrentTextColor());
    }

    private void waitDrawer(final boolean open) throws Exception {
        final DrawerLayout drawer = (DrawerLayout) tab.findViewById(R.id.drawer_layout);
        final ListView series = (ListView) tab.findViewById(R.id.series_lv);
        waitFor(home, new Callable<Boolean>() {
            public Boolean call() {
                // Because > binds before ==, this reads (childCount > 0) == open. Opening waits
                // for the drawer and its series rows, and closing waits for the drawer to shut and
                // the series list to hold no children.
                return drawer.isDrawerOpen(Gravity.RIGHT) == open && series.getChildCount() > 0 == open;
            }
        });
    }

    @Test
    public void brandOpensSeriesDrawerToFollowAndOpenDetail() throws Exception {
        open();
        ListView series = (ListView) tab.findViewById(R.id.series_lv);
        clickItem((ListView) tab.findViewById(R.id.brands_lv), 3); // 比亚迪
        waitDrawer(true);
        // The drawer lists four series of the brand, and each row also names its brand.
        assertEquals(4, series.getCount());
        assertEquals("汉", text(series.getChildAt(0), R.id.series_name_tv));
        assertEquals("比亚迪", text(series.getChildAt(0), R.id.brand_name_tv));
        series.getChildAt(0).findViewById(R.id.follow_tv).performClick();
        // The follow is answered asynchronously, so waitRow polls until the rebuilt first row
        // reads 取消关注.
        waitRow(home, series, 0, R.id.follow_tv, "取消关注");

        gesture(tab.findViewById(R.id.menu_close_rl), 50, 10, 100, 10, 100); // the drawer's see-through part
        waitDrawer(false);
        clickItem((GridView) tab.findViewById(R.id.choose_hot_brands_gv), 0); // 比亚迪, from the hot brands
        waitDrawer(true);
        assertEquals("取消关注", text(series.getChildAt(0), R.id.follow_tv)); // as the stand-in stored it
        series.getChildAt(0).findViewById(R.id.follow_tv).performClick();
        waitRow(home, series, 0, R.id.follow_tv, "关注降价");

        // Position 1 of the series list opens SeriesDetailActivity with that series' id and name
        // as string extras.
        clickItem(series, 1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(SeriesDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("32", detail.getStringExtra("series_id"));
        assertEquals("宋PLUS", detail.getStringExtra("series_name"));
    }

    @Test
    public void followAnsweredAfterTheDrawerClosedIsKept() throws Exception {
        open();
        ListView series = (ListView) tab.findViewById(R.id.series_lv);
        clickItem((ListView) tab.findViewById(R.id.brands_lv), 3); // 比亚迪
        waitDrawer(true);
        // The follow is asked while the drawer is open, and the drawer is then shut at once,
        // without animation, so the answer arrives with the drawer closed.
        series.getChildAt(0).findViewById(R.id.follow_tv).performClick();
        ((DrawerLayout) tab.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.RIGHT, false); // before the answer
        // progress_rl turning GONE is taken as the follow request having finished.
        final View progress = tab.findViewById(R.id.progress_rl);
        waitFor(home, new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE;
            }
        });
        clickItem((ListView) tab.findViewById(R.id.brands_lv), 3);
        waitDrawer(true);
        // Reopening the same brand loads the drawer again and still shows the follow.
        assertEquals("取消关注", text(series.getChildAt(0), R.id.follow_tv));
    }

    @Test
    public void moreConditionsOpensThePresetConditionScreen() throws Exception {
        open();
        // The price is set to 20 and above and SUV is checked first, so the condition screen
        // should open with both already chosen.
        drag((RangeBar) tab.findViewById(R.id.choose_price_rangebar), 0, 20);
        waitCount(confirm(), 8);
        GridView hots = (GridView) tab.findViewById(R.id.choose_condition_gv);
        clickItem(hots, 0); // SUV
        waitCount(confirm(), 4);
        clickItem(hots, 7);
        // Robolectric only records the started intent, so building the activity from it gives the
        // condition screen exactly the extras the tab sent.
        ChooseCarConditionActivity screen = Robolectric.buildActivity(ChooseCarConditionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        TextView count = (TextView) screen.findViewById(R.id.choose_confirm_tv);
        waitCount(count, 4);
        assertEquals("20万以上", text(screen.findViewById(R.id.choose_price_tv), 0));
        ListView list = (ListView) screen.findViewById(R.id.list_view);
        // Child 1 of the condition list is the level group. In its grid, item 1 is drawn blue as
        // checked and item 0 is not.
        assertEquals("级别", text(list.getChildAt(1), R.id.type_name_tv));
        GridView levels = (GridView) list.getChildAt(1).findViewById(R.id.data_gv);
        int blue = screen.getResources().getColor(R.color.blue_color7);
        assertEquals(blue, ((TextView) levels.getChildAt(1).findViewById(R.id.choose_item_text)).getCurrentTextColor());
        assertFalse(blue == ((TextView) levels.getChildAt(0).findViewById(R.id.choose_item_text)).getCurrentTextColor());

        // Checking MPV next to the preset level raises the count to 5; pulling the right pin from
        // 101 to 30 then narrows it to 2.
        clickItem(levels, 2); // MPV
        waitCount(count, 5);
        drag((RangeBar) screen.findViewById(R.id.choose_price_rangebar), 101, 30);
        assertEquals("20-30万", text(screen.findViewById(R.id.choose_price_tv), 0));
        waitCount(count, 2);
        count.performClick();
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChooseCarResultActivity.class.getName(), result.getComponent().getClassName());
        // The two checked levels appear joined as 2_3 in find_url's third field, after the price
        // fields 20 and 30.
        assertEquals("20-30-2_3-0-0-0-0-0-0-0-0-0-0", result.getStringExtra("find_url"));
        assertEquals(30, result.getIntExtra("max_price", -1));
    }

    @Test
    public void failedFirstLoadShowsRetry() throws Exception {
        // The port is kept so the new server can take the stopped one's place.
        int port = server.getPort();
        server.stop();
        home = startTab();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends when the failure layout, with its retry view, has been added.
                return home.findViewById(R.id.failed_retry_tv) != null;
            }
        });
        server = ApiServer.start(port);
        home.findViewById(R.id.failed_retry_tv).performClick();
        // The retry view is gone straight after the click, before the reload answers.
        assertEquals(null, home.findViewById(R.id.failed_retry_tv));
        waitCount((TextView) home.findViewById(R.id.choose_confirm_tv), 14);
    }
}
