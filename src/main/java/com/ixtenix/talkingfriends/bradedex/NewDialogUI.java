/*
 * Builds a modal dialog entirely in code that asks the player to complete real-name verification
 * or to acknowledge a play or recharge limit, and passes each button press on to LimitUtils. The
 * constructor builds the whole view tree at once, so the chained setters can change texts and
 * button mode right after construction and before show(). onClick picks its action from the
 * clicked view's id and, for the confirm and single buttons, from their label text, so labels set
 * through setBtn2 or setSingerOrDouble decide what a press does. When limitType and chargeMoney
 * are both set, the cancel button and the single button labelled 确认 pass them back to LimitUtils
 * before closing.
 */
package com.ixtenix.talkingfriends.bradedex;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Process;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.talkingfriends.bradedex.config.PlatformConfig;
import com.ixtenix.talkingfriends.bradedex.util.LogUtil;

public class NewDialogUI extends Dialog implements View.OnClickListener {

    private Context mContext;

    private CornerButton btn1;
    private CornerButton btn2;
    private CornerButton btn3;
    private RelativeLayout rlBottomView;

    private boolean showSingleButton = false;

    private TextView tvContent;
    private TextView tvTitle;
    private RelativeLayout mRlParentView;
    /**
     * Static, so this holds the title from the most recent setTitle call on any instance.
     */
    public static String mTitle = "";
    private String contentText = "哎呀，妈妈和我说只能陪你玩一个小时，你去完成实名认证好不好，认证完了我就可以陪你玩了";
    private String singleText = "确认";
    private String btn1Name="取消";
    private String btn2Name="前往实名";

    /**
     * Both stay -1 until set; onClick forwards them to LimitUtils.setLimitMoney only when neither
     * is -1, so setting just one of them has no effect.
     */
    private int limitType = -1;
    private int chargeMoney = -1;

    public NewDialogUI setLimitType(int limitType) {
        this.limitType = limitType;
        return this;
    }

    public NewDialogUI setChargeMoney(int chargeMoney) {
        this.chargeMoney = chargeMoney;
        return this;
    }
    /**
     * btn1 already exists once the constructor returns, so this can be chained straight after new;
     * the label is stored and applied to the button at once.
     */
    public NewDialogUI setBtn1(String btn1Name){
        this.btn1Name=btn1Name;
        btn1.setText(btn1Name);
        return this;
    }
    /**
     * The label also steers onClick: with the text 前往绑定 a press opens the user center instead of
     * starting verification.
     */
    public NewDialogUI setBtn2(String btn2Name){
        this.btn2Name=btn2Name;
        btn2.setText(btn2Name);
        return this;
    }
    public NewDialogUI setTitle(String title) {
        mTitle = title;
        tvTitle.setText(title);
        return this;
    }

    /**
     * Takes any CharSequence, so styled text keeps its spans in the TextView.
     */
    public NewDialogUI setContent(CharSequence contentText) {
        tvContent.setText(contentText);
        return this;
    }

    /**
     * Both button areas start GONE in initView, so nothing can be pressed until this is called.
     * With isSingle true only btn3 shows, labelled singleText, whose exact value later selects its
     * action in onClick; with false the cancel/confirm pair shows and singleText is ignored.
     */
    public NewDialogUI setSingerOrDouble(String singleText, boolean isSingle) {
        if (!isSingle) {
            rlBottomView.setVisibility(View.VISIBLE);
            btn3.setVisibility(View.GONE);
        } else {
            btn3.setText(singleText);
            btn3.setVisibility(View.VISIBLE);
            rlBottomView.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Small view ids given through setId; RelativeLayout rules refer to img_logo and cancel by
     * these ids, and onClick compares the clicked view's id against them.
     */
    interface IdsCons {
        int cancel = 1;
        int confirm = 2;
        int single = 3;
        int res_close = 4;
        int img_logo = 5;
        int tv_content = 6;
    }

    public NewDialogUI(Context context) {
        // Theme id 0 lets Dialog fall back to the context's default dialog theme.
        this(context, 0);
    }

    public NewDialogUI(Context context, int themeResId) {
        super(context, themeResId);
        mContext = context;
        // The view tree is built here rather than in onCreate so the setters can reach the views
        // before show().
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Together with setCancelable(false) in initView, neither touching outside nor the back
        // key closes the dialog; only its buttons do.
        setCanceledOnTouchOutside(false);

        WindowManager.LayoutParams lp = this.getWindow().getAttributes();
        getWindow().setAttributes(lp);
        // A fully transparent window background lets the rounded shape_dialogbg card show without
        // the theme's own frame behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window decorView = getWindow();
        WindowManager.LayoutParams layoutParams = decorView.getAttributes();


        // Immersive sticky fullscreen flags keep the status and navigation bars hidden while the
        // dialog is up; they are applied again on every start.
        layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setAttributes(layoutParams);
    }

    private void initView() {

        // Full-screen root; the fixed-size card is centered inside it.
        mRlParentView = new RelativeLayout(mContext);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mRlParentView.setLayoutParams(layoutParams);

        RelativeLayout rlParentView = new RelativeLayout(mContext);
        // Card is 346 x 200 dp; after 16 dp padding on three sides and 30 dp at the bottom, its
        // content area is 314 x 154 dp.
        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(toPixels(346), toPixels(200));
        plp.addRule(RelativeLayout.CENTER_IN_PARENT);
        rlParentView.setPadding(toPixels(16), toPixels(16), toPixels(16), toPixels(30));
        rlParentView.setBackgroundResource(R.drawable.shape_dialogbg);
        rlParentView.setLayoutParams(plp);

        /**
         * 左边的logo
         */
        ImageView imgLogo = new ImageView(mContext);
        // INVISIBLE rather than GONE keeps the logo's space, so the text column to its right stays
        // in the same place whether or not hide_logo is "1".
        if("1".equals(PlatformConfig.getInstance().get("hide_logo"))){
            imgLogo.setVisibility(View.INVISIBLE);
        }else{
            imgLogo.setVisibility(View.VISIBLE);
        }
        imgLogo.setId(IdsCons.img_logo);
        // Loaded by resource name; if the name does not resolve, getDrawable returns null and the
        // image view shows nothing.
        imgLogo.setImageDrawable(getDrawable(mContext,"icon_logo1"));
        RelativeLayout.LayoutParams layoutParamsImg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsImg.addRule(RelativeLayout.CENTER_VERTICAL);
        imgLogo.setLayoutParams(layoutParamsImg);
        rlParentView.addView(imgLogo);

        LinearLayout llpParetntView = new LinearLayout(mContext);
        llpParetntView.setOrientation(LinearLayout.VERTICAL);
        llpParetntView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams layoutParamsllpParetntView = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Positions the text column after the logo through the img_logo id set above, with a 10 dp
        // gap.
        layoutParamsllpParetntView.addRule(RelativeLayout.RIGHT_OF, IdsCons.img_logo);
        layoutParamsllpParetntView.leftMargin = toPixels(10);
        llpParetntView.setLayoutParams(layoutParamsllpParetntView);

        tvTitle = new TextView(mContext);
        tvTitle.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParamsTvTitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTvTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tvTitle.setTextSize(18);
        tvTitle.setLayoutParams(layoutParamsTvTitle);

        tvContent = new TextView(mContext);
        tvContent.setId(IdsCons.tv_content);
        // Fixed 120 dp height with vertical centering keeps the buttons in the same place whatever
        // the length of the text.
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, toPixels(120));
        tvContent.setGravity(Gravity.CENTER_VERTICAL);
        tvContent.setTextColor(Color.parseColor("#333333"));
        tvContent.setTextSize(16);
        tvContent.setLayoutParams(layoutParams1);
        llpParetntView.addView(tvContent);

        RelativeLayout rlBtnParentView = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.addRule(RelativeLayout.BELOW, IdsCons.tv_content);
        layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlBtnParentView.setLayoutParams(layoutParams2);

        // Holds the cancel/confirm pair; it stays hidden until setSingerOrDouble is called with
        // isSingle false.
        rlBottomView = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rlBottomView.setLayoutParams(layoutParams3);

        /**
         * 左边的取消按钮
         */
        btn1 = new CornerButton(mContext);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(toPixels(110), toPixels(40));
        // This 6 dp right margin plus the 1 dp left margin on btn2 gives a 7 dp gap between the
        // pair.
        layoutParams5.rightMargin = toPixels(6);
        btn1.setLayoutParams(layoutParams5);
        btn1.setId(IdsCons.cancel);
        btn1.setTextColor(Color.WHITE);
        btn1.setText(btn1Name);
        btn1.setOnClickListener(this);
        rlBottomView.addView(btn1);
        /**
         * 右侧确认按钮
         */
        btn2 = new CornerButton(mContext);
        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(toPixels(110), toPixels(40));
        layoutParams6.leftMargin = toPixels(1);
        // Placed by the cancel id, so btn1 must keep that id for btn2 to sit beside it.
        layoutParams6.addRule(RelativeLayout.RIGHT_OF, IdsCons.cancel);
        btn2.setLayoutParams(layoutParams6);
        btn2.setId(IdsCons.confirm);
        btn2.setTextColor(Color.WHITE);
        btn2.setText(btn2Name);
        btn2.setOnClickListener(this);
        rlBottomView.addView(btn2);

        rlBottomView.setVisibility(View.GONE);
        rlBtnParentView.addView(rlBottomView);

        btn3 = new CornerButton(mContext);
        // The single button is 200 x 40 dp, wider than either 110 dp button of the pair; its text
        // is set only through setSingerOrDouble.
        RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(DPUtils.dip2px(mContext, 200), DPUtils.dip2px(mContext, 40));
        layoutParams7.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        btn3.setLayoutParams(layoutParams7);
        btn3.setId(IdsCons.single);
        btn3.setTextColor(Color.WHITE);
        btn3.setOnClickListener(this);
        btn3.setVisibility(View.GONE);
        rlBtnParentView.addView(btn3);

        llpParetntView.addView(rlBtnParentView);
        rlParentView.addView(llpParetntView);
        mRlParentView.addView(rlParentView);

        // requestWindowFeature has to come before setContentView, because Android rejects window
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setContentView(mRlParentView);
    }

    private int toPixels(int dip) {
        // Converts dp to pixels for the current screen density and truncates the result; at
        // density 2.0, 346 dp gives 692 px, and at 1.5, 110 dp gives 165 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, mContext.getResources()
                .getDisplayMetrics());
    }

    public static String TAG = "LIBADS_LimitUtils_Tips";

    @Override
    public void onClick(View v) {
        // Cancel reports the pending limit data, if both values were set, and then closes.
        if (v.getId() == IdsCons.cancel || v.getId() == IdsCons.res_close) {
            //防沉迷时接口到达使用总时长、申请金额返回调用
            if (limitType != -1 && chargeMoney != -1) {
                LimitUtils.getInstance().setLimitMoney(limitType,chargeMoney);
            }
            dismiss();
        } else if (v.getId() == IdsCons.confirm) {
            // Confirm branches on its label: 前往绑定 opens the user center; any other label starts
            // real-name verification, through the channel callback when the stored flag is set or
            // through the built-in ID card view otherwise.
            if (btn2.getText().equals("前往绑定")) {
                LimitUtils.getInstance().startUserCenter();
                dismiss();
            } else {
                if (isGotoChannelVerify()) {
                    LimitUtils.ChannelVerifyInterface channelVerifyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
                    if (channelVerifyInterface != null) {
                        channelVerifyInterface.channelVerify();
                    } else {
                        // Without a registered callback the press only logs, and the dialog still
                        // closes.
                        LogUtil.e(TAG, "请设置回调 setChannelVerifyInterface");
                    }
                    dismiss();
                } else {
                    LimitUtils.getInstance().showBradedexIDCardView();
                    dismiss();
                }
            }
        } else if (v.getId() == IdsCons.single) {
            // The single button's action depends on the exact label given by setSingerOrDouble; a
            // label that matches none of the three texts just closes the dialog.
            if (btn3.getText().equals("前往实名")) {
                if (isGotoChannelVerify()) {
                    LimitUtils.ChannelVerifyInterface channelVerifyInterface = LimitUtils.getInstance().getChannelVerifyInterface();
                    if (channelVerifyInterface != null) {

                        channelVerifyInterface.channelVerify();

                    } else {
                        LogUtil.e(TAG, "请设置回调 setChannelVerifyInterface");
                    }
                    dismiss();
                } else {
                    LimitUtils.getInstance().showBradedexIDCardView();
                    dismiss();
                }
            } else if (btn3.getText().equals("知道了")) {
                // Closes the dialog, finishes the host activity held by LimitUtils, then ends the
                // app's own process, so nothing after this line runs in it.
                dismiss();
                LimitUtils.getInstance().getActivity().finish();
                Process.killProcess(Process.myPid());
            } else if (btn3.getText().equals("确认")) {
                LogUtil.e(TAG, "请设置回调 充值的时候");
                //防沉迷时接口到达使用总时长、申请金额返回调用
                if (limitType != -1 && chargeMoney != -1) {
                    LimitUtils.getInstance().setLimitMoney(limitType,chargeMoney);
                }
                dismiss();
            } else {
                dismiss();
            }
        }

    }

    private boolean isGotoChannelVerify() {
        // Reads the channel real-name flag from LimitUtils' preferences; a missing key counts as
        // false, which selects the built-in ID card view.
        boolean isChannelVerfy = LimitUtils.getInstance().getSP().getBoolean("isChannelVerfy", false);
        LogUtil.e(TAG, "是否走渠道实名 " + isChannelVerfy);
        return isChannelVerfy;
    }

    private Drawable getDrawable(Context context, String name){
        // getIdentifier returns 0 for an unknown name, and looking up id 0 throws
        // Resources.NotFoundException; the catch turns that into a null result instead of a crash.
        String packageName = context.getPackageName();
        Drawable drawable = null;
        try {
            drawable = context.getResources().getDrawable(
                    context.getResources().getIdentifier(name, "drawable", packageName));
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG,"drawable:"+name+"not found");
        }
        return drawable;
    }
}
