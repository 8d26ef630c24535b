/*
 * Stand-in for the Xiaomi ad mediation SDK: a loaded full-screen interstitial. It shows once, as
 * a plain placeholder over the whole screen: a tap on the ad counts as a click, the close button
 * or back closes it.
 */
package com.xiaomi.ad.mediation.fullscreeninterstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMFullScreenInterstitialAd {

    public interface FullScreenInterstitialAdInteractionListener {
        void onAdShown(MMFullScreenInterstitialAd ad);

        void onAdClicked(MMFullScreenInterstitialAd ad);

        void onAdClosed(MMFullScreenInterstitialAd ad);

        void onAdVideoComplete(MMFullScreenInterstitialAd ad);

        void onAdVideoSkipped(MMFullScreenInterstitialAd ad);

        void onAdRenderFail(MMFullScreenInterstitialAd ad, int errorCode, String errorMessage);
    }

    private FullScreenInterstitialAdInteractionListener listener;
    private boolean shown;

    MMFullScreenInterstitialAd() {
    }

    public void setInteractionListener(FullScreenInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        if (shown) {
            renderFail(PlaceholderAd.ERROR_ALREADY_SHOWN, "ad already shown");
            return;
        }
        if (activity == null || activity.isFinishing()) {
            renderFail(PlaceholderAd.ERROR_NO_ACTIVITY, "no activity to show in");
            return;
        }
        shown = true;
        final MMFullScreenInterstitialAd ad = this;
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        View body = PlaceholderAd.body(activity, PlaceholderAd.COLOR_FULL_SCREEN_INTERSTITIAL, "广告\n插屏广告", 28);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(ad);
                }
            }
        });
        root.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        View close = PlaceholderAd.closeButton(activity, "关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        root.addView(close);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onAdClosed(ad);
                }
            }
        });
        dialog.show();
        if (listener != null) {
            listener.onAdShown(ad);
        }
    }

    private void renderFail(int code, String message) {
        if (listener != null) {
            listener.onAdRenderFail(this, code, message);
        }
    }
}
