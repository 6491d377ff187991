/*
 * Shows the page named by the "url" extra under the title from the "title" extra; the back view
 * finishes the activity. The loading dialog comes from BaseFragmentActivity.
 */
package cn.alvavo.quoteguy.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.alvavo.quoteguy.BaseFragmentActivity;
import cn.alvavo.quoteguy.R;

/**
 * Shows the page of extra "url" under the title of extra "title".
 */
public class WebViewActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_layout);
        ((TextView) findViewById(R.id.titleView)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.homeAsUpView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        WebView webView = (WebView) findViewById(R.id.web_view);
        // Setting a plain WebViewClient keeps link navigation inside this WebView instead of
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
