/*
 * Checks a player's play time and recharge amounts against per-period limits, keeping static state
 * that every caller shares. Each total is the period's stored history from HistoryQueryHelper plus
 * an in-memory sum kept since the last resetCache; verifyGameTime and chargeSuccess grow that sum
 * and also queue a record for storage. The holiday flag set by todayIsHoliday or todayNotHoliday
 * decides whether verifyGameTime applies the single holiday limit or the server-supplied period
 * list. canCharge only reads this state to cap a requested charge.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.text.TextUtils;

import com.ixtenix.talkingfriends.bradedex.bean.ServerLimitData;
import com.ixtenix.talkingfriends.bradedex.listener.CanCahrgeMoneyCallback;
import com.ixtenix.talkingfriends.bradedex.listener.PeriodTimeCallback;
import com.ixtenix.talkingfriends.bradedex.listener.RemainingTimeCallback;
import com.ixtenix.talkingfriends.bradedex.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VerifyLimitHelper {

    /**
     * 今天是否是假节日
     */
    public static boolean isHoliday = false;

    /**
     * 假节日的游戏时长上限
     */
    private static int holidayLimit;

    /**
     * 启动后用户使用的总时长，各统计周期的时长都加上这个值
     */
    private static int gameTimeFromAppStart;

    /**
     * 启动后用户充值的金额，各统计周期的金额都加上这个值
     */
    private static int moneyFromAppStart;

    /**
     * Zeroes only the session sums; holiday state and stored history are left as they are.
     */
    public static void resetCache() {
        gameTimeFromAppStart = 0;
        moneyFromAppStart = 0;
    }

    /**
     * 如果是假节日
     */
    public static void todayIsHoliday(int limit) {
        // Until todayNotHoliday is called, verifyGameTime checks only this limit and ignores the
        // period list.
        isHoliday = true;
        holidayLimit=limit;
    }

    /**
     * 如果不是假节日
     */
    public static void todayNotHoliday() {
        isHoliday = false;
    }

    /**
     * Returns true when play must be limited; a null list returns false before anything is
     * recorded. gameTime is stored and added to the session sum on every call, so passing a
     * running total would count the same time more than once.
     */
    public static boolean verifyGameTime(String openId, int gameTime, List<ServerLimitData> onceGamesLimitMap, RemainingTimeCallback callback, int ageStage, int verifyType, PeriodTimeCallback periodCallback) {
        if(null == onceGamesLimitMap){
            return false;
        }
        LimitBean gameLimitBean = new LimitBean();
        // Records are stamped with today's date as yyyyMMdd.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        gameLimitBean.setDate(simpleDateFormat.format(new Date()));
        gameLimitBean.setGameTime(gameTime);
        gameLimitBean.setOpenId(openId);
        HistoryQueryHelper.saveDBAsync(gameLimitBean);
        gameTimeFromAppStart += gameTime;

        //是否是假节日
        if(isHoliday){
            // Holiday usage comes from the 1-day period: for example 60 stored plus 31 this
            // session against a limit of 90 gives 91 > 90 and returns true, while exactly 90 still
            // passes. periodCallback is called on every holiday check with no null check, and the
            // remaining-time callback is not used on this path.
            int holidayHasGameTime = HistoryQueryHelper.getPeriodGameTime(1);
            LogUtil.d("LIBADS_LimitUtils","VerifyLimitHelper verifyGameTime: isHoliday:"+holidayHasGameTime+" "+ gameTimeFromAppStart+ " "+holidayLimit);
            periodCallback.periodTime(1,holidayLimit,holidayHasGameTime+ gameTimeFromAppStart, gameTimeFromAppStart);
            if((holidayHasGameTime+ gameTimeFromAppStart)>holidayLimit){
                return true;
            }
        }else {
            int limitNum = onceGamesLimitMap.isEmpty() ? 0 : Integer.MAX_VALUE;
            boolean needLimit=false;
            // The loop stops at the first exceeded period, so limitNum is the smallest margin among
            // the periods checked. With an empty list, limitNum stays 0 and nothing is limited.
            for (ServerLimitData limitBean : onceGamesLimitMap) {
                int hasGameTime = HistoryQueryHelper.getPeriodGameTime(limitBean.getStatPeriodDay());
                LogUtil.d("LIBADS_LimitUtils","VerifyLimitHelper verifyGameTime: for:"+hasGameTime+" "+ gameTimeFromAppStart+ " "+limitBean);
                hasGameTime += gameTimeFromAppStart;
                // Example: limits of 60 (1 day) and 300 (7 days), with 40 and 250 stored and 10
                // this session, give margins 10 and 40, so limitNum is 10. With 55 stored for the
                // first period, 65 > 60 gives a margin of -5, periodCallback reports that period,
                // and the loop stops.
                limitNum = Math.min(limitNum, limitBean.getTotalLimit() - hasGameTime);

                if (hasGameTime > limitBean.getTotalLimit()) {
                    needLimit=true;
                    periodCallback.periodTime(limitBean.getStatPeriodDay(),limitBean.getTotalLimit(),hasGameTime, gameTimeFromAppStart);
                    break;
                }
            }
            // Remaining time is reported only when a callback is given and verifyType is not 1:
            // under 18 it is the margin floored at 0, otherwise -1.
            if (callback != null) {
            if(verifyType!=1){
                if (ageStage < 18) {
                    if (limitNum <= 0) {
                        limitNum = 0;
                    }
                    callback.remainingTime(limitNum);
                } else {
                    callback.remainingTime(-1);
                }
            }

            }
            return needLimit;
        }
        return false;
    }

    /**
     * Returns -1 when nothing needs capping, 0 when some period is already at or over its limit,
     * and otherwise the smallest remaining amount among the periods the request would exceed.
     */
    public static int canCharge(int limitMoney, int applyMoney, List<ServerLimitData> moneyLimitMap, CanCahrgeMoneyCallback moneyCallback) {
        LogUtil.d("LIBADS_LimitUtils", "VerifyLimitHelper---canCharge: " + applyMoney);

        if(null == moneyLimitMap){
            return -1;
        }
        int applyMoneyCanUse = Integer.MAX_VALUE;
        boolean needChange = false;
        int chargePeriod = 0;
        int chargeLimit=0;
        int chargeNow=0;
        for (ServerLimitData moneyBean : moneyLimitMap) {

            int hasChargeMoney = HistoryQueryHelper.getPeriodMoney(moneyBean.getStatPeriodDay());
            LogUtil.i("LIBADS_LimitUtils", "VerifyLimitHelper---canCharge: moneyFromAppStart " + moneyFromAppStart);
            hasChargeMoney = hasChargeMoney + moneyFromAppStart;
            // A period counts only if the request would push it past its limit; for example, a
            // limit of 200 with 150 charged and a request of 100 gives 250 > 200, leaving 50.
            if ((applyMoney + hasChargeMoney) > moneyBean.getTotalLimit()) {
                needChange = true;
                // These keep the last exceeded period in list order, and that period is what the
                // callback reports.
                chargePeriod=moneyBean.getStatPeriodDay();
                chargeLimit=moneyBean.getTotalLimit();
                chargeNow=hasChargeMoney;
                int canUse = moneyBean.getTotalLimit() - hasChargeMoney;
                // An exhausted period ends the check at once, reporting 0 allowed along with the
                // non-positive remainder.
                if(canUse<=0){
                    moneyCallback.canCahrgeMoney(0, canUse, chargePeriod, chargeLimit, chargeNow);
                    return 0;
                }
                applyMoneyCanUse = Math.min(applyMoneyCanUse, canUse);
            }

        }
        // The request passes uncapped when no period is exceeded and it is within limitMoney.
        if (!needChange && applyMoney<=limitMoney ) {
            return -1;
        }

        // The callback gets the remainder capped at limitMoney. When no period was exceeded but
        // applyMoney is above limitMoney, applyMoneyCanUse is still Integer.MAX_VALUE, so the
        // callback gets limitMoney with zeroed period details and the method returns
        // Integer.MAX_VALUE.
        moneyCallback.canCahrgeMoney(0, applyMoneyCanUse > limitMoney ? limitMoney : applyMoneyCanUse, chargePeriod, chargeLimit, chargeNow);
        return applyMoneyCanUse;
    }

    public static void chargeSuccess(int chargeMoney, String openId) {
        // Non-positive amounts and an empty openId are ignored: they are neither counted nor
        // stored.
        if (chargeMoney <= 0 || TextUtils.isEmpty(openId)) return;
        moneyFromAppStart += chargeMoney;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        LimitBean moneyLimitBean = new LimitBean();
        moneyLimitBean.setDate(simpleDateFormat.format(new Date()));
        moneyLimitBean.setMoney(chargeMoney);
        moneyLimitBean.setOpenId(openId);
        HistoryQueryHelper.saveDBAsync(moneyLimitBean);
    }

}
