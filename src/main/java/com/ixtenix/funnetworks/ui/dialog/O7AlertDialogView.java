/*
 * Builds the alert dialog's layout in code: a vertical white card with a title, a message row that
 * may hold an icon, and a button row ordered no, OK, yes. The optional parts start hidden. Setters
 * fill in texts, icon and listeners, and init(dialog) must run after them, because it decides
 * which buttons show and binds their clicks to the dialog. The same instance serves as the
 * dialog's interface view, and its cancel and dismiss do nothing of their own.
 */
package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of an {@link O7AlertDialog}: optional title, icon and message, and the buttons that have a
 * listener (yes, no) or a text (the neutral one). Filled in before the dialog's init().
 */
public class O7AlertDialogView extends LinearLayout implements O7DialogInterface {

    /**
     * Listeners receive the dialog from init so they can dismiss it themselves; a click on the
     * positive or negative button does not close the dialog by itself.
     */
    public interface OnPositiveButtonListener {
        void onPositiveButton(Dialog dialog);
    }

    public interface OnNegativeButtonListener {
        void onNegativeButton(Dialog dialog);
    }

    public interface OnNeutralButtonListener {
        void onNeutralButton(Dialog dialog);
    }

    private final TextView title;
    private final ImageView icon;
    private final LinearLayout messageRow;
    private final TextView message;
    private final LinearLayout buttons;
    private final Button positiveButton;
    private final Button negativeButton;
    private final Button neutralButton;

    private OnPositiveButtonListener onPositiveButtonListener;
    private OnNegativeButtonListener onNegativeButtonListener;
    private OnNeutralButtonListener onNeutralButtonListener;

    public O7AlertDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Sizes are given in dp and converted by dp() so they scale with screen density; at
        // density 2.0, 16 dp gives 32 px.
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(12));
        setBackgroundDrawable(background);

        title = new TextView(context);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setGravity(Gravity.CENTER);
        title.setVisibility(GONE);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        messageRow = new LinearLayout(context);
        messageRow.setGravity(Gravity.CENTER);
        icon = new ImageView(context);
        icon.setVisibility(GONE);
        messageRow.addView(icon);
        message = new TextView(context);
        message.setTextColor(Color.DKGRAY);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, dp(8), 0, dp(8));
        // Width 0 with weight 1 lets the message take the space left in the row beside the icon.
        messageRow.addView(message, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(messageRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        // Buttons are added left to right in this order, so negative sits left, neutral in the
        // middle and positive right; each starts hidden.
        negativeButton = addButton(context, android.R.string.no);
        neutralButton = addButton(context, android.R.string.ok);
        positiveButton = addButton(context, android.R.string.yes);
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private Button addButton(Context context, int text) {
        Button button = new Button(context);
        button.setText(text);
        button.setVisibility(GONE);
        buttons.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    private int dp(int dp) {
        // Converts dp to pixels for the current density and rounds, e.g. 12 dp at density 1.5
        // gives 18 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /** Sets the title; null or empty shows none. */
    public void setTitle(String text) {
        title.setText(text);
        title.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    /**
     * @param resId drawable of the icon, 0 for none
     * @param besideMessage the icon goes at the left of the message, else above it
     */
    public void setIcon(int resId, boolean besideMessage) {
        if (resId == 0) {
            icon.setVisibility(GONE);
            return;
        }
        icon.setImageResource(resId);
        icon.setVisibility(VISIBLE);
        // The icon is the row's first child, so a horizontal row puts it left of the message and a
        // vertical one stacks it above.
        messageRow.setOrientation(besideMessage ? HORIZONTAL : VERTICAL);
        // The message's layout params have to match the orientation: weighted zero width beside
        // the icon, full width when stacked below it.
        message.setLayoutParams(besideMessage ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDialogBackground(Drawable drawable) {
        setBackgroundDrawable(drawable);
    }

    public void setMessagePadding(int left, int top, int right, int bottom) {
        message.setPadding(left, top, right, bottom);
    }

    /** @param size text size in pixels */
    public void setMessageTextSize(float size) {
        // Unlike the title and message, which are set in sp when built, this size is in raw pixels
        // and does not follow the user's font scale.
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setButtonPositiveText(String text) {
        positiveButton.setText(text);
    }

    public void setButtonNegativeText(String text) {
        negativeButton.setText(text);
    }

    /** Sets the text of the neutral (OK) button (null or empty keeps OK); the button shows when it has a text. */
    public void setButtonNeutralText(String text) {
        // Example: setButtonNeutralText("") resets the text to OK and hides the button, but init
        // still shows it when a neutral listener is set, since init makes the button visible
        // whenever a listener exists.
        neutralButton.setText(text == null || text.length() == 0 ? getContext().getString(android.R.string.ok) : text);
        neutralButton.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public void setOnPositiveButtonListener(OnPositiveButtonListener listener) {
        onPositiveButtonListener = listener;
    }

    public void setOnNegativeButtonListener(OnNegativeButtonListener listener) {
        onNegativeButtonListener = listener;
    }

    public void setOnNeutralButtonListener(OnNeutralButtonListener listener) {
        onNeutralButtonListener = listener;
    }

    /** Wires the buttons that have a listener to the dialog; called by the dialog's init(). */
    void init(final Dialog dialog) {
        // Visibility is decided here, not in the listener setters, so a listener set after init
        // shows no button until init runs again.
        positiveButton.setVisibility(onPositiveButtonListener != null ? VISIBLE : GONE);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveButtonListener.onPositiveButton(dialog);
            }
        });
        negativeButton.setVisibility(onNegativeButtonListener != null ? VISIBLE : GONE);
        negativeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNegativeButtonListener.onNegativeButton(dialog);
            }
        });
        // The neutral button is never hidden here: it stays visible when setButtonNeutralText gave
        // it a text, even with no listener.
        if (onNeutralButtonListener != null) {
            neutralButton.setVisibility(VISIBLE);
        }
        neutralButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the neutral button just closes the dialog, acting as a plain
                // OK.
                if (onNeutralButtonListener != null) {
                    onNeutralButtonListener.onNeutralButton(dialog);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void cancel() {
        // nothing of the view's own to stop
    }

    @Override
    public void dismiss() {
        // the view holds no work that outlives the dialog
    }

    @Override
    public View getDialogView() {
        // The view is its own dialog view, which O7AlertDialog.getAlertDialogView casts back.
        return this;
    }
}
