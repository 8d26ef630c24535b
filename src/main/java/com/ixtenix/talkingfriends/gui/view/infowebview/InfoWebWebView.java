/*
 * A layout that shows one web page with a header title, a loading spinner, a close button and a
 * settings button, all wired to a UiStateManager. onFinishInflate finds the children and registers
 * with the hosting MainProxy's ads manager to keep the first child padded below the banner. init
 * must run next, before any page is loaded. The WebViewClient keeps plain http and https links
 * inside the page and sends other links, or every link when asked, to an external app. destroyView
 * disables the buttons, destroys the WebView and unregisters from the ads manager.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.Util;

public class InfoWebWebView extends LinearLayout implements ActivateListener, OnBannerHeightChangeListener {

    // =========================================================================
    // Logger
    // =========================================================================

    private static final String TAG = "InfoWebWebView";

    // =========================================================================
    // Private constants
    // =========================================================================

    private static final String HTTP_PREFIX = "http://";
    /**
     * Only urls with one of these two prefixes can stay inside the page; any other scheme goes to
     * an external app.
     */
    private static final String HTTPS_PREFIX = "https://";

    // =========================================================================
    // Private members
    // =========================================================================

    private View buttonClose;
    private View buttonSettings;
    private TextView headerTitle;
    private View loadingProgressBar;
    private WebView webView;

    /**
     * Set by init; the button listeners read it, so init must run before they can fire.
     */
    private UiStateManager uiStateManager;

    // =========================================================================
    // Constructors
    // =========================================================================

    public InfoWebWebView(Context context) {
        super(context);
    }

    public InfoWebWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // =========================================================================
    // Overriden methods
    // =========================================================================

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        buttonClose = findViewById(R.id.infoWebButtonClose);
        headerTitle = (TextView) findViewById(R.id.infoWebHeaderTitle);
        loadingProgressBar = findViewById(R.id.infoWebWebViewLoadingProgresBar);
        webView = (WebView) findViewById(R.id.infoWebWebView);
        buttonSettings = findViewById(R.id.infoWebButtonMoreSettingsWebState);

        // Set font
        Typeface typeface = Util.getFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
        // The title is upper-cased only when the typeface loads, so a missing font leaves the text
        // as written.
        if (typeface != null) {
            headerTitle.setText(headerTitle.getText().toString().toUpperCase());
            headerTitle.setTypeface(typeface);
        }

        // Set banner padding
        View firstChild = getChildAt(0);
        // The host context must be a MainProxy; the first child starts with top padding equal to
        // the current banner height, and later changes arrive in onBannerHeightChange.
        int bannerHeight = ((MainProxy) getContext()).mO7adsManager.getBannerHeightInPx(getContext());
        firstChild.setPadding(0, bannerHeight, 0, 0);

        // Add listener
        ((MainProxy) getContext()).mO7adsManager.addOnBannerHeightChangeListener(this);
    }

    // =========================================================================
    // Public methods
    // =========================================================================

    public void init(final UiStateManager uiStateManager, boolean fullscreen, final boolean openLinksInExternalBrowser, boolean useSoftwareLayer) {
        this.uiStateManager = uiStateManager;

        // When the screen is not fullscreen the panel gets a fixed size of 540 by 810 scaled by
        // display density, rounded; for example, at density 2.0 that is (int)(1080.5) = 1080 by
        // 1620 pixels.
        if (!fullscreen) {
            getLayoutParams().width = (int) (540 * getResources().getDisplayMetrics().density + 0.5f);
            getLayoutParams().height = (int) (810 * getResources().getDisplayMetrics().density + 0.5f);
        }

        buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);
                if (!v.isEnabled()) {
                    return;
                }
                InfoWebWebView.this.uiStateManager.fireAction(InfoWebActions.CLOSE);
            }
        });


        //Force transparent background
        webView.setBackgroundColor(0x00000000);

        //Layer types exist only on Honeycomb+
        if(useSoftwareLayer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            //Render the web view in a software layer
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {
                // Long clicks are enabled, but this listener returns true and consumes them, so
                // the page's default long-press handling does not run.
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The null checks cover callbacks that arrive after destroyView has cleared the
                // spinner.
                if (loadingProgressBar != null) {
                    loadingProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingProgressBar != null) {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (loadingProgressBar != null) {
                    loadingProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link stays in this page only if it is http or https, external opening is off,
                // and it lacks the o7browser marker; a url containing o7browser=true goes out even
                // when external opening is off.
                if ((url.startsWith(HTTP_PREFIX) || url.startsWith(HTTPS_PREFIX)) && !openLinksInExternalBrowser && !url.contains(InfoWebViewHelper.WEB_PARAM_O7_BROWSER_TRUE)) {
                    view.loadUrl(url);
                } else {
                    // When offline, dialog -9 is opened through the main activity and the link is
                    // not followed.
                    if (!Util.isOnline(getContext())) {// if offline
                        TalkingFriendsApplication.getMainActivity().checkAndOpenDialog(-9);
                        return true;
                    }

                    // Initialize and start an implicit intent to view the linked url
                    Intent openUrl = new Intent(Intent.ACTION_VIEW);
                    openUrl.setData(Uri.parse(url));
                    try {
                        getContext().startActivity(openUrl);
                    } catch (Exception e) {
                        Logger.error(TAG, url, e);
                        view.loadUrl(url);
                    }
                }
                // Returning true in every branch tells the WebView that this method handled the
                // navigation.
                return true;
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        buttonSettings.setOnTouchListener(new ButtonOnActionTouchListener() {

            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                if (!view.isEnabled()) {
                    return;
                }

                InfoWebWebView.this.uiStateManager.fireAction(InfoWebActions.BUTTON_MORE_SETTINGS);
            }
        });

        // The buttons start enabled once all listeners are attached.
        onActivate();
    }

    public void destroyView() {

        // The buttons are disabled before their references are dropped, and loading is stopped
        // before the WebView is destroyed and nulled.
        onDeactivate();

        buttonClose = null;
        buttonSettings = null;
        headerTitle = null;
        loadingProgressBar = null;

        webView.stopLoading();
        webView.destroy();
        webView = null;

        ((MainProxy) getContext()).mO7adsManager.removeOnBannerHeightChangeListener(this);
    }

    /**
     * Requires init to have run; after that, the client decides for each followed link whether it
     * stays here.
     */
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void setHeaderTitle(String title) {
        headerTitle.setText(title);
    }

    public void setHeaderTitle(int resourceId) {
        headerTitle.setText(resourceId);
    }

    @Override
    public void onActivate() {
        buttonClose.setEnabled(true);
        buttonSettings.setEnabled(true);
    }

    @Override
    public void onDeactivate() {
        buttonClose.setEnabled(false);
        buttonSettings.setEnabled(false);
    }

    public void showLoadingProgressBar(boolean show) {
        if (loadingProgressBar == null) {
            // View already destroyed
            return;
        }
        if (show) {
            loadingProgressBar.setVisibility(View.VISIBLE);
        } else {
            loadingProgressBar.setVisibility(View.GONE);
        }
    }

    // =========================================================================
    // Overrides from OnBannerHeightChangeListener
    // =========================================================================

    @Override
    public void onBannerHeightChange(int newBannerHeight) {
        // Same rule as onFinishInflate: only the top padding is set, to the new banner height, and
        // the other sides become 0.
        View child = getChildAt(0);
        child.setPadding(0, newBannerHeight, 0, 0);
    }
}
