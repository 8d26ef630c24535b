/*
 * Returns the height of the first display obstruction that the manufacturer-specific lookup
 * reports for this device's maker and model in portrait. It returns 0 when the lookup gives no
 * info, no list or no rectangle.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class ObstructionsUtil {

    public static final String TAG = ObstructionsUtil.class.getName();

    public static int getObstructionsHeight(Activity activity) {
        int obstructionHeight = 0;

        // The lookup always uses portrait, whatever the activity's current orientation is.
        DisplayObstructionsInfo displayObstructionsInfo = ManufacturerDisplayObstructionsUtils.getManufacturerDisplayObstructions(activity, DisplayObstructionsInfo.Orientation.PORTRAIT, Build.MANUFACTURER, Build.MODEL);
        if (displayObstructionsInfo != null) {
            List<DisplayObstruction> obstructionList = displayObstructionsInfo.getObstructions();
            if (obstructionList != null) {
                // Only the first obstruction counts, and any others in the list are ignored.
                DisplayObstruction displayObstruction = obstructionList.get(0);
                Rect rect = displayObstruction.getRect();
                if (rect != null) {
                    obstructionHeight = rect.height();
                    Log.d(TAG, "DisplayObstruction rect height = " + obstructionHeight);
                    return obstructionHeight;
                } else {
                    Log.d(TAG, "DisplayObstruction rect == null");
                }
            } else {
                Log.d(TAG, "DisplayObstruction list == null");
            }
        } else {
            Log.d(TAG, "DisplayObstructionsInfo == null");
        }

        // Reached only on the null paths, so this logs and returns the starting value of 0.
        Log.d(TAG, "DisplayObstruction rect height = " + obstructionHeight);
        return  obstructionHeight;
    }

}
