/*
 * Hosts two tab fragments in one container and switches between them with show and hide, so a
 * fragment keeps its state once it has been added. onCreate wires the share button and the two tab
 * views, then opens the tab given by the intent's "index" extra, which defaults to 0. onNewIntent
 * does the same for a re-delivered intent. Other code hooks into the share button through
 * setOnShareClickListener.
 */
package cn.alvavo.quoteguy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import cn.alvavo.quoteguy.choosecar.ChooseCarFragment;
import cn.alvavo.quoteguy.follows.FollowsFragment;

/**
 * The home screen: the follows tab (index 0) and the choose-car tab (index 1), shown and hidden in
 * one container. The share button shows on the follows tab and calls its listener.
 */
public class HomeActivity extends FragmentActivity {

    /**
     * Tags by tab position; showTab indexes TAGS and mTabViews with the same i, so both must keep
     * the same length and order.
     */
    private static final String[] TAGS = {"follows", "choose_car"};

    private TextView[] mTabViews;
    private View mShareView;
    /**
     * Null until setOnShareClickListener is called; share clicks before that do nothing.
     */
    private OnShareClickListener mOnShareClickListener = null;

    public interface OnShareClickListener {
        void onClick();
    }

    public void setOnShareClickListener(OnShareClickListener listener) {
        mOnShareClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_layout);
        mShareView = findViewById(R.id.home_share_tv);
        mShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnShareClickListener != null) {
                    mOnShareClickListener.onClick();
                }
            }
        });
        mTabViews = new TextView[]{(TextView) findViewById(R.id.home_tab_follows_tv), (TextView) findViewById(R.id.home_tab_choose_car_tv)};
        for (int i = 0; i < mTabViews.length; i++) {
            // Copied into a final local so that each anonymous listener captures its own tab
            // index.
            final int index = i;
            mTabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTab(index);
                }
            });
        }
        // An index outside 0..1, such as 2, matches no tab: the loop hides every existing
        // fragment, adds none, deselects both tabs and hides the share button.
        showTab(getIntent().getIntExtra("index", 0));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls see the new extras.
        setIntent(intent);
        showTab(intent.getIntExtra("index", 0));
    }

    private void showTab(int index) {
        FragmentManager fm = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < TAGS.length; i++) {
            Fragment fragment = fm.findFragmentByTag(TAGS[i]);
            if (i == index) {
                // A fragment is created on its first selection and afterwards found again by its
                // tag, which includes the fragments the FragmentManager restores after recreation.
                if (fragment == null) {
                    ft.add(R.id.home_content_fl, i == 0 ? FollowsFragment.newInstance() : ChooseCarFragment.newInstance(), TAGS[i]);
                } else {
                    ft.show(fragment);
                }
            } else if (fragment != null) {
                ft.hide(fragment);
            }
            mTabViews[i].setSelected(i == index);
            mTabViews[i].setTextColor(getResources().getColor(i == index ? R.color.yellow_color_main3 : R.color.black_color_word2));
        }
        // Allowing state loss lets a switch from onNewIntent commit even after state was saved,
        // but that change may then be missing after a restore.
        ft.commitAllowingStateLoss();
        // The share button shows only on the follows tab, index 0.
        mShareView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
    }
}
