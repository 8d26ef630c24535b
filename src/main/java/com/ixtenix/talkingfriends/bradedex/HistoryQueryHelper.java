/*
 * Keeps per-day totals for the limit checks. queryDBDaysGameTime and queryDBDaysMoney compute the
 * day range from the longest stat period and build a grouped sum query over the limitbean table. A
 * pool thread then fills a map from day offset (0 is today) to total, and getPeriodGameTime later
 * sums the leading offsets of the game-time map. Money limits use a separate in-memory list of pay
 * records fed by addPayRecord and summed by getPeriodMoney. A total read before the worker
 * finishes comes from the previous contents or counts as 0.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.database.Cursor;
import android.text.TextUtils;

import com.ixtenix.talkingfriends.bradedex.bean.PayRecordBean;
import com.ixtenix.talkingfriends.bradedex.bean.ServerLimitData;
import com.ixtenix.talkingfriends.bradedex.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.litepal.LitePal;
import org.litepal.crud.LitePalSupport;

/**
 * Static caches of per-day totals, filled on a background pool and read under the map's lock.
 */
public class HistoryQueryHelper {

    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Maps day offset to summed value; each refresh leaves every offset from 0 to the range's last
     * index present, using 0 for days with no rows.
     */
    private static final Map<Integer, Integer> agoDayToGameTimeMap = new HashMap<>();
    private static final Map<Integer, Integer> agoDayToMoneyMap = new HashMap<>();

    private static List<PayRecordBean> payRecordBeanList = new ArrayList<>();

    public static void queryDBDaysGameTime(List<ServerLimitData> serverLimitDataList, String openId) {
        if (serverLimitDataList == null || TextUtils.isEmpty(openId)){
            return ;
        }
        queryDBAgoDays(serverLimitDataList, openId, "gametime",agoDayToGameTimeMap);
    }

    public static void queryDBDaysMoney(List<ServerLimitData> serverLimitDataList, String openId) {
        if (serverLimitDataList == null || TextUtils.isEmpty(openId)){
            return ;
        }
        queryDBAgoDays(serverLimitDataList, openId, "money",agoDayToMoneyMap);
    }

    private static void queryDBAgoDays(List<ServerLimitData> serverLimitDataList, String openId, String columnName, Map<Integer, Integer> store) {
        // An empty list leaves MIN_VALUE, so nothing is queried and the stored map is left as it
        // was.
        int longestTime = Integer.MIN_VALUE;
        for (ServerLimitData data:serverLimitDataList){
            if (data.getStatPeriodDay()>longestTime){
                longestTime = data.getStatPeriodDay();
            }
        }
        LogUtil.d("LIBADS_LimitUtils", "找出最长的时间段:  "+longestTime);

        if (longestTime<0){
            return;
        }
        //需要查询的最长时间的 ”N days ago“ alltime。
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE);
        Date dateForQueryLongest = new Date();
        String todayString = simpleDateFormat.format(dateForQueryLongest);
        // Index i of this list is the day i days before today, so a row's date maps back to its
        // offset by indexOf. With longestTime 3 it holds today, yesterday and two days ago; with 0
        // or 1 it holds only today.
        final List<String> needQueryTimeList = new ArrayList<>();
        needQueryTimeList.add(todayString);

        for (int i = 1; i < longestTime; i++) {
            // Each step subtracts whole 24-hour spans from now, widened to long first so large
            // offsets do not overflow int.
            Date dateFirstQueryDB = new Date(dateForQueryLongest.getTime() -(long) i * 24 * 1000 * 3600);
            needQueryTimeList.add(simpleDateFormat.format(dateFirstQueryDB));
        }
        //查询语句
        final StringBuilder sqlString = new StringBuilder();
        // The openid is bound as a parameter, while the dates are inlined as quoted literals from
        // the list above; grouping by date gives one summed row per day found.
        sqlString.append("select date, sum(");
        sqlString.append(columnName);
        sqlString.append(") as alltime")
                .append(" from limitbean where openid = ?")//openid过滤
                .append(" and date in (");

        for (int i = 0; i < needQueryTimeList.size(); i++) {
            sqlString.append("'");
            sqlString.append(needQueryTimeList.get(i));
            sqlString.append("'");
            if (i != needQueryTimeList.size() - 1) {
                sqlString.append(", ");
            }
        }
        sqlString.append(") ")//查询范围
                .append("group by date");
        LogUtil.d("LIBADS_LimitUtils","queryDBAgoDays: sql:");

        final String sql = sqlString.toString();

        threadPool.execute(new Runnable() {
            @Override
            public void run() {

                Cursor cursor = LitePal.findBySQL(sql, openId);
                // Cleared only when the worker runs, so readers may briefly see stale totals.
                synchronized (store) {
                    store.clear();
                    if (cursor!=null&&cursor.moveToFirst()){
                        int dateIndex = cursor.getColumnIndex("date");
                        int allTimeIndex = cursor.getColumnIndex("alltime");
                        do {
                            String date = cursor.getString(dateIndex);
                            int allTime = cursor.getInt(allTimeIndex);
                            int observDay = needQueryTimeList.indexOf(date);
                            store.put(observDay,allTime);
                        }while (cursor.moveToNext());
                    }
                    if (cursor!=null){
                        cursor.close();
                    }

                    for (int i = 0; i < needQueryTimeList.size(); i++) {
                        //之前没有查询到的,并且在查询范围的间, 直接赋0
                        if (store.get(i) == null) {
                            store.put(i, 0);
                        }
                    }
                    LogUtil.d("LIBADS_LimitUtils","queryDBAgoDays: success:"+store.toString());
                }

            }
        });
    }


    public static void saveDBAsync(final LitePalSupport data){
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                data.save();
            }
        });
    }


    /**
     * Sums offsets 0 to period-1, so period 1 is today only. Offsets never filled count as 0, and
     * period 0 or less returns 0. Holding the map's lock keeps a refresh from clearing the map
     * mid-sum.
     */
    public static int  getPeriodGameTime(int period){
        int res = 0;
        synchronized (agoDayToGameTimeMap) {
            for (int i = 0; i < period; i++){
                Integer value = agoDayToGameTimeMap.get(i);
                if (value == null){
                    value = 0;
                }
                res += value;
            }
        }
        return res;
    }


    public static void clearPayRecord(){
        payRecordBeanList.clear();
    }

    public static void addPayRecord(long payTime, int mount){
        PayRecordBean payRecordBean = new PayRecordBean(payTime, mount);
        payRecordBeanList.add(payRecordBean);
    }

    /**
     * Sums payments made after the Beijing-time midnight that starts the window; period 1 covers
     * today and each extra period reaches back one more day. For example, at UTC 10:00 the time
     * since UTC midnight is under 16 hours, so the window starts at the previous UTC day's 16:00.
     * With period 3, beginTime moves back a further 2 × 86400 s. A payment exactly at beginTime is
     * not counted.
     */
    public static int getPeriodMoney(int period){
        int dayAgo = period - 1;

        //秒
        long currentTimeStamp = System.currentTimeMillis()/1000;
        //当天 UTC 00:00 时间戳
        long timeStampZero = (currentTimeStamp/(24*3600))*24*3600;

        long periodStamp = 0;
        if ((currentTimeStamp - timeStampZero) < 16 * 3600){
            //UTC 0 点到 16 点之间，北京时间当天 0 点为 UTC 前一天 16 点
            periodStamp = timeStampZero - 8 * 3600;
        }else {
            //UTC 16 点以后，北京时间当天 0 点为 UTC 当天 16 点
            periodStamp = timeStampZero + 16 * 3600;
        }
        long beginTime = periodStamp - dayAgo * 24 * 3600;
        LogUtil.i("LIBADS_LimitUtils","HistoryQueryHelper getPeriodMoney "+dayAgo + " begin:"+beginTime);

        int res = 0;

        for (PayRecordBean payRecordBean : payRecordBeanList){
            if (payRecordBean.payTime > beginTime){
                res += payRecordBean.amount;
            }
        }
        LogUtil.i("LIBADS_LimitUtils","HistoryQueryHelper getPeriodMoney res " + res);
        return res;
    }
}
