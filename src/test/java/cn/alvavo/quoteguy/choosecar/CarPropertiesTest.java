/*
 * Checks the car properties table, opened from the series detail screen, against the ApiServer.
 * open reuses SeriesDetailTest to reach the detail and clicks the first row's properties link. It
 * then builds CarPropertiesActivity from the started intent and waits until the header cells
 * exist. The helpers find a cell by reading the private row and column of each child's layout
 * params, where -1 marks the header row or the first column. The tests cover hiding rows whose
 * values match, closing car columns, dragging with fixed headers, and a refused load.
 */
package cn.alvavo.quoteguy.choosecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.alvavo.quoteguy.BackendTest;
import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.TestSupport;
import cn.alvavo.quoteguy.widget.tablefixheader.TableFixHeaders;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The properties table of 朗逸's three models, opened from a model's 参数配置 on the series detail. */
public class CarPropertiesTest extends BackendTest {

    /**
     * The three header car names as the server returns them; the tests compare column order by
     * these.
     */
    private static final String A = "2024款 1.5L 自动满逸版", B = "2024款 1.5L 手动新逸版", C = "2023款 280TSI DSG 满逸版";

    /** Opens the table from the series detail's first row (model 423, C). */
    private static TableFixHeaders open() throws Exception {
        SeriesDetailActivity detail = SeriesDetailTest.open();
        SeriesDetailTest.row(detail, 0, R.id.car_properties_tv).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();
        // The started intent is only recorded, so the activity is built from it to receive the
        // extras the detail screen set.
        final CarPropertiesActivity a = Robolectric.buildActivity(CarPropertiesActivity.class, started).setup().get();
        assertEquals("朗逸", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        final TableFixHeaders table = (TableFixHeaders) a.findViewById(R.id.table);
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The table can be visible before its cells are bound; the first header cell
                // existing means data has arrived.
                return table.getVisibility() == View.VISIBLE && cell(table, -1, 0) != null;
            }
        });
        return table;
    }

    /** The cell at row and column (-1 = the header row / first column). */
    private static View cell(TableFixHeaders table, int row, int column) {
        // Only children the table holds now are searched, so a cell not laid out gives null, and
        // callers treat null as the end of a row or column.
        for (int i = 0; i < table.getChildCount(); i++) {
            Object lp = table.getChildAt(i).getLayoutParams();
            // row and column are private layout-param fields read by reflection; the Integer casts
            // unbox them, so == compares int values.
            if ((Integer) ReflectionHelpers.getField(lp, "row") == row && (Integer) ReflectionHelpers.getField(lp, "column") == column) {
                return table.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View cell) {
        return SeriesDetailTest.texts(cell);
    }

    /** The header row's car names. */
    private static ArrayList<String> cars(TableFixHeaders table) {
        ArrayList<String> cars = new ArrayList<String>();
        // Walks header columns from 0 until a column has no cell, so after a close the later cars
        // shift left and the list is shorter.
        for (int c = 0; cell(table, -1, c) != null; c++) cars.add(((TextView) cell(table, -1, c).findViewById(R.id.content_tv)).getText().toString());
        return cars;
    }

    /** The first column's labels (categories and properties). */
    private static String labels(TableFixHeaders table) {
        StringBuilder b = new StringBuilder();
        // Joins first-column texts from row 0 downward until a row has no cell.
        for (int r = 0; cell(table, r, -1) != null; r++) b.append(text(cell(table, r, -1)));
        return b.toString();
    }

    private static TextView hide(TableFixHeaders table) {
        // The hide toggle sits in the corner cell, at row -1 and column -1.
        return (TextView) cell(table, -1, -1).findViewById(R.id.hide_tv);
    }

    /**
     * Every first-column label in order, categories and properties alike, as shown with hiding
     * off.
     */
    private static final String ALL = "基本参数|厂商指导价|厂商|级别|长*宽*高(mm)|座位数|动力系统|能源类型|发动机|最大功率(kW)|综合油耗/电耗|变速箱与底盘|变速箱|驱动方式|";

    @Test
    public void tableHidesSameRowsAndClosesCars() throws Exception {
        TableFixHeaders table = open();
        // Header order is C, B, A: the model opened from the detail row comes first.
        assertEquals(Arrays.asList(C, B, A), cars(table));
        assertEquals(ALL, labels(table));
        // Row 1 is the guide price row; column 0 is car C and column 2 is car A.
        assertEquals("15.49万|", text(cell(table, 1, 0)));
        assertEquals("13.49万|", text(cell(table, 1, 2)));
        // The first column's close view is gone, so the opened car cannot be closed.
        assertEquals(View.GONE, cell(table, -1, 0).findViewById(R.id.close_view).getVisibility());

        hide(table).performClick();
        // With hiding on, 厂商, 级别, 长*宽*高(mm), 座位数, 能源类型 and 驱动方式 drop out, and the toggle's label
        // changes.
        assertEquals("基本参数|厂商指导价|动力系统|发动机|最大功率(kW)|综合油耗/电耗|变速箱与底盘|变速箱|", labels(table));
        assertEquals("显示相同", hide(table).getText().toString());
        hide(table).performClick();
        assertEquals(ALL, labels(table));
        assertEquals("隐藏相同", hide(table).getText().toString());

        // Closing column 1 removes B; A moves to column 1, so the price read there is A's.
        cell(table, -1, 1).findViewById(R.id.close_view).performClick();
        assertEquals(Arrays.asList(C, A), cars(table));
        assertEquals("13.49万|", text(cell(table, 1, 1)));
    }

    /** Closing cars while hidden down to one car shows every row again, and hiding is then off. */
    @Test
    public void closingToOneCarWhileHiddenRestoresTheRows() throws Exception {
        TableFixHeaders table = open();
        hide(table).performClick();
        cell(table, -1, 2).findViewById(R.id.close_view).performClick();
        assertEquals("显示相同", hide(table).getText().toString());
        // Two cars were left with hiding still on; closing down to one car turns the toggle off
        // and brings every label back.
        cell(table, -1, 1).findViewById(R.id.close_view).performClick();
        assertEquals(Arrays.asList(C), cars(table));
        assertEquals(ALL, labels(table));
        assertFalse(hide(table).isEnabled());
        // A click on the disabled toggle changes nothing.
        hide(table).performClick();
        assertEquals(ALL, labels(table));
    }

    /** Dragging scrolls the cells; the header row moves only sideways, the first column only up and down. */
    @Test
    public void dragKeepsHeaderRowAndFirstColumnFixed() throws Exception {
        TableFixHeaders table = open();
        View header = cell(table, -1, 0), left = cell(table, 0, -1), corner = cell(table, -1, -1), body = cell(table, 0, 0);
        int headerTop = header.getTop(), headerLeft = header.getLeft(), leftLeft = left.getLeft(), leftTop = left.getTop();
        int bodyLeft = body.getLeft(), bodyTop = body.getTop();
        long t = SystemClock.uptimeMillis();
        // The drag goes from (250, 300) to (150, 200) in two moves, 100 px left and 100 px up, and
        // each moving cell must shift by exactly that.
        table.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 300, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 250, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        table.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, 200, 0));
        assertEquals(bodyLeft - 100, body.getLeft());
        assertEquals(bodyTop - 100, body.getTop());
        assertEquals(headerTop, header.getTop());
        assertEquals(headerLeft - 100, header.getLeft());
        assertEquals(leftLeft, left.getLeft());
        assertEquals(leftTop - 100, left.getTop());
        // The corner cell stays at the table's origin.
        assertEquals(0, corner.getLeft() + corner.getTop());
    }

    @Test
    public void refusedLoadShowsRetryView() throws Exception {
        // The test expects the server to refuse series 42 with model 111, so the load fails and
        // the table never shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarPropertiesActivity.class)
                .putExtra("series_id", "42").putExtra("model_id", "111");
        final CarPropertiesActivity a = Robolectric.buildActivity(CarPropertiesActivity.class, intent).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The retry view is looked up by id on each pass because it exists only once the
                // failed reply is handled.
                return a.findViewById(R.id.failed_retry_tv) != null;
            }
        });
        // With the load refused, the title reads 车型配置 instead of a series name such as 朗逸.
        assertEquals("车型配置", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
        assertTrue(a.findViewById(R.id.table).getVisibility() != View.VISIBLE);
    }
}
