/*
 * Stand-in for the Xiaomi ad mediation SDK: the SDK's own activity that plays a rewarded video
 * (MMRewardVideoAd.showAd starts it), so the app's activity pauses while it plays. The video is a
 * plain placeholder over the whole screen counting down MMRewardVideoAd.VIDEO_SECONDS; a tap on
 * it counts as a click. The skip button (close once the video has ended) or back closes it.
 */
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.ad.mediation.PlaceholderAd;

public class MMRewardVideoActivity extends Activity {
    private MMRewardVideoAd ad;
    private TextView body;
    private TextView close;
    private int secondsLeft = MMRewardVideoAd.VIDEO_SECONDS;
    private boolean complete;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                body.setText("广告\n奖励视频 " + secondsLeft);
                PlaceholderAd.answerDelayed(this, 1000);
                return;
            }
            complete = true;
            body.setText("广告\n奖励已获得");
            close.setText("关闭");
            ad.completed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = MMRewardVideoAd.playing;
        MMRewardVideoAd.playing = null;
        if (ad == null) {
            finish();
            return;
        }
        FrameLayout root = new FrameLayout(this);
        body = PlaceholderAd.body(this, PlaceholderAd.COLOR_REWARD_VIDEO, "广告\n奖励视频 " + secondsLeft, 28);
        body.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.clicked();
            }
        });
        root.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        close = PlaceholderAd.closeButton(this, "跳过");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
        PlaceholderAd.answerDelayed(tick, 1000);
    }

    /** The video closes as it leaves the screen, before the app's activity comes back. */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing() && ad != null) {
            PlaceholderAd.cancel(tick);
            ad.closed(complete);
            ad = null;
        }
    }
}
