/*
 * Overlays the inflated network-failure layout on a screen and removes it again. The overlay goes
 * either into the first child of the activity's content frame, which is the layout set with
 * setContentView, or into a given container, and it fills that container. Callers keep the
 * returned view and pass it to the matching delFailedView.
 */
package cn.alvavo.quoteguy.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import cn.alvavo.quoteguy.R;

/**
 * 网络加载失败方法封装
 */
public class NetworkInitFailedUtil {

    public static View addFailedView(Activity activity){
        View failedView=null;
        // A null activity adds nothing and returns null.
        if(activity!=null){
            ViewGroup vg = (ViewGroup) activity.findViewById(android.R.id.content);
            // That first child must be a ViewGroup, or the cast throws.
            ViewGroup rootVG=(ViewGroup)vg.getChildAt(0);
            // The view is inflated with no parent, so the layout's own root size is ignored and
            // the MATCH_PARENT params below decide it.
            failedView = activity.getLayoutInflater().inflate(R.layout.view_network_init_failed_layout, null);
            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootVG.addView(failedView,params);
        }
        return failedView;
    }

    public static View addFailedView(Activity activity,ViewGroup rootVG){
        View failedView=null;
        if(activity!=null&&rootVG!=null){
            failedView = activity.getLayoutInflater().inflate(R.layout.view_network_init_failed_layout, null);
            ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rootVG.addView(failedView, params);
        }
        return failedView;
    }

    public static void delFailedView(Activity activity,View failedView){
        // Finds the same container that the one-argument addFailedView used. The activity must not
        // be null here.
        ViewGroup vg =  (ViewGroup)activity.findViewById(android.R.id.content);
        ViewGroup rootVG=(ViewGroup)vg.getChildAt(0);
        rootVG.removeView(failedView);
    }

    public static void delFailedView(ViewGroup rootVG,View failedView){
        rootVG.removeView(failedView);
    }
}
