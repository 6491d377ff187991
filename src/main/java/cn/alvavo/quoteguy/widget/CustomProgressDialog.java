/*
 * Shows a progress dialog that cannot be cancelled and, while it is on screen, turns off the
 * sliding menu of the host activity. onStart records the menu's touch mode and whether sliding was
 * possible, then sets the mode to none. onStop puts the recorded mode back only if sliding had
 * been possible. The context must be an Activity, because both callbacks cast it.
 */
package cn.alvavo.quoteguy.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.widget.slidingmenu.lib.SlidingMenu;
import cn.alvavo.quoteguy.widget.slidingmenu.lib.app.SlidingFragmentActivity;

public class CustomProgressDialog extends Dialog {

    private Context              mContext;
    private boolean              isCanSliding        = false;
    private int                  mOriginalTouchMode  = 0;

    public CustomProgressDialog(Context context) {
        super(context, R.style.customProgressDialog);
        this.mContext = context;
        // The dialog cannot be dismissed by Back or by an outside tap. setTouchAble(true) makes it
        // pass-through by default.
        this.setCanceledOnTouchOutside(false);
        this.setCancelable(false);
        setTouchAble(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        setContentView(R.layout.dialog_custom_progress_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mContext instanceof SlidingFragmentActivity) {
            // isCanSliding is captured before the mode is forced to none, so that onStop knows
            // whether to restore the old mode.
            isCanSliding = ((SlidingFragmentActivity)mContext).getSlidingMenu().getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE;
            mOriginalTouchMode = ((SlidingFragmentActivity)mContext).getSlidingMenu().getTouchModeAbove();
        }
        // 对话框显示期间禁止侧滑菜单
        slidingMenuEnable((Activity) mContext, false, mOriginalTouchMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        slidingMenuEnable((Activity) mContext, isCanSliding, mOriginalTouchMode);
    }

    /**
     * true sets FLAG_NOT_FOCUSABLE, which also lets touches outside the dialog reach the activity,
     * and removes dimming. false makes the window focusable and dims what is behind it at
     * dimAmount 0.5.
     */
    public void setTouchAble(boolean isTouchAble){
        if(isTouchAble){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }else{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    private void slidingMenuEnable(Activity activity, boolean isSliding, int originalTouchMode) {
        if (activity instanceof SlidingFragmentActivity) {
            SlidingMenu sm = ((SlidingFragmentActivity) activity).getSlidingMenu();
            // In onStop this overwrites the field with the current mode, TOUCHMODE_NONE. The
            // argument was read from the field before the call, so the restore still uses the mode
            // saved in onStart.
            mOriginalTouchMode = sm.getTouchModeAbove();
            if (isSliding) {
                sm.setTouchModeAbove(originalTouchMode);
            } else {
                sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
            }
        }
    }
}
