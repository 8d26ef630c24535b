/*
 * Builds a modal dialog entirely in code: a 300 dp white column with a bold title, a message, and
 * either a pair of buttons or one single button, all hidden until setSingerOrDouble picks which to
 * show. Callers chain setTitle, setContent and setSingerOrDouble after construction, since the
 * views exist from the constructor on. onClick routes clicks by view id. It either dismisses,
 * hands off to real-name verification through LimitUtils (a channel callback or the ID-card view,
 * chosen by a stored flag), or, for one label, ends the activity and the process.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomDialog extends Dialog implements View.OnClickListener{
    private Button btn1, btn2;
    private Button btn3;
    private RelativeLayout rlBottom;
    private TextView tvTitle, tvContent;
    private Context mContext;
    private FrameLayout mFlParentView;
    public static String TAG = "LIBADS_LimitUtils_Tips";
    /**
     * Static, so it holds the title last set on any instance, not a per-dialog value.
     */
    public static String mTitle = "";


    /**
     * These values serve as the buttons' view ids, as the anchor for placing the confirm button to
     * the right of cancel, and as the keys onClick switches on.
     */
    interface IdsCons {
        int cancel = 1;
        int confirm = 2;
        int single = 3;
    }

    public CustomDialog setTitle(String title) {
        this.mTitle = title;
        tvTitle.setText(title);
        return this;
    }

    public CustomDialog setContent(String content) {
        tvContent.setText(content);
        return this;
    }

    /**
     * With singer true only btn3 shows, labeled with singerContent, and that label later decides
     * what onClick does. With false only the cancel/confirm pair shows and singerContent is
     * ignored.
     */
    public CustomDialog setSingerOrDouble(String singerContent, boolean singer) {

        if (singer) {
            btn3.setText(singerContent);
            btn3.setVisibility(View.VISIBLE);
            rlBottom.setVisibility(View.GONE);
        } else {
            rlBottom.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        // The window attributes are read and written back unchanged before the rounded white
        // background (30 px radius) replaces the default window frame.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new CircleDrawable(Color.WHITE, 30));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Applied on every start so the dialog window runs immersive, hiding the status and
        // navigation bars, with the sticky flag letting swiped-in bars hide again.
        Window window = this.getWindow();
        final WindowManager.LayoutParams windowLayoutParams = window.getAttributes();

        windowLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        window.setAttributes(windowLayoutParams);

    }


    public CustomDialog(Context context) {
        // Theme id 0 lets Dialog use the context's default dialog theme.
        this(context, 0);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        // The whole view tree is built here, before onCreate, so the setter methods can be called
        // right after construction.
        initView();
    }

    private void initView() {

        mFlParentView = new FrameLayout(mContext);
        LayoutParams flParentParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        mFlParentView.setLayoutParams(flParentParams);


        LinearLayout llParent = new LinearLayout(mContext);
        // Fixed 300 dp width, centered horizontally inside the full-size frame; height follows the
        // content.
        FrameLayout.LayoutParams llParentParams = new FrameLayout.LayoutParams(
                toPixels(300),
                LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL);
        llParent.setOrientation(LinearLayout.VERTICAL);
        llParent.setPadding(0, toPixels(15), 0, toPixels(35));
        llParent.setBackgroundColor(Color.WHITE);
        llParent.setLayoutParams(llParentParams);

        tvTitle = new TextView(mContext);
        LinearLayout.LayoutParams LayoutParams1 = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        LayoutParams1.gravity = Gravity.CENTER_HORIZONTAL;
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tvTitle.setTextSize(18.0f);
        tvTitle.setLayoutParams(LayoutParams1);
        llParent.addView(tvTitle);

        tvContent = new TextView(mContext);
        LinearLayout.LayoutParams contentLayoutparam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        contentLayoutparam.gravity = Gravity.CENTER_HORIZONTAL;
        contentLayoutparam.topMargin = toPixels(20);
        contentLayoutparam.leftMargin = toPixels(20);
        contentLayoutparam.rightMargin = toPixels(20);
        tvContent.setTextColor(Color.BLACK);
        tvContent.setTextSize(16.0f);
        tvContent.setLayoutParams(contentLayoutparam);
        llParent.addView(tvContent);

        RelativeLayout rlParent = new RelativeLayout(mContext);
        rlParent.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        rlBottom = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams rlbotmLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        rlbotmLayoutParams.topMargin = toPixels(50);
        rlbotmLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlBottom.setLayoutParams(rlbotmLayoutParams);
        btn1 = new Button(mContext);

        RelativeLayout.LayoutParams btn1Params = new RelativeLayout.LayoutParams(
                toPixels(110),
                toPixels(40));
        btn1Params.rightMargin = toPixels(10);

        btn1.setLayoutParams(btn1Params);
        btn1.setId(IdsCons.cancel);
        btn1.setBackgroundResource(R.drawable.child_selector_cancel);
        btn1.setTextColor(Color.BLACK);
        btn1.setText("不了");
        btn1.setOnClickListener(this);
        rlBottom.addView(btn1);

        btn2 = new Button(mContext);
        RelativeLayout.LayoutParams btn3Params = new RelativeLayout.LayoutParams(
                toPixels(110),
                toPixels(40));
        btn3Params.leftMargin = toPixels(10);
        // Depends on btn1 already carrying the cancel id; otherwise confirm would not be placed
        // beside it.
        btn3Params.addRule(RelativeLayout.RIGHT_OF, IdsCons.cancel);
        btn2.setLayoutParams(btn3Params);
        btn2.setId(IdsCons.confirm);
        btn2.setBackgroundResource(R.drawable.child_selector_verfy);
        btn2.setTextColor(Color.BLACK);
        btn2.setText("实名认证");
        btn2.setOnClickListener(this);


        rlBottom.addView(btn2);
        // The pair and btn3 both start GONE, so until setSingerOrDouble runs the dialog shows no
        // button.
        rlBottom.setVisibility(View.GONE);
        rlParent.addView(rlBottom);

        btn3 = new Button(mContext);
        RelativeLayout.LayoutParams singleBtnParams = new RelativeLayout.LayoutParams(
                toPixels(130),
                toPixels(40));
        singleBtnParams.topMargin = toPixels(50);
        singleBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btn3.setLayoutParams(singleBtnParams);
        btn3.setId(IdsCons.single);
        btn3.setBackgroundResource(R.drawable.child_selector_cancel);
        btn3.setTextColor(Color.BLACK);

        btn3.setOnClickListener(this);
        btn3.setVisibility(View.GONE);
        rlParent.addView(btn3);
        llParent.addView(rlParent);
        mFlParentView.addView(llParent);
        // requestWindowFeature must come before setContentView, because Android rejects it once
        // content has been added. setCancelable(false) also blocks the back key, so only a button
        // can close the dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(mFlParentView);

    }

    /**
     * Converts dp to whole pixels by truncation; for example, 110 dp at density 2.0 gives 220 px
     * and at 1.5 gives 165 px.
     */
    private int toPixels(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdsCons.cancel) {
            this.dismiss();

        } else if (v.getId() == IdsCons.confirm) {
            // The stored flag chooses between the host's channel verification callback and the
            // built-in ID-card view. Either way the dialog closes, and a missing callback is only
            // logged.
            if (isGotoChannelVerify()) {
                LimitUtils.ChannelVerifyInterface channelVerifyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
                if (channelVerifyInterface!=null){
                    channelVerifyInterface.channelVerify();
                }else{
                    Log.e(TAG, "请设置回调 setChannelVerifyInterface");
                }
                this.dismiss();
            } else {
                LimitUtils.getInstance().showBradedexIDCardView();
                this.dismiss();
            }
        } else if (v.getId() == IdsCons.single) {
            // btn3 has one id, so its action depends on the label text passed to
            // setSingerOrDouble. The verification label repeats the confirm path, one other label
            // ends the app, and the remaining labels only dismiss.
            if (btn3.getText().equals("前往实名")) {
                if (isGotoChannelVerify()) {
                    LimitUtils.ChannelVerifyInterface channelVerifyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
                    if (channelVerifyInterface!=null){
                        channelVerifyInterface.channelVerify();
                    }else{
                        Log.e(TAG, "请设置回调 setChannelVerifyInterface");
                    }
                    this.dismiss();
                } else {
                    LimitUtils.getInstance().showBradedexIDCardView();
                    this.dismiss();
                }
            } else if (btn3.getText().equals("知道了")) {
                this.dismiss();
                // Finishes the LimitUtils activity and kills this process, so nothing after this
                // line runs.
                LimitUtils.getInstance().getActivity().finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (btn3.getText().equals("确认")) {
                this.dismiss();

            } else {
                this.dismiss();
            }
        }
    }

    /**
     * Reads the "isChannelVerfy" flag from the LimitUtils preferences; a missing key counts as
     * false, which selects the ID-card view.
     */
    private boolean isGotoChannelVerify() {
        boolean isShow = LimitUtils.getInstance().getSP().getBoolean("isChannelVerfy", false);
        Log.e(TAG,"是否走渠道实名 "+isShow);
        return isShow;
    }
}
