/*
 * Takes the system cutout rects first and falls back to the backend config only when the system
 * reports none; an empty result from both becomes null. The orientation, manufacturer and model
 * are used only for the config lookup, since the system rects are taken as reported. The config
 * comes from DisplayObstructionsHelper, which may load it lazily from preferences.
 */
package com.ixtenix.funnetworks.ui.obstructions;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the display obstructions of this device: those the system reports (display cutout, Android 9
 * and later), else those the backend config lists for the manufacturer and model.
 */
public class ManufacturerDisplayObstructionsUtils {

    /** @return the obstructions in that orientation, null when none are known */
    public static DisplayObstructionsInfo getManufacturerDisplayObstructions(Activity activity,
            DisplayObstructionsInfo.Orientation orientation, String manufacturer, String model) {
        List<DisplayObstruction> obstructions = getSystemObstructions(activity);
        if (obstructions.isEmpty()) {
            obstructions = getConfiguredObstructions(activity, orientation, manufacturer, model);
        }
        return obstructions.isEmpty() ? null : new DisplayObstructionsInfo(obstructions);
    }

    private static List<DisplayObstruction> getSystemObstructions(Activity activity) {
        List<DisplayObstruction> obstructions = new ArrayList<DisplayObstruction>();
        // Cutouts exist only from API 28 on, and without a window there are no insets to read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity.getWindow() == null) {
            return obstructions;
        }
        // This is null while the decor view is not attached to a window, so early calls find no
        // cutout.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        if (cutout != null) {
            for (Rect rect : cutout.getBoundingRects()) {
                obstructions.add(new DisplayObstruction(rect));
            }
        }
        return obstructions;
    }

    private static List<DisplayObstruction> getConfiguredObstructions(Activity activity,
            DisplayObstructionsInfo.Orientation orientation, String manufacturer, String model) {
        List<DisplayObstruction> obstructions = new ArrayList<DisplayObstruction>();
        JSONObject config = DisplayObstructionsHelper.getConfig(activity);
        if (config == null) {
            return obstructions;
        }
        // Keys are lower-cased with a fixed locale so the match does not depend on the device
        // language; manufacturer "Abc" and model "Z 1" look up "abc/z 1".
        JSONObject device = config.optJSONObject((manufacturer + "/" + model).toLowerCase(Locale.US));
        JSONArray rects = device != null ? device.optJSONArray(orientation.name()) : null;
        if (rects == null) {
            return obstructions;
        }
        for (int i = 0; i < rects.length(); i++) {
            JSONArray r = rects.optJSONArray(i);
            // Entries that are not four-element arrays are skipped. A non-numeric element reads as
            // 0, so [10, 0, "x", 80] gives Rect(10, 0, 0, 80).
            if (r != null && r.length() == 4) {
                obstructions.add(new DisplayObstruction(new Rect(r.optInt(0), r.optInt(1), r.optInt(2), r.optInt(3))));
            }
        }
        return obstructions;
    }
}
