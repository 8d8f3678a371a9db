package com.belmevex.workhour.activities.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belmevex.workhour.R;
import com.belmevex.workhour.activities.alcohol.AlcoholActivity;

/**
 * The launcher: shows the web app (setting web_url) in the WebView that the alcohol test's menu
 * drives, and opens the alcohol test with the extras it was started with (when they name a
 * driver).
 */
public class MainActivity extends Activity {
    public static WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getString(R.string.web_url));
        if (getIntent().hasExtra("DriverID"))
            startActivity(new Intent(this, AlcoholActivity.class).putExtras(getIntent()));
    }
}
