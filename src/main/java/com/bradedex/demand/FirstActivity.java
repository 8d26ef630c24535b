/*
 * Launcher activity that holds back entry to the game until the user accepts a privacy agreement,
 * then asks for permissions once. onCreate sets up a fullscreen window and shows the agreement.
 * When the agreement closes, it checks permissions on API 23 and up, or opens the game directly on
 * older devices. checkAndRequestPermission reports each missing permission but requests them only
 * on the first run, tracked by the firstInstall flag in the PrivacyAgreement preferences. Every
 * path, refusal included, ends in openGame, which reads the target activity class from manifest
 * meta-data, forwards the launch extras and finishes this activity.
 */
package com.bradedex.demand;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.bradedex.demand.agreement.JkPrivacyAgreement;
import com.bradedex.demand.agreement.PrivacyAgreement;
import com.bradedex.demand.agreement.event.ReportEventSdk;
import com.bradedex.demand.agreement.util.Logger;
import com.bradedex.demand.agreement.util.PrivacyAgreementToolSupport;
import com.bradedex.privacy.agreement.R;

import java.util.ArrayList;
import java.util.List;

public class FirstActivity extends Activity {

    private long startGameTime;
    private static final String TAG = "Agreement" + FirstActivity.class.getName();

    @RequiresApi(api = Build.VERSION_CODES.P)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because
        // requestWindowFeature must come before content is created.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Immersive sticky mode hides the status and navigation bars and lays content out
            // behind them, so the layout covers the whole screen.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        this.startGameTime = System.currentTimeMillis();

        Logger.e(TAG, "onCreate");
        PrivacyAgreement.init(this).show(new JkPrivacyAgreement.JkPrivacyAgreementListener() {
            @Override
            public void close() {
                //协议同意后
                Logger.e(TAG, "用户授权许可协议，用户同意，界面关闭..");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Runtime permissions exist from API 23 on; older devices grant them at
                    // install, so the game opens directly.
                    checkAndRequestPermission();
                } else {
                    openGame();
                }
            }
        });
    }

    private void openGame() {
        Logger.e(TAG, "openGame");
        Intent intent = new Intent();
        String activityName = readActivity();
        intent.setClassName(this.getPackageName(), activityName);
        String fromPackage = getIntent().getStringExtra("fromPackage");
        // Forwarded explicitly, although putExtras below also copies every extra of the launch
        // intent.
        if ("com.vivo.game".equals(fromPackage)) {
            intent.putExtra("fromPackage", fromPackage);
        }
        boolean launchFromOgc = getIntent().getBooleanExtra("key_launch_from_ogc", false);
        if (launchFromOgc) {
            intent.putExtra("key_launch_from_ogc", launchFromOgc);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        Logger.e(TAG, "----isTaskRoot()" + isTaskRoot());
        ysdkHandleIntent();
        // If this activity is not the task root and the launch intent has no extras, nothing is
        // started, and finishing simply shows the activity below it in the task.
        if (isTaskRoot() || "com.vivo.game".equals(fromPackage) || launchFromOgc || extras != null) {
            startActivity(intent);
        }
        finish();
    }


    /**
     * Empty hook for subclasses; openGame calls it just before deciding whether to start the game
     * activity.
     */
    protected void ysdkHandleIntent() {
    }


    @Override
    protected void onResume() {
        super.onResume();
        Logger.e(TAG, "onResume");
        // Passes onResume on to the agreement helper, which is fetched again through init with
        // this activity.
        PrivacyAgreement.init(this).onResume();
    }


    private String readActivity() {
        String activityName = null;
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data; the resulting exception
            // is caught and leads to the IllegalStateException below.
            activityName = info.metaData.getString("com.bradedex.demand.agreement", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activityName == null || "".equals(activityName)) {
            // A missing or empty entry stops startup with an exception, rather than launching an
            // unknown class.
            throw new IllegalStateException("请检查配置 <meta-data> name = ‘ com.bradedex.demand.agreement ’ 是否配置");
        }
        return activityName;
    }


    /**
     * 检测并请求权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermission() {
        Logger.e(TAG, "checkAndRequestPermission");
        List<String> lackedPermission = new ArrayList<>();
        // A null or empty permission list counts as nothing missing, so the game opens at once.
        String[] permissions = PrivacyAgreementToolSupport.init(this).getPermissions();
        if (permissions != null && permissions.length > 0) {
            for (String s : permissions) {
                if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    lackedPermission.add(s);
                    // Each missing permission is reported as requested inside the loop, even on
                    // later runs where no dialog is shown.
                    ReportEventSdk.getPermissionsReport(this).applyForPermissions(s);
                }
            }
        }
        //如果需要的权限都已经有了，那么直接进入游戏
        if (lackedPermission.size() == 0) {
            openGame();
        } else {
            // 通过要申请的权限列表的大小创建对应大小的String数组,来接受需要申请的String权限
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            if (readFirst()) { //如果是第一次安装的才请求权限
                // The flag is cleared before the request, so a later launch will not ask again,
                // whatever the user answers.
                storageFirst(false);
                // 1028 is the request code that onRequestPermissionsResult matches.
                requestPermissions(requestPermissions, 1028);
            } else {
                Log.d(TAG, "非首次安装不进行权限申请");
                openGame();
            }
        }
    }

    private boolean hasAllPermissionsGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            // -1 equals PackageManager.PERMISSION_DENIED; an empty result array counts as all
            // granted.
            if (grantResult == -1) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.i(TAG, "onRequestPermissionsResult");
        //======开发者上报权限请求结果start====
        for (int i = 0; i < permissions.length; i++) {
            // Results for other request codes are neither reported nor acted on.
            if (requestCode == 1028) {
                if (grantResults[i] == -1) {
                    ReportEventSdk.getPermissionsReport(this).refusedToPermissions(permissions[i]);
                } else {
                    ReportEventSdk.getPermissionsReport(this).agreePermissions(permissions[i]);
                }
            }
        }
        //======开发者上报权限请求结果end======
        if (requestCode == 1028 && hasAllPermissionsGranted(grantResults)) {
            //权限申请成功
            Logger.i(TAG, "权限申请成功");
            openGame();
        } else if (requestCode == 1028) {
            //权限申请失败
            Logger.e(TAG, "权限申请失败，游戏退出");
            // Refusal also opens the game, so the outcome only changes what is reported and
            // logged.
            openGame();
        }
    }

    //用来标记是否已经安装的调用过了
    private void storageFirst(boolean first) {
        SharedPreferences sp = getSharedPreferences("PrivacyAgreement", Activity.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("firstInstall", first);
        edit.apply();
    }

    //读取是否已经安装的调用过了
    private boolean readFirst() {
        SharedPreferences sp = getSharedPreferences("PrivacyAgreement", Activity.MODE_PRIVATE);
        // Defaults to true, so a fresh install, or one with cleared data, counts as the first run.
        return sp.getBoolean("firstInstall", true);
    }

}
