/*
 * Lays out adapter cells by prefix sums of column widths and row heights, and scrolls them by
 * dragging. setAdapter and each data change call rebuild, which recomputes the sums and adds every
 * cell as a child. onMeasure and onLayout then size and place the cells from the sums and the
 * current offsets. Drags past the touch slop change the offsets through scrollTable, which shifts
 * the children directly; header cells keep one axis fixed.
 */
package cn.alvavo.quoteguy.widget.tablefixheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 表头行和首列固定、其余单元格双向拖动滚动的表格。
 * 表格很小，所以每次数据变化都向适配器取全部单元格重建。
 */
public class TableFixHeaders extends ViewGroup {

    private BaseTableAdapter mAdapter;
    /**
     * Rebuilds on every notifyDataSetChanged of the current adapter.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }
    };
    // 各列左边、各行上边的累计位置（下标 0 为第 -1 列/行，最后一项为总宽/总高）
    private int[] mColumnX = {0};
    private int[] mRowY = {0};
    /**
     * Pixels scrolled, each kept between 0 and content size minus view size.
     */
    private int mOffsetX, mOffsetY;
    private final int mTouchSlop;
    private float mLastX, mLastY;
    private boolean mDragging;

    private static class CellParams extends LayoutParams {
        /**
         * -1 marks the fixed header row or first column; layout and scrolling both check it.
         */
        final int row, column;

        CellParams(int row, int column, int width, int height) {
            super(width, height);
            this.row = row;
            this.column = column;
        }
    }

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(BaseTableAdapter adapter) {
        if (mAdapter != null) {
            // Detaches from the old adapter so its changes no longer rebuild this view.
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        int rows = mAdapter.getRowCount();
        int columns = mAdapter.getColumnCount();
        // 无数据时列数为 -1：没有任何单元格
        mColumnX = new int[columns + 2];
        mRowY = new int[rows + 2];
        for (int c = -1; c < columns; c++) {
            // Entry c + 1 is the left edge of column c: a header width of 100 and three columns of
            // 80 give {0, 100, 180, 260, 340}, and the last entry is the total width.
            mColumnX[c + 2] = mColumnX[c + 1] + mAdapter.getWidth(c);
        }
        for (int r = -1; r < rows; r++) {
            mRowY[r + 2] = mRowY[r + 1] + mAdapter.getHeight(r);
        }
        // 先加滚动区，再加表头行、首列，最后左上角：后加的画在上面，也先收到触摸
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                addCell(r, c);
            }
        }
        for (int c = 0; c < columns; c++) {
            addCell(-1, c);
        }
        for (int r = 0; r < rows; r++) {
            addCell(r, -1);
        }
        if (columns >= 0) {
            addCell(-1, -1);
        }
    }

    private void addCell(int row, int column) {
        // convertView is always null, so each cell is a new view; its size is the difference of
        // neighbouring sums.
        addView(mAdapter.getView(row, column, null, this), new CellParams(row, column,
                mColumnX[column + 2] - mColumnX[column + 1], mRowY[row + 2] - mRowY[row + 1]));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            // Every cell is measured at exactly its column width and row height.
            child.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        }
        // Wants the full table size, limited by the parent through resolveSize.
        setMeasuredDimension(resolveSize(mColumnX[mColumnX.length - 1], widthMeasureSpec),
                resolveSize(mRowY[mRowY.length - 1], heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Offsets are clamped again here because the size or the data may have changed; a table
        // smaller than the view gets a negative limit, and clamp then returns 0.
        mOffsetX = clamp(mOffsetX, mColumnX[mColumnX.length - 1] - getWidth());
        mOffsetY = clamp(mOffsetY, mRowY[mRowY.length - 1] - getHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CellParams lp = (CellParams) child.getLayoutParams();
            // Header cells ignore the offset on their fixed axis: the first column never moves
            // across, and the header row never moves down.
            int left = mColumnX[lp.column + 1] - (lp.column == -1 ? 0 : mOffsetX);
            int top = mRowY[lp.row + 1] - (lp.row == -1 ? 0 : mOffsetY);
            child.layout(left, top, left + lp.width, top + lp.height);
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /** 滚动区整体平移；表头行只随横向、首列只随竖向移动 */
    private void scrollTable(int dx, int dy) {
        // E.g. offset 50 and dx 30 give x = 80, and each scrolling child shifts by 50 - 80 = -30
        // pixels without a new layout pass.
        int x = clamp(mOffsetX + dx, mColumnX[mColumnX.length - 1] - getWidth());
        int y = clamp(mOffsetY + dy, mRowY[mRowY.length - 1] - getHeight());
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            CellParams lp = (CellParams) child.getLayoutParams();
            if (lp.column != -1) {
                child.offsetLeftAndRight(mOffsetX - x);
            }
            if (lp.row != -1) {
                child.offsetTopAndBottom(mOffsetY - y);
            }
        }
        mOffsetX = x;
        mOffsetY = y;
        invalidate();
    }

    private boolean onMove(MotionEvent ev) {
        // Movement past the slop on either axis starts a drag, after which the parent may no
        // longer intercept.
        if (!mDragging && (Math.abs(ev.getX() - mLastX) > mTouchSlop || Math.abs(ev.getY() - mLastY) > mTouchSlop)) {
            mDragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mDragging) {
            // dx is last minus current, so a finger moving left raises the offset; e.g. last 100
            // and current 97.6 give dx 2, and mLastX becomes 98, keeping the 0.4 for the next
            // move.
            int dx = (int) (mLastX - ev.getX());
            int dy = (int) (mLastY - ev.getY());
            mLastX -= dx;
            mLastY -= dy;
            scrollTable(dx, dy);
        }
        return mDragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 拖动超过 touch slop 才拦截，单元格里的点击（关闭、隐藏相同）照常生效
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mLastX = ev.getX();
            mLastY = ev.getY();
            mDragging = false;
        }
        // Only moves can be intercepted, and only once onMove has seen a drag.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && onMove(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            onMove(ev);
        }
        // Returns true so that events keep arriving, including after a down that no cell took.
        return true;
    }
}
