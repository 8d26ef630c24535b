/*
 * Shows the first consent prompt: a full-screen yes/no screen whose explanation text holds a link
 * into the detailed ConsentDialog. Yes or No sets every consent for the current mode to approved
 * or refused, logs a decision event, stores the list through ConsentTool and cancels the dialog.
 * The link instead logs a preferences decision, cancels this dialog and opens a ConsentDialog in
 * the same mode. show does nothing while ConsentDialog's shared flag is set.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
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
import com.ixtenix.talkingfriends.R;

import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsentInitialDialog extends Dialog {

    private Button btnNo;
    private Button btnYes;
    private TextView txbGdprFirstScreenExplanation;
    private TextView txvPrivacyPolicyLink;
    /**
     * Passed on to ConsentDialog from the link and used to fetch consents for Yes and No; stays
     * MAIN unless setMode is called.
     */
    private ConsentFromSceneType mMode = ConsentFromSceneType.MAIN;

    public ConsentInitialDialog(@NonNull Context context) {
        super(context, R.style.FullHeightDialog);
    }

    public void setMode(ConsentFromSceneType modeEnum) {
        this.mMode = modeEnum;
    }

    @Override
    public void show() {
        // Uses the flag ConsentDialog sets in onCreate, so this prompt is not opened over a
        // consent list that is already showing.
        if (ConsentDialog.isShown()) {
            return;
        }

        super.show();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // make the dialog full screen
        Util.setWindowToFullScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consent_initial_screen);

        txbGdprFirstScreenExplanation = (TextView) findViewById(R.id.txbGdprFirstScreenExplanation);
        txvPrivacyPolicyLink = (TextView) findViewById(R.id.txvPrivacyPolicyLink);

        // get and set font for all text
        Typeface extra_bold_typeface = Util.loadCustomFont(
                getContext().getString(R.string.info_web_screen_extra_bold_typeface),
                getContext().getAssets()
        );

        txbGdprFirstScreenExplanation.setTypeface(extra_bold_typeface);
        txbGdprFirstScreenExplanation.setMovementMethod(LinkMovementMethod.getInstance());
        txbGdprFirstScreenExplanation.setLinksClickable(true);

        // A separate link view opens the privacy policy directly, apart from the span below.
        txvPrivacyPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(FunNetworks.getPrivacyPolicyUrl(getContext())));
                getContext().startActivity(i);
            }
        });
        String advertisePlus = getContext().getResources().getString(
                R.string.gdpr_explanation_text);
        String linkText = getContext().getResources().getString(
                R.string.gdpr_explanation_text_link);

        String turnOffIba = getContext().getResources().getString(
                R.string.turn_off_iba_at_any_time
        );

        ConsentTool consentTool = ConsentTool.getInstance(getContext());

        // When ConsentToolShow reports new consent, a new-partners text replaces the lead text;
        // the span index is computed after this swap, so it follows whichever text is used.
        if (ConsentToolShow.isNewConsent(consentTool.getShowConsentTool())) {
            advertisePlus = getContext().getResources().getString(
                    R.string.gdpr_explanation_text_new_partners);
        }

        sendConsentEvent("consent-question", null, null);


        // A single space goes before the link and a blank line after it; the span starts at
        // advertisePlus.length() + 1, e.g. 60 characters of lead text puts the link at 61.
        String text = advertisePlus + " " + linkText + "\n\n" + turnOffIba;
        SpannableString ss = new SpannableString(text);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // The new ConsentDialog gets no enableCloseButton call, so it uses the
                // non-settings text, keeps its close button as the layout sets it, ignores back
                // and tags its events auto.
                ConsentDialog consentDialog = new ConsentDialog(getContext());
                consentDialog.setMode(mMode);
                sendConsentEvent("consent-decision", "preferences", null);
                ConsentInitialDialog.this.cancel();
                consentDialog.show();
            }
        };
        int linkTextIndex = advertisePlus.length() + 1;
        ss.setSpan(clickableSpan, linkTextIndex, linkTextIndex + linkText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        txbGdprFirstScreenExplanation.setText(ss);

        btnNo = (Button) findViewById(R.id.btnNo);
        btnYes = (Button) findViewById(R.id.btnYes);

        btnNo.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                setAllToYesOrNo(false);
            }
        });
        btnYes.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent event) {
                super.onRelease(view, event);
                setAllToYesOrNo(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Util.resizeWindowOnStart(getWindow());
    }

    /**
     * With back ignored, this dialog closes only through Yes, No or the preferences link.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Changes the consent objects returned by getConsents in place, logs them, then writes the
     * same list back; an empty list still sends a decision with two empty arrays.
     */
    private void setAllToYesOrNo(boolean isYes) {
        ConsentTool consentTool = ConsentTool.getInstance(getContext());
        List<GameEngineConsentDto> consents = consentTool.getConsents(mMode);
        for (GameEngineConsentDto item : consents) {
            item.setApproved(isYes);
        }

        sendConsentEvent("consent-decision", isYes ? "accept" : "decline", getData(consents, isYes));

        consentTool.setConsents(consents);
        this.cancel();

    }

    /**
     * P1 is always auto here; P5 carries the choice (accept, decline or preferences) and is null
     * for the question event.
     */
    private void sendConsentEvent(String consentEvent, String p5, String data) {
        EnumSet<ConsentToolShow> showConsentTool = ConsentTool.getInstance(getContext()).getShowConsentTool();
        BigQueryEvent.Builder builder = new BigQueryEvent.Builder("data-protection", consentEvent);
        builder.setP1("auto");
        builder.setP2(ConsentToolShow.isFirstTime(showConsentTool) ? "initial" : "updated");
        builder.setP5(p5);
        builder.setCustomData(data);
        GridManager.getBigQueryTracker().addEvent(builder.build(getContext()), true);
        GridManager.getBigQueryTracker().sendEventsToBackend(true);

    }

    /**
     * Every name goes into one array chosen by isAccepted, not by each consent's own flag, e.g.
     * Yes with A and B gives AuthorizedAdProv [A, B] and an empty ForbiddenAdProv. On
     * JSONException the partial object is returned.
     */
    private String getData(List<GameEngineConsentDto> partners, boolean isAccepted) {

        JSONArray acceptedPartners = new JSONArray();
        JSONArray unacceptedPartners = new JSONArray();

        for (int i = 0; i < partners.size(); i++) {
            if (isAccepted) {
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
