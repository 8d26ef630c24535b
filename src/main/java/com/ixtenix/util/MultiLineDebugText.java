/*
 * setDebugText always logs the line. In debug mode, while a main activity exists, it also keeps
 * the last five lines in a shared list. It joins them with newlines and, on the UI thread, shows
 * them in a TextView at the bottom left of that activity's content.
 */
package com.ixtenix.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.LinkedList;

/**
 * Debug overlay: the last few debug lines (playing animation, sounds) over the game, shown in debug
 * mode only; every line is also logged.
 */
public class MultiLineDebugText {
    private static final String TAG = MultiLineDebugText.class.getName();

    private static final int MAX_LINES = 5;

    /**
     * Shared by every caller of setDebugText and guarded by its own lock.
     */
    private static final LinkedList<String> lines = new LinkedList<String>();

    /**
     * Touched only on the UI thread and tied to the activity it was added to.
     */
    private static TextView textView;

    public static void setDebugText(String text) {
        Logger.debug(TAG, text);
        final Activity activity = TalkingFriendsApplication.getMainActivity();
        // Lines arriving outside debug mode, or with no activity, are logged only and never
        // buffered.
        if (!TalkingFriendsApplication.isInDebugMode() || activity == null) {
            return;
        }
        final String shown;
        synchronized (lines) {
            lines.addLast(text);
            // Keeps a rolling window: a sixth line pushes out the oldest.
            while (lines.size() > MAX_LINES) {
                lines.removeFirst();
            }
            StringBuilder sb = new StringBuilder();
            for (String line : lines) {
                if (sb.length() > 0) {
                    sb.append('\n');
                }
                sb.append(line);
            }
            // Built inside the lock, so the Runnable shows this snapshot even if more lines arrive
            // before it runs.
            shown = sb.toString();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A different activity gets a new view; the old view stays in the old activity.
                if (textView == null || textView.getContext() != activity) {
                    ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                    // With no content view this update is skipped, and the next call tries again.
                    if (content == null) {
                        return;
                    }
                    textView = new TextView(activity);
                    textView.setTextColor(Color.YELLOW);
                    // ARGB with alpha 0x80: half-transparent black behind the yellow text.
                    textView.setBackgroundColor(0x80000000);
                    content.addView(textView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
                }
                textView.setText(shown);
            }
        });
    }
}
