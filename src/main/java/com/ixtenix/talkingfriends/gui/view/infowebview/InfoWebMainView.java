/*
 * Drives the info screen's main menu: buttons for settings, shop, website, how-to-play,
 * achievements and no-ads, three text links, and a line showing the device identifier.
 * onFinishInflate binds the views, applies fonts, wires the links according to the connection
 * state and disables the main buttons. init must follow before any touch: it stores the state
 * manager that every handler fires through, sizes the buttons to their backgrounds, installs the
 * handlers and re-enables the buttons. Shop, website and how-to-play releases go through
 * handleButtonClick, which attaches a title and address pair as action data. The shop and website
 * buttons are visible only while their addresses are non-empty.
 */
package com.ixtenix.talkingfriends.gui.view.infowebview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtenix.funnetworks.grid.GridManager;
import com.ixtenix.funnetworks.ui.event.ActivateListener;
import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.AutoResizeSingleLineTextView;
import com.ixtenix.talkingfriends.gui.O7LinkMovementMethod;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.util.Util;

import java.io.IOException;
import java.util.Locale;

public class InfoWebMainView extends LinearLayout implements ActivateListener {

    /**
     * Turns an asset-relative path into an address a web view can load; only getPathToLocalInfo
     * uses it.
     */
    private static final String ASSETS_PATH_PREFIX = "file:///android_asset/";

    /**
     * The how-to page is looked up as prefix, a dash with the language code, then suffix, and
     * falls back to prefix plus suffix.
     */
    private static final String PATH_TO_INFO_ABOUT_PREFIX = "info/about";
    private static final String PATH_TO_INFO_ABOUT_SUFFIX = ".html";

    private TextView buttonSettings;
    private AutoResizeSingleLineTextView buttonUrlShop;
    private AutoResizeSingleLineTextView buttonUrlWebsite;
    private AutoResizeSingleLineTextView buttonHowToPlay;
    private AutoResizeSingleLineTextView buttonAchievements;
    private AutoResizeSingleLineTextView buttonNoAds;

    /**
     * Null or empty hides the shop button; otherwise it is sent as the address with the shop
     * action.
     */
    private String urlShop;
    private String urlWebsite;
    private String preferencesName;

    /**
     * Set in init; every button handler fires its action through it.
     */
    private UiStateManager uiStateManager;
    /**
     * Shows the device identifier; a click on the first link toggles its visibility.
     */
    private TextView uid;
    private TextView o7LinkLink;
    private TextView o7LinkPrivacyPolicy;
    private TextView o7LinkEulaAndContact;

    /**
     * Null when loading fails; the extra-bold check below then also skips the semi-bold link fonts
     * and the uppercase conversion.
     */
    private Typeface extraBoldTypeface;
    private Typeface semiBoldTypeface;

    public InfoWebMainView(Context context) {
        super(context);
    }

    public InfoWebMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Will return null if font could not be loaded.
        extraBoldTypeface = Util.getFont(getContext().getString(R.string.info_web_screen_extra_bold_typeface), getContext().getAssets());
        semiBoldTypeface = Util.getFont(getContext().getString(R.string.info_web_screen_semi_bold_typeface), getContext().getAssets());

        buttonSettings = findViewById(R.id.infoWebButtonMoreSettings);
        buttonUrlShop = findViewById(R.id.infoWebButtonUrlShop);
        buttonUrlWebsite = findViewById(R.id.infoWebButtonUrlWebsite);
        buttonHowToPlay = findViewById(R.id.infoWebButtonHowToPlay);
        buttonAchievements = findViewById(R.id.infoWebButtonAchievements);
        buttonNoAds = findViewById(R.id.infoWebButtonNoAds);

        uid = findViewById(R.id.infoWebLinkUID);
        o7LinkLink = findViewById(R.id.infoWebLinkLink);
        o7LinkEulaAndContact = findViewById(R.id.infoWebLinkEulaAndContact);
        o7LinkPrivacyPolicy = findViewById(R.id.infoWebLinkPrivacyPolicy);

        // Only the extra-bold result is checked, yet the semi-bold fonts for the links are applied
        // inside this branch too; achievements and no-ads keep their inflated font and case.
        if (extraBoldTypeface != null) {
            buttonUrlShop.setTypeface(extraBoldTypeface);
            buttonUrlWebsite.setTypeface(extraBoldTypeface);
            buttonSettings.setTypeface(extraBoldTypeface);
            buttonHowToPlay.setTypeface(extraBoldTypeface);
            o7LinkLink.setTypeface(semiBoldTypeface);
            o7LinkPrivacyPolicy.setTypeface(semiBoldTypeface);
            o7LinkEulaAndContact.setTypeface(semiBoldTypeface);

            // Uppercasing uses the default locale.
            buttonUrlShop.setText(buttonUrlShop.getText().toString().toUpperCase());
            buttonUrlWebsite.setText(buttonUrlWebsite.getText().toString().toUpperCase());
            buttonSettings.setText(buttonSettings.getText().toString().toUpperCase());
            buttonHowToPlay.setText(buttonHowToPlay.getText().toString().toUpperCase());
        }

        // The no-ads button starts hidden until showNoAdsButton(true) is called.
        showNoAdsButton(false);

        final String hashUdid = GridManager.getUdidHash(getContext());
        // Prefers the hashed identifier; a null or empty hash falls back to getUID.
        uid.setText(TextUtils.isEmpty(hashUdid) ? com.ixtenix.funnetworks.util.Util.getUID() : hashUdid);

        // This toggle lasts only while the link is not rewired below; in the offline case without
        // isChina, setOnClickListener replaces it with the dialog listener.
        o7LinkLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uid.getVisibility() == GONE) {
                    uid.setVisibility(VISIBLE);
                } else {
                    uid.setVisibility(GONE);
                }
            }
        });

        // In the layout editor the settings lookup, the connection checks and the context cast are
        // all skipped, and achievements is hidden instead.
        if (!isInEditMode()) {

            // Buttons start disabled; their handlers check isEnabled, so releases are ignored
            // until init calls onActivate.
            onDeactivate();

            if (o7LinkLink != null) {
                // Each of the three links uses one of three modes: O7LinkMovementMethod when
                // isChina() is set, the platform LinkMovementMethod when online, and otherwise a
                // click listener that opens dialog -9. The connection is checked only here, so
                // later connectivity changes do not rewire the links.
                if (TalkingFriendsApplication.getSettings().isChina()) {
                    o7LinkLink.setMovementMethod(O7LinkMovementMethod.getInstance());
                } else {
                    if (com.ixtenix.funnetworks.util.Util.isOnline(getContext())) {
                        o7LinkLink.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        // The cast requires the hosting context to be a MainProxy; any other
                        // context makes the click throw ClassCastException.
                        o7LinkLink.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainProxy) getContext()).checkAndOpenDialog(-9);
                            }
                        });
                    }
                }
            }

            // Same three-way choice as the first link.
            if (o7LinkPrivacyPolicy != null) {
                if (TalkingFriendsApplication.getSettings().isChina()) {
                    o7LinkPrivacyPolicy.setMovementMethod(O7LinkMovementMethod.getInstance());
                } else {
                    if (com.ixtenix.funnetworks.util.Util.isOnline(getContext())) {
                        o7LinkPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        o7LinkPrivacyPolicy.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainProxy) getContext()).checkAndOpenDialog(-9);
                            }
                        });
                    }
                }
            }

            if (o7LinkEulaAndContact != null) {
                if (TalkingFriendsApplication.getSettings().isChina()) {
                    o7LinkEulaAndContact.setMovementMethod(O7LinkMovementMethod.getInstance());
                } else {
                    if (com.ixtenix.funnetworks.util.Util.isOnline(getContext())) {
                        o7LinkEulaAndContact.setMovementMethod(LinkMovementMethod.getInstance());
                    } else {
                        o7LinkEulaAndContact.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((MainProxy) getContext()).checkAndOpenDialog(-9);
                            }
                        });
                    }
                }
            }
        } else {
            buttonAchievements.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the views bound in onFinishInflate, so it must run after inflation.
     */
    public void init(UiStateManager uiStateManager, String preferencesName, boolean keepOldSizes) {
        this.uiStateManager = uiStateManager;
        this.preferencesName = preferencesName;

        // Each button is fixed to its background drawable's intrinsic width, which requires every
        // button to have a background.
        buttonSettings.getLayoutParams().width = buttonSettings.getBackground().getIntrinsicWidth();
        buttonUrlShop.getLayoutParams().width = buttonUrlShop.getBackground().getIntrinsicWidth();
        buttonUrlWebsite.getLayoutParams().width = buttonUrlWebsite.getBackground().getIntrinsicWidth();
        buttonHowToPlay.getLayoutParams().width = buttonHowToPlay.getBackground().getIntrinsicWidth();
        buttonAchievements.getLayoutParams().width = buttonAchievements.getBackground().getIntrinsicWidth();
        buttonNoAds.getLayoutParams().width = buttonNoAds.getBackground().getIntrinsicWidth();

        // Replaces the row's params with wrap-content RelativeLayout params only when keepOldSizes
        // is false and the extra-bold font failed to load.
        if (!keepOldSizes && extraBoldTypeface == null) {
            setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Each handler calls the superclass first, then ignores the release while the button is
        // disabled.
        buttonSettings.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                if (!view.isEnabled()) {
                    return;
                }
                InfoWebMainView.this.uiStateManager.fireAction(InfoWebActions.BUTTON_MORE_SETTINGS);
            }
        });

        // Shop, website and how-to-play go through handleButtonClick so that an address travels
        // with the action.
        buttonUrlShop.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                if (!view.isEnabled()) {
                    return;
                }
                InfoWebMainView.this.handleButtonClick(InfoWebActions.BUTTON_URL_SHOP);
            }
        });

        buttonUrlWebsite.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                if (!view.isEnabled()) {
                    return;
                }
                InfoWebMainView.this.handleButtonClick(InfoWebActions.BUTTON_URL_WEBSITE);
            }
        });

        buttonHowToPlay.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                if (!view.isEnabled()) {
                    return;
                }
                InfoWebMainView.this.handleButtonClick(InfoWebActions.BUTTON_HOW_TO_PLAY);
            }
        });

        // Achievements and no-ads, like settings, fire actions without data.
        buttonAchievements.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                if (!view.isEnabled()) {
                    return;
                }
                InfoWebMainView.this.uiStateManager.fireAction(InfoWebActions.BUTTON_ACHIEVEMENTS);
            }
        });

        buttonNoAds.setOnTouchListener(new ButtonOnActionTouchListener() {
            @Override
            public void onRelease(View view, MotionEvent ev) {
                super.onRelease(view, ev);
                if (!view.isEnabled()) {
                    return;
                }
                InfoWebMainView.this.uiStateManager.fireAction(InfoWebActions.BUTTON_NO_ADS);
            }
        });

        // Applies any addresses set before init, then enables the buttons that onFinishInflate
        // disabled.
        if (!isInEditMode()) {
            updateButtonShop();
            updateButtonWebsite();
            onActivate();
        }
    }

    /**
     * Builds the action data as (label, address) and fires it. For example, BUTTON_URL_SHOP gives
     * (store label, urlShop). For the link actions the label is empty, and the address depends on
     * the connection at click time: the hosted page when online, the bundled asset copy when
     * offline.
     */
    public void handleButtonClick(InfoWebActions action) {
        Pair<String, String> info = null;

        boolean isOnline = com.ixtenix.funnetworks.util.Util.isOnline(getContext());

        switch (action) {
            case BUTTON_HOW_TO_PLAY:
                // The address points into the app's bundled assets, chosen by language in
                // getPathToLocalInfo.
                info = new Pair<>(
                        getContext().getString(R.string.info_web_button_how_to_play),
                        getPathToLocalInfo());
                break;
            case BUTTON_URL_WEBSITE:
                info = new Pair<>(
                        getContext().getString(R.string.info_web_button_website),
                        urlWebsite);
                break;
            case BUTTON_URL_SHOP:
                info = new Pair<>(
                        getContext().getString(R.string.info_web_button_store),
                        urlShop);
                break;

            case LINK_COPYRIGHT:
                if (isOnline) {
                    info = new Pair<>("",
                            "https://cdn.publisher.example/thirdparty.htm");
                } else {
                    info = new Pair<>("",
                            "file:///android_asset/html/thirdparty.html");
                }
                break;

            case LINK_EULA:
                if(isOnline){
                    info = new Pair<>("",
                            "https://cdn.publisher.example/eula.html");
                } else {
                    info = new Pair<>("",
                            "file:///android_asset/html/eula.html");
                }
                break;

            case LINK_PRIVACY:
                if (isOnline) {
                    info = new Pair<>("",
                            "https://cdn.publisher.example/privacy.html");
                } else {
                    info = new Pair<>("",
                            "file:///android_asset/html/privacy.html");
                }
                break;

            default:
                // Any other action returns without firing anything.
                return;
        }

        // For shop and website, the main state treats a null second element as nothing to open.
        uiStateManager.fireAction(action, info);
    }

    /**
     * Re-enables the four buttons that onDeactivate disables; these two methods never change
     * how-to-play or no-ads.
     */
    @Override
    public void onActivate() {
        buttonSettings.setEnabled(true);
        buttonUrlShop.setEnabled(true);
        buttonUrlWebsite.setEnabled(true);
        buttonAchievements.setEnabled(true);
    }

    @Override
    public void onDeactivate() {
        buttonSettings.setEnabled(false);
        buttonUrlShop.setEnabled(false);
        buttonUrlWebsite.setEnabled(false);
        buttonAchievements.setEnabled(false);
    }

    /**
     * Disables the buttons, then detaches touch listeners and drops references. Afterwards,
     * methods such as onActivate, setUrlShop or showButtonAchievements would dereference null
     * fields, so this must be the last call on the view.
     */
    public void destroyView() {
        onDeactivate();

        buttonSettings = null;

        buttonUrlShop.setOnTouchListener(null);
        buttonUrlShop = null;

        buttonUrlWebsite.setOnTouchListener(null);
        buttonUrlWebsite = null;

        buttonHowToPlay.setOnTouchListener(null);
        buttonHowToPlay = null;

        buttonAchievements.setOnTouchListener(null);
        buttonAchievements = null;
    }

    private void updateButtonShop() {
        // Null or empty hides the button; updateButtonWebsite applies the same rule to the website
        // address.
        if (urlShop == null || urlShop.equals("")) {
            buttonUrlShop.setVisibility(GONE);
        } else {
            buttonUrlShop.setVisibility(VISIBLE);
        }
    }

    private void updateButtonWebsite() {
        if (urlWebsite == null || urlWebsite.equals("")) {
            buttonUrlWebsite.setVisibility(GONE);
        } else {
            buttonUrlWebsite.setVisibility(VISIBLE);
        }
    }

    public void showButtonAchievements(boolean show) {
        if (show) {
            buttonAchievements.setVisibility(VISIBLE);
        } else {
            buttonAchievements.setVisibility(GONE);
        }
    }

    /**
     * Only the background changes; the width that init fixed from the earlier background is not
     * recomputed.
     */
    public void updateButtonAchievements(boolean signIn) {
        if (signIn) {
            buttonAchievements.setBackgroundResource(R.drawable.info_web_button_game_center_signed_in);
        } else {
            buttonAchievements.setBackgroundResource(R.drawable.info_web_button_game_center_signed_out);
        }
    }

    public void showNoAdsButton(boolean show) {
        if (show) {
            buttonNoAds.setVisibility(VISIBLE);
        } else {
            buttonNoAds.setVisibility(GONE);
        }
    }

    /**
     * Builds the address of the how-to page, preferring a bundled copy for the default locale's
     * language. For example, language "de" gives "info/about-de.html"; if that asset cannot be
     * opened, "info/about.html" is used instead, and the asset prefix is added in both cases.
     */
    private String getPathToLocalInfo() {
        String lang = "-" + Locale.getDefault().getLanguage();
        String relativePath = PATH_TO_INFO_ABOUT_PREFIX + lang + PATH_TO_INFO_ABOUT_SUFFIX;

        // Fall back to the default page if no localized one is bundled
        try {
            // Opening and at once closing the asset only tests whether it exists; nothing is read.
            getContext().getAssets().open(relativePath).close();
        } catch (IOException e) {
            relativePath = PATH_TO_INFO_ABOUT_PREFIX + PATH_TO_INFO_ABOUT_SUFFIX;
        }

        return ASSETS_PATH_PREFIX + relativePath;
    }

    /**
     * Usable any time after inflation: the button's visibility updates at once, and a later click
     * reads the address stored here.
     */
    public void setUrlShop(String urlShop) {
        this.urlShop = urlShop;
        updateButtonShop();
    }

    public void setUrlWebsite(String urlWebsite) {
        this.urlWebsite = urlWebsite;
        updateButtonWebsite();
    }
}
