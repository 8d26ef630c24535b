/*
 * Stand-in for the quanorix user-centre SDK (login, real-name and anti-addiction server, payment and
 * event reporting, plugin loading). There is no SDK server on this host, so this class answers in
 * its place:
 * - login answers a guest (an id made once per install, user type USER_TYPE_GUEST);
 * - the real-name server answers "not verified" with verification and limits switched on. The
 *   guest's trial time left is computed from the behaviour pings (getBehaviourJump) this server
 *   has received for that guest, so the trial does not restart with the app;
 * - the SDK's real-name screen, third-party verification and getVerificationInfo always fail;
 * - the pay record list is empty (no payment is ever made);
 * - payment and event reports are only logged;
 * - init starts PluginLoader; its result goes to the LoaderListener.
 * Every answer is delivered later on the main thread, to the listener set at that time, as a
 * server reply would be.
 */
package com.quanorix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.PayRecordListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.VerificationResultListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Initialization {
    private static final String TAG = "QuanorixSdk";
    private static final String PREFS_NAME = "quanorix_sdk";
    private static final String KEY_GUEST_OPEN_ID = "guestOpenId";
    private static final String KEY_VISITOR_USED_PREFIX = "visitorUsedSec_";

    /** userType reported by onLoginSuccess for a guest login. */
    public static final int USER_TYPE_GUEST = 1;
    /** Failure code of the real-name and third-party verification calls. */
    public static final int ERROR_VERIFICATION_UNAVAILABLE = -1;
    /** Seconds between behaviour pings this server asks for; each ping counts as that much play. */
    static final int PING_INTERVAL_SEC = 60;
    /** Play time, in seconds, a guest who has not verified may use. */
    static final int VISITOR_TRIAL_SEC = 3600;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Context appContext;
    private static Activity activity;
    private static String openId;

    private static LoginListener loginListener;
    private static LoaderListener loaderListener;
    /** null while the plugin is loading or before init. */
    private static Boolean pluginLoaded;
    private static IsVerificationResultListener isVerificationResultListener;
    private static VerificationResultListener verificationResultListener;
    private static ThirdVerificationResultListener thirdVerificationResultListener;
    private static PayRecordListener payRecordListener;

    // ---------------------------------------------------------------- life cycle and login

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        PluginLoader loader = PluginLoader.getInstance(appContext);
        loader.setListener(new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                pluginLoaded = Boolean.TRUE;
                notifyLoader();
            }

            @Override
            public void onLoadFail() {
                pluginLoaded = Boolean.FALSE;
                notifyLoader();
            }
        });
        loader.start2();
    }

    public static void setLoaderListener(LoaderListener listener) {
        loaderListener = listener;
        if (pluginLoaded != null) {
            mainHandler.post(Initialization::notifyLoader);
        }
    }

    private static void notifyLoader() {
        LoaderListener listener = loaderListener;
        if (listener == null || pluginLoaded == null) {
            return;
        }
        if (pluginLoaded) {
            listener.onLoadSuccess();
        } else {
            listener.onLoadFail();
        }
    }

    public static void onActivityCreate(Activity created) {
        activity = created;
        if (appContext == null) {
            appContext = created.getApplicationContext();
        }
    }

    public static void onActivityResume() {
        Log.d(TAG, "onActivityResume");
    }

    public static void onActivityRestart() {
        Log.d(TAG, "onActivityRestart");
    }

    public static void onActivityPause() {
        Log.d(TAG, "onActivityPause");
    }

    public static void onActivityStop() {
        Log.d(TAG, "onActivityStop");
    }

    public static void onActivityDestroy() {
        activity = null;
    }

    /** The login dialog: answers a guest login. */
    public static void showLogin(final Activity loginActivity) {
        if (activity == null) {
            activity = loginActivity;
        }
        if (appContext == null) {
            appContext = loginActivity.getApplicationContext();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String guestId = getGuestOpenId(appContext);
                openId = guestId;
                LoginListener listener = loginListener;
                if (listener == null) {
                    Log.w(TAG, "guest login done, but no login listener is set");
                    return;
                }
                listener.onLoginSuccess("", guestId, USER_TYPE_GUEST, guestId, "");
            }
        });
    }

    public static void setLoginListener(LoginListener listener) {
        loginListener = listener;
    }

    public static void bindO7UID(String uid) {
        Log.d(TAG, "bindO7UID " + uid + " to " + openId);
    }

    public static void startUserCenter() {
        Log.i(TAG, "startUserCenter: there is no user centre on this host");
    }

    private static synchronized String getGuestOpenId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_GUEST_OPEN_ID, null);
        if (id == null) {
            id = "guest_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_GUEST_OPEN_ID, id).apply();
        }
        return id;
    }

    // ---------------------------------------------------------------- device

    /**
     * Screen size and notch height of this device as JSON {notch_height, screen_height,
     * screen_width} in pixels; "" before any context is known.
     */
    public static String getPhoneNotchInfo() {
        Activity current = activity;
        Context context = current != null ? current : appContext;
        if (context == null) {
            return "";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int notchHeight = 0;
        if (current != null && Build.VERSION.SDK_INT >= 28 && current.getWindow() != null) {
            WindowInsets insets = current.getWindow().getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
            if (cutout != null) {
                notchHeight = cutout.getSafeInsetTop();
            }
        }
        try {
            JSONObject info = new JSONObject();
            info.put("notch_height", notchHeight);
            info.put("screen_height", metrics.heightPixels);
            info.put("screen_width", metrics.widthPixels);
            return info.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------- real-name and anti-addiction

    public static void setIsVerificationResultListener(IsVerificationResultListener listener) {
        isVerificationResultListener = listener;
    }

    public static void setVerificationResultListener(VerificationResultListener listener) {
        verificationResultListener = listener;
    }

    public static void setThirdVerificationResultListener(ThirdVerificationResultListener listener) {
        thirdVerificationResultListener = listener;
    }

    /**
     * The server's real-name state of the logged-in player: never verified, with verification and
     * limits on, behaviour pings requested, and the guest trial time still left.
     */
    public static void isRealNameVerification() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IsVerificationResultListener listener = isVerificationResultListener;
                if (listener == null) {
                    return;
                }
                try {
                    int remaining = Math.max(0, VISITOR_TRIAL_SEC - getVisitorUsedSeconds());
                    JSONObject answer = new JSONObject();
                    answer.put("code", 0);
                    answer.put("verified", false);
                    answer.put("verification_open", true);
                    answer.put("limit_open", true);
                    answer.put("verify_state", -1);
                    answer.put("age", 0);
                    answer.put("ping_interval", PING_INTERVAL_SEC);
                    answer.put("action_report", 2);
                    answer.put("remaining_second_1", remaining);
                    answer.put("remaining_second_2", remaining);
                    listener.onSuccess(answer.toString());
                } catch (JSONException e) {
                    listener.onFail(e.toString(), ERROR_VERIFICATION_UNAVAILABLE);
                }
            }
        });
    }

    /** The SDK's real-name screen: not available here, so the player stays unverified. */
    public static void startVerifyActivity() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                VerificationResultListener listener = verificationResultListener;
                if (listener != null) {
                    listener.onFail("real-name verification is not available", ERROR_VERIFICATION_UNAVAILABLE);
                }
            }
        });
    }

    public static void getVerificationInfo(final IsVerificationResultListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFail("verification info is not available", ERROR_VERIFICATION_UNAVAILABLE);
                }
            }
        });
    }

    public static void thirdVerificationInfo(int age) {
        failThirdVerification();
    }

    public static void thirdVerificationPi(String pi) {
        failThirdVerification();
    }

    private static void failThirdVerification() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ThirdVerificationResultListener listener = thirdVerificationResultListener;
                if (listener != null) {
                    listener.onFail("third-party verification is not available", ERROR_VERIFICATION_UNAVAILABLE);
                }
            }
        });
    }

    /** A behaviour ping: the logged-in guest has played another ping interval. */
    public static void getBehaviourJump() {
        if (openId == null || appContext == null) {
            return;
        }
        synchronized (Initialization.class) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String key = KEY_VISITOR_USED_PREFIX + openId;
            prefs.edit().putInt(key, prefs.getInt(key, 0) + PING_INTERVAL_SEC).apply();
        }
    }

    private static synchronized int getVisitorUsedSeconds() {
        if (openId == null || appContext == null) {
            return 0;
        }
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_VISITOR_USED_PREFIX + openId, 0);
    }

    // ---------------------------------------------------------------- pay records and reports

    public static void setPayRecordListener(PayRecordListener listener) {
        payRecordListener = listener;
    }

    /** No payment is ever completed on this host, so the record list is empty. */
    public static void getPayRecord() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                PayRecordListener listener = payRecordListener;
                if (listener != null) {
                    listener.get("{\"data\":[]}");
                }
            }
        });
    }

    public static void payRequest(int payType, String payExtra, int reserved1, int reserved2, int reserved3, String orderId, int amountFen,
                                  String currency, String productName, String productType, int reserved4) {
        logPay("payRequest", orderId, amountFen, currency, productName);
    }

    public static void paySuccess(int payType, String payExtra, int reserved1, int reserved2, int reserved3, String orderId, int amountFen,
                                  String currency, String productName, String productType, int reserved4) {
        logPay("paySuccess", orderId, amountFen, currency, productName);
    }

    public static void payFail(int payType, String payExtra, int reserved1, int reserved2, int reserved3, String orderId, int amountFen,
                               String currency, String productName, String productType, int reserved4) {
        logPay("payFail", orderId, amountFen, currency, productName);
    }

    public static void payCancel(int payType, String payExtra, int reserved1, int reserved2, int reserved3, String orderId, int amountFen,
                                 String currency, String productName, String productType, int reserved4) {
        logPay("payCancel", orderId, amountFen, currency, productName);
    }

    private static void logPay(String what, String orderId, int amountFen, String currency, String productName) {
        Log.d(TAG, what + " order=" + orderId + " amount=" + amountFen + " " + currency + " product=" + productName);
    }

    public static void customizeEvent(int id) {
        Log.d(TAG, "customizeEvent " + id);
    }

    public static void customizeEvent(int id, String json) {
        Log.d(TAG, "customizeEvent " + id + " " + json);
    }

    public static void customizeEvent(String id, String json) {
        Log.d(TAG, "customizeEvent " + id + " " + json);
    }

    public static void adCustomizeEvent(int id, String json) {
        Log.d(TAG, "adCustomizeEvent " + id + " " + json);
    }

    public static void customEventNoPrivacy(Context context, int id, String json) {
        Log.d(TAG, "customEventNoPrivacy " + id + " " + json);
    }
}
