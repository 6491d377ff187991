/*
 * Draws index labels in a vertical column, centred in the view, and maps touches to them.
 * Measuring asks for 18dp per label. When the view is shorter, itemHeight shrinks each slot and
 * itemsTop centres the column. onDraw and onTouchEvent both use these two helpers, so drawing and
 * hit-testing agree. Setting new labels clears the selection; touching or dragging highlights the
 * label under the finger and reports each change to the listener, and lifting clears the
 * highlight.
 */
package cn.alvavo.quoteguy.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A letter index bar: the letters stand in a column, centred; touching or moving over one
 * reports it to the listener.
 */
public class WaveSideBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Preferred slot height in pixels, 18dp; the real slot may be smaller, see itemHeight.
     */
    private final float mItemHeight;
    private String[] mIndexItems = new String[0];
    /**
     * Index of the highlighted label, or -1 when none is.
     */
    private int mCurrentIndex = -1;
    private OnSelectIndexItemListener mListener;

    public WaveSideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        mPaint.setTextAlign(Paint.Align.CENTER);
        mItemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
                getResources().getDisplayMetrics());
    }

    public void setIndexItems(String... indexItems) {
        mIndexItems = indexItems;
        // The old index may not fit the new labels, so the selection is cleared; layout is
        // requested because the wanted height grows with the count.
        mCurrentIndex = -1;
        requestLayout();
        invalidate();
    }

    public void setOnSelectIndexItemListener(OnSelectIndexItemListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wants a width of twice the text size plus padding, and one preferred slot per label in
        // height; e.g. 26 labels at 36px ask for 936px, which resolveSize caps by the parent's
        // limit.
        setMeasuredDimension(
                resolveSize((int) (mPaint.getTextSize() * 2) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize((int) (mItemHeight * mIndexItems.length), heightMeasureSpec));
    }

    /** Letters shrink to fit when the bar is shorter than their column. */
    private float itemHeight() {
        // E.g. a 600px bar with 26 labels gets min(36, 23.08), so 23.08px slots.
        return Math.min(mItemHeight, (float) getHeight() / mIndexItems.length);
    }

    private float itemsTop() {
        // Centres the column in the leftover space: a 1000px bar with 26 slots of 36px starts at
        // (1000 - 936) / 2 = 32.
        return (getHeight() - itemHeight() * mIndexItems.length) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float top = itemsTop();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        // ascent is negative, so half of ascent plus descent is the offset from the baseline to
        // the glyph centre; subtracting it puts each label's centre on its slot's midline.
        float textOffset = (mPaint.ascent() + mPaint.descent()) / 2;
        for (int i = 0; i < mIndexItems.length; i++) {
            mPaint.setColor(i == mCurrentIndex ? 0xFFFF9800 : 0xFF666666);
            canvas.drawText(mIndexItems[i], x, top + itemHeight * (i + 0.5f) - textOffset, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the gesture while the finger moves along
                // the bar.
                getParent().requestDisallowInterceptTouchEvent(true);
                // falls through: the touched letter is selected at once
            case MotionEvent.ACTION_MOVE:
                // floor keeps touches above the column negative, so they are rejected; e.g. y =
                // 100 with top 32 and 36px slots gives floor(68 / 36) = 1.
                int index = (int) Math.floor((event.getY() - itemsTop()) / itemHeight());
                // Only a change of label is reported, so moving inside one slot does not repeat
                // the callback.
                if (index != mCurrentIndex && index >= 0 && index < mIndexItems.length) {
                    mCurrentIndex = index;
                    invalidate();
                    if (mListener != null) {
                        mListener.onSelectIndexItem(mIndexItems[index]);
                    }
                }
                break;
            default:
                // Up, cancel and any other action clear the highlight without a callback.
                mCurrentIndex = -1;
                invalidate();
                break;
        }
        // Claims every event so the whole gesture keeps arriving here.
        return true;
    }

    public interface OnSelectIndexItemListener {
        void onSelectIndexItem(String index);
    }
}
