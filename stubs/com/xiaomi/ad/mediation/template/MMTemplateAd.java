/*
 * Stand-in for the Xiaomi ad mediation SDK: a loaded template (native) ad, drawn as a plain
 * placeholder into its container. It fills a container of fixed height, else it is a card of
 * CARD_HEIGHT_DP. A tap opens the ad's target (there is none here) and so closes the ad, as does
 * the close button.
 */
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.MMAdError;
import com.ixtenix.funnetworks.util.Util;
import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMTemplateAd {
    private static final int CARD_HEIGHT_DP = 200;

    public interface TemplateAdInteractionListener {
        void onAdLoaded();

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFailed();

        void onError(MMAdError error);
    }

    private final ViewGroup container;

    MMTemplateAd(ViewGroup container) {
        this.container = container;
    }

    public void showAd(final TemplateAdInteractionListener listener) {
        Context context = container.getContext();
        final FrameLayout ad = new FrameLayout(context);
        ViewGroup.LayoutParams containerParams = container.getLayoutParams();
        boolean fixedHeight = containerParams != null && containerParams.height > 0;
        TextView body = PlaceholderAd.body(context, PlaceholderAd.COLOR_TEMPLATE, "广告\n信息流广告", fixedHeight ? 14 : 24);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(ad);
                listener.onAdClicked();
                listener.onAdDismissed();
            }
        });
        ad.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                fixedHeight ? FrameLayout.LayoutParams.MATCH_PARENT : Util.dpToPx(context, CARD_HEIGHT_DP)));
        TextView close = PlaceholderAd.closeButton(context, "×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(ad);
                listener.onAdDismissed();
            }
        });
        ad.addView(close);

        container.removeAllViews();
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                fixedHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        listener.onAdLoaded();
        listener.onAdShow();
    }
}
