package com.ixtenix.talkingfriends.bradedex;

import android.content.Context;

public class DPUtils {

    /**
     * Rounds to the nearest pixel, e.g. 40 dp at density 1.5 gives 60.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 and truncating rounds positive values to the nearest pixel. For example, 10
        // dp at 1.33 gives 13.
        return (int) (dpValue * scale + 0.5f);
    }
}
