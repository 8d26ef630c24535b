/*
 * Turns a reminder broadcast into a push message: one random entry from a string array fills both
 * the short and long text, and the intent is passed to PushHandler.onMessage.
 */
package com.ixtenix.talkingginger.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.soundtouch.R;

import java.util.Random;

public class BrushReminder extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Random r = new Random();
        String[] messages = context.getResources().getStringArray(R.array.brush_reminder_messages);
        // nextInt(length) picks an index from 0 to length-1, so the array resource needs at least
        // one entry or nextInt throws.
        String message = messages[r.nextInt(messages.length)];

        Intent pushIntent = new Intent();
        pushIntent.putExtra("short", message);
        pushIntent.putExtra("long", message);
        pushIntent.putExtra("sound", "ginger_push_music");
        pushIntent.putExtra("icon", "push_message");
        pushIntent.putExtra("brush", true);
        PushHandler.onMessage(context, pushIntent, true);
    }

}
