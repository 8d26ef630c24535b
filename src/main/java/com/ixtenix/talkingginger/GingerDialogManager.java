package com.ixtenix.talkingginger;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingfriends.CommonDialogManager;
import com.ixtenix.talkingfriends.TimePreference;
import com.ixtenix.talkingfriends.gui.dialog.SimpleYesNoDialogCallback;
import com.ixtenix.talkingginger.activity.Preferences;
import com.ixtenix.talkingginger.toothpaste.ToothPastePack;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The common dialogs plus the game's own:
 * <ul>
 * <li>2: subscribe to push notifications for free toothpaste (from the toothpaste shop),</li>
 * <li>-20: set the daily brushing reminder (from the toothpaste shop),</li>
 * <li>3: watch a rewarded video to keep rolling toilet paper (the dialog is made by the caller).</li>
 * </ul>
 * The shop is a soft view, so the game is already soft-paused under 2 and -20; the toilet dialog
 * only waits for an answer. None of them pauses or resumes the game.
 */
public class GingerDialogManager extends CommonDialogManager {

    /** EventBus event telling the toothpaste shop that the daily reminder was set. */
    static final int EVENT_DAILY_REMINDER_SET = 2;

    public GingerDialogManager(Main main) {
        super(main);
    }

    @Override
    public Dialog checkAndOpenDialog(int dialogId, Dialog dialog) {
        // Only the game's own three ids go on from here; every other id goes to the common
        // manager, so the before and after steps below run just for these.
        switch (dialogId) {
            case 2:
            case -20:
            case 3:
                break;
            default:
                return super.checkAndOpenDialog(dialogId, dialog);
        }

        // When the common check refuses the dialog, nothing is opened and null is returned.
        if (!checkAndOpenDialogBeforeSwitch(dialogId, dialog)) {
            return null;
        }

        switch (dialogId) {
            // Push notifications for toothpaste
            case 2: {
                // Without push notifications, the dialog passed in is handed on unchanged.
                if (getPushNotifications() != null) {
                    // The reward amount is refreshed only when the IAP packs are ready; otherwise
                    // it is left as it was.
                    if (mainProxy.getIapPackManager() != null && mainProxy.getIapPackManager().isReady()) {
                        getPushNotifications().setRewardAmount(mainProxy.getIapPackManager().getAmount(
                                ToothPastePack.SUBSCRIBE_TO_PUSH.getId(), mainProxy.getIapCurrencyName()));
                    }
                    SimpleYesNoDialogCallback dialogCallback = new SimpleYesNoDialogCallback(mainProxy, dialogId);
                    dialog = getPushNotifications().checkSubscribeToPushNotifications(dialogCallback);
                }
                // The shop has already soft-paused the game, so this dialog neither interrupts nor
                // pauses it again.
                intrusive = false;
                softPause = false;
                break;
            }

            // Daily brushing reminder
            case -20: {
                dialog = createDailyReminderDialog();
                intrusive = false;
                softPause = false;
                break;
            }

            // Rewarded video to continue the toilet paper roll; the caller's dialog is shown
            case 3: {
                // The caller's dialog is passed through as given; only the pause flags are set
                // here.
                intrusive = false;
                softPause = false;
                break;
            }
        }

        return checkAndOpenDialogAfterSwitch(dialogId, dialog);
    }

    @Override
    public void onDialogAnswered(int dialogId) {
        switch (dialogId) {
            case 2:
            case -20:
            case 3:
                intrusive = false;
                onDialogAnsweredAfterSwitch(dialogId);
                break;
            default:
                super.onDialogAnswered(dialogId);
        }
    }

    @Override
    public void onDialogCanceled(int dialogId) {
        switch (dialogId) {
            case 2:
            case -20:
            case 3:
                // These dialogs never paused the game, so cancelling one must not resume it.
                softResume = false;
                mainProxy.showAds();
                // Only a cancel calls showAds; an answer does not.
                onDialogCanceledAfterSwitch(dialogId);
                break;
            default:
                super.onDialogCanceled(dialogId);
        }
    }

    /**
     * A time picker starting at the default reminder time. Setting a time stores the reminder,
     * sets its alarm, gives the reminder item's toothpaste and tells the shop, which takes the item
     * off its list.
     */
    private Dialog createDailyReminderDialog() {
        final Calendar defaultTime = TimePreference.getDefaultTime();

        // The picker starts at the default reminder time, in 24-hour form when the device uses it.
        TimePickerDialog timePickerDialog = new TimePickerDialog(mainProxy, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Only the hour and minute come from the picker; the date stays today's. For
                // example, 7:30 gives today at 07:30:00.000, even if that time has passed.
                Calendar time = new GregorianCalendar();
                time.set(Calendar.HOUR_OF_DAY, hourOfDay);
                time.set(Calendar.MINUTE, minute);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);

                SharedPreferences preferences = mainProxy.getSharedPreferences(mainProxy.getPreferencesName(),
                        Context.MODE_PRIVATE);
                preferences.edit()
                        .putBoolean(Preferences.DAILY_REMINDER, true)
                        .putLong(Preferences.DAILY_REMINDER_TIME, time.getTimeInMillis())
                        .apply();

                // The preference is stored before the alarm is set.
                Preferences.setAlarm(mainProxy, hourOfDay, minute, true);

                // the free toothpaste of the reminder item
                ((Main) mainProxy).getToothPastePurchaseHelper().rewardToothPastePack(ToothPastePack.DAILY_REMINDER);
                mainProxy.getEventBus().fireEvent(EVENT_DAILY_REMINDER_SET, null);

                // Reported last, after the reward and the shop event, so the answered step runs
                // once everything is stored.
                mainProxy.onDialogAnswered(-20);
            }
        }, defaultTime.get(Calendar.HOUR_OF_DAY), defaultTime.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(mainProxy));

        timePickerDialog.setTitle(R.string.brush_reminder_dialog_title);
        // Back or an outside tap reports the cancel path, which leaves the game paused.
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mainProxy.onDialogCanceled(-20);
            }
        });
        return timePickerDialog;
    }
}
