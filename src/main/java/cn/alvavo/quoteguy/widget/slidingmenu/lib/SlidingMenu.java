/*
 * Holds a menu view below a content view and lets a rightward drag slide the content aside.
 * onInterceptTouchEvent uses the down point and the touch mode to decide whether a drag may start,
 * and takes the gesture once horizontal movement wins. onTouchEvent then moves the content with
 * the finger and, on release, animates it fully open or back to 0. Only a finished open calls the
 * listener. setContent must come before any drag, since the content view is moved directly.
 */
package cn.alvavo.quoteguy.widget.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑容器：上层（页面）向右拖动露出下层（菜单），完全打开时回调 onOpened。
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Margin mode allows drags only from the left 48dp, full screen from anywhere, and none
     * disables them, since mCanDrag then stays false.
     */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenedListener {
        void onOpened();
    }

    private View mAbove;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private final int mTouchSlop, mMinFlingVelocity, mMarginThreshold;
    private float mDownX, mDownY;
    private boolean mCanDrag, mDragging;
    private VelocityTracker mVelocityTracker;
    private OnOpenedListener mOnOpenedListener;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        // Eight times the system minimum, so only clearly fast swipes decide by direction alone.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 8;
        // 边缘模式下，只有从左侧 48dp 内开始的拖动才有效
        mMarginThreshold = (int) (48 * getResources().getDisplayMetrics().density);
    }

    /** 下层（菜单）视图，始终在页面之下 */
    public void setMenu(View view) {
        // Index 0 places the menu below any view already added, whichever is set first.
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** 上层（页面）视图，保留其原有的 LayoutParams */
    public void setContent(View view) {
        mAbove = view;
        // Appended last, so the content is drawn over the menu.
        addView(view);
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOnOpenedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Each gesture starts from scratch; a finished drag is also cleared on up or
                // cancel.
                mDragging = false;
                mCanDrag = mTouchModeAbove == TOUCHMODE_FULLSCREEN
                        || (mTouchModeAbove == TOUCHMODE_MARGIN && mDownX < mMarginThreshold);
                break;
            case MotionEvent.ACTION_MOVE:
                // 只在向右的水平位移占优时接管，竖向列表照常滚动
                float dx = ev.getX() - mDownX;
                // With a slop of 16px, dx 20 and dy 10 start a drag, while dx 20 and dy 25, or any
                // leftward move, do not.
                if (mCanDrag && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture is taken from the children, which receive a cancel.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The intercept logic is rerun here, so the down point and drag detection also work when
        // no child took the down.
        if (!onInterceptTouchEvent(ev)) {
            // 子视图未消费的按下事件也要接收，之后的移动才会到达这里
            return mCanDrag && ev.getActionMasked() == MotionEvent.ACTION_DOWN;
        }
        // The tracker is created lazily and fed only while dragging.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The content follows the finger's distance from the down point, kept between 0
                // and the full width.
                mAbove.setTranslationX(Math.max(0, Math.min(getWidth(), ev.getX() - mDownX)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Velocity in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocity = mVelocityTracker.getXVelocity();
                // Recycled and dropped so that the next drag obtains a fresh tracker.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mDragging = false;
                // 快速滑动按方向决定，否则超过一半即打开
                final boolean open = Math.abs(velocity) > mMinFlingVelocity ? velocity > 0
                        : mAbove.getTranslationX() > getWidth() / 2;
                // E.g. width 1080 and a slow release at 600: past half, so the content animates to
                // 1080 in 200ms and then calls the listener; a fast leftward fling closes even
                // from 900.
                mAbove.animate().translationX(open ? getWidth() : 0).setDuration(200).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (open && mOnOpenedListener != null) {
                            mOnOpenedListener.onOpened();
                        }
                    }
                });
                break;
            default:
                break;
        }
        return true;
    }
}
