/*
 * A ViewFlipper that holds the info screen: a main page child, plus a stub that is inflated into a
 * web page child on demand and flipped to with showNext. onFinishInflate finds the children, and
 * init must then run with the UiStateManager before any button can fire actions. The close button
 * here and any web page opened later both send their actions to that one manager. destroyView
 * releases both children and the manager, and the view is not reused after that.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ViewFlipper;

import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.gui.OnBannerHeightChangeListener;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

public class InfoWebView extends ViewFlipper implements OnBannerHeightChangeListener {

    // =========================================================================
    // Private members
    // =========================================================================

    private InfoWebMainView mainView;
    /**
     * Non-null only until switchToWebView inflates it, so switchToWebView can run at most once per
     * instance.
     */
    private ViewStub webViewStub;
    /**
     * Null until switchToWebView runs; callers such as showLoadingProgressBar check it first.
     */
    private InfoWebWebView webView;
    private UiStateManager uiStateManager;
    /**
     * Stored by init and read by onBannerHeightChange to decide whether banner padding applies.
     */
    private boolean fullscreen;

    private View buttonClose;

    // =========================================================================
    // Constructors
    // =========================================================================

    public InfoWebView(Context context) {
        super(context);
    }

    public InfoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // =========================================================================
    // Overridden methods
    // =========================================================================

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mainView = (InfoWebMainView) findViewById(R.id.infoWebMainView);
        webViewStub = (ViewStub) findViewById(R.id.infoWebWebViewStub);
        buttonClose = findViewById(R.id.infoWebButtonClose);

        // In the layout editor there is no state manager or preferences name, so the main page is
        // initialised with nulls so it can render.
        if (isInEditMode()) {
            mainView.init(null, null, false);
        }

    }

    // =========================================================================
    // Public methods
    // =========================================================================

    public void init(final UiStateManager uiStateManager, final String preferencesName,
            boolean fullscreen) {
        this.uiStateManager = uiStateManager;
        this.fullscreen=fullscreen;
        mainView.init(uiStateManager, preferencesName, fullscreen);

        buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);
                // Only a release on an enabled button fires CLOSE; a disabled button swallows the
                // touch.
                if (!v.isEnabled()) {
                    return;
                }
                InfoWebView.this.uiStateManager.fireAction(InfoWebActions.CLOSE);
            }
        });

        //Block events from being passed below dialog
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch that reaches this container, including
                // touches its children leave unhandled.
                return true;
            }
        });
    }

    /**
     * Each child is destroyed only if it is still set and is then nulled, so a repeat call does
     * nothing more.
     */
    public void destroyView() {
        if (mainView != null) {
            mainView.destroyView();
            mainView = null;
        }
        if (webView != null) {
            webView.destroyView();
            webView = null;
        }

        webViewStub = null;

        uiStateManager = null;
    }

    public void switchToWebView(boolean fullscreen, boolean openLinksInExternalBrowser, boolean useSoftwareLayer) {
        // The main page is deactivated, then the stub is inflated and initialised with the shared
        // manager, and only then does showNext move from the main page to the inflated child.
        mainView.onDeactivate();
        webView = (InfoWebWebView) webViewStub.inflate();
        // An inflated ViewStub has been replaced in the hierarchy and cannot inflate again, so the
        // reference is dropped.
        webViewStub = null;
        webView.init(uiStateManager, fullscreen, openLinksInExternalBrowser, useSoftwareLayer);

        showNext();
    }

    /**
     * Requires switchToWebView to have run first, since webView is null until then.
     */
    public void loadUrlWithTitle(String headerTitle, String url) {
        webView.setHeaderTitle(headerTitle);
        webView.loadUrl(url);
    }

    // =========================================================================
    // Getters
    // =========================================================================

    public InfoWebMainView getMainView() {
        return mainView;
    }

    public InfoWebWebView getWebView() {
        return webView;
    }

    // =========================================================================
    // Setters
    // =========================================================================

    public void showLoadingProgressBar(boolean show) {
        if (webView != null) {
            webView.showLoadingProgressBar(show);
        }
    }

    @Override
    public void onBannerHeightChange(int height) {

        // Only fullscreen InfoWebScreen has banner padding!
        if (!fullscreen)
            return;

        // Only top padding is set, and the other sides become 0; for example, a height of 50 gives
        // both the main page and the close button a top padding of 50.
        mainView.setPadding(0, height, 0, 0);
        buttonClose.setPadding(0, height, 0, 0);
    }
}
