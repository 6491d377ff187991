package cn.alvavo.quoteguy.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A drawer that drops from the top. The first child is the content, the second the drawer:
 * laid out at the top and kept above it (hidden) while closed. The drawer has no gestures: it
 * opens only from code; a tap below an open drawer closes it.
 */
public class VerticalDrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_SETTLING = 2;
    private static final long DURATION = 250;

    private View mDrawer;
    private float mOffset; // 0 closed .. 1 open
    private boolean mOpen;
    private ValueAnimator mAnimator;
    private VerticalDrawerListener mListener;

    public VerticalDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Needs at least two children. The second child is the drawer, and every method below uses
        // it.
        mDrawer = getChildAt(1);
        // touches on the open drawer stay off the content below it
        mDrawer.setClickable(true);
        // Stays hidden until first opened. slideTo shows it, and the end of a close slide hides it
        // again.
        mDrawer.setVisibility(INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Applies the offset again after layout, since the drawer's height can change. Closed (0)
        // puts it one full height above, e.g. -300 for a 300px drawer.
        mDrawer.setTranslationY(-(1 - mOffset) * mDrawer.getHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a down below the open drawer's bottom edge closes it. Intercepting keeps that tap
        // from reaching the content.
        if (mOpen && ev.getActionMasked() == MotionEvent.ACTION_DOWN && ev.getY() > mDrawer.getBottom()) {
            closeDrawer(Gravity.TOP);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** Locked closed closes the drawer; in every mode only code opens it. */
    public void setDrawerLockMode(int lockMode) {
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawer(Gravity.TOP);
        }
    }

    public void setDrawerListener(VerticalDrawerListener listener) {
        mListener = listener;
    }

    /**
     * Becomes true when an open slide starts, not when it ends. Any view other than the drawer
     * child gives false.
     */
    public boolean isDrawerOpen(View drawerView) {
        return mOpen && drawerView == mDrawer;
    }

    /**
     * The argument is not used, since there is only the one drawer.
     */
    public void openDrawer(View drawerView) {
        slideTo(true);
    }

    /** There is only the top drawer, so gravity is always Gravity.TOP. */
    public void closeDrawer(int gravity) {
        slideTo(false);
    }

    private void slideTo(final boolean open) {
        // Repeat calls are ignored, so a second open during the opening slide does not restart it.
        if (mOpen == open) {
            return;
        }
        // Set before cancelling, so the end callback of the cancelled slide sees the new target
        // and returns early.
        mOpen = open;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mDrawer.setVisibility(VISIBLE);
        if (mListener != null) {
            mListener.onVerticalDrawerStateChanged(STATE_SETTLING);
        }
        // Starts from the current offset, so a reversed slide continues from where the drawer is.
        // Going from 0.4 to 1 still takes the full 250 ms.
        mAnimator = ValueAnimator.ofFloat(mOffset, open ? 1 : 0).setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                mDrawer.setTranslationY(-(1 - mOffset) * mDrawer.getHeight());
                if (mListener != null) {
                    mListener.onVerticalDrawerSlide(mDrawer, mOffset);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // a slide cancelled by one the other way ends here too: that one reports instead
                if (mOpen != open) {
                    return;
                }
                if (!open) {
                    mDrawer.setVisibility(INVISIBLE);
                }
                if (mListener != null) {
                    mListener.onVerticalDrawerStateChanged(STATE_IDLE);
                    if (open) {
                        mListener.onVerticalDrawerOpened(mDrawer);
                    } else {
                        mListener.onVerticalDrawerClosed(mDrawer);
                    }
                }
            }
        });
        mAnimator.start();
    }

    public interface VerticalDrawerListener {
        void onVerticalDrawerSlide(View drawerView, float slideOffset);

        void onVerticalDrawerOpened(View drawerView);

        void onVerticalDrawerClosed(View drawerView);

        void onVerticalDrawerStateChanged(int newState);
    }
}
