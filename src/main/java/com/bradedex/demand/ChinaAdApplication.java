/*
 * Application entry point that puts off SDK setup until the user accepts the privacy agreement.
 * onCreate fills a PrivacyAgreementBuild with the permissions and the missing-permission toast,
 * then registers it. It also registers a listener whose agreementAccept starts Initialization and
 * the ad provider. The LitePal database is set up only when the current process name equals the
 * package name. getProcessName finds that name by matching this process id in the list of running
 * processes.
 */
package com.bradedex.demand;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;

import com.bradedex.demand.agreement.JkPrivacyAgreement;
import com.bradedex.demand.agreement.JkPrivacyAgreementSDK;
import com.bradedex.demand.agreement.util.PrivacyAgreementBuild;
import com.ixtenix.talkingfriends.ad.provider.ChinaAdProvider;
import com.ixtenix.talkingginger.TalkingGingerApplication;

import java.util.List;

import org.litepal.LitePal;

public class ChinaAdApplication extends TalkingGingerApplication {

    private static final String TAG = ChinaAdApplication.class.getName();
    private String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Override
    public void onCreate() {
        super.onCreate();
        // The build must be fully configured before registerInit, which takes it as its settings.
        final PrivacyAgreementBuild build = new PrivacyAgreementBuild();
        //初始化参数  要在init方法前
        build.setDebug(true);
        build.setDebug(true);
        build.setPermissions(permissions);//待申请的权限
        build.setToastText("应用缺少SDK运行必须的<手机设备信息>、<数据存储> 两个权限！请点击\"应用权限\"，打开所需要的权限。");
        JkPrivacyAgreementSDK.registerInit(this, build);
        JkPrivacyAgreementSDK.registerApplicationListener(new JkPrivacyAgreement.ApplicationListener() {
            @Override
            public void agreementAccept() {
                //同意协议之后才初始化各渠道
                com.quanorix.Initialization.init(ChinaAdApplication.this);
                ChinaAdProvider.getInstance();
                //只在主进程中初始化数据库
                if (getPackageName().equals(getProcessName(ChinaAdApplication.this))) {
                    LitePal.initialize(ChinaAdApplication.this);
                }
            }

        });
    }

    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; the name is then unknown and null is returned.
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : runningApps) {
            // Only the entry whose pid matches this process counts; null is returned if none
            // matches or its name is null.
            if (appProcess.pid == android.os.Process.myPid()) {
                if (appProcess.processName != null) {
                    return appProcess.processName;
                }
            }
        }
        return null;
    }
}
