/*
 * Holds one reporter per kind, each created on first request. setLoaderListener registers a
 * callback with Initialization. When loading succeeds, the callback turns on reporting for both
 * reporters and flushes anything they queued. When it fails, the callback only logs, and events go
 * on queueing.
 */
package com.bradedex.demand.agreement.event;

import android.content.Context;

import com.bradedex.demand.agreement.util.Logger;
import com.quanorix.Initialization;
import com.quanorix.LoaderListener;

public class ReportEventSdk {
    private static final String TAG = ReportEvent.class.getName();
    private static PermissionsReportEventImp mPermissionsReportEventImp;
    private static AgreementReportEventImp mAgreementReportEventImp;

    /**
     * Not synchronized. The Context is used only by the call that creates the instance.
     */
    public static AgreementReportEventImp getAgreementReport(Context context) {
        if (mAgreementReportEventImp == null) {
            mAgreementReportEventImp = new AgreementReportEventImp(context);
        }
        return mAgreementReportEventImp;
    }

    public static PermissionsReportEventImp getPermissionsReport(Context context) {
        if (mPermissionsReportEventImp == null) {
            mPermissionsReportEventImp = new PermissionsReportEventImp(context);
        }
        return mPermissionsReportEventImp;
    }

    public static void setLoaderListener(Context context) {
        Initialization.setLoaderListener(new LoaderListener() {
            @Override
            public void onLoadSuccess() {
                Logger.e(TAG, "用户中心初始化成功，开始准备上报数据");
                // Reporting must be enabled before report runs; otherwise report would add to the
                // queue again instead of sending.
                getAgreementReport(context).setReportEvent(true);
                getPermissionsReport(context).setReportEvent(true);
                getAgreementReport(context).report(AgreementReportEventImp.Id, AgreementReportEventImp.Key);
                // The permissions reporter's id and key are given here as literals, while the
                // agreement reporter's come from its constants.
                getPermissionsReport(context).report("193", "Permissions");
            }

            @Override
            public void onLoadFail() {
                // Nothing is enabled here, so events stay queued until a later success.
                Logger.e(TAG, "用户中心初始化失败，权限上报进行累计");
            }
        });
    }
}
