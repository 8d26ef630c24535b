/*
 * A popup that adds an optional yes/no button row to the base PopupView. After inflation it looks
 * up the text and the buttons, then calls init. init wires the base tap-to-close listener and a
 * click listener on each button. Each button listener calls its callback only if one is set at
 * click time, so callbacks can be set or replaced at any point. destroyView detaches the callbacks
 * and the button listeners.
 */
package com.ixtenix.talkingfriends.view.puzzle.popup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixtenix.talkingfriends.view.puzzle.R;

public class PopupGeneralView extends PopupView {

    private View buttonsLayout;
    private boolean showYesNoButton = false;
    private TextView buttonYes;
    private TextView buttonNo;
    private OnButtonYesPressed onButtonYesPressed;
    private OnButtonNoPressed onButtonNoPressed;

    public PopupGeneralView(Context context){
        super(context);
    }

    public PopupGeneralView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupGeneralView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // popupText is the base class's protected field. It has to be assigned here because the
        // base showView and setPopupText use it.
        popupText = (TextView)findViewById(R.id.popupGeneralText);
        buttonsLayout = (View)findViewById(R.id.popupGeneralYesNoLayout);
        buttonYes = (TextView)findViewById(R.id.popupGeneralButtonYes);
        buttonNo = (TextView)findViewById(R.id.popupGeneralButtonNo);

        // init dereferences the buttons, so it must come after the lookups. It runs before the
        // edit-mode return, so the listeners are wired in layout previews too.
        init();
        if (isInEditMode()) {
            return;
        }

    }

    @Override
    protected void init() {
        super.init();

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is read when the click happens, so a null callback makes the click
                // do nothing.
                if(onButtonYesPressed != null){
                    onButtonYesPressed.onButtonYesPressed();
                }
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onButtonNoPressed != null){
                    onButtonNoPressed.onButtonNoPressed();
                }
            }
        });


    }

    /**
     * The popup's own tap-to-close listener, set by the base init, is not removed here.
     */
    public void destroyView() {
        onButtonYesPressed = null;
        onButtonNoPressed = null;
        buttonYes.setOnClickListener(null);
        buttonNo.setOnClickListener(null);
    }

    /**
     * GONE, unlike INVISIBLE, also removes the button row from layout, so the popup shrinks when
     * the buttons are hidden.
     */
    public void setShowYesNoButtons(boolean showYesNoButton) {
        this.showYesNoButton = showYesNoButton;
        if(this.showYesNoButton){
            buttonsLayout.setVisibility(View.VISIBLE);
        }else{
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    public OnButtonYesPressed getOnButtonYesPressed() {
        return onButtonYesPressed;
    }

    public void setOnButtonYesPressed(OnButtonYesPressed onButtonYesPressed) {
        this.onButtonYesPressed = onButtonYesPressed;
    }

    public OnButtonNoPressed getOnButtonNoPressed() {
        return onButtonNoPressed;
    }

    public void setOnButtonNoPressed(OnButtonNoPressed onButtonNoPressed) {
        this.onButtonNoPressed = onButtonNoPressed;
    }

    //region Sub-classes

    public interface OnButtonYesPressed{
        void onButtonYesPressed();
    }

    /**
     * The click listener calls this on the UI thread, as Android click listeners run there.
     */
    public interface OnButtonNoPressed{
        void onButtonNoPressed();
    }

    //endregion
}
