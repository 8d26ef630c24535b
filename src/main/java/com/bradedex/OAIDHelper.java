/*
 * Wraps the MSA identifier library so callers can get the device OAID asynchronously. A static
 * initializer looks up the four library classes once, and sets ok only if all of them load. Both
 * public methods return at once when ok is false, so an app without the library keeps running.
 * Callers first call init, which stores the Context and starts the library entry point. They then
 * call get, which hands InitSdk that stored Context and a listener that passes a non-empty OAID to
 * the caller's Handler.Callback.
 */
package com.bradedex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bun.miitmdid.core.JLibrary;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class OAIDHelper {
    private static Context sContext;
    /**
     * The first class that fails to load throws before the assignment, so ok becomes true only
     * after every NEED_CLASS entry has loaded.
     */
    private static boolean ok = false;
    private static final String[] NEED_CLASS = new String[]{
            "com.bun.miitmdid.core.JLibrary",
            "com.bun.miitmdid.core.MdidSdkHelper",
            "com.bun.supplier.IIdentifierListener",
            "com.bun.supplier.IdSupplier"
    };

    static {
        try {
            for (String s : NEED_CLASS) {
                Class.forName(s);
            }
            ok = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void init(Context context) {
        // The Context is stored even when the library is absent; get reads it later, so init must
        // run before get.
        sContext = context;

        if (!ok) {
            return;
        }

        try {
            JLibrary.InitEntry(context);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("LogUtils", "JLibrary.InitEntry error", e);
        }
    }

    public static void get(final Handler.Callback callback) {
        if (!ok) {
            return;
        }

        int InitSdkRes = MdidSdkHelper.InitSdk(sContext, true, new IIdentifierListener() {
            @Override
            public void OnSupport(boolean b, IdSupplier idSupplier) {
                Log.i("LogUtils", "MdidSdkHelper onSupport " + b + " " + (idSupplier == null ? "" : idSupplier.getOAID()) + " " + System.currentTimeMillis());
                // An unsupported device and a null supplier both give an empty string, and the
                // early return below means the callback never fires in either case.
                String oaid = b && idSupplier != null ? idSupplier.getOAID() : "";
                if (TextUtils.isEmpty(oaid)) {
                    return;
                }
                // The OAID reaches the caller as Message.obj; handleMessage is called directly, so
                // it runs on whatever thread the library calls OnSupport from.
                Message message = new Message();
                message.obj = oaid;
                callback.handleMessage(message);
            }
        });
        Log.i("LogUtils", "MdidSdk init res " + InitSdkRes);
    }
}
