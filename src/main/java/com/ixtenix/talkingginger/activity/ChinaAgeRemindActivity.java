/*
 * Shows an age-suitability notice, with a title built from the app name and a body rendered from a
 * fixed HTML string. The screen closes when the close button is tapped or when event -499 arrives
 * on the shared EventBus. The listener is added in onCreate and removed in onDestroy, so the bus
 * holds this activity only while it is alive.
 */
package com.ixtenix.talkingginger.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;

public class ChinaAgeRemindActivity extends Activity implements View.OnClickListener, EventListener {

    /**
     * Line breaks on screen come from the <br /> tags; Html.fromHtml treats the \n characters as
     * ordinary whitespace.
     */
    private static final String TEXT = "<p style=\"text-align: left;\">" +
            "<br />1.本游戏是一款玩法简单的休闲养成类游戏，更适用于年满8周岁及以上的用户，建议未成年人在家长监护下使用游戏产品，并鼓励家长根据未成年人的实际情况管理其游戏行为。\n" +
            "<br />2.本游戏中有用户实名认证系统，认证为未成年人的用户将接受以下管理：游戏中部分道具需要付费。未满8周岁的用户无法访问付费功能；8周岁以上未满16周岁的未成年人用户，单次充值金额不得超过50元人民币，每月充值金额累计不得超过200元人民币；16周岁以上的未成年人用户，单次充值金额不得超过100元人民币，每月充值金额累计不得超过400元人民币。" +
            "未实名账号游戏体验时长累计不能超过1小时。未成年人用户每日22点到次日8点不得使用，法定节假日每天不得使用超过3小时，其他时间每天不得使用超过1.5小时。\n" +
            "<br />3.金杰猫将会在屏幕对面等待着你，各种互动将给你带来意想不到的乐趣。\n" +
            "<br />4.在游戏中，玩家与金杰猫互动会让他做出有趣的反应，带给玩家愉悦的体验。</p>\n";

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loading_sreen_age_remind);

        TextView textView= (TextView) findViewById(R.id.agetext);
        TextView titleTextView= (TextView) findViewById(R.id.title_text);

        titleTextView.setText("《"+getResources().getString(org.litepal.R.string.app_name) + "》适龄提示");
        textView.setText(Html.fromHtml(TEXT));
        ImageView close=(ImageView)findViewById(R.id.close_btn);

        close.setOnClickListener(this);
        // -499: event that closes this screen
        EventBus.getInstance().addListener(-499, this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Uses the same id as onCreate; without this call the bus would keep a reference to a
        // destroyed activity and keep calling it.
        EventBus.getInstance().removeListener(-499, this);
        super.onDestroy();
    }

    @Override
    public void onEvent(int eventId, Object parameters) {
        Log.d("ChinaAgeRemindActivity","ChinaAgeRemindActivity:" + eventId);
        // Any other event id that reaches this listener is only logged.
        if(eventId==-499){
            finish();
        }
    }
}
