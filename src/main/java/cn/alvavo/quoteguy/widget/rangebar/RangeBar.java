/*
 * Lets the user pick a range of tick indices from 0 to 101 by dragging two pins. barLeft,
 * barRight, barY and tickX give the geometry that both onDraw and onTouchEvent use. A drag moves
 * the held pin to the nearest tick and reports each change through the change listener; lifting
 * the finger reports the final range through the action-up listener. Labels come from the text
 * listener, or default to the tick number.
 */
package cn.alvavo.quoteguy.widget.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar of ticks 0..101 with two pins that are dragged along it. Each pin shows its value
 * text above it.
 */
public class RangeBar extends View {

    /**
     * Last tick index; 0 to 101 gives 102 ticks and 101 gaps, and tickX divides the bar by that
     * count of gaps.
     */
    private static final int TICK_END = 101;

    private static final int NO_PIN = 0;
    private static final int LEFT_PIN = 1;
    private static final int RIGHT_PIN = 2;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pin radius, 10dp; the bar also keeps two radii free at each end.
     */
    private final float mPinRadius;
    private final float mGap;

    /**
     * Drags keep mLeftIndex no greater than mRightIndex by swapping the pins.
     */
    private int mLeftIndex = 0;
    private int mRightIndex = TICK_END;
    private int mPressedPin = NO_PIN;

    private OnRangeBarTextListener mPinTextListener;
    private OnRangeBarChangeListener mChangeListener;
    private OnRangeBarActionUpListener mActionUpListener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mPinRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
        mGap = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
        mBarPaint.setColor(0xFFDDDDDD);
        mBarPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, dm));
        mSelectedPaint.setColor(0xFFFF9800);
        mSelectedPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm));
        mTextPaint.setColor(0xFF666666);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, dm));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPinTextListener(OnRangeBarTextListener listener) {
        mPinTextListener = listener;
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        mChangeListener = listener;
    }

    public void setOnRangeBarActionUpListener(OnRangeBarActionUpListener listener) {
        mActionUpListener = listener;
    }

    /** Puts the pins on the ticks of the given values and reports the range. */
    public void setRangePinsByValue(float leftPinValue, float rightPinValue) {
        // Values are rounded to tick indices, e.g. 20.5 to 21 and 20.4 to 20.
        mLeftIndex = Math.round(leftPinValue);
        mRightIndex = Math.round(rightPinValue);
        notifyRangeChange();
    }

    private String getPinValue(int tickIndex) {
        // Without a text listener the label is the tick index itself.
        return mPinTextListener != null ? mPinTextListener.getPinValue(this, tickIndex) : String.valueOf(tickIndex);
    }

    private void notifyRangeChange() {
        // Redraws first and then reports indices and labels, so the same call serves code and
        // drags.
        invalidate();
        if (mChangeListener != null) {
            mChangeListener.onRangeChangeListener(this, mLeftIndex, mRightIndex,
                    getPinValue(mLeftIndex), getPinValue(mRightIndex));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stacks the text line, a gap, the pin and another gap: with 24px text, an 8px gap, a 20px
        // radius and no padding, barY is 52 and the wanted height is 80.
        int desired = (int) (barY() + mPinRadius + mGap) + getPaddingBottom();
        MeasureSpecMode mode = MeasureSpecMode.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(heightMeasureSpec);
        // Exact specs win, at-most specs cap the wanted height, and unspecified specs get it
        // whole; the width follows the default rule.
        int height = mode == MeasureSpecMode.EXACTLY ? size
                : mode == MeasureSpecMode.AT_MOST ? Math.min(desired, size) : desired;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    /** The bar keeps a pin's width at each end, room for the pin's text. */
    private float barLeft() {
        return getPaddingLeft() + 2 * mPinRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - 2 * mPinRadius;
    }

    private float barY() {
        return getPaddingTop() + mTextPaint.getTextSize() + mGap + mPinRadius;
    }

    private float tickX(int tickIndex) {
        // Linear map from tick to x: with barLeft 40 and barRight 1040, tick 50 sits at 40 + 50 ×
        // 1000 / 101 ≈ 535.1.
        return barLeft() + tickIndex * (barRight() - barLeft()) / TICK_END;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = barY();
        float leftX = tickX(mLeftIndex);
        float rightX = tickX(mRightIndex);
        canvas.drawLine(barLeft(), y, barRight(), y, mBarPaint);
        canvas.drawLine(leftX, y, rightX, y, mSelectedPaint);
        canvas.drawCircle(leftX, y, mPressedPin == LEFT_PIN ? mPinRadius * 1.2f : mPinRadius, mSelectedPaint);
        canvas.drawCircle(rightX, y, mPressedPin == RIGHT_PIN ? mPinRadius * 1.2f : mPinRadius, mSelectedPaint);
        // Label baselines sit one gap above the top of an unpressed pin.
        float textY = y - mPinRadius - mGap;
        canvas.drawText(getPinValue(mLeftIndex), leftX, textY, mTextPaint);
        canvas.drawText(getPinValue(mRightIndex), rightX, textY, mTextPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float leftDistance = Math.abs(x - tickX(mLeftIndex));
                float rightDistance = Math.abs(x - tickX(mRightIndex));
                // Touches more than three radii from both pins are refused; returning false means
                // no later event of that gesture comes here.
                if (Math.min(leftDistance, rightDistance) > mPinRadius * 3) {
                    return false;
                }
                // Pins on one tick: the one on the side touched is taken; a drag past the other
                // pin swaps them below.
                mPressedPin = leftDistance < rightDistance || (leftDistance == rightDistance && x < tickX(mLeftIndex))
                        ? LEFT_PIN : RIGHT_PIN;
                // Once a pin is taken, the parent may no longer steal the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Inverse of tickX, rounded and clamped to 0..101: x = 535 on the bar above gives
                // round(495 × 101 / 1000) = round(49.995) = 50.
                int index = Math.max(0, Math.min(TICK_END, Math.round((x - barLeft()) * TICK_END / (barRight() - barLeft()))));
                if (mPressedPin == LEFT_PIN && index != mLeftIndex) {
                    mLeftIndex = index;
                } else if (mPressedPin == RIGHT_PIN && index != mRightIndex) {
                    mRightIndex = index;
                } else {
                    // No pin is held, or the tick is unchanged: nothing changes and nothing is
                    // reported.
                    return true;
                }
                // Dragging a pin past the other swaps the indices and the held pin, so the finger
                // keeps moving the pin under it: with left 30 and right 40, dragging left to 45
                // gives left 40, right 45, right pin held.
                if (mLeftIndex > mRightIndex) {
                    int pinIndex = mLeftIndex;
                    mLeftIndex = mRightIndex;
                    mRightIndex = pinIndex;
                    mPressedPin = mPressedPin == LEFT_PIN ? RIGHT_PIN : LEFT_PIN;
                }
                notifyRangeChange();
                return true;
            case MotionEvent.ACTION_UP:
                // Change reports come on each tick during a drag; this final report comes once per
                // lift.
                mPressedPin = NO_PIN;
                invalidate();
                if (mActionUpListener != null) {
                    mActionUpListener.onActionUp(this, mLeftIndex, mRightIndex,
                            getPinValue(mLeftIndex), getPinValue(mRightIndex));
                }
                return true;
            default:
                // Cancel and other actions drop the pin without the action-up report.
                mPressedPin = NO_PIN;
                invalidate();
                return true;
        }
    }

    public interface OnRangeBarTextListener {
        String getPinValue(RangeBar rangeBar, int tickIndex);
    }

    public interface OnRangeBarChangeListener {
        void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                   String leftPinValue, String rightPinValue);
    }

    public interface OnRangeBarActionUpListener {
        void onActionUp(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                        String leftPinValue, String rightPinValue);
    }
}
