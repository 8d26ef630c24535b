/*
 * Builds the age-gate sharing screen: a year picker with an OK button, plus a not-available panel
 * offering gallery and ringtone buttons. onFinishInflate looks up the child views, applies fonts,
 * wires the privacy-policy link and disables OK until a real year is chosen. init is called once
 * by the dialog with a UiStateManager; it fills the picker with years, attaches button listeners
 * that fire AgeGateAction values into that manager and marks the view initialised. The show
 * methods switch which panel is visible, and closeView hides the view and drops the manager.
 */
package com.ixtenix.talkingfriends.gui.view.agegate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.dialog.O7DialogInterface;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.ui.event.DelayedButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.NumberPicker;
import com.ixtenix.talkingfriends.gui.view.infowebview.InfoWebWebView;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.Util;

import java.util.Calendar;

public class AgeGateView extends RelativeLayout implements O7DialogInterface {

    /**
     * Set by init and cleared by closeView; every button handler fires its action through this
     * reference.
     */
    private UiStateManager uiStateManager;
    // 是否使用颜色过滤器
    private boolean shouldUseColorFilter = false;
    // 父级的View
    private View ageGateLayout;
    // 关闭按钮
    private View buttonClose;
    // 相册按钮
    private View buttonGallery;
    // 设置铃声按钮
    private View buttonRingtone;
    // 确定按钮
    private Button buttonOk;
    // 隐私政策链接
    private TextView agegateWebLinkPrivacyPolicy;
    // 选择年龄Title
    private TextView O7DialogAgeGateDialogTitle;
    // 颜色过滤器
    private int filterColour;
    //自定义字体
    protected Typeface customFont;
    // 是否已经初始化
    private boolean initialised = false;
    // 是否有电话
    private boolean showRingtoneButton = true;
    // 禁用按钮的颜色过滤器
    private ColorFilter disabledButtonColorFilter;
    // 选择年龄
    private ViewGroup ageScreen;
    // 分享不可用界面
    private ViewGroup notAvailable;
    // 分享不可用描述
    private TextView notAvailableText;
    // 年龄选择转轮
    private NumberPicker numberPicker;
    // 起始年龄
    private static final int DEFAULT_AGE_GATE_VALUE = 1969;
    // 字体样式
    Typeface extraBoldTypeface;

    public AgeGateView(Context context) {
        super(context);
    }

    public AgeGateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AgeGateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the extra-bold font is null-checked below; the same check in init decides whether
        // the layout width follows the background's intrinsic width.
        extraBoldTypeface = Util.getFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
        Typeface semiBoldtypeface = Util.getFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());
        Typeface boldtypeface = Util.getFont(getContext().getString(R.string.info_web_screen_bold_typeface), getContext().getAssets());
        buttonClose = findViewById(R.id.sharingAgeScreeningButtonClose);
        ageGateLayout = findViewById(R.id.sharingAgeGateLayout);
        ageScreen = (ViewGroup) findViewById(R.id.sharingAgeScreeningAgeScreen);
        numberPicker = (NumberPicker) findViewById(R.id.sharingAgeScreeningPicker);
        buttonOk = (Button) findViewById(R.id.sharingAgeScreeningButtonOk);
        agegateWebLinkPrivacyPolicy = (TextView) findViewById(R.id.agegateWebLinkPrivacyPolicy);
        O7DialogAgeGateDialogTitle = (TextView) findViewById(R.id.O7DialogAgeGateDialogTitle);
        notAvailable = (ViewGroup) findViewById(R.id.sharingAgeScreeningNotAvailable);
        notAvailableText = (TextView) findViewById(R.id.sharingAgeScreeningNotAvailableText);
        buttonGallery = findViewById(R.id.sharingAgeScreeningNotAvailableButtonGallery);
        buttonRingtone = findViewById(R.id.sharingAgeScreeningNotAvailableButtonRingtone);

        if (extraBoldTypeface != null) {
            O7DialogAgeGateDialogTitle.setTypeface(semiBoldtypeface);
            agegateWebLinkPrivacyPolicy.setTypeface(boldtypeface);
            buttonOk.setTypeface(extraBoldTypeface);
            numberPicker.setSelectorTypeface(semiBoldtypeface);
            numberPicker.setSelectorWheelItemCount(5);
        }

        // In the layout editor, the age screen is shown directly, and app settings, network checks
        // and MainProxy are never touched.
        if (isInEditMode()) {
            showAgeScreeningView();
        } else {
            if (null != agegateWebLinkPrivacyPolicy) {
                // There are three paths: with China settings, a click opens the policy page inside
                // this view; when online, the text's own links are made clickable and a click logs
                // an analytics event; when offline, a click asks the hosting MainProxy to open a
                // dialog, so the context must be a MainProxy or the cast throws.
                if (TalkingFriendsApplication.getSettings().isChina()) {
                    agegateWebLinkPrivacyPolicy.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleChinaPrivacyPolicy();
                        }
                    });
                } else {
                    if (com.ixtenix.funnetworks.util.Util.isOnline(getContext())) {
                        agegateWebLinkPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                        agegateWebLinkPrivacyPolicy.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendEvent();
                            }
                        });
                    } else {
                        agegateWebLinkPrivacyPolicy.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainProxy) getContext()).checkAndOpenDialog(-9);
                            }
                        });
                    }
                }
            }
        }

        // A multiply filter that dims the OK background while no year is chosen; the picker
        // listener swaps it in and out.
        disabledButtonColorFilter = new PorterDuffColorFilter(0x88F0F0F0,
                PorterDuff.Mode.MULTIPLY);

        buttonOk.getBackground().setColorFilter(disabledButtonColorFilter);
        buttonOk.getTextColors().withAlpha((filterColour & 0xff000000) >> 24);
        // OK starts disabled because init opens the picker on the "--" placeholder entry.
        buttonOk.setEnabled(false);

        numberPicker
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal,
                                              int newVal) {
                        // The picker value is an index into the displayed strings, so the text at
                        // newVal decides the state: the "--" placeholder dims and disables OK, and
                        // any year string enables it at full alpha.
                        if (((String) picker.getDisplayedValues()[newVal])
                                .equals("--")) {
                            buttonOk.getBackground().setColorFilter(
                                    disabledButtonColorFilter);
                            buttonOk.getTextColors().withAlpha(
                                    (filterColour & 0xff000000) >> 24);

                            buttonOk.setEnabled(false);
                        } else {
                            buttonOk.getBackground().setColorFilter(null);
                            buttonOk.getTextColors().withAlpha(255);

                            buttonOk.setEnabled(true);
                        }
                    }
                });

        // When the custom font loads, it replaces the extra-bold face set on OK above, because it
        // is applied later.
        if (!isInEditMode()) {
            customFont = com.ixtenix.funnetworks.util.Util.loadCustomFont(getContext().getString(R.string.O7DialogPathToCustomFont),
                    getContext().getAssets());
        }

        if (customFont != null) {
            buttonOk.setTypeface(customFont);
        }
    }

    /**
     * Records a privacy-policy click as an analytics event built with this view's context.
     */
    private void sendEvent() {
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("app-features", "privacy-policy-click");
        GridManager.getBigQueryTracker().addEvent(builder.build(getContext()), true);
    }

    /**
     * Dismissal only hides this view through closeView; the view stays in the hierarchy.
     */
    @Override
    public void dismiss() {
        closeView();
    }

    /**
     * Must run after onFinishInflate, since it uses the child views found there; it sets up the
     * picker, the buttons and the initialised flag the dialog checks.
     */
    public void init(UiStateManager uiStateManager) {
        this.uiStateManager = uiStateManager;

        if (extraBoldTypeface != null) {
            ViewGroup.LayoutParams layoutParams = ageGateLayout.getLayoutParams();
            layoutParams.width = ageGateLayout.getBackground().getIntrinsicWidth();
            ageGateLayout.setLayoutParams(layoutParams);        }

        // Consuming every touch here keeps taps on the dialog background from reaching views
        // behind it.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disable touches from going into background
                return true;
            }
        });

        showAgeScreeningView();

        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(101);

        // With min 0 and max 101, the array holds 101 - 0 + 1 = 102 entries, one per picker index.
        String[] displayValues = new String[numberPicker.getMaxValue()
                - numberPicker.getMinValue() + 1];

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        int pos = 0;
        // Years count down from the current year. The entry equal to the default year becomes
        // "--", and later entries are shifted up by one so that year still appears. Example: if
        // the current year is 55 above the default, index 0 shows the current year, index 54 shows
        // default+1, index 55 shows "--" and sets pos, index 56 shows the default year, and index
        // 101 shows default-45. If no index hits the default year, pos stays 0.
        for (int i = 0; i < displayValues.length; i++) {
            if (currentYear - i > DEFAULT_AGE_GATE_VALUE) {
                displayValues[i] = "" + (currentYear - i);
            } else if (currentYear - i == DEFAULT_AGE_GATE_VALUE) {
                displayValues[i] = "--";

                pos = i;
            } else {
                displayValues[i] = "" + (currentYear - i + 1);
            }
        }

        numberPicker.setDisplayedValues(displayValues);

        // Opening on the placeholder index keeps OK disabled until the user scrolls to a year.
        numberPicker.setValue(pos);

        // Hide closing button
        buttonClose.setVisibility(View.GONE);

        // On release, the text at the picker's index is parsed as the year and sent with
        // BUTTON_OK; any exception, including NumberFormatException for "--", is caught, and then
        // nothing is fired.
        buttonOk.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View v, MotionEvent event) {
                super.onRelease(v, event);

                try {
                    int year = Integer.parseInt((String) numberPicker
                            .getDisplayedValues()[numberPicker.getValue()]);

                    AgeGateView.this.uiStateManager.fireAction(
                            AgeGateAction.BUTTON_OK, year);

                } catch (Exception e) {
                }
            }
        });

        // The gallery background is replaced by a BitmapDrawable drawn from its current drawable;
        // the ringtone button gets the same treatment below.
        Bitmap bitmap = com.ixtenix.funnetworks.util.Util.drawableToBitmap(buttonGallery.getBackground());
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
                bitmap);
        buttonGallery.setBackgroundDrawable(bitmapDrawable);

        // Releasing the gallery button fires BUTTON_GALLERY into the current manager.
        buttonGallery
                .setOnTouchListener(new ButtonOnActionTouchListener(true) {
                    @Override
                    public void onRelease(View v, MotionEvent event) {
                        super.onRelease(v, event);
                        AgeGateView.this.uiStateManager
                                .fireAction(AgeGateAction.BUTTON_GALLERY);
                    }
                });

        bitmap = com.ixtenix.funnetworks.util.Util.drawableToBitmap(buttonRingtone.getBackground());
        bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        buttonRingtone.setBackgroundDrawable(bitmapDrawable);

        // The ringtone button is kept only on devices with a phone radio. It fires only after a
        // hold of 3 × 1000 = 3000 ms; an earlier release shows a hint dialog instead.
        // showRingtoneButton records this outcome for showVideoNotAvailableView.
        if (com.ixtenix.funnetworks.util.Util.hasPhoneRadio(getContext())) {
            showRingtoneButton = true;

            // Seconds the ringtone button has to be held
            final long holdSeconds = 3;

            final DelayedButtonOnActionTouchListener delayedButtonOnActionTouchListener = new DelayedButtonOnActionTouchListener(
                    1000L * holdSeconds) {
                @Override
                public void onMaturePress(View v) {
                    AgeGateView.this.uiStateManager
                            .fireAction(AgeGateAction.BUTTON_RINGTONE);
                }

                @Override
                public void onPrematureRelease(View v) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(
                            getContext());
                    // holdSeconds is a long, so the string resource's placeholder must accept an
                    // integer argument such as %d, or String.format throws.
                    builder.setMessage(String
                            .format(getContext()
                                            .getString(
                                                    R.string.recorder_menu_audio_set_as_ringtone_hold_button),
                                    holdSeconds));
                    builder.setNeutralButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
            };
            buttonRingtone.setOnTouchListener(delayedButtonOnActionTouchListener);
        } else {
            showRingtoneButton = false;
            buttonRingtone.setVisibility(View.GONE);
        }

        // This flag is set last, so an exception earlier in init leaves the view uninitialised,
        // and the dialog will run init again on the next show.
        initialised = true;
    }

    /**
     * Opens the privacy policy in-app by inflating a web-view layout, loading a fixed page into it
     * and adding it on top of this view's children. Its close button removes that same web view
     * again.
     */
    private void handleChinaPrivacyPolicy() {
        final InfoWebWebView infoWebView = (InfoWebWebView) LayoutInflater.from(getContext())
                .inflate(R.layout.info_web_web_view, null, false);
        infoWebView.setHeaderTitle("");

        WebView web = (WebView) infoWebView.findViewById(R.id.infoWebWebView);

        // A zero colour gives the WebView a transparent background, and consuming long clicks
        // suppresses the WebView's long-press handling.
        web.setBackgroundColor(0);
        web.setLongClickable(true);
        web.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Software layering is requested only on Honeycomb and later, where setLayerType
            // exists.
            web.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        web.loadUrl("https://cdn.example/privacy.html");

        addView(infoWebView);

        // The close button is looked up through this view, so the lookup works only after addView
        // has attached the web view.
        ImageView closeXBtn = (ImageView) findViewById(R.id.infoWebButtonClose);
        closeXBtn.setOnTouchListener(new ButtonOnActionTouchListener(true) {
            public void onRelease(View b, MotionEvent event) {
                super.onRelease(b, event);
                removeView(infoWebView);
            }
        });

    }


    /**
     * This is the initial state: the age picker is visible, the not-available panel is hidden and
     * there is no close button.
     */
    public void showAgeScreeningView() {
        ageGateLayout.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.GONE);
        ageScreen.setVisibility(View.VISIBLE);
        notAvailable.setVisibility(View.GONE);
    }

    /**
     * For images, the ringtone button is always hidden, since it applies only to video.
     */
    public void showImageNotAvailableView() {
        ageGateLayout.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        ageScreen.setVisibility(View.GONE);
        notAvailableText.setText(R.string.sharing_not_available_image);
        buttonRingtone.setVisibility(View.GONE);
        notAvailable.setVisibility(View.VISIBLE);

    }

    /**
     * For video, the ringtone button is shown only if init found a phone radio; otherwise it stays
     * hidden from init.
     */
    public void showVideoNotAvailableView() {
        ageGateLayout.setVisibility(View.VISIBLE);
        buttonClose.setVisibility(View.VISIBLE);
        ageScreen.setVisibility(View.GONE);
        notAvailableText.setText(R.string.sharing_not_available_video);
        notAvailable.setVisibility(View.VISIBLE);
        if (showRingtoneButton) {
            buttonRingtone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the whole view and drops the manager reference that the button handlers fire through.
     */
    public void closeView() {
        setVisibility(View.GONE);
        uiStateManager = null;
    }

    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Cancelling does nothing here; only dismiss hides the view.
     */
    @Override
    public void cancel() {

    }

    /**
     * The top byte of the colour is what the OK-text alpha expression reads when the picker
     * returns to "--".
     */
    public void setFilterColour(int colour) {
        filterColour = colour;
        shouldUseColorFilter = true;
    }

    /**
     * Returning this view is how the dialog gets back the AgeGateView it was constructed with.
     */
    @Override
    public View getDialogView() {
        return this;
    }


}
