/*
 * Adds nothing to SwipeRefreshLayout; its one constructor passes the context and XML attributes
 * straight on, for use from layout files.
 */
package cn.alvavo.quoteguy.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * The follows page's pull-to-refresh layout.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
