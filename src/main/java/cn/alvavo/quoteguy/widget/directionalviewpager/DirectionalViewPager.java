/*
 * Makes a ViewPager page vertically. Touch coordinates are remapped so that a vertical drag looks
 * horizontal to ViewPager's own paging logic, and a page transformer moves each page from its
 * horizontal slot to a vertical one.
 */
package cn.alvavo.quoteguy.widget.directionalviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 竖向翻页的 ViewPager：触摸坐标 x、y 互换，页面用变换摆成上下排列。
 */
public class DirectionalViewPager extends ViewPager {

    public DirectionalViewPager(Context context) {
        this(context, null);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // 抵消横向位置，按页序上下排列
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        });
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public int getCurItem() {
        return getCurrentItem();
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Scales y onto the width and x onto the height: in a 1080x1920 view a touch at (100,
        // 1920) becomes (1080, about 178). Applying it twice gives back the original point.
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // Swaps back, since the same event object goes on to the children when it is not
        // intercepted.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
