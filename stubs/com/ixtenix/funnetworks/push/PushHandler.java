/*
 * Stand-in for the push notification service client (FCM registration and message handling).
 * There is no push service on this host: the device never gets a token and never registers; the
 * player's opt-in choice is kept. Messages raised on the device itself (the brushing reminder)
 * are shown as a notification, and the next check reports that a push arrived.
 */
package com.ixtenix.funnetworks.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class PushHandler {
    private static final String TAG = "PushHandler";
    private static final String PREFS_NAME = "push";
    private static final String KEY_OPTED_IN = "userOptedIn";
    private static final String KEY_GOT_PUSH = "gotPushNotification";
    private static final String CHANNEL_ID = "push";
    /** Id of the push notification; the main activity cancels it when it resumes. */
    public static final int NOTIFICATION_ID = 1232;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void checkToken(Context context) {
        Log.d(TAG, "checkToken: no push service on this device, no token");
    }

    /** No push service, so there is never a token. */
    public static String getFirebasePushNotificationToken(Context context) {
        return null;
    }

    public static void register(Context context) {
        toggleUserOptedInPushNotifications(context, true);
        Log.i(TAG, "register: no push service on this device, not registered");
    }

    public static void unregister(Context context) {
        toggleUserOptedInPushNotifications(context, false);
    }

    public static void toggleUserOptedInPushNotifications(Context context, boolean optedIn) {
        prefs(context).edit().putBoolean(KEY_OPTED_IN, optedIn).apply();
    }

    public static boolean isUserOptedInPushNotifications(Context context) {
        return prefs(context).getBoolean(KEY_OPTED_IN, false);
    }

    /** @return whether a push arrived since the last call */
    public static boolean checkAndResetGotPushNotification(Context context) {
        SharedPreferences prefs = prefs(context);
        boolean got = prefs.getBoolean(KEY_GOT_PUSH, false);
        if (got) {
            prefs.edit().putBoolean(KEY_GOT_PUSH, false).apply();
        }
        return got;
    }

    /**
     * Shows a message as a notification. Extras: "short" (ticker, and text if "long" is missing),
     * "long" (text), "icon" (drawable name), "sound" (raw resource name). Tapping it opens the app.
     *
     * @param local true for a message raised on the device rather than sent by the push server
     */
    public static void onMessage(Context context, Intent message, boolean local) {
        String shortText = message.getStringExtra("short");
        String longText = message.getStringExtra("long");
        String text = longText != null ? longText : shortText;
        if (text == null) {
            Log.w(TAG, "onMessage: message without text");
            return;
        }
        prefs(context).edit().putBoolean(KEY_GOT_PUSH, true).apply();

        String packageName = context.getPackageName();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String soundName = message.getStringExtra("sound");
        int sound = resourceId(context, soundName, "raw");
        Uri soundUri = sound != 0 ? Uri.parse("android.resource://" + packageName + "/" + sound) : null;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // A channel's sound is fixed once created, so each message sound gets its own channel.
            String channelId = soundUri != null ? CHANNEL_ID + "_" + soundName : CHANNEL_ID;
            if (manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, appName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                if (soundUri != null) {
                    channel.setSound(soundUri, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                }
                manager.createNotificationChannel(channel);
            }
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
            if (soundUri != null) {
                builder.setSound(soundUri);
            }
        }

        int icon = resourceId(context, message.getStringExtra("icon"), "drawable");
        if (icon == 0) {
            icon = context.getApplicationInfo().icon;
        }
        if (icon == 0) {
            icon = android.R.drawable.ic_dialog_info;
        }
        builder.setSmallIcon(icon)
                .setContentTitle(appName)
                .setContentText(text)
                .setTicker(shortText != null ? shortText : text)
                .setAutoCancel(true);

        Intent open = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFICATION_ID, builder.build());
        Log.d(TAG, "onMessage shown, local=" + local);
    }

    /** 0 when the name is missing or names no resource of this app. */
    private static int resourceId(Context context, String name, String type) {
        if (name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
