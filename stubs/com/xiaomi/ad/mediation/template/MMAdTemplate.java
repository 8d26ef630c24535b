/*
 * Stand-in for the Xiaomi ad mediation SDK: requests template (native) ads for one ad slot, drawn
 * into the container the request names. This host has no ad network, so every request is filled
 * with one plain placeholder ad (MMTemplateAd). A request without a container fails.
 */
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.util.Log;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.PlaceholderAd;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {
    private static final String TAG = "MMAdSdk";

    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> ads);

        void onTemplateAdLoadError(MMAdError error);
    }

    private final String slotId;

    public MMAdTemplate(Context context, String slotId) {
        this.slotId = slotId;
    }

    public void onCreate() {
        Log.d(TAG, "template slot " + slotId);
    }

    public void load(final MMAdConfig config, final TemplateAdListener listener) {
        PlaceholderAd.answer(new Runnable() {
            @Override
            public void run() {
                if (config.getTemplateContainer() == null) {
                    listener.onTemplateAdLoadError(new MMAdError(PlaceholderAd.ERROR_NO_CONTAINER, "no template container"));
                } else {
                    listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(config.getTemplateContainer())));
                }
            }
        });
    }
}
