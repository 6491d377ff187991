/*
 * Serves as a base screen for sub-pages: swiping across the page opens an empty sliding menu,
 * which finishes the activity, and the up button also finishes it. It also manages a single
 * network-failure overlay. The overlay goes either into a given container or into the activity
 * itself, and the code remembers which, so it is removed from the same place. A tap on its retry
 * button removes it and calls netWorkFailedRetry, which subclasses override to reload.
 */
package cn.alvavo.quoteguy;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.alvavo.quoteguy.utils.MessageDialog;
import cn.alvavo.quoteguy.utils.NetworkInitFailedUtil;
import cn.alvavo.quoteguy.widget.slidingmenu.lib.SlidingMenu;
import cn.alvavo.quoteguy.widget.slidingmenu.lib.app.SlidingFragmentActivity;

public class SubPageFragmentActivity extends SlidingFragmentActivity {

    private SlidingMenu sm = null;
    /**
     * Created in onCreate for subclasses to use.
     */
    protected MessageDialog messageDialog = null;

    /**
     * The current failure overlay, if any. Only one is kept at a time.
     */
    private View mFailedView = null;
    private View mFailedRetryView = null;
    /**
     * Non-null only when the overlay was placed in a caller's container. A null value means it was
     * added to the activity.
     */
    private ViewGroup mFailedRootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        messageDialog = new MessageDialog(this);

        setBehindContentView(R.layout.activity_menu_frame_layout);
        sm = getSlidingMenu();
        // The full-screen touch mode lets the page be swiped from anywhere, and opening the sliding
        // menu finishes the page, so a swipe works as a back gesture.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        // 侧滑菜单打开即关闭当前页面
        sm.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            public void onOpened() {
                // Goes through finishingToDo, so subclasses can change what opening the menu does.
                finishingToDo();
            }
        });
    }

    protected void finishingToDo() {
        finish();
    }

    /**
     * Passes a SlidingMenu touch mode through unchanged, for callers that need a mode other than
     * full-screen or none.
     */
    protected void setSlidingMenu(int sliding) {
        sm.setTouchModeAbove(sliding);
    }

    protected void setSlidingMenu(boolean sliding) {
        // 允许滑动 / 禁止滑动
        if (sliding) {
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        } else {
            sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
            // The up button finishes the page, the same as a swipe. Other items go to the
            // superclass.
            case android.R.id.home:
                finish();
                bRet = true;
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
        }
        return bRet;
    }

    /**
     * 网络连接失败的提示
     */
    public void showNetWorkFailedView() {
        // An existing overlay is removed from wherever it was added before the new one is attached
        // to the activity.
        if (mFailedView != null) {
            if (mFailedRootView != null) {
                NetworkInitFailedUtil.delFailedView(mFailedRootView, mFailedView);
                mFailedRootView = null;
            } else {
                NetworkInitFailedUtil.delFailedView(this, mFailedView);
            }
            mFailedView = null;
        }
        mFailedView = NetworkInitFailedUtil.addFailedView(this);
        mFailedRetryView = mFailedView.findViewById(R.id.failed_retry_tv);
        mFailedRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FailedRetryViewClick();
            }
        });
    }

    public void showNetWorkFailedView(ViewGroup rootView) {
        if (mFailedView != null) {
            if (mFailedRootView != null) {
                NetworkInitFailedUtil.delFailedView(mFailedRootView, mFailedView);
                mFailedRootView = null;
            } else {
                NetworkInitFailedUtil.delFailedView(this, mFailedView);
            }
            mFailedView = null;
        }

        // A null container falls back to adding the overlay to the activity, and the null field
        // keeps removal consistent with that.
        mFailedRootView = rootView;
        if (mFailedRootView != null) {
            mFailedView = NetworkInitFailedUtil.addFailedView(this, mFailedRootView);
        } else {
            mFailedView = NetworkInitFailedUtil.addFailedView(this);
        }

        mFailedRetryView = mFailedView.findViewById(R.id.failed_retry_tv);
        mFailedRetryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FailedRetryViewClick();
            }
        });
    }

    private void FailedRetryViewClick() {
        // The button is disabled and its listener cleared first, so a quick second tap cannot
        // remove the overlay or retry twice.
        mFailedRetryView.setEnabled(false);
        mFailedRetryView.setOnClickListener(null);
        mFailedRetryView = null;
        if (mFailedRootView != null) {
            NetworkInitFailedUtil.delFailedView(mFailedRootView, mFailedView);
            mFailedRootView = null;
        } else {
            NetworkInitFailedUtil.delFailedView(this, mFailedView);
        }
        mFailedView = null;
        // Runs only after the overlay is gone, so a subclass can show a new overlay from inside
        // its retry.
        netWorkFailedRetry();
    }

    public void netWorkFailedRetry() {
        // 网路初始化连接失败后重试函数
        // 请在继承此类的Activity中具体实现
    }
}
