/*
 * Opens app dialogs by negative integer id in three steps. checkAndOpenDialogBeforeSwitch checks
 * the activity state and whether the id is already shown, and resets the intrusive and softPause
 * flags. The switch decides whether the id's condition holds, builds the dialog and clears flags.
 * checkAndOpenDialogAfterSwitch applies promo throttling, the news soft-view check and soft pause
 * before showing the dialog and recording it in shownDialogs. Closing runs the other way:
 * onDialogAnswered or onDialogCanceled picks softResume per id, then onDialogCanceledAfterSwitch
 * soft-resumes, forgets the id and shows ads. The flags are shared instance fields, so they
 * describe only the most recent open attempt.
 */
package com.ixtenix.talkingfriends;

import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.consent.ConsentFromSceneType;
import com.ixtenix.funnetworks.push.PushNotifications;
import com.ixtenix.funnetworks.ui.SoftViewHelper;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppDialog;
import com.ixtenix.funnetworks.ui.dialog.RateThisAppNowDialog;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.gui.dialog.CommonOkDialogFactory;
import com.ixtenix.talkingfriends.gui.dialog.LessIntrusivePromoDialogHelper;
import com.ixtenix.talkingfriends.gui.dialog.NoInternetConnectionDialogManager;
import com.ixtenix.talkingfriends.gui.dialog.SimpleOkDialogCallback;
import com.ixtenix.talkingfriends.gui.dialog.SimpleYesNoDialogCallback;
import com.ixtenix.talkingfriends.gui.dialog.SubscribeToNewsletterAndLookAtPromoVideoDialogManager;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.talkingfriends.gui.view.consent.ConsentInitialDialog;
import com.ixtenix.talkingfriends.settings.BaseSettings;
import com.ixtenix.talkingfriends.vca.GoldCoinsPack;
import com.ixtenix.util.Util;

import java.util.HashMap;
import java.util.Map;

public class CommonDialogManager {

    /**
     * Used for lifecycle state, ads, soft pause and purchases, and as context and owner activity
     * of every shown dialog.
     */
    protected MainProxy mainProxy;

    /**
     * Set true before each switch and cleared by most cases; if still true afterwards, the promo
     * helper may veto the dialog, and answering it reports to that helper.
     */
    protected boolean intrusive = true;
    /**
     * When still true after the switch, showing a dialog first soft-pauses the app, or the dialog
     * is dropped if the app is already soft-paused.
     */
    protected boolean softPause = true;
    /**
     * Reset on every close and set again per id; decides whether closing a dialog soft-resumes the
     * proxy.
     */
    protected boolean softResume = false;

    /**
     * Ids of dialogs currently open; an id found here blocks a second open of the same id until
     * its close path removes it.
     */
    private Map<Integer, Dialog> shownDialogs = new HashMap<Integer, Dialog>();

    /**
     * Product id that launchBuy purchases; launchBuy throws while it is still null.
     */
    private String inAppBillingIdUpgrade = null;

    /**
     * Read by the rate-now and push cases; supplied through setPushNotifications.
     */
    protected PushNotifications pushNotifications;
    public boolean isshowAgeGate = false;
    protected SubscribeToNewsletterAndLookAtPromoVideoDialogManager subscribeToNewsletterAndLookAtPromoVideoDialogManager;

    private LessIntrusivePromoDialogHelper promoDialogHelper;
    /**
     * While non-null, checkAndOpenDialogAfterSwitch refuses every dialog.
     */
    private SoftViewHelper shownNewsSoftView;

    public Dialog dlage;

    public CommonDialogManager(MainProxy mainProxy) {
        this.mainProxy = mainProxy;
        subscribeToNewsletterAndLookAtPromoVideoDialogManager = new SubscribeToNewsletterAndLookAtPromoVideoDialogManager(
                mainProxy);
        promoDialogHelper = new LessIntrusivePromoDialogHelper(mainProxy);
    }

    /**
     * Same as the two-argument form with no caller-supplied dialog.
     */
    public Dialog checkAndOpenDialog(int dialogId) {
        return checkAndOpenDialog(dialogId, null);
    }

    /**
     * Returns the shown dialog, or null when a gate, case condition or after-switch check
     * declines; unknown ids throw IllegalStateException. A case that builds a dialog replaces the
     * passed one; otherwise the passed dialog reaches the after-switch checks unchanged, so with a
     * null argument nothing opens.
     */
    public Dialog checkAndOpenDialog(int dialogId, Dialog dialog) {

        // Check regardless of dialog id that a dialog should be opened.
        if (!checkAndOpenDialogBeforeSwitch(dialogId, dialog)) {
            return null;
        }

        // For every dialog:
        // - Check that it should be opened.
        // - If it should be opened - create the dialog.
        switch (dialogId) {

            // Rate this app now
            case -29: {
                // Built only when pushNotifications reports isFourthAppStart; otherwise the flags
                // stay true and only a passed dialog can appear.
                if (!pushNotifications.isFourthAppStart()) {
                    break;
                }
                RateThisAppNowDialog rateThisAppNowDialog = new RateThisAppNowDialog(mainProxy,
                        TalkingFriendsApplication.getSettings().getRateThisAppString(
                                mainProxy));
                dialog = rateThisAppNowDialog;
                // Dismissing runs the cancel path, so the id leaves shownDialogs and ads come
                // back.
                rateThisAppNowDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onDialogCanceled(-29);
                    }
                });
                // Cleared flags mean the promo helper cannot veto this dialog and the app is not
                // soft-paused for it.
                intrusive = false;
                softPause = false;
                break;
            }

            // Rate this app
            case -26: {
                RateThisAppDialog rateThisAppDialog = new RateThisAppDialog(mainProxy,
                        TalkingFriendsApplication.getSettings().getRateThisAppString(
                                mainProxy));
                dialog = rateThisAppDialog;
                rateThisAppDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        onDialogCanceled(-26);
                    }
                });
                intrusive = false;
                softPause = false;
                break;
            }

            // BILLING ERROR DIALOGS

            case -230: {
                SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                dialog = CommonOkDialogFactory.create(mainProxy,
                        R.string.billing_error_title1, R.string.billing_error_msg2, dialogCallback);
                intrusive = false;
                softPause = false;
                break;
            }

            // No dialog is created for these ids.
            case -15:
            case -12: {
                intrusive = false;
                softPause = false;
                break;
            }

            case -31: {
                SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                // Passing -1 as the title argument, where other cases pass a title string, leaves
                // only the message.
                dialog = CommonOkDialogFactory.create(mainProxy, -1,
                        R.string.music_download_error, dialogCallback);
                intrusive = false;
                softPause = false;
                break;
            }

            case -14: {
                // The error dialog appears only when billing is unavailable; otherwise null comes
                // back, which launchBuy takes as leave to buy.
                if (!mainProxy.getPurchaseManager().isBillingAvailable()) {
                    SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                    dialog = CommonOkDialogFactory.create(mainProxy,
                            R.string.billing_error_title1, R.string.billing_error_msg1, dialogCallback);
                    intrusive = false;
                    softPause = false;
                }
                break;
            }

            // Like -14, but softPause stays true, so the app soft-pauses while it is shown and
            // soft-resumes when -13 closes.
            case -13: {
                if (!mainProxy.getPurchaseManager().isBillingAvailable()) {
                    SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                    dialog = CommonOkDialogFactory.create(mainProxy,
                            R.string.billing_error_title1, R.string.billing_error_msg1,
                            dialogCallback);
                    intrusive = false;
                }
                break;
            }

            // PUSH NOTIFICATION DIALOGS
            case -2: {
                if (pushNotifications != null) {
                    SimpleYesNoDialogCallback dialogCallback = new SimpleYesNoDialogCallback(mainProxy, dialogId);
                    // Same push subscription call as id -1, with an extra false argument.
                    dialog = pushNotifications.checkSubscribeToPushNotifications(dialogCallback, false);
                    intrusive = false;
                    softPause = false;
                }
                break;
            }

            case -1: {
                // All five checks must hold, in this order so the null checks run before the
                // dereferences; the reward amount is stored from the SUBSCRIBE_TO_PUSH pack in the
                // current currency before the dialog is requested. softPause stays true.
                if (TalkingFriendsApplication.getSettings().allowPush()
                        && getPushNotifications() != null
                        && getPushNotifications().isSecondAppStart()
                        && mainProxy.getIapPackManager() != null
                        && mainProxy.getIapPackManager().isReady()) {

                    mainProxy.getPushNotifications().setRewardAmount(
                            mainProxy.getIapPackManager().getAmount(GoldCoinsPack.SUBSCRIBE_TO_PUSH.getId(),
                                    mainProxy.getIapCurrencyName())
                    );

                    SimpleYesNoDialogCallback dialogCallback = new SimpleYesNoDialogCallback(mainProxy, dialogId);
                    dialog = pushNotifications.checkSubscribeToPushNotifications(dialogCallback);
                    intrusive = false;
                }
                break;
            }

            // NO INTERNET CONNECTION DIALOGS
            case -30:
            case -11:
            case -9: {
                // The dialog appears only while offline; ids -30, -11 and -9 skip soft pause,
                // whereas -10 and -8 below soft-pause and soft-resume on close.
                if (!Util.isOnline(mainProxy)) {
                    SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                    dialog = NoInternetConnectionDialogManager.create(mainProxy,
                            dialogCallback);
                    intrusive = false;
                    softPause = false;
                }
                break;
            }

            case -10:
            case -8: {
                if (!Util.isOnline(mainProxy)) {
                    SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                    dialog = NoInternetConnectionDialogManager.create(mainProxy,
                            dialogCallback);
                    intrusive = false;
                }
                break;
            }

            // NO SD CARD DIALOG
            case -22: {
                // Shown only when checkSdCard returns false.
                if (!BaseSettings.checkSdCard()) {
                    SimpleOkDialogCallback dialogCallback = new SimpleOkDialogCallback(mainProxy, dialogId);
                    dialog = CommonOkDialogFactory.create(mainProxy, -1,
                            R.string.sd_card_missing, dialogCallback);
                    intrusive = false;
                    softPause = false;
                }
                break;
            }

            // Builds nothing and keeps both flags true, so a caller-supplied dialog is subject to
            // promo throttling and soft pause.
            case -21: {
                break;
            }

            // Newsletter subscription or promo video
            case -5: {
                // While recording nothing is built and null is returned.
                if (!mainProxy.isRecording()) {
                    SimpleYesNoDialogCallback dialogCallback = new SimpleYesNoDialogCallback(mainProxy, dialogId);
                    dialog = getSubscribeToNewsletterAndLookAtPromoVideoDialogManager()
                            .checkAndSubscribeNewsletterOrLookAtPromoVideo("knockdown", dialogCallback);
                }
                break;
            }

            // Age gate
            case -28: {

                Logger.debug("==AgeGate== CommonDialogs.AGE_GATE");

                // Passed, failed and grid-limit-pending states skip the gate; any other state
                // continues.
                if (AgeGateInfo.getAgeGateState(mainProxy) == AgeGateState.AGE_GATE_PASSED ||
                        AgeGateInfo.getAgeGateState(mainProxy) == AgeGateState.AGE_GATE_FAILED||
                         AgeGateInfo.getAgeGateState(mainProxy) == AgeGateState.AGE_GATE_GRID_LIMIT_PENDING) {
                    Logger.debug("==AgeGate== CommonDialogs.AGE_GATE don't ask");
                    break;
                }

                Log.d("CommonDialogs", "CommonDialogs----MainProxy.ishadFocus" + MainProxy.ishadFocus);
                // The dialog is built only while the activity has focus.
                if (MainProxy.ishadFocus) {
                    AgeGateDialog ageGateDialog = new AgeGateDialog(mainProxy);
                    dialog = ageGateDialog;

                    // The result listener only dismisses, and that dismissal runs
                    // onDialogCanceled(-28), which soft-resumes.
                    ageGateDialog.setOnResultListener(new AgeGateDialog.OnResultListener() {
                        @Override
                        public void onResultListener(AgeGateState ageGateState, AgeGateDialog resultDialog) {
                            resultDialog.dismiss();
                        }
                    });

                    ageGateDialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            onDialogCanceled(-28);
                        }
                    });
                    // Back and outside touches cannot close it; only the result listener does.
                    ageGateDialog.setCancelable(false);
                    // Consume the first press of the search key.
                    ageGateDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                            // Consumes the first search key event; repeats and all other keys fall
                            // through to default handling.
                            if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }
                intrusive = false;

                break;
            }

            // Consent
            case -32: {
                // setOnDismissListener is used here where the other cases call
                // addOnDismissListener; the dismiss still runs the cancel path for -32, which
                // soft-resumes.
                ConsentInitialDialog consentDialog = new ConsentInitialDialog(mainProxy);
                consentDialog.setMode(ConsentFromSceneType.MAIN);
                consentDialog.setOnDismissListener(d -> {
                    onDialogCanceled(-32);
                });
                dialog = consentDialog;
                intrusive = false;
                softPause = true;

                break;
            }

            default: {
                throw new IllegalStateException("Unknown dialog ID = " + dialogId);
            }
        }

        return checkAndOpenDialogAfterSwitch(dialogId, dialog);
    }

    private void delayShowDialog(Dialog dialog) {
        mainProxy.getUiHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000L);
    }

    /**
     * Returns false when the proxy is paused, not started, or the id is already shown. Otherwise
     * it resets both flags to true, so each case starts from intrusive, soft-pausing defaults and
     * clears what it does not need. It must run before the switch, since the cases rely on that
     * reset.
     */
    public boolean checkAndOpenDialogBeforeSwitch(int dialogId, Dialog dialog) {
        Logger.debug("dialog id = " + dialogId);

        boolean paused = mainProxy.isPaused();
        boolean started = mainProxy.isStarted();

        //Important: Do not open dialogs when paused (by paused we mean paused, not soft-paused).
        if (paused) {
            return false;
        }

        //Important: Only open dialogs when activity is visible (by visible we mean started, not resumed).
        if (!started) {
            return false;
        }

        // Do not open the same dialog multiple times.
        if (shownDialogs.containsKey(dialogId)) {
            return false;
        }

        intrusive = true;
        softPause = true;

        return true;
    }

    /**
     * Checks run in order: no dialog, promo veto when intrusive, news soft view shown, then soft
     * pause. A rejection returns null before any soft pause, hiding of ads or recording. Example:
     * intrusive true and canShowDialog false gives null, and the id stays out of shownDialogs, so
     * it can be retried.
     */
    public Dialog checkAndOpenDialogAfterSwitch(int dialogId, Dialog dialog) {

        if (dialog == null) {
            return null;
        }

        if (intrusive && getPromoDialogHelper() != null && !getPromoDialogHelper().canShowDialog()) {
            return null;
        }

        if (getShownNewsSoftView() != null) {
            return null;
        }

        if (softPause) {
            // An app that is already soft-paused drops the new dialog instead of pausing again.
            if (mainProxy.isAppSoftPaused()) {
                return null;

            } else {
                mainProxy.softPause();
            }
        }

        // By opening a dialog a user has to focus on the dialog -> hide all
        // ads.
        mainProxy.hideAds();

        dialog.setOwnerActivity(mainProxy);
        dialog.show();

        // Recorded only after show; this entry is what blocks duplicates until
        // onDialogCanceledAfterSwitch removes it.
        shownDialogs.put(dialogId, dialog);

        return dialog;
    }

    /**
     * Accepts the listed ids; -21 and -32 are not listed and throw IllegalStateException here.
     */
    public void onDialogAnswered(int dialogId) {

        Logger.debug("dialog id = " + dialogId);

        switch (dialogId) {

            case -230:
            case -26:
            case -22:
            case -5:
            case -15:
            case -14:
            case -13:
            case -2:
            case -1:
            case -31:
            case -30:
            case -29:
            case -28:
            case -12:
            case -11:
            case -10:
            case -9:
            case -8:
                onDialogAnsweredAfterSwitch(dialogId);
                break;
            default: {
                throw new IllegalStateException("Unknown dialog ID = "
                        + dialogId);
            }
        }
    }

    public void onDialogAnsweredAfterSwitch(int dialogId) {
        // intrusive reflects the last open attempt, not necessarily the dialog being answered.
        if (intrusive) {
            getPromoDialogHelper().dialogAnswered();
        }
        // Remove dialog from list of shown dialogs as if it
        // has been canceled.
        onDialogCanceled(dialogId);
    }

    /**
     * Ads are shown before the id check, so an unknown id throws after they reappear; -21 is not
     * listed and throws.
     */
    public void onDialogCanceled(int dialogId) {
        
        Logger.debug("dialog id = " + dialogId);
        
        // Roll back.
        softResume = false;

        // Opened dialog closed -> show all ads.
        mainProxy.showAds();

        switch (dialogId) {

            case -230:
            case -26:
            case -22:
            case -15:
            case -14:
            case -2:
            case -31:
            case -30:
            case -29:
            case -12:
            case -11:
            case -9:
                break;

            case -5:
            case -13:
            case -1:
            case -32:
            case -28:
            case -10:
            case -8:
                softResume = true;
                break;
            default: {
                throw new IllegalStateException("Unknown dialog ID = "
                        + dialogId);
            }
        }

        onDialogCanceledAfterSwitch(dialogId);
    }

    public void onDialogCanceledAfterSwitch(int dialogId) {
     
        if (softResume) {
            // While paused, the appSoftPaused flag is cleared before softResume is called.
            if (mainProxy.isPaused()) {
                mainProxy.appSoftPaused = false;
            }
            mainProxy.softResume();
        }

        // Dialog closed -> remove it from the map of currently shown dialogs.
        shownDialogs.remove(dialogId);

        mainProxy.showAds();
    }

    /**
     * Tries the offline dialog (-11), then the billing dialog (-14); a returned dialog means the
     * purchase waits. Null from both starts the purchase, including when a dialog was declined for
     * other reasons, such as the proxy being paused or the id already shown.
     */
    public void launchBuy() {
        if (inAppBillingIdUpgrade == null) {
            throw new IllegalStateException(
                    "'inAppBillingIdUpgrade' == NULL! This value has to be set before calling launchBuy().");
        }

        Dialog dialog = checkAndOpenDialog(-11);
        if (dialog != null) {
            return;
        }

        dialog = checkAndOpenDialog(-14);
        if (dialog != null) {
            return;
        }

        mainProxy.getPurchaseManager().buy(inAppBillingIdUpgrade);
    }

    public void setInAppBillingIdUpgrade(String inAppBillingIdUpgrade) {
        this.inAppBillingIdUpgrade = inAppBillingIdUpgrade;
    }

    public void setPushNotifications(PushNotifications pushNotifications) {
        this.pushNotifications = pushNotifications;
    }

    public PushNotifications getPushNotifications() {
        return pushNotifications;
    }


    /**
     * Returns the field itself, so callers see and can change the live map.
     */
    public Map<Integer, Dialog> getShownDialogs() {
        return shownDialogs;
    }

    public SubscribeToNewsletterAndLookAtPromoVideoDialogManager getSubscribeToNewsletterAndLookAtPromoVideoDialogManager() {
        return subscribeToNewsletterAndLookAtPromoVideoDialogManager;
    }

    public LessIntrusivePromoDialogHelper getPromoDialogHelper() {
        return promoDialogHelper;
    }

    public SoftViewHelper getShownNewsSoftView() {
        return shownNewsSoftView;
    }

    /**
     * A non-null value blocks every dialog until it is set back to null.
     */
    public void setShownNewsSoftView(SoftViewHelper shownNewsSoftView) {
        this.shownNewsSoftView = shownNewsSoftView;
    }

    public void AgeGateView(Dialog dialog) {

    }
   public void setIsPostDayled( boolean isshowAgeGate){
       this.isshowAgeGate=isshowAgeGate;
   }


}
