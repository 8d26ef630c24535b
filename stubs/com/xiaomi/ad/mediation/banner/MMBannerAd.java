/*
 * Stand-in for the Xiaomi ad mediation SDK: a loaded banner, drawn as a plain placeholder strip
 * HEIGHT_DP high across the container. A tap on it counts as a click; its close button takes it
 * away for good.
 */
package com.xiaomi.ad.mediation.banner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixtenix.funnetworks.util.Util;
import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMBannerAd {
    public static final int HEIGHT_DP = 50;

    public interface BannerAdInteractionListener {
        void onAdShown(MMBannerAd ad);

        void onAdClicked(MMBannerAd ad);

        void onAdClosed(MMBannerAd ad);

        void onAdRenderFail(MMBannerAd ad, int errorCode, String errorMessage);
    }

    private BannerAdInteractionListener listener;
    private FrameLayout view;
    private boolean closed;

    MMBannerAd() {
    }

    public void setInteractionListener(BannerAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Draws the banner into the container, or moves it there. */
    public void show(ViewGroup container) {
        if (closed || container == null) {
            if (listener != null) {
                listener.onAdRenderFail(this, closed ? PlaceholderAd.ERROR_ALREADY_SHOWN : PlaceholderAd.ERROR_NO_CONTAINER,
                        closed ? "banner was closed" : "no container");
            }
            return;
        }
        if (view == null) {
            view = makeView(container.getContext());
        }
        remove();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.dpToPx(container.getContext(), HEIGHT_DP)));
        if (listener != null) {
            listener.onAdShown(this);
        }
    }

    /** Takes the banner out of its container; it can be shown again. */
    public void remove() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private FrameLayout makeView(Context context) {
        final MMBannerAd ad = this;
        FrameLayout banner = new FrameLayout(context);
        View body = PlaceholderAd.body(context, PlaceholderAd.COLOR_BANNER, "广告 · 横幅广告", 14);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        });
        banner.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        View close = PlaceholderAd.closeButton(context, "×");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closed = true;
                remove();
                if (listener != null) {
                    listener.onAdClosed(ad);
                }
            }
        });
        banner.addView(close);
        return banner;
    }
}
