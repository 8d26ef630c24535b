/*
 * Stand-in for the Xiaomi ad mediation SDK: draws the plain placeholder ads this host serves in
 * place of the network's ads, one solid colour per format with a readable label, and a close
 * button in a darker colour. Network answers arrive later on the main thread.
 */
package com.xiaomi.ad.mediation;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Util;

public final class PlaceholderAd {
    public static final int COLOR_FULL_SCREEN_INTERSTITIAL = 0xFF1565C0;
    public static final int COLOR_REWARD_VIDEO = 0xFF6A1B9A;
    public static final int COLOR_TEMPLATE = 0xFF00796B;
    public static final int COLOR_BANNER = 0xFF455A64;
    private static final int COLOR_CLOSE = 0xFF212121;

    public static final int ERROR_NO_ACTIVITY = 1;
    public static final int ERROR_NO_CONTAINER = 2;
    public static final int ERROR_ALREADY_SHOWN = 3;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PlaceholderAd() {
    }

    /** Runs the network's answer later on the main thread. */
    public static void answer(Runnable answer) {
        mainHandler.post(answer);
    }

    public static void answerDelayed(Runnable answer, long delayMillis) {
        mainHandler.postDelayed(answer, delayMillis);
    }

    public static void cancel(Runnable answer) {
        mainHandler.removeCallbacks(answer);
    }

    /** The ad body: a solid box with a centred label. */
    public static TextView body(Context context, int color, String label, int textSizeSp) {
        TextView body = new TextView(context);
        body.setBackgroundColor(color);
        body.setTextColor(Color.WHITE);
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        body.setGravity(Gravity.CENTER);
        body.setText(label);
        return body;
    }

    /** The close button, at the top right of a FrameLayout. */
    public static TextView closeButton(Context context, String label) {
        TextView close = new TextView(context);
        close.setBackgroundColor(COLOR_CLOSE);
        close.setTextColor(Color.WHITE);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        close.setGravity(Gravity.CENTER);
        int padding = Util.dpToPx(context, 6);
        close.setPadding(padding * 2, padding, padding * 2, padding);
        close.setText(label);
        close.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return close;
    }
}
