/*
 * Builds a consent checkbox from an inflated layout: an image button that shows a checkmark when
 * checked, and a text label for the title. The attribute-taking constructors read the title and
 * initial state from XML, and every constructor then calls initControl, which finds the child
 * views and applies those stored values. A release on the image button or anywhere on the row
 * flips the state through toggleOptionChecked, which redraws the image and then reports the new
 * value to the registered callback. The current id, title and state can be exported as a consent
 * DTO.
 */
package com.ixtenix.talkingfriends.gui.view.consent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.consent.GameEngineConsentDto;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.R;

public class GdprCheckbox extends LinearLayout {

    /**
     * Carries the checked look: the tinted checkmark drawable when checked, a transparent image
     * otherwise.
     */
    private ImageButton mChkBox;
    private TextView mTextBox;

    /**
     * Optional; while it is null, toggles only change the view.
     */
    private GdprCheckboxCallback mCallback;

    /**
     * Source of truth for isOptionChecked and the exported DTO; only setOptionChecked and
     * setOptionUnchecked change it, and each redraws the image at the same time.
     */
    private boolean mCheckboxChecked;
    private String mCheckboxTitle;
    /**
     * Stays null unless setConsentId is called, and is passed into the DTO as it is.
     */
    private String consentId;

    /**
     * With no attributes the title stays null, so the label keeps its inflated text, and the box
     * starts unchecked.
     */
    public GdprCheckbox(Context context) {
        super(context);
        initControl(context);
    }

    public GdprCheckbox(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Only the title and checked attributes are read here. They are stored before initControl
        // runs, and that method shows the title and draws the checkmark from them.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GdprCheckbox);

        mCheckboxTitle = a.getString(R.styleable.GdprCheckbox_checkboxTitle);
        mCheckboxChecked = a.getBoolean(R.styleable.GdprCheckbox_checkboxChecked, false);
        a.recycle();

        initControl(context);
    }

    /**
     * Reads the same two attributes as the two-argument constructor; defStyleAttr goes only to the
     * superclass and is not passed to obtainStyledAttributes.
     */
    public GdprCheckbox(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GdprCheckbox);
        mCheckboxTitle = a.getString(R.styleable.GdprCheckbox_checkboxTitle);
        mCheckboxChecked = a.getBoolean(R.styleable.GdprCheckbox_checkboxChecked, false);
        a.recycle();

        initControl(context);
    }

    /**
     * Needs API 21 for the four-argument superclass constructor; as in the others, the style
     * arguments play no part in reading the title and checked attributes.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public GdprCheckbox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GdprCheckbox);
        mCheckboxTitle = a.getString(R.styleable.GdprCheckbox_checkboxTitle);
        mCheckboxChecked = a.getBoolean(R.styleable.GdprCheckbox_checkboxChecked, false);
        a.recycle();

        initControl(context);
    }

    /**
     * Applies the stored title and checked values once, so they must be set before it runs; later
     * changes go through setTitleText or the check setters.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initControl(Context context) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this makes the layout's views children of the row, which the findViewById
        // calls below rely on.
        inflater.inflate(R.layout.gdpr_checkbox, this);

        mChkBox = findViewById(R.id.chkBox);

        mChkBox.setOnTouchListener(new ButtonOnActionTouchListener(true) {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                toggleOptionChecked();
            }
        });

        Typeface semiBoldFont =
                Util.loadCustomFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface),
                        getContext().getAssets());


        mTextBox = findViewById(R.id.textBox);
        mTextBox.setTypeface(semiBoldFont);
        if (mCheckboxTitle != null) {
            mTextBox.setText(mCheckboxTitle);
        }
        // Only the checked case needs work, because the image is not changed for an unchecked
        // start; calling setOptionChecked directly means no callback fires for the initial state.
        if (mCheckboxChecked) {
            setOptionChecked();
        }

        // The whole row also toggles on release, so touches on the label change the state as well.
        setOnTouchListener(new ButtonOnActionTouchListener(true) {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                toggleOptionChecked();
            }
        });
    }


    public void setSettingsCallback(GdprCheckboxCallback cb) {
        mCallback = cb;
    }

    /**
     * Reads the stored flag, applies the opposite setter, then notifies with the new value; for
     * example, a checked box becomes unchecked and the callback receives false.
     */
    private void toggleOptionChecked() {

        if (isOptionChecked()) {
            setOptionUnchecked();
            if(mCallback != null){
                mCallback.onCheckedChanged(false);
            }
        } else {
            setOptionChecked();
            if(mCallback != null){
                mCallback.onCheckedChanged(true);
            }
        }
    }

    public boolean isOptionChecked() {
        return mCheckboxChecked;
    }

    /**
     * Sets the flag and the tinted checkmark without notifying the callback, so changes made from
     * code are silent.
     */
    public void setOptionChecked() {
        mCheckboxChecked = true;
        mChkBox.setImageResource(R.drawable.consent_checkmark);
        mChkBox.setColorFilter(getContext().getResources().getColor(R.color.custom_text));
    }

    /**
     * Swaps in a transparent image and, like setOptionChecked, does not notify the callback.
     */
    public void setOptionUnchecked() {
        mCheckboxChecked = false;
        mChkBox.setImageResource(android.R.color.transparent);
    }

    /**
     * Updates both the stored title, which the DTO exports, and the label.
     */
    public void setTitleText(String text) {
        mCheckboxTitle = text;
        mTextBox.setText(mCheckboxTitle);
    }

    public void setTextSize(int size){
        mTextBox.setTextSize(size);
    }

    public void setTextColor(int color){
        mTextBox.setTextColor(color);
    }

    public void setConsentId(String consentId) {
        this.consentId = consentId;
    }

    /**
     * Called after each user toggle, once the image already shows the new state.
     */
    public interface GdprCheckboxCallback {
        void onCheckedChanged(boolean checked);
    }

    /**
     * Creates the consent DTO describing this checkbox's id, title and checked state.
     */
    public GameEngineConsentDto getJsonObjectForCheckbox() {
        // Captures the values at call time; a null id or title is passed through unchanged.
        return new GameEngineConsentDto(consentId, mCheckboxTitle, mCheckboxChecked);
    }
}
