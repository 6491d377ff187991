/*
 * Moves the window's content root under a SlidingMenu after the subclass has built its page, and
 * lets the subclass add a menu behind it. The SlidingMenu exists from onCreate, so
 * setBehindContentView and getSlidingMenu work in a subclass's onCreate once super.onCreate has
 * run.
 */
package cn.alvavo.quoteguy.widget.slidingmenu.lib.app;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import cn.alvavo.quoteguy.widget.slidingmenu.lib.SlidingMenu;

/**
 * 把整个窗口内容（含 android.R.id.content）放进 SlidingMenu 的上层，
 * android.R.id.content 的第一个子视图仍是页面自己的根布局。
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu mSlidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 子类已在 onCreate 中 setContentView，这里把窗口的内容根移入 SlidingMenu
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // Taken before the SlidingMenu is added, so index 0 is still the window's own content
        // root.
        View page = decor.getChildAt(0);
        // 页面取窗口背景，否则下层菜单会透过页面显示出来
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        page.setBackground(a.getDrawable(0));
        a.recycle();
        // The page must leave the decor view before it can get a new parent.
        decor.removeView(page);
        mSlidingMenu.setContent(page);
        // Index 0 keeps the SlidingMenu below any other decor children, at full size.
        decor.addView(mSlidingMenu, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setBehindContentView(int layoutId) {
        // Inflated without a parent, so the layout's root size attributes are dropped; setMenu
        // makes it fill the container.
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutId, null));
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }
}
