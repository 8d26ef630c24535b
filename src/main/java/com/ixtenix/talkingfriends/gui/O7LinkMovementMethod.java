/*
 * Link handling for text views that routes tapped URL spans into the app. A press on a link
 * selects its span. A release opens the link through ActionUtils with the main activity, after the
 * site prefix is rewritten to an in-app info URI. Touches off a link clear the selection, and all
 * other events fall through to the standard link handling.
 */
package com.ixtenix.talkingfriends.gui;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

public class O7LinkMovementMethod extends LinkMovementMethod {
    private static O7LinkMovementMethod sInstance;

    
    
    public O7LinkMovementMethod() {
    	super();
    }
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || 
            action == MotionEvent.ACTION_DOWN) {
            int x = (int)(event.getX());
            int y = (int)(event.getY());

            // Converts the touch to layout coordinates by removing padding and adding scroll, so
            // the line and character offset found match the text under the finger.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            // Only the first span at the offset is used; returning true consumes both the press
            // and the release on a link.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                	String uri = link[0].getURL();
                	// the bare home page link is opened as the copyright page
                	if (uri.equals("http://app-vendor.example/")) {
                		uri = "http://app-vendor.example/copyright";
                	}                	
                	uri = uri.replace("http://app-vendor.example/", "o7talkingapp://info/");
                	ActionUtils.openByUri(TalkingFriendsApplication.getMainActivity(), Uri.parse(uri));

                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }

                return true;
            } else {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * Creates one shared instance on the first call and returns that same instance afterwards.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new O7LinkMovementMethod();
        
        return sInstance;
    }
}
