/*
 * Enforces real-name verification, play-time limits and spending limits for a game session. Its
 * state comes from server JSON and is kept in a SharedPreferences file named "limit". A login
 * calls checkIsVerify, and its listeners feed parseUsercenterJson, which stores the verify flag,
 * age and switches, rebuilds the time and charge limit lists, and loads history through
 * HistoryQueryHelper. While a user id is set and shouldCountTime holds, onResume/onPause and the
 * periodic jobs pass elapsed seconds to VerifyLimitHelper, and isShowIDCardView decides when
 * showIDCardView blocks play. allowToCharge checks each purchase against age bands and the charge
 * list, and every dialog goes through one reused NewDialogUI on the UI thread.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.widget.Toast;

import com.quanorix.Initialization;
import com.quanorix.listener.IsVerificationResultListener;
import com.quanorix.listener.PayRecordListener;
import com.quanorix.listener.ThirdVerificationResultListener;
import com.quanorix.listener.VerificationResultListener;
import com.ixtenix.talkingfriends.bradedex.bean.ServerLimitData;
import com.ixtenix.talkingfriends.bradedex.config.PlatformConfig;
import com.ixtenix.talkingfriends.bradedex.listener.CanCahrgeMoneyCallback;
import com.ixtenix.talkingfriends.bradedex.listener.ChannnelVerificationCallBack;
import com.ixtenix.talkingfriends.bradedex.listener.IsVerificationCallBack;
import com.ixtenix.talkingfriends.bradedex.listener.LimitMoneyListener;
import com.ixtenix.talkingfriends.bradedex.listener.LoadRealMsgListener;
import com.ixtenix.talkingfriends.bradedex.listener.LoaderIsVerifyListener;
import com.ixtenix.talkingfriends.bradedex.listener.PeriodTimeCallback;
import com.ixtenix.talkingfriends.bradedex.listener.RemainingTimeCallback;
import com.ixtenix.talkingfriends.bradedex.listener.VerificationResultCallBack;
import com.ixtenix.talkingfriends.bradedex.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

/**
 * One shared instance is reached through getInstance. Per-session values live in fields. Values
 * that must survive a restart live in SharedPreferences: verify, age, verifyState, both switches,
 * the has-game-time markers and startTimes.
 */
public class LimitUtils {
    
    private final String TAG = "LIBADS_LimitUtils";
    private static final String tips_bind_phone_title = "账号提示";
    private static final String tips_bind_phone = "游客模式无法保障账号安全，容易丢失数据，请前往绑定账号。";
    private static final String tips_login = "防沉迷提示";
    private static final String tips_login_content = "游客体验时间结束，请前往实名认证。";
    private static final String tips_login_content_finishgame = "按国家规定，当天游戏时长已达到上限，请明天再继续游戏。";
    private static final String tips_login_content_huawei = "游客体验时间结束，退出游戏或重新登录并实名认证。";
    /**
     * The two %s values go in as end hour, then start hour. showIDCardView passes
     * underageEndTimeSec/3600 first, so with the defaults the text reads 22 and then 8.
     */
    private static final String tips_login_content_rest = "因未满18周岁，晚上 %s 点 - 早上 %s 点暂时不能进行游戏。";

    public static final String tips_button_bind = "前往绑定";
    public static final String tips_button_confrim = "确认";
    public static final String tips_button_cancle = "取消";
    public static final String tips_button_tomorrow = "知道了";

    private static final String tips_charge_title = "无法充值";
    /**
     * The arguments are age, single limit, period days and period total, in that order. Both
     * amounts are divided by 100 from the stored hundredths before formatting.
     */
    private static final String tips_charge_content_7 = "超过限额，%s 周岁的用户，每次充值不得超过 %s 元，%s 天累计充值不得超过 %s 元。";
    private static final String tips_charge_content_8 = "按国家规定，未满8周岁的玩家暂时不能充值。";
    /**
     * The arguments are single limit, period days and period total. As in the other charge texts,
     * the amounts are shown in yuan after dividing by 100.
     */
    private static final String tips_charge_content_16 = "超过限额，8周岁以上未满16周岁的用户，每次充值不得超过 %s 元，%s 天累计充值不得超过 %s 元。";
    private static final String tips_charge_content_18 = "超过限额，16周岁以上未满18周岁的用户，每次充值不得超过 %s 元，%s 天累计充值不得超过 %s 元。";
    private static final String tips_charge_content_visitor = "游客模式下无法进行充值，请前往实名认证。";
    private static final String tips_charge_content_visitor2 = "该账号还未实名认证，无法充值，请前往实名认证。";
    private static final String tips_content_success = "实名认证成功";
    public static final String tips_name = "前往实名";
    public static final String tips_botton_wait = "稍后操作";
    private static final String tips_remain_time_visitor = "游客模式体验时间剩余 %s 分钟，请实名后再进行游戏。";
    private static final String tips_remain_time_verify = "今日游戏时间剩余 %s 分钟，请注意合理安排时间。";
    private static final String tips_button_entergame = "进入游戏";
    private static final String toast_already_verify = "您的设备实名信息已存在星河游戏平台实名库，目前可以正常进行体验";
    private ChannelVerifyInterface channelVerifyInterface;

    private static LimitUtils instance;
    private Activity mActivity;
    private NewDialogUI dialog;
    /**
     * Visitor allowance in minutes. When the server sends no limit array, parseUsercenterJson
     * builds a default entry of visitorTime*60 = 3600 seconds over a period of day (15) days.
     */
    private int visitorTime = 60;
    private int day = 15;
    /**
     * Minor allowance in minutes per childDay day, 90*60 = 5400 seconds. On holidays holidayTime
     * is used instead, 180*60 = 10800 seconds.
     */
    private int childTime = 90;
    private int childDay = 1;
    private int holidayTime = 180;
    /**
     * Charge amounts are in hundredths of a yuan. For ages 8 to 15, 5000 means 50 yuan per
     * purchase and 20000 means 200 yuan per child_month (30) days.
     */
    private int child8_16Money_single = 5000;
    private int child8_16Money_month = 20000;
    private int child_month = 30;

    /**
     * For ages 16 and 17, 10000 means 100 yuan per purchase and 40000 means 400 yuan per 30 days.
     */
    private int child16_18Money_single = 10000;
    private int child16_18Money_month = 40000;
    private SharedPreferences sp;
    private boolean isVisotor;
    private boolean isAdults;
    private long startTime;
    /**
     * Stays null until the first parseUsercenterJson. While it is null, updateTodayGameTime
     * records no time.
     */
    private List<ServerLimitData> gameTimeLimitList;//总时长限制
    private List<ServerLimitData> gameChargeLimitList;//充值限制
    private LoaderIsVerifyListener loaderIsVerifyListener;
    private LimitMoneyListener limitMoneyListener;
    /**
     * Channel names in this list make init store isChannelVerfy as true. Verification then goes to
     * the ChannelVerifyInterface instead of Initialization.startVerifyActivity.
     */
    private List<String> channelList = Arrays.asList(
        "huawei", "huaweisingle",
        "samsungonline", "samsung",
        "htcsingle", "coolpad"
    );
    private String mChannelName = "bradedex";

    /**
     * Static, so every LimitUtils instance shares this single worker thread. Each call to
     * scheduleTimeStart adds another periodic job to it.
     */
    private static final ScheduledExecutorService excutor = Executors.newSingleThreadScheduledExecutor();
    private RemainingTimeCallback mRemainingTimeCallback;
    private VerificationResultCallBack mVerificationResultCallBack;
    private ChannnelVerificationCallBack mChannnelVerificationCallBack;
    /**
     * The window in which minors may play, in seconds since midnight: 28800 is 08:00 and 79200 is
     * 22:00. Server values replace both only when both parse above zero.
     */
    private int underageStartTimeSec = 28800;
    private int underageEndTimeSec = 79200;
    /**
     * Largest single charge, in hundredths of a yuan. -1 means no value is known yet, and
     * isAllowRecharge then lets minors charge without further checks.
     */
    private int maxSingleAmount = -1;
    /**
     * Master switch for time counting. onResume and parseUsercenterJson set it; onPause and every
     * blocking dialog clear it. Both schedulers do nothing while it is false.
     */
    private boolean shouldCountTime = false;
    /**
     * Set through accountType(). It is compared with 1, 2 and 4 to choose dialog texts, and stays
     * -1 until the caller sets it.
     */
    private int accountType = -1;
    private String mOpenId;
    /**
     * Age from the latest server result. It is passed to VerifyLimitHelper.verifyGameTime and
     * picks the default charge bands.
     */
    private int mAge = 0;
    //用于发送服务端行为统计上报时间间隔
    private int pingInterval = 60;
    //上报服务端行为统计的总时长
    private int remainingTotalPing = 60 * 60;
    /**
     * Session seconds after which isShowIDCardView marks a minor or visitor as out of time. It is
     * compared with appStartRemaingTime.
     */
    private int remainingTotal = 60 * 60;
    //服务端控制本地是否需要向服务端上报游戏时长行为，1不需要，2需要
    private int actionReport = 2;
    //开始账号计时
    private int appStartRemaingTime;
    /**
     * A daemon timer, so it does not keep the process alive. The task below can be scheduled on it
     * only once.
     */
    private Timer timer = new Timer(true);
    //开启一个定时行为
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            // Runs on the timer thread every pingInterval seconds. It counts only while a user id
            // is set, counting is on and the server asked for reports (actionReport 2), so paused
            // or logged-out time is not added.
            if (!TextUtils.isEmpty(mOpenId) && shouldCountTime && actionReport == 2) {
                appStartRemaingTime += pingInterval;
                Log.d(TAG, "appStartRemaingTime :" + appStartRemaingTime + " remainingTotal: " + remainingTotal + " remainingTotalPing:" + remainingTotalPing);
                // Stops reporting once the previous count has reached remainingTotalPing, although
                // the count itself keeps growing. With pingInterval 60 and remainingTotalPing
                // 3600, reports go out at counts 60 through 3600, which is 60 calls. At 3660 the
                // test 3600 >= 3600 returns early.
                if (appStartRemaingTime - pingInterval >= remainingTotalPing) {
                    return;
                }
                Initialization.getBehaviourJump();
            }
        }
    };

    /**
     * Creates the shared instance on the first call. Internal helpers such as showVerifyView and
     * isGotoChannelVerify also go through this instance.
     */
    public static LimitUtils getInstance() {
        if (instance == null) {
            instance = new LimitUtils();
        }
        return instance;
    }

    public void setDebug(boolean isDebug) {
        LogUtil.setDebug(isDebug);
    }

    public LimitUtils() {
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    /**
     * Must run before any method that reads preferences, because getSP needs mActivity. It resets
     * mAge, records whether this channel uses channel verification, bumps the launch counter and
     * registers the verification listener.
     */
    public void init(Activity activity, String channelName) {
        this.mAge = 0;
        this.mActivity = activity;
        this.mChannelName = channelName;
        if (this.channelList.contains(this.mChannelName)) {
            getSP().edit().putBoolean("isChannelVerfy", true).apply();
            LogUtil.d(TAG, "---进行渠道实名");
        } else {
            getSP().edit().putBoolean("isChannelVerfy", false).apply();
        }
        // startTimes counts init calls across launches. parseUsercenterJson shows the
        // already-verified toast only when the count equals 1, which is the first launch.
        int int_startCount = getSP().getInt("startTimes", 0);
        getSP().edit()
                .putInt("startTimes", int_startCount + 1)
                .apply();
        PlatformConfig.init(activity);
        Initialization.setVerificationResultListener(verificationResultListener);
    }

    /**
     * Runs every 60 seconds after a 10-second delay, on the executor thread, and checks whether
     * play must be blocked. isShowIDCardView also flushes elapsed time through onGameTimeEnd(0),
     * so this job also records time periodically.
     */
    public void scheduleTimeStart() {
        excutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mOpenId) && shouldCountTime) {
                    if (LimitUtils.getInstance().isShowIDCardView()) {
                        LimitUtils.getInstance().showIDCardView();
                    }
                }
            }
        }, 10, 60, TimeUnit.SECONDS);
    }

    /*开启行为上报定时器*/
    private void scheduleBehaviourTime() {
        // A TimerTask can be scheduled only once, so a second call makes Timer.schedule throw
        // IllegalStateException. The exception is caught and logged, and reporting keeps the first
        // interval even if the server later changes pingInterval.
        try {
            timer.schedule(task, 2 * 1000, pingInterval * 1000);
        } catch (Exception e) {
            Log.d(TAG, "scheduleBehaviourTime :" + e.getMessage());
        }
    }

    /**
     * Derives the visitor and adult flags from stored values. A missing age reads as -99, so it
     * never counts as adult. This method only ever sets the flags to true and never clears them.
     */
    private void initData() {
        boolean verify = getSP().getBoolean("verify", false);
        int age = getSP().getInt("age", -99);
        LogUtil.d(TAG, "初始化: " + verify + " " + age + " version 1.10");
        if (!verify) {
            isVisotor = true;
        }

        if (age >= 18) {
            isAdults = true;
        }
    }

    /**
     * Sets the two in-memory flags. isShowIDCardView reads them to decide which has-game-time
     * marker to write.
     */
    public void setData(boolean isVisotor, boolean isAdults) {
        this.isVisotor = isVisotor;
        this.isAdults = isAdults;
    }

    /**
     * Measures the seconds since startTime and passes them on, then restarts the clock so the next
     * call measures only new time. isResume is 0 from the periodic check and 1 from onPause.
     */
    public void onGameTimeEnd(int isResume) {
        long endTime = System.currentTimeMillis();
        int time = (int) ((endTime - this.startTime) / 1000);
        LogUtil.d(TAG, "单次时长:  " + time);
        // Spans of 2 seconds or less are ignored. The second test skips the case where startTime
        // was never set: with startTime 0 the span equals endTime/1000, the whole time since the
        // epoch.
        if (time > 2 && time != endTime / 1000) {
            this.updateTodayGameTime(time, isResume);
        }

        this.startTime = System.currentTimeMillis();
    }

    /**
     * Records time only after login (mOpenId set), only once the limit list exists, and not for
     * stored ages of 18 and over. VerifyLimitHelper reports the current period back. The callback
     * stores the period length and history time, which showIDCardView later sends as event fields.
     */
    private void updateTodayGameTime(final int time, final int isResume) {
        if (!TextUtils.isEmpty(mOpenId) && gameTimeLimitList != null) {
            int age = getSP().getInt("age", 0);
            if (age >= 18) {
                LogUtil.d(TAG, "isShowIDCardView:" + "age >=18 ");
                return;
            }

            VerifyLimitHelper.verifyGameTime(mOpenId, time, gameTimeLimitList, mRemainingTimeCallback, mAge, isResume, new PeriodTimeCallback() {
                @Override
                public void periodTime(int period, int periodTotalTime, int historyTime, int realTimePeriodTime) {
                    LogUtil.d(TAG, "PeriodTimeCallback: " + "periodDay/" + period + " totalLimit/" + periodTotalTime + " historyTime/" + historyTime + " nowLoginTime/" + realTimePeriodTime);
                    getSP().edit().putInt("limitPeriodDay", period).
                            putInt("limitPeriodTime", historyTime).
                            apply();
                }
            });
        }
    }

    /**
     * Opens the private preferences file once and caches it. It needs init to have set mActivity
     * first.
     */
    public SharedPreferences getSP() {
        if (this.sp == null) {
            this.sp = mActivity.getSharedPreferences("limit", 0);
        }
        return this.sp;
    }

    /**
     * Deletes stored LimitBean rows dated more than one month and three days back. Dates are
     * compared as yyyyMMdd strings, which sort in calendar order because every field has a fixed
     * width. The find runs first, so the delete is issued only when old rows exist.
     */
    private void deleteMothAgoData() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        now.add(Calendar.MONTH, -1);
        now.add(Calendar.DAY_OF_MONTH, -3);
        final String condition = formatter.format(now.getTime());
        LogUtil.d(TAG, "删除condition: " + condition);
        LitePal.where("date < ? ", condition).findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> limitBeans) {
                LogUtil.d(TAG, "limitBeans: " + limitBeans.size());
                if (limitBeans.size() > 0) {
                    LitePal.deleteAllAsync(LimitBean.class, "date < ?", condition).listen(new UpdateOrDeleteCallback() {
                        @Override
                        public void onFinish(int i) {
                            LogUtil.d(TAG, "删除数据是否成功: " + i);
                        }
                    });
                }

            }
        });
    }


    /**
     * Shows the dialog that matches the current state and turns counting off. It reads the clock
     * and stored flags itself, so it can run from any thread; startActivity posts the dialog to
     * the UI thread.
     */
    public void showIDCardView() {
        if (!isVerificationOpen()) {
            return;
        }
        // Neither of these two channel names ever gets a dialog from this method. isShowIDCardView
        // and the charge-recording path skip them the same way.
        if (mChannelName.equals("huawei") || mChannelName.equals("huaweisingle")) {
            return;
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINESE);
        Date date = new Date();
        // The pattern yields year, month, day, hour and minute, so index 3 is the 24-hour hour and
        // index 4 is the minute.
        String[] split = sdf1.format(date).split("-");
        int curHour = Integer.parseInt(split[3]);
        int curMin = Integer.parseInt(split[4]);

        SharedPreferences sp1 = this.getSP();
        int age = sp1.getInt("age", 0);
        boolean verify = sp1.getBoolean("verify", false);
        boolean visitorHasGameTime = sp1.getBoolean("visitorHasGameTime", false);
        boolean childHasGameTime = sp1.getBoolean("childHasGameTime", false);
        LogUtil.d(TAG, "showIDCardView: " + verify + " " + age + " " + visitorHasGameTime + " " + childHasGameTime);
        // With verification on and limits off, a verified user is left alone. An unverified user
        // is sent to verification without a blocking dialog.
        if ((isVerificationOpen() && !isLimitOpen()) && verify) {
            return;
        }
        if ((isVerificationOpen() && !isLimitOpen()) && !verify) {
            showVerifyView();
            return;
        }
        if (isVerificationOpen() && isLimitOpen()) {
            if (verify) {
                if (age < 18) {
                    // isShowIDCardView writes childHasGameTime when a verified minor's counter
                    // reaches remainingTotal. parseUsercenterJson clears it on each new server
                    // result.
                    if (childHasGameTime) {
                        //弹框
                        this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content_finishgame, true, tips_button_tomorrow);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("age", age);
                            jsonObject.putOpt("session_duration", sp1.getInt("limitPeriodTime", -1));
                            // reason carries the period day count stored by updateTodayGameTime,
                            // or 1 when none is stored.
                            jsonObject.putOpt("reason", sp1.getInt("limitPeriodDay", 1));
                            this.sendEventId(188, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setShouldCountTime(false);
                        return;
                    }

                    // At 21:30 the value is 77400 seconds, inside the default 28800 to 79200
                    // window, so play goes on. At 22:01 it is 79260, above the end, so the rest
                    // dialog is shown. Exactly 22:00 equals the end and is still allowed, because
                    // the test is strictly greater.
                    int curTimeSec = curHour * 3600 + curMin * 60;
                    if (curTimeSec < this.underageStartTimeSec || curTimeSec > this.underageEndTimeSec) {
                        //弹窗不能玩游戏
                        int start_localHour = underageStartTimeSec / 3600;
                        int start_localMin = underageStartTimeSec % 3600 / 60;
                        int end_localHour = underageEndTimeSec / 3600;
                        int end_localMin = underageEndTimeSec % 3600 / 60;
                        LogUtil.d(TAG, "未成年人" + start_localHour + "点:" + start_localMin + "分---" + end_localHour + "点:" + end_localMin + "分不能游戏");
                        // The message takes the end hour first, so with the defaults it reads 22
                        // and then 8. The minute values above are used only in the log.
                        this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, String.format(tips_login_content_rest, end_localHour, start_localHour), true, tips_button_tomorrow);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.putOpt("age", age);
                            jsonObject.putOpt("session_duration", sp1.getInt("limitPeriodTime", -1));
                            jsonObject.putOpt("reason", 0);
                            this.sendEventId(188, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setShouldCountTime(false);
                        return;
                    }

                }
            } else {
                // An unverified user is blocked only after isShowIDCardView has marked
                // visitorHasGameTime. Two events go out: 189, then 188 with age 0.
                if (visitorHasGameTime) {
                    //弹窗游客
                    this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content, true, tips_name);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("reason", 0);
                        this.sendEventId(189, jsonObject.toString());

                        JSONObject od_object = new JSONObject();
                        od_object.putOpt("age", 0);
                        od_object.putOpt("session_duration", sp1.getInt("limitPeriodTime", -1));
                        od_object.putOpt("reason", sp1.getInt("limitPeriodDay", 1));
                        this.sendEventId(188, od_object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    setShouldCountTime(false);
                }
            }
        }

    }

    /**
     * 判断当前是否需要弹出防沉迷提示
     */
    public boolean isShowIDCardView() {
        // Besides returning the decision, this method flushes elapsed time via onGameTimeEnd(0)
        // and may persist the has-game-time markers. It returns false whenever no user is logged
        // in or counting is paused.
        if (!isVerificationOpen()) {
            return false;
        }
        if (mChannelName.equals("huawei") || mChannelName.equals("huaweisingle")) {
            return false;
        }
        if (TextUtils.isEmpty(mOpenId) || !shouldCountTime) {
            return false;
        }
        SharedPreferences sp1 = this.getSP();
        int age = sp1.getInt("age", 0);
        onGameTimeEnd(0);
        //到达总时长
        if (appStartRemaingTime >= remainingTotal && age < 18) {
            if (!this.isAdults && !this.isVisotor) {
                getSP().edit().putBoolean("childHasGameTime", true).apply();
            }

            if (this.isVisotor && !this.isAdults) {
                getSP().edit().putBoolean("visitorHasGameTime", true).apply();
            }
            return true;
        }
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.CHINESE);
        java.util.Date date = new java.util.Date();
        String[] split = sdf1.format(date).split("-");
        int curHour = Integer.parseInt(split[3]);
        int curMin = Integer.parseInt(split[4]);

        boolean verify = sp1.getBoolean("verify", false);
        boolean visitorHasGameTime = sp1.getBoolean("visitorHasGameTime", false);
        boolean childHasGameTime = sp1.getBoolean("childHasGameTime", false);
        LogUtil.d(TAG, "isShowIDCardView: " + verify + " " + age + " " + visitorHasGameTime + " " + childHasGameTime);
        if ((isVerificationOpen() && !isLimitOpen()) && verify) {
            return false;
        }
        // Unlike showIDCardView, this mode asks for a dialog only once the visitor has run out of
        // time. showIDCardView then opens verification for any unverified user.
        if ((isVerificationOpen() && !isLimitOpen()) && !verify && visitorHasGameTime) {
            return true;
        }
        LogUtil.d(TAG, "isShowIDCardView enter 3: " + verify + " " + age + " " + visitorHasGameTime + " " + childHasGameTime);
        if (isVerificationOpen() && isLimitOpen()) {
            if (verify) {
                if (age < 18) {
                    if (childHasGameTime) {
                        return true;
                    }

                    // Uses the same window test as showIDCardView, so the two methods agree on
                    // what counts as rest time.
                    int curTimeSec = curHour * 3600 + curMin * 60;
                    LogUtil.d(TAG, "nowSec:" + curTimeSec + "  " + underageEndTimeSec + "  " + underageStartTimeSec);
                    if (curTimeSec < this.underageStartTimeSec || curTimeSec > this.underageEndTimeSec) {
                        int start_localHour = underageStartTimeSec / 3600;
                        int end_localHour = underageEndTimeSec / 3600;
                        LogUtil.d(TAG, "未成年人" + end_localHour + "点-" + start_localHour + "点不能游戏");
                        return true;
                    }

                }
            } else {
                if (visitorHasGameTime) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks first and shows only if needed. The check itself also records elapsed time.
     */
    public void showTipView() {
        if (isShowIDCardView()) {
            showIDCardView();
        }
    }

    /**
     * All three overloads share one lazily created NewDialogUI on the UI thread. A visible dialog
     * is dismissed first, so the reused instance gets the new title, content and buttons before
     * show. Nothing happens when init has not set an activity.
     */
    public void startActivity(final String titleText, final String contentText, final boolean showSingleButton, final String singleText) {
        if (this.mActivity != null) {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "startActivity: " + String.valueOf(LimitUtils.this.dialog));
                    if (LimitUtils.this.dialog == null) {
                        LimitUtils.this.dialog = new NewDialogUI(LimitUtils.this.mActivity);
                    }

                    if (LimitUtils.this.dialog.isShowing()) {
                        LimitUtils.this.dialog.dismiss();
                    }

                    if (!LimitUtils.this.dialog.isShowing()) {
                        LimitUtils.this.dialog.setTitle(titleText).setContent(contentText)
                                .setSingerOrDouble(singleText, showSingleButton).show();
                    }
                }
            });
        }
    }

    /**
     * Also passes limitType and maxNum to the dialog. Callers in this class pass -1 for plain
     * notices, 1002 with the allowed amount for over-limit charges, and 1003 for refused charges.
     */
    public void startActivity(final int limitType, final int maxNum, final String titleText, final String contentText, final boolean showSingleButton, final String singleText) {
        if (this.mActivity != null) {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "startActivity: " + String.valueOf(LimitUtils.this.dialog));
                    if (LimitUtils.this.dialog == null) {
                        LimitUtils.this.dialog = new NewDialogUI(LimitUtils.this.mActivity);
                    }
                    if (LimitUtils.this.dialog.isShowing()) {
                        LimitUtils.this.dialog.dismiss();
                    }

                    if (!LimitUtils.this.dialog.isShowing()) {
                        LimitUtils.this.dialog.setLimitType(limitType).setChargeMoney(maxNum).setTitle(titleText).setContent(contentText)
                                .setSingerOrDouble(singleText, showSingleButton).show();
                    }
                }
            });
        }
    }

    /**
     * The fullest form: two button labels plus a CharSequence content. This lets
     * showRemainTimeView pass a SpannableString with a coloured range.
     */
    public void startActivity(final int limitType, final int maxNum, final String btn1, final String btn2, final String titleStr, final CharSequence contentStr, final boolean isSingleOrDouble, final String singleStr) {
        if (this.mActivity != null) {
            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, "startActivity: " + String.valueOf(LimitUtils.this.dialog));
                    if (LimitUtils.this.dialog == null) {
                        LimitUtils.this.dialog = new NewDialogUI(LimitUtils.this.mActivity);
                    }

                    if (LimitUtils.this.dialog.isShowing()) {
                        LimitUtils.this.dialog.dismiss();
                    }

                    if (!LimitUtils.this.dialog.isShowing()) {
                        LimitUtils.this.dialog.setLimitType(limitType).setChargeMoney(maxNum).setBtn1(btn1).setBtn2(btn2).
                                setTitle(titleStr).setContent(contentStr).setSingerOrDouble(singleStr, isSingleOrDouble).show();
                    }
                }
            });
        }
    }


    /**
     * Opens the verification screen from Initialization only when no verified flag is stored.
     */
    public void showBradedexIDCardView() {
        boolean verify = getSP().getBoolean("verify", false);
        LogUtil.d(TAG, "showBradedexIDCardView:  " + verify);
        if (!verify) {
            Initialization.startVerifyActivity();
        }
    }

    /**
     * Records a completed charge through VerifyLimitHelper.chargeSuccess, for minors only, so
     * later allowToCharge checks see it. It is skipped when verification is off, for the two
     * excluded channel names, or when limits are off.
     */
    public void updateMothTotalMoney(int money) {
        if (!isVerificationOpen()) {
            return;
        }
        if (mChannelName.equals("huawei") || mChannelName.equals("huaweisingle")) {
            return;
        }

        if ((isVerificationOpen() && !isLimitOpen())) {
            return;
        }
        int age = getSP().getInt("age", 0);

        if (isVerificationOpen() && isLimitOpen() && age < 18) {
            VerifyLimitHelper.chargeSuccess(money, mOpenId);
        }
    }

    /**
     * Call this before a purchase. The two channel names in the first test always pass. A stored
     * verifyState of 1 also passes at once while a fresh server fetch refreshes the stored flags
     * in the background; any other state goes through isAllowRecharge.
     */
    public boolean allowToCharge(int money) {
        if (mChannelName.equals("huawei") || mChannelName.equals("huaweisingle")) {
            return true;
        }
        int verifyState = getSP().getInt("verifyState", -1);
        if (verifyState == 1) {
            againLoadRealMsg(new LoadRealMsgListener() {
                @Override
                public void onLoadSuccess() {
                    LogUtil.d(TAG, "---onLoadSuccess-- ");
                }
            });
            return true;
        }
        LogUtil.d(TAG, "---isAllowRecharge-- ");
        return isAllowRecharge(money);
    }

    /**
     * Decides from the stored switches: with verification off or limits off, the charge is
     * allowed. With both on, unverified users get the verification prompt and are refused.
     * Verified users are checked by age band below.
     */
    private boolean isAllowRecharge(int money) {
        if (!isVerificationOpen()) {
            LogUtil.d(TAG, "---后台已关闭实名-- ");
            return true;
        }

        if ((isVerificationOpen() && !isLimitOpen())) {
            LogUtil.d(TAG, "---后台开启实名，关闭防沉迷--- ");
            return true;
        }
        if ((isVerificationOpen() && isLimitOpen())) {
            LogUtil.d(TAG, "---后台开启实名，开启防沉迷--- ");
            SharedPreferences sp1 = this.getSP();
            int age = sp1.getInt("age", 0);
            boolean verify = sp1.getBoolean("verify", false);

            if (!verify) {
                String toastContent = "";
                // accountType 2 or 4 picks the second unverified text; any other value picks the
                // visitor text.
                if (accountType == 2 || accountType == 4) {
                    toastContent = tips_charge_content_visitor2;
                } else {
                    toastContent = tips_charge_content_visitor;
                }
                this.startActivity(1003, 0, tips_button_cancle, tips_name, tips_charge_title, toastContent, false, tips_name);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("reason", 1);
                    this.sendEventId(189, jsonObject.toString());

                    JSONObject od_object = new JSONObject();
                    od_object.putOpt("age", 0);
                    od_object.putOpt("real_currency_amount", 0);
                    od_object.putOpt("history_recharge ", 0);
                    od_object.putOpt("reason", 0);
                    this.sendEventId(187, od_object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // An empty charge list means parseUsercenterJson found no server array and the age
            // lies outside the 8 to 17 default bands. For an age below 8, that means no charging
            // at all.
            if (age < 8 && gameChargeLimitList.size() == 0) {
                //直接弹窗不能充值
                this.startActivity(1003, 0, tips_button_cancle, tips_name, tips_charge_title, tips_charge_content_8, true, tips_button_confrim);

                //上报游戏内充值限制事件的trigger
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("age", age);
                    jsonObject.putOpt("real_currency_amount", money);
                    jsonObject.putOpt("history_recharge ", 0);
                    jsonObject.putOpt("reason", 0);
                    this.sendEventId(187, jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            // Ages 0 to 17 with a known maxSingleAmount are checked by VerifyLimitHelper. Adults,
            // and minors with no maximum, fall through to true.
            if (age >= 0 && age < 18) {
                if (maxSingleAmount != -1) {
                    //服务端有单次最大充值
                    return VerifyLimitHelper.canCharge(maxSingleAmount, money, gameChargeLimitList, new CanCahrgeMoneyCallback() {
                        @Override
                        public void canCahrgeMoney(int code, int singleAmount, int periodDay, int periodTotalLimit, int totalPay) {
                            LogUtil.d(TAG, "---code: " + code + " --允许充值额：" + singleAmount + " --周期天： " + periodDay + " --周期允许总额： " + periodTotalLimit + " --历史已充值额: " + totalPay);
                            //code:0 弹窗
                            if (code == 0) {
                                // A single configured entry with a 0-day period and a 0 total
                                // means charging is not allowed at all. That case gets the under-8
                                // refusal text instead of an amount.
                                if (gameChargeLimitList.size() == 1 && periodDay == 0 && periodTotalLimit == 0) {
                                    int statPeriodDay = gameChargeLimitList.get(0).getStatPeriodDay();
                                    int totalLimit = gameChargeLimitList.get(0).getTotalLimit();
                                    if (statPeriodDay == 0 && totalLimit == 0) {
                                        //直接弹窗不能充值
                                        LimitUtils.this.startActivity(1003, 0, tips_button_cancle, tips_name, tips_charge_title, tips_charge_content_8, true, tips_button_confrim);
                                        //上报游戏内充值限制事件的trigger
                                        try {
                                            JSONObject jsonObject = new JSONObject();
                                            jsonObject.putOpt("age", age);
                                            jsonObject.putOpt("real_currency_amount", money);
                                            jsonObject.putOpt("history_recharge ", 0);
                                            jsonObject.putOpt("reason", 0);
                                            LimitUtils.this.sendEventId(187, jsonObject.toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        return;
                                    }
                                }
                                LogUtil.d(TAG, "---canChargeMoney--- ");
                                // When the helper reports no period, the text takes it from the
                                // list, and the loop leaves the last entry's values. For example,
                                // a list of [30 days, 20000] makes the 8 to 15 text read 30 days
                                // and 200 yuan.
                                if (gameChargeLimitList.size() > 0 && periodDay == 0 && periodTotalLimit == 0) {
                                    for (ServerLimitData bean : gameChargeLimitList) {
                                        periodDay = bean.getStatPeriodDay();
                                        periodTotalLimit = bean.getTotalLimit();
                                    }
                                }

                                // Amounts are divided by 100 to show yuan, so a maxSingleAmount of
                                // 5000 shows as 50. Ages 0 to 7 that reach here with a configured
                                // list get the text that names the age.
                                if (age >= 8 && age < 16) {
                                    LimitUtils.this.startActivity(1002, singleAmount, tips_button_cancle, tips_name, tips_charge_title, String.format(tips_charge_content_16, maxSingleAmount / 100,
                                            periodDay, periodTotalLimit / 100), true, tips_button_confrim);
                                } else if (age >= 16 && age < 18) {
                                    LimitUtils.this.startActivity(1002, singleAmount, tips_button_cancle, tips_name, tips_charge_title, String.format(tips_charge_content_18, maxSingleAmount / 100, periodDay, periodTotalLimit / 100), true, tips_button_confrim);
                                } else {
                                    LimitUtils.this.startActivity(1002, singleAmount, tips_button_cancle, tips_name, tips_charge_title, String.format(tips_charge_content_7, age, maxSingleAmount / 100, periodDay, periodTotalLimit / 100), true, tips_button_confrim);
                                }

                                //上报游戏内充值限制事件的trigger
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.putOpt("age", age);
                                    jsonObject.putOpt("real_currency_amount", money);
                                    jsonObject.putOpt("history_recharge ", totalPay);
                                    jsonObject.putOpt("reason", periodDay);
                                    LimitUtils.this.sendEventId(187, jsonObject.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }) < 0;

                } else {
                    return true;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Starts a logged-in session: stores the user id, turns counting on and clears the helper
     * cache. It then asks Initialization for verification status and the full pay record. On
     * success the verification listener runs scheduleBehaviourTime and parseUsercenterJson.
     */
    public void checkIsVerify(String openid) {
        mOpenId = openid;
        shouldCountTime = true;
        VerifyLimitHelper.resetCache();
        Initialization.isRealNameVerification();
        Initialization.setIsVerificationResultListener(isVerificationResultListener);

        Initialization.setPayRecordListener(payRecordListener);
        Initialization.getPayRecord();
    }

    /**
     * Stores the caller's account kind, which isAllowRecharge and the verification success handler
     * read.
     */
    public void accountType(int accountType) {
        LogUtil.d(TAG, "accountType: " + accountType);
        this.accountType = accountType;
    }

    public int getAccountType() {
        return this.accountType;
    }

    /**
     * Handles the result of a verification started through Initialization. On success it updates
     * both time totals, may show a bind or success dialog, and reports event 190 with the age (7
     * when absent). It then forces verification_open and verified to true, so parseUsercenterJson
     * treats the user as verified.
     */
    private final VerificationResultListener verificationResultListener = new VerificationResultListener() {
        @Override
        public void onSuccess(String json) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                remainingTotalPing = jsonObject.optInt("remaining_second_1", 3600);
                remainingTotal = jsonObject.optInt("remaining_second_2", 3600);

                int verifyState = jsonObject.optInt("verify_state", -1);
                boolean visibility = jsonObject.optBoolean("not_user_center", false);

                String single = PlatformConfig.getInstance().get("single");
                String hideLogo = PlatformConfig.getInstance().get("hide_logo");
                // The bind prompt needs accountType 1, a platform config single value of "2", a
                // hide_logo value other than "1", a verifyState other than 1 and not_user_center
                // true. When the account or config test fails, the last two conditions alone show
                // the success dialog.
                if (accountType == 1 && single.equals("2") && !"1".equals(hideLogo) && (verifyState != 1) && visibility) {
                    LimitUtils.this.startActivity(-1, -1, tips_button_cancle, tips_button_bind, tips_bind_phone_title, tips_bind_phone, false, tips_name);
                } else {
                    if ((verifyState != 1) && visibility) {
                        LimitUtils.this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_name, tips_content_success, true, tips_button_entergame);
                    }
                }
                JSONObject ageObject = new JSONObject();
                ageObject.putOpt("age", jsonObject.optInt("age", 7));
                LimitUtils.this.sendEventId(190, ageObject.toString());

                jsonObject.put("verification_open", true);
                jsonObject.put("verified", true);
                parseUsercenterJson(jsonObject.toString());
                if (mVerificationResultCallBack != null) {
                    mVerificationResultCallBack.onSuccess(jsonObject.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFail(String content, int code) {
            // On failure the user goes back to visitor. The last notice is re-raised by its title:
            // a login title shows the verification prompt again, and a charge title sends code
            // 1003 to the LimitMoneyListener.
            LogUtil.d(TAG, "验证失败:  " + content + "  " + code);
            LimitUtils.this.setData(true, false);
            if (NewDialogUI.mTitle.equals(tips_login)) {
                LimitUtils.this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content, true, tips_name);
            } else if (NewDialogUI.mTitle.equals(tips_charge_title)) {
                LimitUtils.this.setLimitMoney(1003, 0);
            }

            if (mVerificationResultCallBack != null) {
                mVerificationResultCallBack.onFail(content, code);
            }

        }
    };

    /**
     * Replaces the local pay history with the server's full list. The store is cleared first, then
     * each pay_time and real_currency_amount pair is added. An exception stops the loop, so only
     * the records added before it are kept.
     */
    private final PayRecordListener payRecordListener = new PayRecordListener() {
        @Override
        public void get(String result) {
            try {
                LogUtil.i(TAG, "get pay re:" + result);
                //拉取全量充值记录，先删后添加
                HistoryQueryHelper.clearPayRecord();

                JSONObject jsonObject = new JSONObject(result);
                JSONArray item_arr = jsonObject.getJSONArray("data");
                for (int i = 0; i < item_arr.length(); i++) {
                    JSONObject item_obj = item_arr.getJSONObject(i);
                    long payTime = item_obj.getLong("pay_time");
                    int money = item_obj.getInt("real_currency_amount");
                    HistoryQueryHelper.addPayRecord(payTime, money);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "parse json error:" + e);
            }
        }
    };

    private final IsVerificationResultListener isVerificationResultListener = new IsVerificationResultListener() {
        @Override
        public void onSuccess(String json) {
            // Main handler for the login status. It reads the report interval, the report switch
            // and both time totals, and starts the behaviour timer when actionReport is 2. It
            // hands the raw JSON to parseUsercenterJson even when the fields above failed to
            // parse.
            try {
                JSONObject jsonObject = new JSONObject(json);
                pingInterval = jsonObject.optInt("ping_interval", 60);
                actionReport = jsonObject.optInt("action_report", 2);
                remainingTotalPing = jsonObject.optInt("remaining_second_1", 3600);
                remainingTotal = jsonObject.optInt("remaining_second_2", 3600);
                //服务端控制本地是否需要向服务端上报游戏时长行为，1不需要，2需要
                if (actionReport == 2) {
                    //定时上报给服务端刷新用户的使用时长
                    LimitUtils.this.scheduleBehaviourTime();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            parseUsercenterJson(json);
        }

        @Override
        public void onFail(String s, int code) {
            LogUtil.d(TAG, "onFail: " + s + " " + code);
        }
    };

    /**
     * Makes loaderIsVerifyListener fire only once per login; onLogout resets it.
     */
    private boolean isFirstLoad = false;

    /**
     * Central state update from a server result. It restarts session counting at zero, clears both
     * has-game-time markers and stores the fields found under a code key. It then sets the
     * visitor/adult flags, the rest window, maxSingleAmount and both limit lists, clears the
     * helper cache and loads history for those lists. The limit lists are rebuilt as new
     * ArrayLists each time, never edited in place.
     */
    private void parseUsercenterJson(String json) {
        LogUtil.d(TAG, "实名验证成功:  " + json);

        this.setShouldCountTime(true);

        //最近刷新的到计时重置为0
        appStartRemaingTime = 0;
        // The markers are cleared before parsing, so a new server result lifts any earlier block.
        getSP().edit().
                putBoolean("visitorHasGameTime", false).
                putBoolean("childHasGameTime", false).
                apply();
        try {
            SharedPreferences sp = this.getSP();
            SharedPreferences.Editor edit = sp.edit();
            JSONObject jsonObject = new JSONObject(json);
            boolean verify = false;
            int verifyState = -1;
            boolean verificationOpen = false;
            boolean limitOpen = false;
            // Without a code key none of these fields are read and verify stays false, so the user
            // is treated as a visitor. The stored preferences then keep their old values, apart
            // from the cleared markers.
            if (jsonObject.has("code")) {
                jsonObject.getInt("code");
                verify = jsonObject.optBoolean("verified", false);
                edit.putBoolean("verify", verify);
                verificationOpen = jsonObject.optBoolean("verification_open", false);
                edit.putBoolean("verificationOpen", verificationOpen);
                limitOpen = jsonObject.optBoolean("limit_open", false);
                edit.putBoolean("limitOpen", limitOpen);
                verifyState = jsonObject.optInt("verify_state", -1);
                edit.putInt("verifyState", verifyState);
                mAge = jsonObject.optInt("age", 0);
                edit.putInt("age", mAge);
            }
            if (verify) {
                if (mAge >= 18) {
                    setData(false, true);
                } else {
                    if (mAge < 18) {
                        setData(false, false);
                    }
                }

                edit.putBoolean("visitorHasGameTime", false);
                String hideLogo = PlatformConfig.getInstance().get("hide_logo");
                int int_startCount = getSP().getInt("startTimes", 0);
                // The toast shows only on the first recorded launch, with verification on,
                // hide_logo not "1" and verifyState not 1.
                if (int_startCount == 1 && verificationOpen && (!"1".equals(hideLogo)) && verifyState != 1) {
                    Toast.makeText(mActivity, toast_already_verify, Toast.LENGTH_LONG).show();
                }
            } else {
                setData(true, false);
            }
            edit.apply();
            LogUtil.d(TAG, "后台是否实名 " + verify);

            // The window strings must be HH:mm:ss; parseHourMinuteToSecond returns -1 for any
            // other shape. A value of 0 (midnight) also fails the > 0 test, so the previous window
            // is kept.
            JSONObject object = jsonObject.optJSONObject("underage_service_time");
            if (object != null) {
                String startTime = object.optString("start_time", "");
                int startTimeSec = parseHourMinuteToSecond(startTime);
                String endTime = object.optString("end_time", "");
                int endTimeSec = parseHourMinuteToSecond(endTime);
                if (startTimeSec > 0 && endTimeSec > 0) {
                    this.underageStartTimeSec = startTimeSec;
                    this.underageEndTimeSec = endTimeSec;
                }

            }

            // The server value is in yuan and is stored in hundredths, so 50 becomes 5000. Without
            // it, ages 8 to 15 get 5000 and ages 16 to 17 get 10000. Other ages keep the earlier
            // value, which starts at -1.
            int max_amount_single = jsonObject.optInt("max_amount_single", -1);
            if (max_amount_single != -1) {
                maxSingleAmount = max_amount_single * 100;
            } else if (mAge >= 8 && mAge < 16) {
                maxSingleAmount = child8_16Money_single;
            } else if (mAge >= 16 && mAge < 18) {
                maxSingleAmount = child16_18Money_single;
            }

            if (verify) {
                int type = jsonObject.optInt("day_type", 1);
                // day_type 2 marks a holiday. Holiday rules ignore any server array and build a
                // single entry over childDay days.
                boolean isLimitChildTime = type == 2;
                //holiday_limit_minute返回分钟时间
                int holiday_limit_minute = jsonObject.optInt("holiday_limit_minute", -1);

                //决定是否为假期
                if (isLimitChildTime) {
                    gameTimeLimitList = new ArrayList<>();
                    // For example, holiday_limit_minute 120 gives 7200 seconds. When it is absent
                    // or 0, holidayTime is used: 180*60 = 10800.
                    if (holiday_limit_minute > 0) {
                        int seconds = holiday_limit_minute * 60;
                        VerifyLimitHelper.todayIsHoliday(seconds);
                        ServerLimitData data = new ServerLimitData();
                        data.setStatPeriodDay(childDay);
                        data.setTotalLimit(seconds);
                        gameTimeLimitList.add(data);
                    } else {
                        //默认的节假日时长
                        VerifyLimitHelper.todayIsHoliday(holidayTime * 60);
                        ServerLimitData data = new ServerLimitData();
                        data.setStatPeriodDay(childDay);
                        data.setTotalLimit(holidayTime * 60);
                        gameTimeLimitList.add(data);
                    }
                } else {
                    //平日
                    VerifyLimitHelper.todayNotHoliday();
                    JSONArray total_minute_array = jsonObject.optJSONArray("total_minute_limit_array");
                    gameTimeLimitList = new ArrayList<>();
                    // Entries with a negative or missing period or total are skipped. Totals are
                    // stored in seconds, so 90 minutes becomes 5400.
                    if (total_minute_array != null && total_minute_array.length() > 0) {
                        LogUtil.d(TAG, "---已实名后台有配置走了后台未成年配置 ---");
                        for (int i = 0; i < total_minute_array.length(); i++) {
                            JSONObject item_obj = total_minute_array.getJSONObject(i);
                            int statPeriodDay = item_obj.optInt("stat_period_day", -1);
                            int totalMinuteLimit = item_obj.optInt("total_minute_limit", -1); //周期内游戏总时长(分钟)
                            if (statPeriodDay >= 0 && totalMinuteLimit >= 0) {
                                ServerLimitData data = new ServerLimitData();
                                data.setStatPeriodDay(statPeriodDay);
                                data.setTotalLimit(totalMinuteLimit * 60);
                                gameTimeLimitList.add(data);
                            }
                        }
                    } else {
                        //已实名后台配置没配置
                        if (mAge < 18) {
                            LogUtil.d(TAG, "---已实名后台没配置走了本地未成年默认值--- ");
                            ServerLimitData data = new ServerLimitData();
                            data.setStatPeriodDay(childDay);
                            data.setTotalLimit(childTime * 60);
                            gameTimeLimitList.add(data);
                        }
                    }
                }
            } else {
                // Visitors use the server array when present; otherwise they get the default of
                // 3600 seconds over day (15) days.
                JSONArray total_minute_array_visitors = jsonObject.optJSONArray("total_minute_limit_array");
                gameTimeLimitList = new ArrayList<>();
                if (total_minute_array_visitors != null && total_minute_array_visitors.length() > 0) {
                    LogUtil.d(TAG, "---未实名后台有配置走了后台配置游客默认值--- ");
                    for (int i = 0; i < total_minute_array_visitors.length(); i++) {
                        JSONObject item_obj = total_minute_array_visitors.getJSONObject(i);
                        int statPeriodDay = item_obj.optInt("stat_period_day", -1);
                        int totalMinuteLimit = item_obj.optInt("total_minute_limit", -1); //周期内游戏总时长(分钟)
                        if (statPeriodDay >= 0 && totalMinuteLimit >= 0) {
                            ServerLimitData data = new ServerLimitData();
                            data.setStatPeriodDay(statPeriodDay);
                            data.setTotalLimit(totalMinuteLimit * 60);
                            gameTimeLimitList.add(data);
                        }
                    }
                } else {
                    LogUtil.d(TAG, "---未实名后台没配置走了本地游客默认值--- ");
                    ServerLimitData data = new ServerLimitData();
                    data.setStatPeriodDay(day);
                    data.setTotalLimit(visitorTime * 60);
                    gameTimeLimitList.add(data);
                }
            }

            // Charge entries come from the server whether or not the user is verified, stored in
            // hundredths, so 100 yuan becomes 10000. Otherwise only ages 8 to 17 get a default
            // entry. Other ages end with an empty list, which isAllowRecharge treats as no
            // charging for ages under 8.
            JSONArray total_amount_limit_array = jsonObject.optJSONArray("total_amount_limit_array");
            gameChargeLimitList = new ArrayList<>();
            if (total_amount_limit_array != null && total_amount_limit_array.length() > 0) {
                LogUtil.d(TAG, "---已实名未成年人走了后台配置充值限制--- ");
                for (int i = 0; i < total_amount_limit_array.length(); i++) {
                    JSONObject item_obj = total_amount_limit_array.getJSONObject(i);
                    int statPeriodDay = item_obj.optInt("stat_period_day", -1);
                    int totalAmountLimit = item_obj.optInt("total_amount_limit", -1); //周期内充值总额(元)
                    if (statPeriodDay >= 0 && totalAmountLimit >= 0) {
                        ServerLimitData data = new ServerLimitData();
                        data.setStatPeriodDay(statPeriodDay);
                        data.setTotalLimit(totalAmountLimit * 100);
                        gameChargeLimitList.add(data);
                    }
                }
            } else {
                LogUtil.d(TAG, "---未实名或者已实名未成年人走了本地默认充值限制--- ");
                if (mAge >= 8 && mAge < 16) {
                    ServerLimitData data = new ServerLimitData();
                    data.setStatPeriodDay(child_month);
                    data.setTotalLimit(child8_16Money_month);
                    gameChargeLimitList.add(data);
                } else if (mAge >= 16 && mAge < 18) {
                    ServerLimitData data = new ServerLimitData();
                    data.setStatPeriodDay(child_month);
                    data.setTotalLimit(child16_18Money_month);
                    gameChargeLimitList.add(data);
                }
            }

            // Fires once per login with the switch state and the verify flag, and only if a
            // listener is set when the first result arrives.
            if (loaderIsVerifyListener != null) {
                if (!isFirstLoad) {
                    isFirstLoad = true;
                    loaderIsVerifyListener.onLoaderSuccess(verificationOpen, verify);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the lists are rebuilt, even when parsing failed, so the history queries use
        // the newest lists and the current user id.
        VerifyLimitHelper.resetCache();

        //读取历史游戏时间和充值数据
        HistoryQueryHelper.queryDBDaysGameTime(gameTimeLimitList, mOpenId);
        HistoryQueryHelper.queryDBDaysMoney(gameChargeLimitList, mOpenId);
    }

    /**
     * 时分秒 变成秒
     *
     * @param time
     * @return 秒
     */
    private int parseHourMinuteToSecond(String time) {
        // Needs exactly three colon-separated parts. "08:00:00" gives 28800 and "22:00:00" gives
        // 79200, while "08:00" or a non-numeric part gives -1.
        String[] inputs = time.split(":");
        if (inputs.length != 3) {
            return -1;
        }
        try {
            int hour = Integer.parseInt(inputs[0]);
            int minute = Integer.parseInt(inputs[1]);
            int second = Integer.parseInt(inputs[2]);
            return hour * 3600 + minute * 60 + second;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }


    public ChannelVerifyInterface getChannelVerifyInterface() {
        return channelVerifyInterface;
    }

    public void setChannelVerifyInterface(ChannelVerifyInterface channelVerifyInterface) {
        this.channelVerifyInterface = channelVerifyInterface;
    }


    /**
     * Marks the user verified locally with the given age, then tells the server through
     * Initialization; the two excluded channel names return at once. On success it reports event
     * 190 and runs parseUsercenterJson with verification_open, verified and this age forced. It
     * then informs the channel callback.
     */
    public void saveVeriftStateAndAge(final int age) {
        LogUtil.d(TAG, "saveVeriftStateAndAge: " + age);

        if (mChannelName.equals("huawei") || mChannelName.equals("huaweisingle")) {
            return;
        }
        if (age >= 18) {
            setData(false, true);
        } else {
            setData(false, false);
        }
        SharedPreferences sp = this.getSP();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("age", age);
        edit.putBoolean("verify", true);
        edit.apply();

        Initialization.thirdVerificationInfo(age);
        Initialization.setThirdVerificationResultListener(new ThirdVerificationResultListener() {
            @Override
            public void onSuccess(String json) {
                LogUtil.d(TAG, "setThirdVerificationResultListener: ");
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("age", age);
                    LimitUtils.this.sendEventId(190, jsonObject.toString());

                    jsonObject = new JSONObject(json);
                    jsonObject.put("verification_open", true);
                    jsonObject.put("verified", true);
                    jsonObject.put("age", age);
                    LimitUtils.this.parseUsercenterJson(jsonObject.toString());

                    if (mChannnelVerificationCallBack != null) {
                        mChannnelVerificationCallBack.onSuccess(jsonObject.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFail(String s, int code) {
                LogUtil.d(TAG, "setThirdVerificationResultListener--onFail: " + s + "--code:" + code);
                if (mChannnelVerificationCallBack != null) {
                    mChannnelVerificationCallBack.onFail(s, code);
                }
            }
        });
    }

    /**
     * 通过 pi 进行第三方实名
     *
     * @param pi 用户身份 id
     */
    public void saveVeriftStateAndPi(final String pi) {
        // Sends the identity value to the server instead of an age; on success the age comes from
        // the server JSON. The handler runs parseUsercenterJson and the channel callback, then
        // reports event 190 with that age (19 when absent).
        LogUtil.d(TAG, "saveVeriftStateAndPi: " + pi);

        if (mChannelName.equals("huawei") || mChannelName.equals("huaweisingle")) {
            return;
        }

        Initialization.thirdVerificationPi(pi);
        Initialization.setThirdVerificationResultListener(new ThirdVerificationResultListener() {
            @Override
            public void onSuccess(String json) {
                LogUtil.d(TAG, "setThirdVerificationResultListener: ");
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    jsonObject.put("verification_open", true);
                    jsonObject.put("verified", true);
                    LimitUtils.this.parseUsercenterJson(jsonObject.toString());

                    if (mChannnelVerificationCallBack != null) {
                        mChannnelVerificationCallBack.onSuccess(jsonObject.toString());
                    }

                    JSONObject ageObject = new JSONObject();
                    ageObject.putOpt("age", jsonObject.optInt("age", 19));
                    LimitUtils.this.sendEventId(190, ageObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFail(String s, int code) {
                LogUtil.d(TAG, "setThirdVerificationResultListener--onFail: " + s + "--code:" + code);
                if (mChannnelVerificationCallBack != null) {
                    mChannnelVerificationCallBack.onFail(s, code);
                }
            }
        });
    }

    /**
     * 清空实名状态和年龄
     */
    public void cleanVeriftStateAndAge() {
        // Resets the user to visitor locally, with age 0 and verify false. The time and charge
        // lists stay as they are until the next server result.
        LogUtil.d(TAG, "cleanVeriftStateAndAge: ");
        setData(true, false);
        SharedPreferences sp = this.getSP();
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("age", 0);
        edit.putBoolean("verify", false);
        edit.apply();
    }

    /**
     * Re-shows the last notice by its title, making the same choice as the verification failure
     * handler.
     */
    public void showAgainTipsActivity() {
        if (NewDialogUI.mTitle.equals(tips_login)) {
            LimitUtils.this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content, true, tips_name);
        } else if (NewDialogUI.mTitle.equals(tips_charge_title)) {
            LimitUtils.this.setLimitMoney(1003, 0);
        }
    }

    /**
     * Starts a new measured span and resumes counting.
     */
    public void onResume() {
        this.startTime = System.currentTimeMillis();
        this.setShouldCountTime(true);
    }

    /**
     * Stops counting first, so the schedulers stop at once, then records the span with isResume 1.
     * Nothing is recorded when counting was already off, when verification is off, or when limits
     * are off for a verified user.
     */
    public void onPause() {
        if (!this.shouldCountTime) {
            return;
        }
        this.setShouldCountTime(false);
        if (!this.isVerificationOpen()) {
            return;
        }
        boolean verify = getSP().getBoolean("verify", false);
        if ((isVerificationOpen() && !isLimitOpen() && verify)) {
            return;
        }
        this.onGameTimeEnd(1);
    }

    /**
     * Lets the host set both switches directly. The next parseUsercenterJson with a code key
     * overwrites them.
     */
    public void setIsVerificationOpen(boolean verificationOpen, boolean limitOpen) {
        SharedPreferences sp = this.getSP();
        sp.edit().putBoolean("verificationOpen", verificationOpen).putBoolean("limitOpen", limitOpen).apply();
    }

    private boolean isVerificationOpen() {
        // The stored switches default to false, so before any server result or
        // setIsVerificationOpen call every check treats verification as off.
        return getSP().getBoolean("verificationOpen", false);
    }

    private boolean isLimitOpen() {
        return getSP().getBoolean("limitOpen", false);
    }

    private boolean isVerify() {
        return getSP().getBoolean("verify", false);
    }

    private boolean isGotoChannelVerify() {
        // Reads the flag that init wrote from channelList.
        boolean isChannelVerfy = getInstance().getSP().getBoolean("isChannelVerfy", false);
        LogUtil.e(TAG, "是否走渠道实名 " + isChannelVerfy);
        return isChannelVerfy;
    }

    private void showVerifyView() {
        // Reports event 189 with reason 0 first. Listed channels are then routed to the channel
        // interface and all others to the verification screen; a listed channel with no interface
        // set only logs.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("reason", 0);
            this.sendEventId(189, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isGotoChannelVerify()) {
            ChannelVerifyInterface inface = getInstance().getChannelVerifyInterface();
            if (inface != null) {
                inface.channelVerify();
            } else {
                LogUtil.e(TAG, "请设置回调 showVerifyView setChannelVerifyInterface");
            }
        } else {
            getInstance().showBradedexIDCardView();
        }
    }

    public void setLoaderListener(LoaderIsVerifyListener loaderListener) {
        this.loaderIsVerifyListener = loaderListener;
    }

    public void setLimitMoneyListener(LimitMoneyListener listener) {
        this.limitMoneyListener = listener;
    }

    public void setLimitMoney(int code, int canChargeMoney) {
        LogUtil.d(TAG, "setLimitMoney");
        // Does nothing when no listener is set. Otherwise it passes a JSON object with code and
        // canChargeMoney, with -1 as the first argument.
        if (limitMoneyListener == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("code", code);
            jsonObject.putOpt("canChargeMoney", canChargeMoney);
            limitMoneyListener.limitMoney(-1, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setShouldCountTime(boolean should) {
        this.shouldCountTime = should;
    }

    public void onLogout() {
        // Clearing the user id stops both schedulers from counting. This also re-arms the one-time
        // loader callback and resets the session counter; the stored flags and lists are left
        // unchanged.
        mOpenId = null;
        isFirstLoad = false;
        appStartRemaingTime = 0;
    }

    private void sendEventId(int id) {
        // Both overloads only log and forward to Initialization.customizeEvent.
        LogUtil.e(TAG, "sendEventId:" + id);
        Initialization.customizeEvent(id);
    }

    private void sendEventId(int id, String value) {
        LogUtil.e(TAG, "sendEventId:" + id);
        Initialization.customizeEvent(id, value);
    }

    public void setVerificationResultCallBack(VerificationResultCallBack callBack) {
        this.mVerificationResultCallBack = callBack;
    }

    public void setChannnelVerificationCallBack(ChannnelVerificationCallBack callBack) {
        this.mChannnelVerificationCallBack = callBack;
    }

    public void getVerificationInfo(final IsVerificationCallBack isVerificationCallBack) {
        // Forwards the request to Initialization and passes success and failure to the caller's
        // callback unchanged. No local state is updated.
        Initialization.getVerificationInfo(new IsVerificationResultListener() {
            @Override
            public void onSuccess(String s) {
                LogUtil.d(TAG, "LimitUtils--getVerificationInfo:");
                isVerificationCallBack.onSuccess(s);
            }

            @Override
            public void onFail(String s, int code) {
                LogUtil.d(TAG, "LimitUtils--getVerificationInfo--onFail:" + s + "--code:" + code);
                isVerificationCallBack.onFail(s, code);
            }
        });
    }

    public void startUserCenter() {
        LogUtil.d(TAG, "LimitUtils--startUserCenter-");
        Initialization.startUserCenter();
    }

    public void setRemainingTimeCallback(RemainingTimeCallback callback) {
        this.mRemainingTimeCallback = callback;
    }

    public void showRemainTimeView(int remainTime) {
        // Shows the remaining-minutes notice. Unverified users get the visitor text in every mode.
        // The colour span covers characters 8 to 15 of the visitor text, or 6 to 13 of the
        // verified text.
        if (!isVerificationOpen()) {
            return;
        }
        if ((isVerificationOpen() && !isLimitOpen()) && !isVerify()) {
            String tips = String.format(tips_remain_time_visitor, remainTime);
            SpannableString msp = new SpannableString(tips);
            msp.setSpan(new ForegroundColorSpan(Color.RED), 8, 16, Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
            this.startActivity(-1, -1, tips_botton_wait, tips_name, tips_bind_phone_title, msp.toString(), false, tips_name);
            return;
        }
        if (isVerify()) {
            String tips = String.format(tips_remain_time_verify, remainTime);
            SpannableString msp = new SpannableString(tips);
            msp.setSpan(new ForegroundColorSpan(Color.RED), 6, 14, Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
            this.startActivity(-1, -1, tips_botton_wait, tips_name, tips_bind_phone_title, msp, true, tips_button_confrim);
            return;
        }
        String tips = String.format(tips_remain_time_visitor, remainTime);
        SpannableString msp = new SpannableString(tips);
        msp.setSpan(new ForegroundColorSpan(Color.RED), 8, 16, Spannable
                .SPAN_INCLUSIVE_EXCLUSIVE);
        this.startActivity(-1, -1, tips_botton_wait, tips_name, tips_bind_phone_title, msp, false, tips_name);

    }

    public void startVerifyIDCardView() {
        // Same routing as showVerifyView, without the event, and only when verification is on.
        if (!isVerificationOpen()) {
            return;
        }
        if (isGotoChannelVerify()) {
            ChannelVerifyInterface inface = getInstance().getChannelVerifyInterface();
            if (inface != null) {
                inface.channelVerify();
            } else {
                LogUtil.e(TAG, "请设置回调 setChannelVerifyInterface");
            }
        } else {
            getInstance().showBradedexIDCardView();
        }

    }

    private void againLoadRealMsg(final LoadRealMsgListener loadRealMsgListener) {
        // Refreshes the stored verification fields from a new server call without touching time
        // counting, the lists or the markers. The listener gets onLoadSuccess on success, on a
        // parse error and on failure alike.
        Initialization.isRealNameVerification();
        Initialization.setIsVerificationResultListener(new IsVerificationResultListener() {
            @Override
            public void onSuccess(String json) {
                LogUtil.d(TAG, "againLoadRealMsg--onSuccess");
                try {
                    SharedPreferences sp = LimitUtils.this.getSP();
                    SharedPreferences.Editor edit = sp.edit();
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.has("code")) {
                        jsonObject.getInt("code");
                        edit.putBoolean("verify", jsonObject.optBoolean("verified", false));
                        edit.putBoolean("verificationOpen", jsonObject.optBoolean("verification_open", false));
                        edit.putBoolean("limitOpen", jsonObject.optBoolean("limit_open", false));
                        mAge = jsonObject.optInt("age", 0);
                        edit.putInt("age", mAge);
                        edit.putInt("verifyState", jsonObject.optInt("verify_state", -1));
                        edit.apply();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "againLoadRealMsg--exception:" + e.getMessage());
                }
                if (loadRealMsgListener != null) {
                    loadRealMsgListener.onLoadSuccess();
                }
            }

            @Override
            public void onFail(String content, int errorCode) {
                LogUtil.e(TAG, "againLoadRealMsg--onFail:" + errorCode + "//" + content);
                if (loadRealMsgListener != null) {
                    loadRealMsgListener.onLoadSuccess();
                }
            }
        });
    }


    /**
     * 判断游戏时长是否已达到未成年上限，达到时弹窗并返回true
     *
     * @param remainTime
     * @return
     */
    public boolean setHuaweiDuration(int remainTime) {
        //转换成秒
        int chidTime = (VerifyLimitHelper.isHoliday ? holidayTime : childTime) * 60;
        LogUtil.d(TAG, "华为时长：" + remainTime + "---未成年总时长:" + chidTime);
        boolean isRestRestrict;
        // remainTime is compared in seconds with 5400 (90 minutes) on normal days, or 10800 (180
        // minutes) when VerifyLimitHelper.isHoliday is set. For example, 5400 on a normal day is
        // not below 5400, so the finish dialog appears, event 188 goes out with age 17 and
        // counting stops.
        if (remainTime < chidTime) {
            isRestRestrict = false;
        } else {
            isRestRestrict = true;
            this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content_finishgame, true, tips_button_tomorrow);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("age", 17);
                jsonObject.putOpt("session_duration", remainTime);
                jsonObject.putOpt("reason", 1);
                this.sendEventId(188, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setShouldCountTime(false);
        }
        return isRestRestrict;
    }


    public void visitorTimeEnd() {
        //弹窗游客
        this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content_huawei, true, tips_button_tomorrow);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("reason", 0);
            this.sendEventId(189, jsonObject.toString());

            JSONObject od_object = new JSONObject();
            od_object.putOpt("age", 0);
            od_object.putOpt("session_duration", visitorTime * 60);
            od_object.putOpt("reason", day);
            this.sendEventId(188, od_object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setShouldCountTime(false);
    }

    /**
     * 华为渠道适配配置开关
     *
     * @param remainTime
     * @return
     */
    public boolean setHuaweiDurationConfig(int remainTime) {
        // Returns false only when both switches are off. With either one on, it runs the same
        // check as setHuaweiDuration.
        if (!isVerificationOpen() && !isLimitOpen()) {
            return false;
        }
        //转换成秒
        int chidTime = (VerifyLimitHelper.isHoliday ? holidayTime : childTime) * 60;
        LogUtil.d(TAG, "华为时长：" + remainTime + "---未成年总时长:" + chidTime);
        boolean isRestRestrict;
        if (remainTime < chidTime) {
            isRestRestrict = false;
        } else {
            isRestRestrict = true;
            this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content_finishgame, true, tips_button_tomorrow);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("age", 17);
                jsonObject.putOpt("session_duration", remainTime);
                jsonObject.putOpt("reason", 1);
                this.sendEventId(188, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setShouldCountTime(false);
        }
        return isRestRestrict;
    }


    public void visitorTimeEndConfig() {
        // Same as visitorTimeEnd, but skipped when both switches are off.
        if (!isVerificationOpen() && !isLimitOpen()) {
            return;
        }
        //弹窗游客
        this.startActivity(-1, -1, tips_button_cancle, tips_name, tips_login, tips_login_content_huawei, true, tips_button_tomorrow);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("reason", 0);
            this.sendEventId(189, jsonObject.toString());

            JSONObject od_object = new JSONObject();
            od_object.putOpt("age", 0);
            od_object.putOpt("session_duration", visitorTime * 60);
            od_object.putOpt("reason", day);
            this.sendEventId(188, od_object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setShouldCountTime(false);
    }


    /**
     * The host implements this to run channel-side verification. showVerifyView and
     * startVerifyIDCardView call it for the channels in channelList.
     */
    public interface ChannelVerifyInterface {
        void channelVerify();
    }
}
