/*
 * Shows one web page full screen with a close button and a loading spinner. onCreate sizes a top
 * strip to the notch height from AppAllocation, ties the spinner to page start and finish, and
 * loads the address from EXTRA_URL, or finishes at once when there is none. Back steps through the
 * page history before it closes the activity, and onDestroy releases the WebView.
 */
package com.bradedex.demand;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.evlato.sdk.loaddex.R;

/**
 * Shows one agreement page (user agreement, privacy policy, children's privacy, permission
 * description) whose address comes in extra "WebViewUrl"; started from the agreement text's
 * links.
 */
public class TheLawWebview extends Activity {

    /**
     * Callers put the page address under this key; a missing or empty value closes the activity as
     * soon as it is created.
     */
    public static final String EXTRA_URL = "WebViewUrl";

    private WebView mWebView;
    private ProgressBar mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.real_why_webiew);

        // The strip at the top keeps the page clear of a notch.
        View bangHeight = findViewById(R.id.LawWebView_PhoneBangHeight);
        int notchHeight = AppAllocation.Init(getApplicationContext()).GetPhoneBangHeight();
        ViewGroup.LayoutParams params = bangHeight.getLayoutParams();
        // Math.max turns a negative height into 0, so the strip then takes no space.
        params.height = Math.max(notchHeight, 0);
        bangHeight.setLayoutParams(params);

        ImageView close = (ImageView) findViewById(R.id.WebViewClose);
        close.setImageResource(R.mipmap.webview_real_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mLoading = (ProgressBar) findViewById(R.id.WebViewLoading);
        mWebView = (WebView) findViewById(R.id.LawWebView);
        // With a WebViewClient set, tapped links load inside this view instead of in another app;
        // the callbacks show the spinner while a page loads and hide it when loading finishes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoading.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null || url.isEmpty()) {
            // Nothing to show.
            finish();
            return;
        }
        // The spinner is also shown here, so it is visible before the first onPageStarted arrives.
        mLoading.setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first returns through pages reached from links in the view; the activity closes
        // only when there is no history left.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroying the view frees its resources, and nulling the field keeps onBackPressed from
        // touching it afterwards.
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
