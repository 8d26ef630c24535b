/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): the periodic ad-provider list. The app
 * downloads it between grid downloads and stores it as "periodicAdResponse", beside the grid's
 * "jsonResponse".
 */
package com.ixtenix.ads.utils;

import android.content.Context;

import java.io.IOException;

public class Util {

    /**
     * @return the periodic ad-provider list read as the given type when it is newer than the
     * grid, else null
     */
    public static <T> T usePeriodicAdsOverGridAds(Context context, Class<T> type) throws IOException {
        long periodic = com.ixtenix.funnetworks.util.Util.lastModifiedData(context, "periodicAdResponse");
        long grid = com.ixtenix.funnetworks.util.Util.lastModifiedData(context, "jsonResponse");
        if (periodic <= 0 || periodic <= grid) {
            return null;
        }
        return com.ixtenix.funnetworks.util.Util.JSONToObj(context, "periodicAdResponse", type);
    }
}
