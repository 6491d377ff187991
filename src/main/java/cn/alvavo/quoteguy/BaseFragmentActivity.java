package cn.alvavo.quoteguy;

import cn.alvavo.quoteguy.widget.CustomProgressDialog;

/**
 * The sub-pages' base: the swipe-back page of SubPageFragmentActivity plus a loading dialog.
 */
public class BaseFragmentActivity extends SubPageFragmentActivity {

    /**
     * Created on the first showLoadingView and reused afterwards.
     */
    private CustomProgressDialog mLoadingDialog = null;

    /**
     * Shows the loading dialog; isTouchAble lets touches reach the page behind it.
     */
    public void showLoadingView(boolean isTouchAble) {
        if (mLoadingDialog == null) {
            mLoadingDialog = new CustomProgressDialog(this);
        }
        // Set on every call, so each show uses the flag passed this time.
        mLoadingDialog.setTouchAble(isTouchAble);
        mLoadingDialog.show();
    }

    public void dismissLoadingView() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is torn down so the dialog window is not left attached to
        // a destroyed activity.
        dismissLoadingView();
        super.onDestroy();
    }
}
