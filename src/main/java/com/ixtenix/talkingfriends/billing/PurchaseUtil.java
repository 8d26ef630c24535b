/*
 * Static helpers for the billing code. They classify item IDs, post purchase data to the receipts
 * endpoints, hold a process-wide switch that turns verification off, and show or hide one shared
 * loading dialog. Every server call goes through postIapAction. It builds the URL with common
 * query parameters and sends a JSON body describing the purchase. The result is wrapped in a
 * Response, and its code is taken from the reply's "responseCode" field. Verification makes one
 * attempt, while subscription status and cancel calls retry up to NUM_TRIES times.
 */
package com.ixtenix.talkingfriends.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;
import com.ixtenix.funnetworks.util.DebugUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.RESTClient;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseUtil {

    private static final String VERIFY_IAP_URL = "/rest/receipts/v2/users";

    private static final String SUBSCRIPTION_INFO_URL = "/rest/receipts/v2/users/subscriptions/status";

    private static final String CANCEL_SUBSCRIPTION_URL = "/rest/receipts/v2/users/subscriptions/cancel";

    private static final String TAG = PurchaseUtil.class.getSimpleName();

    public static final String SUBSCRIPTION_BUNDLE_SUFFIX = ".nbo_bundle_upgrade";

    /**
     * Static, and nothing in this class resets it, so once set verification stays off for the rest
     * of the process.
     */
    private static boolean disableVerifyIap;

    private static final int NUM_TRIES = 3;

    /**
     * One dialog shared by all callers. Showing a new one first dismisses the one still stored
     * here.
     */
    private static Dialog progress;

    private PurchaseUtil() {
    }

    /**
     * Matches by substring. A subscription or an ID containing any listed keyword is not
     * consumable; everything else is. "gold_100" is consumable, and so is "unlimited_hints",
     * because "unlimited" excludes an ID only when it has no underscore. "unlimitedhints" is not
     * consumable.
     */
    public static boolean isConsumable(String id) {

        if (isSubscription(id)) {
            return false;
        }

        if (id.contains("infinite")) {
            return false;
        }
        if (id.contains("unlock")) {
            return false;
        }
        if (id.contains("upgrade")) {
            return false;
        }
        if (id.contains("character")) {
            return false;
        }
        if (id.contains("double")) {
            return false;
        }
        if (id.contains("puzzles")) {
            return false;
        }
        if (id.contains("unlimited") && !id.contains("_")) {
            return false;
        }
        if (id.contains("build")) {
            return false;
        }
        if (id.contains("removeads")) {
            return false;
        }
        return true;
    }

    public static boolean isSubscription(String id) {
        return id.contains("subscription");
    }

    private static boolean isSubscriptionBundle(String id) {
        return id.endsWith(SUBSCRIPTION_BUNDLE_SUFFIX);
    }

    /**
     * Always returns a Response. If the request or reading "responseCode" fails, the body is
     * whatever was received, or null, and the code stays -1.
     */
    private static Response postIapAction(@NonNull Context context, String baseUrl, PurchaseInfo purchaseInfo, String signature) {

        Logger.debug(TAG, "Posting IAP action for: %s", purchaseInfo);

        final String pkg = context.getPackageName();
        final long time = System.currentTimeMillis();

        final StringBuilder sb = new StringBuilder();
        if (DebugUtils.useDevelBeConfiguration()) {
            baseUrl = FunNetworks.devMarkerReplaceUrl(baseUrl);
        }

        baseUrl = baseUrl + RESTClient.getCommonQueryParams(context, signature, pkg);
        if (FunNetworks.getAccountId() != null) {
            // The account ID is added only when one is known.
            baseUrl = baseUrl + "&acId=" + FunNetworks.getAccountId();
        }

        String url = FunNetworks.replaceApps2Maybe(baseUrl, context);


        Logger.debug(TAG, "postIapActionResponse url changed: " + url);

        Map<String, String> headers = new TreeMap<>();
        headers.put("Content-Type", "application/json");

        JSONObject object = new JSONObject();
        try {
            object.put("id", purchaseInfo.getPurchaseToken());
            object.put("appId", pkg);
            object.put("productId", purchaseInfo.getItemId());
            object.put("timestamp", time);
            if (purchaseInfo.getPricePair() != null) {
                object.put("currency", purchaseInfo.getPricePair().getCurrency());
                object.put("price", String.valueOf(purchaseInfo.getPricePair().getAmount()));
            }
            // When both price pairs are present, the introductory pair is written last, so its
            // currency and price are the ones sent.
            if (purchaseInfo.getIntroductoryPricePair() != null) {
                object.put("currency", purchaseInfo.getIntroductoryPricePair().getCurrency());
                object.put("price", String.valueOf(purchaseInfo.getIntroductoryPricePair().getAmount()));
            }
            object.put("sB", isSubscriptionBundle(purchaseInfo.getItemId()));
            object.put("sBP", purchaseInfo.isSubscriptionBundleEnabled());
            object.put("sR", purchaseInfo.isSubscriptionRefresh());

        } catch (JSONException e) {
            Logger.warning(TAG, "Unable to create jsonObject", e);
        }

        Logger.debug(TAG, "postIapActionResponse url: " + url + " - body: " + object.toString());

        JSONObject response = null;
        int responseCode = -1;
        try {
            response = RESTClient.getJSONObject(url, object.toString(), RESTClient.RequestType.POST, FunNetworks.getUserAgent(), sb, false,
                    headers);
            responseCode = response.getInt("responseCode");
        } catch (Exception e) {
            Logger.warning(TAG, "Unable to create jsonObject", e);
        }

        Logger.debug(TAG, "postIapActionResponse response: " + response);

        return new Response(response, responseCode);
    }

    /**
     * Makes at most NUM_TRIES calls and stops at the first valid one. With 3, the count goes 3 to
     * 2, then 1, then 0, and a third invalid response is returned as it is.
     */
    private static Response postIapActionRetry(@NonNull Context context, String baseUrl, PurchaseInfo purchaseInfo, @NonNull String signature) {

        int tries = NUM_TRIES;
        Response response;

        do {
            Logger.debug(TAG, "postIapActionResponse number or retries left: %s", tries);

            response = postIapAction(context, baseUrl, purchaseInfo, signature);
            --tries;

        } while (!response.isValid() && tries > 0);

        return response;
    }

    /**
     * Makes a single attempt. Repeated tries are left to the retry worker scheduled by the
     * purchase manager.
     */
    static Response verifyIap(@NonNull Context context, PurchaseInfo purchaseInfo, @NonNull String signature) {
        String url = FunNetworks.replaceApps2Maybe(FunNetworks.getBaseUrl(context) + VERIFY_IAP_URL, FunNetworks.getBaseUrl(context), context);
        return postIapAction(context, url, purchaseInfo, signature);
    }

    public static Response cancelSubscription(@NonNull Context context, PurchaseInfo purchaseInfo, @NonNull String signature) {
        String url = FunNetworks.replaceApps2Maybe(FunNetworks.getBaseUrl(context) + CANCEL_SUBSCRIPTION_URL, FunNetworks.getBaseUrl(context),
                context);
        return postIapActionRetry(context, url, purchaseInfo, signature);
    }

    public static Response getSubscriptionInfo(@NonNull Context context, PurchaseInfo purchaseInfo, @NonNull String signature) {
        String url = FunNetworks.replaceApps2Maybe(FunNetworks.getBaseUrl(context) + SUBSCRIPTION_INFO_URL, FunNetworks.getBaseUrl(context), context);
        return postIapActionRetry(context, url, purchaseInfo, signature);
    }

    public static void disableVerifyIap() {
        disableVerifyIap = true;
    }

    static boolean isDisableVerifyIap() {
        return disableVerifyIap;
    }

    /**
     * Posted to the UI thread, so it can be called from any thread. A failure to show is only
     * logged.
     */
    public static void showProgressBar(@NonNull Activity activity) {
        activity.runOnUiThread(() -> {
            if (progress != null) {
                progress.dismiss();
            }
            progress = new ImmersiveDialog(activity);
            progress.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(pb);
            progress.setOwnerActivity(activity);
            try {
                progress.show();
            } catch (Exception e) {
                Logger.warning(TAG, "Unable to show progress", e);
            }
        });
    }

    /**
     * The stored dialog is kept after dismissal, so a later hide dismisses it again.
     */
    public static void hideProgressBar(@NonNull Activity activity) {
        activity.runOnUiThread(() -> {
            if (progress == null) {
                return;
            }
            try {
                progress.dismiss();
            } catch (Exception e) {
                Logger.warning(TAG, "Unable to hide progress", e);
            }
        });
    }
}
