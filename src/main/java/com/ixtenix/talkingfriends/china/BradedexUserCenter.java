/*
 * Connects the app to the Initialization login and statistics SDK through one lazily created
 * instance. Init stores the activity and, on its first call, builds the instance, whose
 * constructor reads the preInit user config and runs SDK initialization unless preInit is "1". It
 * then forwards activity creation, shows the login dialog and registers the login listener. On
 * success the listener sets the shared login flag and passes the openId and notch info to the
 * reflectively loaded BradedexInterface before verification starts. The lifecycle forwards and the
 * accessors check the static instance and only log when Init has not run; PayState does not check
 * it.
 */
package com.ixtenix.talkingfriends.china;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.bradedex.demand.BradedexInterface;
import com.quanorix.Initialization;
import com.quanorix.LoginListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.GetUserConfig;
import com.ixtenix.talkingfriends.bradedex.LimitUtils;

/**
 * Singleton wrapper around the login and statistics SDK. Init must run before getInstance, the
 * lifecycle forwards or getBradedexInterface, or those return null or only log.
 */
public class BradedexUserCenter {
    /**
     * Assigned only by Init and stays null until then; the static forwards and accessors test it
     * to decide whether to call the SDK or just log.
     */
    private static BradedexUserCenter mBradedexUserCenter;
    /**
     * Activity from the latest Init call; the constructor and the login listener both read it, so
     * Init assigns it before building the instance.
     */
    private static Activity mActivity;
    /**
     * Written only from the SDK callbacks: it stays false until onLoginSuccess runs with a loaded
     * interface, and it returns to false on logout or error.
     */
    private boolean login_success;//是否登录成功
    private BradedexInterface mBradedexInterface = null;

    //根据 preInit 配置决定是否需要初始化
    private BradedexUserCenter() {
        GetUserConfig.getInstance().init(mActivity);
        String b = GetUserConfig.getInstance().get("preInit");
        boolean preInit = false;
        if (!TextUtils.isEmpty(b)) {
            // Only the exact string "1" counts as preinitialized; an empty or any other value
            // leaves preInit false, so Initialization.init runs here.
            preInit = b.equals("1") ? true : false;
        }
        if (!preInit) {
            Initialization.init(mActivity);//没有预初始化
        }
        // Called in both cases, after the optional init and before the login dialog is shown.
        Initialization.onActivityCreate(mActivity);
        Initialization.showLogin(mActivity);//显示登录框
        UserLogin();//用户登录回调
    }


    /**
     * 金科用户中心初始化
     */
    public static void Init(Activity activity) {
        mActivity = activity;
        // A second Init only replaces the stored activity; the constructor's SDK setup is not
        // repeated, so the already registered listener then works with the newer activity.
        if (mBradedexUserCenter == null) {
            mBradedexUserCenter = new BradedexUserCenter();
        }
    }

    //返回金科用户中心实例
    public static BradedexUserCenter getInstance() {
        // Null until Init has run.
        return mBradedexUserCenter;
    }

    /**
     * 用户登录回调
     */
    private void UserLogin() {
        try {
            // If the reflective load fails, mBradedexInterface stays null and onLoginSuccess skips
            // the state update, openId storage and verification, yet still binds the UID.
            mBradedexInterface = (BradedexInterface) Class.forName("com.bradedex.demand.BradedexRealize").newInstance();
        } catch (Exception e) {
            Log.e("LCAO","反射类出现异常 com.bradedex.demand.BradedexRealize" );
        }
        Initialization.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(String phoneNo, String openID, int userType, String reserveOpenID, String inviteCode) {
                if (mBradedexInterface != null) {
                    login_success = true;
                    // The reserveOpenID argument, not openID, is what gets passed to the
                    // interface, stored and verified.
                    mBradedexInterface.OpenId(reserveOpenID);
                    mBradedexInterface.PhoneBang(getBangScreen());
                    // The openId is kept in the "Bradedex" preferences so it is available after a
                    // restart.
                    mActivity.getSharedPreferences("Bradedex", 0).edit().putString("OpenId", reserveOpenID).apply();
                    // For package names containing "nearme.gamecenter" the check is posted 5000 ms
                    // later through a Handler bound to the calling thread's looper; other packages
                    // check at once.
                    if (mActivity.getPackageName().contains("nearme.gamecenter")){
                        new Handler().postDelayed(() -> {
                            LimitUtils.getInstance().checkIsVerify(reserveOpenID);
                        },5*1000);
                    }else {
                        LimitUtils.getInstance().checkIsVerify(reserveOpenID);
                    }
                }
                // Runs even when the interface failed to load, so the UID is bound on every login
                // success.
                Logger.debug("UID", Util.getUID());
                Initialization.bindO7UID(Util.getUID());
            }

            @Override
            public void onLogoutSuccess() {
                //注销成功回调执行方法
                login_success = false;
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                login_success = false;
            }
        });
    }

    /**
     * 返回用户登录状态
     */
    public boolean getLoginState() {
        return login_success;
    }

    /**
     * 付费调用
     * @param Orderstate 下单状态（操作状态）
     * @param OrderId 订单Id
     * @param USD 产品价格
     * @param ProductName 产品名称
     * @param ProductType 产品类型
     */
    public static void PayState(String Orderstate, String OrderId, String USD, String ProductName, String ProductType) {
        //价格转换为分
        int Yuan=(int)Math.round(Double.parseDouble(USD) * 100);
        // USD is parsed as a double and rounded to hundredths, sent as "CNY": "6.5" becomes 650
        // and "0.999" becomes 100. A non-numeric string throws NumberFormatException before any
        // SDK call. State names match case-sensitively, and anything else only logs.
        if ("Reques".equals(Orderstate)) {
            Initialization.payRequest(1, "", 0, 0, 0, OrderId, Yuan, "CNY", ProductName, ProductType, 0);
        } else if ("Success".equals(Orderstate)) {
            Initialization.paySuccess(1, "", 0, 0, 0, OrderId, Yuan, "CNY", ProductName, ProductType, 0);
        } else if ("Fail".equals(Orderstate)) {
            Initialization.payFail(1, "", 0, 0, 0, OrderId, Yuan, "CNY", ProductName, ProductType, 0);
        } else if ("Cancel".equals(Orderstate)) {
            Initialization.payCancel(1, "", 0, 0, 0, OrderId, Yuan, "CNY", ProductName, ProductType, 0);
        }else {
            Log.e("LCAO","金科支付统计传参错误" );
        }
    }

    /**
     * Each lifecycle forward below passes the event to the SDK only once Init has built the
     * instance; otherwise it just logs.
     */
    public static void onResume()
    {
        if (mBradedexUserCenter != null)
        {
            Initialization.onActivityResume();
        }
        else
        {
            Log.e("LCAO","未初始化金科用户中心" );
        }
    }
    public static void onRestart()
    {
        if (mBradedexUserCenter != null)
        {
            Initialization.onActivityRestart();
        }
        else
        {
            Log.e("LCAO","未初始化金科用户中心" );
        }
    }

    public static void onPause()
    {
        if (mBradedexUserCenter != null)
        {
            Initialization.onActivityPause();
        }
        else
        {
            Log.e("LCAO","未初始化金科用户中心" );
        }
    }
    public static void onStop()
    {
        if (mBradedexUserCenter != null)
        {
            Initialization.onActivityStop();
        }
        else
        {
            Log.e("LCAO","未初始化金科用户中心" );
        }
    }
    public static void onDestroy()
    {
        if (mBradedexUserCenter != null)
        {
            Initialization.onActivityDestroy();
        }
        else
        {
            Log.e("LCAO","未初始化金科用户中心" );
        }
    }

    /**
     * Returns null before Init, or after Init if the reflective load failed.
     */
    public static BradedexInterface getBradedexInterface() {
        if (mBradedexUserCenter !=null){
            return mBradedexUserCenter.mBradedexInterface;
        }else {
            Log.e("LCAO","未初始化金科用户中心" );
            return null;
        }
    }

    public static String getBangScreen(){
        if (mBradedexUserCenter !=null){
            // The notch info is queried twice, once for the log and once for the returned value.
            Log.e("LCAO","刘海屏高度="+Initialization.getPhoneNotchInfo());
            return Initialization.getPhoneNotchInfo();
        }else {
            Log.e("LCAO","未初始化金科用户中心" );
            return null;
        }
    }
}
