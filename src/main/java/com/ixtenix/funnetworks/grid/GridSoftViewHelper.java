/*
 * Shows a page in a web view over the game, inside MainProxy's soft view placeholder, with a close
 * button at the top right. setLoadUrl chooses the page, canShowInternal needs that URL and a
 * placeholder, showInternal builds the views and hideInternal removes them. Cancelling, by the
 * close button or by back with no page history, asks MainProxy to close the soft view id that
 * matches the page. The top padding follows the banner height, which is kept while hidden so the
 * next show uses it.
 */
package com.ixtenix.funnetworks.grid;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.MainProxy;

/**
 * The grid (more apps) and shop pages: a web view over the game, in the soft view placeholder, with a
 * close button. MainProxy sets the page to load before it shows it (-3 grid, -11 shop).
 */
public class GridSoftViewHelper extends AbstractSoftViewHelper {
    private final MainProxy main;

    private String loadUrl;

    private FrameLayout view;

    private int bannerHeight;

    public GridSoftViewHelper(MainProxy main) {
        this.main = main;
    }

    public void setLoadUrl(String loadUrl) {
        // A URL given while the page is shown is ignored, so the open page and getSoftViewId keep
        // matching.
        if (!isShown()) {
            this.loadUrl = loadUrl;
        }
    }

    /** @return the soft view id this page was opened under */
    private int getSoftViewId() {
        // Example: a loadUrl equal to the shop URL gives -11; any other URL, and null, gives -3.
        return loadUrl != null && loadUrl.equals(GridManager.getShopHtmlUrl(main)) ? -11 : -3;
    }

    @Override
    protected boolean canShowInternal() {
        return loadUrl != null && main.getSoftViewPlaceholder() != null;
    }

    @Override
    protected void showInternal() {
        view = new FrameLayout(main);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(0, bannerHeight, 0, 0);

        WebView webView = new WebView(main);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(loadUrl);
        view.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView close = new ImageView(main);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.DKGRAY);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        view.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        main.getSoftViewPlaceholder().addView(view);
        GridManager.showFreeGridAtStartup(main, true);
    }

    @Override
    protected void hideInternal() {
        if (view != null) {
            main.getSoftViewPlaceholder().removeView(view);
            view = null;
        }
    }

    @Override
    protected void cancelInternal() {
        main.checkAndCloseSoftView(getSoftViewId());
    }

    @Override
    protected boolean onBackPressedInternal() {
        // The web view is child 0 because showInternal adds it before the close button.
        WebView webView = view != null ? (WebView) view.getChildAt(0) : null;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            cancel();
        }
        // Back is always consumed while shown: it either steps back in the page history or closes
        // the view.
        return true;
    }

    @Override
    public void onBannerHeightChange(int bannerHeightPx) {
        bannerHeight = bannerHeightPx;
        if (view != null) {
            view.setPadding(0, bannerHeightPx, 0, 0);
        }
    }
}
