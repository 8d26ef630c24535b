package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.ixtenix.funnetworks.FunNetworks;

/**
 * Starts other apps: a link in the browser or store, a mail, a video message. The game's own links
 * open in the game.
 */
public class ActionUtils {
    private static final String TAG = ActionUtils.class.getName();

    /**
     * Starts the activity without expecting a result.
     */
    public static boolean openByUri(Activity activity, Uri uri) {
        return openByUri(activity, uri, -1);
    }

    /**
     * Opens the link in the app that handles it; with a request code &gt;= 0 the result comes back to the
     * activity.
     *
     * @return false when no app handles it
     */
    public static boolean openByUri(Activity activity, Uri uri, int requestCode) {
        // The game's own links (O7LinkMovementMethod's o7talkingapp://) open inside the game.
        if ("o7talkingapp".equals(uri.getScheme())) {
            // Returns true without checking that the link was handled.
            FunNetworks.openTalkingAppLink(uri.toString());
            return true;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return start(activity, intent, requestCode);
    }

    /**
     * Only mail apps take ACTION_SENDTO with a mailto: link. A null target gives "mailto:" with no
     * address, leaving the player to enter it. A request code below 0 means no result is expected.
     */
    public static boolean sendViaEmail(Activity activity, String target, String subject, String body,
            int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (target == null ? "" : target)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return start(activity, intent, requestCode);
    }

    public static boolean sendViaVideoMessage(Activity activity, String text, Uri videoUri, String mimeType,
            String chooserTitle, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra("sms_body", text);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, videoUri);
        // Lets the chosen app read the video content URI, such as one from FunnetworkFileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return start(activity, Intent.createChooser(intent, chooserTitle), requestCode);
    }

    private static boolean start(Activity activity, Intent intent, int requestCode) {
        try {
            // A request code below 0 means no result is expected.
            if (requestCode >= 0) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warning(TAG, "No app for %s", intent, e);
            return false;
        }
    }
}
