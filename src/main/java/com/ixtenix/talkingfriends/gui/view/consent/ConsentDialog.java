/*
 * Shows a full-screen list of consent partners, one GdprCheckbox per consent that ConsentTool
 * returns for the current mode, laid out one per row on phones and two per row on tablets.
 * onCreate soft-pauses the main activity, builds the explanation text with a clickable
 * privacy-policy span, fills the table and logs a question event. Select all, deselect all and
 * submit all walk the same table rows. Submit reads each checkbox back into a consent object,
 * stores the list through ConsentTool, logs a decision event with the accepted and refused partner
 * names, resumes the app and cancels the dialog. setMode and enableCloseButton are read in
 * onCreate, so they take effect only when called before the dialog is first shown.
 */
package com.ixtenix.talkingfriends.gui.view.consent;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ads.AdvertisingIdUtils;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.consent.ConsentTool;
import com.ixtenix.funnetworks.consent.ConsentToolShow;
import com.ixtenix.funnetworks.consent.GameEngineConsentDto;
import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.util.DeviceSizeUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The static isShown flag lets other dialogs, such as ConsentInitialDialog, check whether a
 * consent list is currently up.
 */
public class ConsentDialog extends Dialog {

    /**
     * Set only through enableCloseButton; when true the close button is shown, the text starts
     * with the from-settings string, back can close the dialog and events are tagged manual and
     * settings.
     */
    private boolean mEnableCloseButton;
    private TextView consentsScreenTitleTextView;
    private TextView consentsScreenExplanationTextView;
    private TableLayout consentsTableLayout;
    private Button btnSelectAll;
    private Button btnDeselectAll;
    private Button btnSubmit;
    private ImageButton closeButton;
    /**
     * Static so it reflects any instance; set true in onCreate and false only by the close button,
     * the back key or submit, so a dialog dismissed another way leaves it true.
     */
    private static AtomicBoolean isShown = new AtomicBoolean();
    private MainProxy mainProxy;
    /**
     * Chooses which consents ConsentTool returns in initCheckboxes; stays MAIN when setMode is
     * never called.
     */
    private ConsentFromSceneType mMode = ConsentFromSceneType.MAIN;

    public ConsentDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    public void setMode(ConsentFromSceneType modeEnum) {
        this.mMode = modeEnum;

    }

    public void enableCloseButton() {
        mEnableCloseButton = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // make the dialog full screen
        Util.setWindowToFullScreen(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.consent_screen);

        mainProxy = TalkingFriendsApplication.getMainActivity();

        //isShown should always be true when this call is called no matter from
        //where the consent screen is called
        isShown.set(true);
        // Pauses only if the app is not already paused; close, back and submit each resume only
        // when the app is paused.
        if (!mainProxy.isAppSoftPaused()) {
            mainProxy.softPause();
        }

        consentsScreenTitleTextView = (TextView) findViewById(R.id.consentsScreenTitleTextView);
        consentsScreenExplanationTextView = (TextView) findViewById(R.id.consentsScreenExplanationTextView);
        consentsTableLayout = (TableLayout) findViewById(R.id.tblIbaConsentss);
        btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
        btnDeselectAll = (Button) findViewById(R.id.btnDeselectAll);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        closeButton = (ImageButton) findViewById(R.id.consentDialogCloseButton);

        // The three buttons act on touch release through ButtonOnActionTouchListener rather than
        // click listeners, hence the accessibility lint suppression on this method.
        btnSelectAll.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                selectAll();
            }
        });
        btnDeselectAll.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                deselectAll();
            }
        });

        btnSubmit.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                submit();
            }
        });

        // get and set font for all texts
        Typeface extraBoldTypeface = Util.loadCustomFont(
                getContext().getString(R.string.info_web_screen_extra_bold_typeface),
                getContext().getAssets()
        );

        consentsScreenTitleTextView.setTypeface(extraBoldTypeface);
        consentsScreenExplanationTextView.setTypeface(extraBoldTypeface);
        consentsScreenExplanationTextView.setMovementMethod(LinkMovementMethod.getInstance());
        consentsScreenExplanationTextView.setLinksClickable(true);

        //init the checkboxes
        initCheckboxes();

        // The close button is made visible only in close-button mode; otherwise it keeps whatever
        // visibility the layout gives it.
        if (mEnableCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
        }

        closeButton.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                // Clears the shared flag before cancelling so ConsentInitialDialog.show is no
                // longer blocked; no consent choices are stored on this path.
                isShown.set(false);
                if (mainProxy.isAppSoftPaused()) {
                    mainProxy.softResume();
                }
                cancel();
            }
        });


        String consentsScreenExplanationText;

        final String privacyPolicyText = getContext().getResources().getString(
                R.string.select_third_party_partners);

        final String linkText = getContext().getResources().getString(
                R.string.select_third_party_partners_privacy_link);

        final String manageGdprSettingsBelow = getContext().getResources().getString(
                R.string.select_third_party_partners_manage_prefs_below);

        final String lastPartOfText = getContext().getResources().getString(
                R.string.select_third_party_partners_last_part);

        final String fromSettingsText = getContext().getResources().getString(
                R.string.select_third_party_partners_from_settings);

        // Logged once per onCreate, before the user chooses anything; its tags depend on
        // mEnableCloseButton, which is why that must be set before showing.
        sendConsentEvent("preferences-question", null);


        // Parts are joined with single spaces, which the span start below relies on.
        if (mEnableCloseButton) {
            consentsScreenExplanationText = fromSettingsText + " " + linkText + " " + lastPartOfText + " " + manageGdprSettingsBelow;
        } else {
            consentsScreenExplanationText = privacyPolicyText + " " + linkText + " " + lastPartOfText + " " + manageGdprSettingsBelow;
        }

        SpannableString ss = new SpannableString(consentsScreenExplanationText);

        int linkTextIndex;


        // The link starts one character after the leading part, skipping its joining space; e.g. a
        // leading part of 40 characters puts the span from 41 up to 41 + linkText.length().
        if (mEnableCloseButton) {
            linkTextIndex = fromSettingsText.length() + 1;
        } else {
            linkTextIndex = privacyPolicyText.length() + 1;
        }


        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                // Opens the privacy policy URL in whatever activity handles ACTION_VIEW for it.
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(FunNetworks.getPrivacyPolicyUrl(getContext())));
                getContext().startActivity(i);
            }
        };
        ss.setSpan(clickableSpan, linkTextIndex, linkTextIndex + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        consentsScreenExplanationTextView.setText(ss);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(getWindow());
    }

    @Override
    public void onBackPressed() {
        // Back only closes the dialog when it was opened with a close button and the app is
        // paused; otherwise back is swallowed. Like the close button, this path clears isShown.
        if (mEnableCloseButton && mainProxy.isAppSoftPaused()) {
            isShown.set(false);
            mainProxy.softResume();
            super.onBackPressed();
        }
    }

    @Override
    public void show() {
        // Guards against showing twice; ads are hidden only when the dialog actually becomes
        // visible.
        if (isShowing()) {
            return;
        }
        super.show();

        TalkingFriendsApplication.getMainActivity().hideAds();
    }

    /**
     * Walks every row and every slot of the table, assuming each child of a row is a GdprCheckbox
     * as addCheckboxToTable creates them; a child of another type would throw ClassCastException.
     */
    private void selectAll() {
        for (int tableRowIndex = 0; tableRowIndex < consentsTableLayout.getChildCount(); tableRowIndex++) {
            TableRow currentRow = (TableRow) consentsTableLayout.getChildAt(tableRowIndex);


            if (currentRow != null) {
                for (int rowSlot = 0; rowSlot < currentRow.getChildCount(); rowSlot++) {
                    GdprCheckbox checkbox = (GdprCheckbox) currentRow.getChildAt(rowSlot);

                    if (checkbox != null) {
                        checkbox.setOptionChecked();
                    }
                }
            }
        }
    }

    /**
     * Same walk as selectAll, unchecking each box.
     */
    private void deselectAll() {
        for (int tableRowIndex = 0; tableRowIndex < consentsTableLayout.getChildCount(); tableRowIndex++) {
            TableRow currentRow = (TableRow) consentsTableLayout.getChildAt(tableRowIndex);


            if (currentRow != null) {
                for (int rowSlot = 0; rowSlot < currentRow.getChildCount(); rowSlot++) {
                    GdprCheckbox checkbox = (GdprCheckbox) currentRow.getChildAt(rowSlot);

                    if (checkbox != null) {
                        checkbox.setOptionUnchecked();
                    }
                }
            }
        }
    }

    private void submit() {
        // Collects one consent object per checkbox in table order: rows top to bottom, then slots
        // left to right.
        List<GameEngineConsentDto> gdprConsentDtos = new ArrayList<>();

        for (int tableRowIndex = 0; tableRowIndex < consentsTableLayout.getChildCount(); tableRowIndex++) {
            TableRow currentRow = (TableRow) consentsTableLayout.getChildAt(tableRowIndex);


            if (currentRow != null) {
                for (int rowSlot = 0; rowSlot < currentRow.getChildCount(); rowSlot++) {
                    GdprCheckbox checkbox = (GdprCheckbox) currentRow.getChildAt(rowSlot);

                    if (checkbox != null) {
                        gdprConsentDtos.add(checkbox.getJsonObjectForCheckbox());
                    }
                }
            }
        }

        ConsentTool gdprConsentTool = ConsentTool.getInstance(getContext());

        // The user's choices are stored before the flag is cleared and the event is sent.
        gdprConsentTool.setConsents(gdprConsentDtos);


        isShown.set(false);
        // An empty table sends the event with null custom data instead of empty partner arrays.
        sendConsentEvent("preferences-decision", gdprConsentDtos.isEmpty() ? null : getData(gdprConsentDtos));

        if (mainProxy.isAppSoftPaused()) {
            mainProxy.softResume();
        }


        cancel();
    }

    /**
     * Width 0 with weight 1 makes the checkboxes in a row split its width evenly, so two boxes on
     * a tablet row each get half. The 50 dp height is converted to pixels for the screen, e.g. 100
     * px at density 2.0.
     */
    private TableRow.LayoutParams getLayoutParamsForCheckbox() {
        TableRow.LayoutParams paramsForCheckbox = new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        paramsForCheckbox.weight = 1;
        //got to set the width as well, the weight decides the actual width
        paramsForCheckbox.width = 0;
        //sets the height of the checkbox
        int heightPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
        paramsForCheckbox.height = heightPX;
        return paramsForCheckbox;
    }

    /**
     * Appends one checkbox, reusing the last table row only on tablets when it holds fewer than
     * two boxes; on phones every call creates a new row. Tablet trace: the first call finds no
     * rows, makes a detached row, adds the box and attaches the row. The second finds one box in
     * the last row, adds to it and returns early because that row is already attached. The third
     * sees two boxes and starts a new row.
     */
    private void addCheckboxToTable(GameEngineConsentDto currentINeedToFillInThisObjectDto) {
        int newTextSize = 16;
        boolean needToAddRow = true;
        TableRow currentRow;
        //first take the last row
        if (consentsTableLayout.getChildCount() == 0) {
            currentRow = new TableRow(getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            currentRow.setLayoutParams(params);
        } else {
            currentRow = (TableRow) consentsTableLayout.getChildAt(consentsTableLayout.getChildCount() - 1);
        }


        if (DeviceSizeUtil.isTabletSize(mainProxy)) {
            newTextSize = 20;
            currentRow.setPadding(20, 0, 20, 0);
        } else {
            currentRow.setPadding(0, -10, 0, -10);
        }

        // tablets fit two checkboxes per row, phones one
        if ((currentRow.getChildCount() < 2) && (DeviceSizeUtil.isTabletSize(mainProxy))) {
            needToAddRow = false;
        } else {
            currentRow = new TableRow(getContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
            currentRow.setLayoutParams(params);
        }

        GdprCheckbox newCheckbox = new GdprCheckbox(getContext());
        newCheckbox.setLayoutParams(getLayoutParamsForCheckbox());

        newCheckbox.setTitleText(currentINeedToFillInThisObjectDto.getDisplayName());
        newCheckbox.setTextSize(newTextSize);
        newCheckbox.setTextColor(getContext().getResources().getColor(R.color.custom_text));
        newCheckbox.setConsentId(currentINeedToFillInThisObjectDto.getId());
        // Only approved consents get an explicit check here; others get no call.
        if (currentINeedToFillInThisObjectDto.isApproved()) {
            newCheckbox.setOptionChecked();
        }
        currentRow.addView(newCheckbox);
        // A reused row already sits in the table, so adding it again is skipped; a newly made row
        // has no parent and falls through to be attached.
        if ((!needToAddRow) && (currentRow.getParent() != null)) {
            return;
        }
        if (DeviceSizeUtil.isTabletSize(getContext())) {
            currentRow.setPadding(20, 0, 20, 0);
        }
        TableLayout.LayoutParams tableLayoutParams = new TableLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
        consentsTableLayout.addView(currentRow, tableLayoutParams);
    }

    /**
     * One checkbox per consent, in the order ConsentTool returns them for the current mode; an
     * empty list leaves the table empty.
     */
    private void initCheckboxes() {
        ConsentFromSceneType consentFromSceneType = mMode;
        ConsentTool gdprConsentTool = ConsentTool.getInstance(getContext());
        List<GameEngineConsentDto> consents = gdprConsentTool.getConsents(consentFromSceneType);
        for (int currentCheckbox = 0; currentCheckbox < consents.size(); currentCheckbox++) {
            GameEngineConsentDto currentINeedToFillInThisObjectDto = consents.get(currentCheckbox);
            addCheckboxToTable(currentINeedToFillInThisObjectDto);
        }
    }

    /**
     * Read by ConsentInitialDialog.show to avoid opening over a consent list.
     */
    public static boolean isShown() {
        return isShown.get();

    }

    /**
     * P1 is manual in close-button mode, else auto; P2 is settings in that mode, otherwise initial
     * or updated from ConsentToolShow.isFirstTime. The event is queued and a send to the backend
     * is requested right away.
     */
    private void sendConsentEvent(String consentEvent, String data) {
        EnumSet<ConsentToolShow> showConsentTool = ConsentTool.getInstance(getContext()).getShowConsentTool();
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("data-protection", consentEvent);
        //manual when the close button is enabled (opened from settings)
        builder.setP1(mEnableCloseButton ? "manual" : "auto");
        builder.setP2(mEnableCloseButton ? "settings" : ConsentToolShow.isFirstTime(showConsentTool) ? "initial" : "updated");
        //set the partners that are accepted and denied
        builder.setCustomData(data);
        GridManager.getBigQueryTracker().addEvent(builder.build(getContext()), true);
        GridManager.getBigQueryTracker().sendEventsToBackend(true);

    }

    /**
     * Splits display names by each consent's approved flag, e.g. A approved and B not gives
     * AuthorizedAdProv [A] and ForbiddenAdProv [B], plus the advertising id. On JSONException the
     * stack trace is printed and the object built so far is returned.
     */
    private String getData(List<GameEngineConsentDto> partners) {
        JSONArray acceptedPartners = new JSONArray();
        JSONArray unacceptedPartners = new JSONArray();
        for (int i = 0; i < partners.size(); i++) {
            if (partners.get(i).isApproved()) {
                acceptedPartners.put((partners.get(i).getDisplayName()));
            } else {
                unacceptedPartners.put(partners.get(i).getDisplayName());
            }
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("AuthorizedAdProv", acceptedPartners);
            obj.put("ForbiddenAdProv", unacceptedPartners);

            obj.put("advertisingId", AdvertisingIdUtils.getAdvertisingId());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
