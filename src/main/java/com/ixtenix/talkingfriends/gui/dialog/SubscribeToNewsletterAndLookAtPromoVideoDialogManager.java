/*
 * Decides whether to show a newsletter subscription prompt and builds it, falling back to a
 * promo-video prompt when no newsletter prompt is produced. The prompt is offered only when the
 * "prefs" store has a subscription email, "subscribed" is not "true", and the "newsletter" store
 * shows fewer asks than the limit and enough time since the last ask. A yes answer may first go
 * through an age gate dialog. It then opens an email addressed to the stored address, with a
 * hashed device identifier in the body. Each answer can be counted back into the "newsletter"
 * store, and that count drives the next check.
 */
package com.ixtenix.talkingfriends.gui.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.agegate.AgeGateInfo;
import com.ixtenix.funnetworks.agegate.AgeGateState;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.ui.YesNoDialogCallback;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialog;
import com.ixtenix.funnetworks.ui.dialog.O7AlertDialogView;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.MainProxy;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.gui.view.agegate.AgeGateDialog;
import com.ixtenix.util.Util;

public class SubscribeToNewsletterAndLookAtPromoVideoDialogManager {

	private static final String TAG = SubscribeToNewsletterAndLookAtPromoVideoDialogManager.class.getName();

	/**
	 * Two days in milliseconds, 2*24*60*60*1000 = 172,800,000; the long literal makes the final
	 * multiplication a long.
	 */
	private static final long MIN_ASK_MEAN_TIME_MS = 2 * 24 * 60 * 60 * 1000l;
	/**
	 * Once the stored "nAsked" count reaches this, the checked path stops prompting.
	 */
	private static final int MAX_NUMBER_ASKED = 2;

    private static final String FLURRY_PARAM_AGE_GATE = "ageGate";

	private final MainProxy main;

	public SubscribeToNewsletterAndLookAtPromoVideoDialogManager(MainProxy main) {
		this.main = main;
	}

    /**
     * The promo-video dialog replaces the result only when the subscription bundle is disabled and
     * either no newsletter dialog was built or the age gate has failed; with the bundle enabled
     * the newsletter result, possibly null, is returned as is.
     */
    public Dialog checkAndSubscribeNewsletterOrLookAtPromoVideo(final String flurryParam, YesNoDialogCallback callback) {
        Dialog dialog = checkAndSubscribeToNewsletter(flurryParam, callback);

        if(dialog == null || AgeGateInfo.getAgeGateState(main) == AgeGateState.AGE_GATE_FAILED) {
			if(!FunNetworks.isSubscriptionBundleEnabled()) {
				return new LookAtPromoVideoDialogManager(main).checkAndLookAtPromoVideo(callback);
			}
        }

        return dialog;
    }

    public Dialog checkAndLookAtPromoVideo(final String flurryParam, YesNoDialogCallback callback) {
        // A new LookAtPromoVideoDialogManager is created on each call, so no state is kept between
        // calls.
        return new LookAtPromoVideoDialogManager(main).checkAndLookAtPromoVideo(callback);
    }

    /**
     *
     * @param flurryParam
     * @param callback
     * @return Dialog if question is asked else NULL.
     */
	public Dialog checkAndSubscribeToNewsletter(final String flurryParam, final YesNoDialogCallback callback) {
		return checkAndSubscribeToNewsletter(flurryParam, MAX_NUMBER_ASKED, MIN_ASK_MEAN_TIME_MS, true, callback);
	}

    /**
     *
     * @param flurryParam
     * @param maxNumberAsked
     * @param minAskMeanTimeMS
     * @param remember - write to prefs
     * @param callback - YesCallback
     * @return Dialog if question is asked else NULL.
     */
	public Dialog checkAndSubscribeToNewsletter(final String flurryParam, final int maxNumberAsked,
			final long minAskMeanTimeMS, final boolean remember, final YesNoDialogCallback callback) {
		// Preconditions.checkArgument throws IllegalArgumentException if either limit is zero or
		// negative.
		Preconditions.checkArgument(maxNumberAsked > 0);
		Preconditions.checkArgument(minAskMeanTimeMS > 0);
		SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		if (!prefs.contains("subscriptionEmail")) {
			return null;
		}
		// The flag is stored as a string, so only the exact text "true" counts as subscribed.
		if (prefs.getString("subscribed", "false").equals("true")) {
			return null;
		}
		SharedPreferences sPrefs = main.getSharedPreferences("newsletter", Context.MODE_PRIVATE);
		if (sPrefs.getInt("nAsked", 0) >= maxNumberAsked) {
			return null;
		}
		// Despite its name, this holds the last ask time; the default 0 means never asked, so the
		// difference is large and the check passes. Asked one day ago: 86,400,000 < 172,800,000,
		// so null is returned.
		long now = sPrefs.getLong("lastAsked", 0);
		if (System.currentTimeMillis() - now < minAskMeanTimeMS) {
			return null;
		}
		return subscribeToNewsletter(flurryParam, remember, callback);
	}

    /**
     *
     * @param flurryParam
     * @param callback - YesCallback
     * @return Dialog if question is asked else NULL.
     */
    public Dialog subscribeToNewsletter(final String flurryParam, final boolean remember, final YesNoDialogCallback callback) {

        // This entry skips the count and time limits, so it checks the email again on its own when
        // called directly.
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (!prefs.contains("subscriptionEmail")) {
            return null;
        }

        // A failed age gate suppresses the prompt entirely.
        if(AgeGateInfo.getAgeGateState(main) == AgeGateState.AGE_GATE_FAILED) {
            return null;
        }

        return createO7Dialog(flurryParam, remember, callback);
	}

    private Dialog createO7Dialog(final String flurryParam, final boolean remember, final YesNoDialogCallback callback) {
        O7AlertDialog dialog = new O7AlertDialog(main);

        O7AlertDialogView alertDialogView = dialog.getAlertDialogView();

        // Captured when the dialog is built, not when it is answered; this value becomes
        // "lastAsked".
        final long askTime = System.currentTimeMillis();
        alertDialogView.setTitle(R.string.subscribe_dialog_title);
        alertDialogView.setMessage(R.string.subscribe_dialog);

        alertDialogView.setOnPositiveButtonListener(new O7AlertDialogView.OnPositiveButtonListener() {
            @Override
            public void onPositiveButton(Dialog alertDialog) {
                alertDialog.dismiss();
                AgeGateState ageGateState = AgeGateInfo.getAgeGateState(main);
				switch (ageGateState) {
                    // An age gate that was never used, or is forced, is shown first, and that
                    // result decides the answer.
                    case AGE_GATE_NEVER_USED:
                    case AGE_GATE_FORCE_SHOW:
                        ageCheck(callback, flurryParam, remember);
                        break;
					// Recorded as a no with the "ageGate" tag; flurryParam "menu" gives "ageGate
					// menu", and null gives just "ageGate". The callback is not told.
					case AGE_GATE_FAILED:
						subscribeToNewsletterDialogAnswered(false,
								askTime, FLURRY_PARAM_AGE_GATE+(flurryParam==null?"":" "+flurryParam), remember);
						break;
					// Any state not listed above is handled as passed.
					case AGE_GATE_PASSED:
					default:
						subscribeToNewsletterDialogAnswered(true,
								askTime, flurryParam, remember);
						if(callback != null) {
							callback.onYes();
						}
						break;
				}
            }
        });
        alertDialogView.setOnNegativeButtonListener(new O7AlertDialogView.OnNegativeButtonListener() {
            @Override
            public void onNegativeButton(Dialog alertDialog) {
                subscribeToNewsletterDialogAnswered(false, askTime, flurryParam, remember);
                if(callback != null) {
                    callback.onNo();
                }
                alertDialog.dismiss();
            }
        });
		// Cancelling the dialog records a no like the negative button, but reports onCancel
		// instead of onNo.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				subscribeToNewsletterDialogAnswered(false, askTime, flurryParam, remember);
				if(callback != null) {
					callback.onCancel();
				}
			}
		});
		dialog.init();
		return dialog;
	}

	/**
	 * For a yes, opens an email to the stored address, then records the ask when remember is set;
	 * the recording happens for yes and no alike.
	 */
	protected void subscribeToNewsletterDialogAnswered(boolean yes, long askTime, String flurryParam, boolean remember) {

		if (yes) {

			String target = main.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(
					"subscriptionEmail", "");
			String subject = main.getString(R.string.subscribe_title);
			// Derived as udidPrefix followed by the SHA1 of udidHashPrefix plus the device UDID.
			final String UDID = TalkingFriendsApplication.udidPrefix
					+ Util.SHA1(TalkingFriendsApplication.udidHashPrefix + Util.getUDID(main, false));

			String body = String.format(main.getString(R.string.subscribe_body), UDID);

			try {
				ActionUtils.sendViaEmail(main, target, subject, body, 9);
			} catch (ActivityNotFoundException e) {
				Logger.error(TAG, "Cannot send email", e);
			}
		}

		if (!remember) {
			return;
		}

		SharedPreferences sPrefs = main.getSharedPreferences("newsletter", Context.MODE_PRIVATE);

		// The count and the ask time go out in one editor; apply writes them asynchronously.
		int nAsked = sPrefs.getInt("nAsked", 0);
		sPrefs.edit().putInt("nAsked", ++nAsked).putLong("lastAsked", askTime)
				.apply();
	}

	private void ageCheck(final YesNoDialogCallback callback, final String flurryParam, final boolean remember) {
		final AgeGateDialog dialog = new AgeGateDialog(main);
		// A one-element array gives the two anonymous listeners a shared mutable flag, since
		// captured locals must be final.
		final boolean[] answered = new boolean[1];
		dialog.setOnResultListener(new AgeGateDialog.OnResultListener() {
			@Override
			public void onResultListener(AgeGateState result, AgeGateDialog dialog) {
				long time = System.currentTimeMillis();
				switch (result) {

					case AGE_GATE_PASSED:
						subscribeToNewsletterDialogAnswered(true, time, flurryParam, remember);
                        if(callback != null) {
                            callback.onYes();
                        }
						break;
					// Every result other than passed is a no, tagged with "ageGate", and also
					// fires event -600 on the main event bus.
					default:
						subscribeToNewsletterDialogAnswered(false, time, FLURRY_PARAM_AGE_GATE+(flurryParam==null?"":" "+flurryParam), remember);
                        if(callback != null) {
                            callback.onNo();
                        }
						main.getEventBus().fireEvent(-600);
						break;
				}
				// Set before dismiss() so the dismiss listener already sees the answer and does
				// not also report onCancel.
				answered[0] = true;
				dialog.dismiss();
			}
		});
		// Fires on every dismiss, including the one after a result; onCancel is sent only when
		// no result was given.
		dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
                if(!answered[0] && callback != null) {
                    callback.onCancel();
                }
			}
		});
		dialog.show();
	}
}
