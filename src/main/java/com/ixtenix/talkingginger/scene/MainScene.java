/*
 * Manages the main-state touch zones: a head zone that tells face stretching from swiping by drag
 * direction, a body zone whose slides count as swipes, and a hair dryer zone that is shown on
 * request. The head zone's track listener calls swipe or stretchFace. Both fire a numbered action
 * on the state manager, set swipeMode and stamp lastTrackTimeMs. isTrackingActive reads that
 * stamp, so a drag keeps its current mode as long as updates come less than a second apart.
 * initTouchZones must run before initTouchZones2, which hides all three zones, and both must run
 * before enter, onEnter or onExit touch the zones.
 */
package com.ixtenix.talkingginger.scene;

import android.view.View;

import com.ixtenix.engine.touchzone.SlideGesture;
import com.ixtenix.engine.touchzone.SlideGestureListener;
import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.engine.touchzone.TrackGestureListener;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.TouchZones;

public class MainScene extends Scene {

    /**
     * Window after the last swipe or stretch during which isTrackingActive still reports true.
     */
    private static final long TRACK_TIMEOUT_MS = 1000L;

    private final Main main;
    private final TouchZoneManager touchZoneManager;

    private TouchZone headZone;
    private TouchZone bodyZone;
    private TouchZone hairDryerZone;

    /**
     * True after the latest action was a swipe, false after a stretch; it decides which mode a
     * continuing drag keeps and whether stopTracking fires action 8.
     */
    private boolean swipeMode = false;

    /**
     * Time of the latest swipe or stretch in milliseconds; resetTracking sets it to 0 so the next
     * drag starts with tracking inactive.
     */
    private long lastTrackTimeMs;

    public MainScene(Main main, TouchZoneManager touchZoneManager) {
        this.main = main;
        this.touchZoneManager = touchZoneManager;
    }

    /**
     * Shows the head and body zones but leaves the hair dryer zone as setHairDryerVisible last set
     * it.
     */
    public void enter() {
        headZone.setVisibility(View.VISIBLE);
        bodyZone.setVisibility(View.VISIBLE);
    }

    private void hideZones() {
        headZone.setVisibility(View.GONE);
        bodyZone.setVisibility(View.GONE);
        hairDryerZone.setVisibility(View.GONE);
    }

    @Override public void onEnter() {
        // Repeated calls while already entered return here without showing ads or loading the clip
        // again.
        if (isEntered()) {
            return;
        }
        super.onEnter();
        enter();
        main.loadOffersMaybe();
        main.showAds();
        main.loadClip();
    }

    @Override public void onExit() {
        if (!isEntered()) {
            return;
        }
        super.onExit();
        hideZones();
    }

    /**
     * Must run before initTouchZones2, because that method hides headZone and bodyZone.
     */
    protected void initTouchZones() {
        headZone = new TouchZone(main);
        touchZoneManager.addTouchZone(headZone, TouchZones.HEAD);
        touchZoneManager.addClickZone(headZone, 1);
        touchZoneManager.addTrackZone(headZone, new TrackGestureListener() {
            public boolean track(int x, int y) {
                if (x == startX && y == startY) {
                    // no movement since tracking started
                    return true;
                }

                // find out direction by comparing force compared to the size of the zone
                final int width = headZone.getWidth();
                final int height = headZone.getHeight();
                // Offsets are fractions of the zone size: with a width of 200, startX 50 and x
                // 110, dx is 60 / 200 = 0.3, past the 0.2 threshold.
                final float dx = (float) (x - startX) / width;
                final float dy = (float) (y - startY) / height;

                // below are condition for four directions:

                // right
                if (dx > 0.2 && x > (width / 2)) {
                    // A rightward drag also needs x beyond the midpoint width / 2 (integer
                    // division); it keeps swiping only if a swipe happened within the last second,
                    // otherwise it stretches with action 5.
                    if (swipeMode && isTrackingActive()) {
                        swipe();
                    } else {
                        stretchFace(5);
                    }
                } else
                // left
                if (dx < -0.2 && x < (width / 2)) {
                    // Mirror of the right case: x must be left of the midpoint, and action 6 is
                    // the stretch.
                    if (swipeMode && isTrackingActive()) {
                        swipe();
                    } else {
                        stretchFace(6);
                    }
                } else
                // down
                if (dy > 0.2) {
                    // Vertical drags favour swiping: they stretch with action 7 only while a
                    // recent stretch is still active, so a fresh vertical drag starts a swipe.
                    if (!swipeMode && isTrackingActive()) {
                        stretchFace(7);
                    } else {
                        swipe();
                    }
                } else
                // up
                if (dy < -0.2) {
                    if (!swipeMode && isTrackingActive()) {
                        stretchFace(7);
                    } else {
                        swipe();
                    }
                } else { // (holding finger)

                    // Without enough movement the current mode repeats while it is active; once
                    // more than a second has passed without an action, nothing fires.
                    if (swipeMode && isTrackingActive()) {
                        swipe();
                    } else if (!swipeMode && isTrackingActive()) {
                        stretchFace(7);
                    }

                }

                return true;
            }

            @Override
            public void stopTracking() {
                super.stopTracking();

                // Action 8 fires only when swipeMode is false, that is when the latest action was
                // a stretch or none has happened yet.
                if (!swipeMode) {
                    touchZoneManager.getStateManager().fireAction(8);
                }

                // Zeroing the timestamp makes isTrackingActive false, so the next drag picks its
                // mode from direction alone.
                resetTracking();
            }
        });

        bodyZone = new TouchZone(main);
        touchZoneManager.addTouchZone(bodyZone, TouchZones.BODY);
        touchZoneManager.addClickZone(bodyZone, 2);

        final SlideGestureListener listener = new SlideGestureListener() {
            public void slide(final int slides) {
                // Any non-zero slide count on either axis is a swipe, whatever its sign or size.
                if (slides != 0) {
                    swipe();
                }
            }
        };

        final SlideGesture slideGesture = new SlideGesture(bodyZone, false);
        slideGesture.setListenerX(listener);
        slideGesture.setListenerY(listener);

        bodyZone.newGesture(slideGesture);
    }

    /**
     * Must follow initTouchZones, since the closing hideZones call also hides headZone and
     * bodyZone; the hair dryer zone registers clicks 14 and 15.
     */
    protected void initTouchZones2() {
        hairDryerZone = new TouchZone(main);
        touchZoneManager.addTouchZone(hairDryerZone, TouchZones.HAIR_DRYER);
        touchZoneManager.addClickZone(hairDryerZone, 14, 15);

        hideZones();
    }

    /**
     * For example, with the last action at 5000 ms and now at 5800 ms, 6000 > 5800 gives true; at
     * 6000 ms or later it gives false.
     */
    private boolean isTrackingActive() {
        return lastTrackTimeMs + TRACK_TIMEOUT_MS > System.currentTimeMillis();
    }

    private void swipe() {
        swipeMode = true;
        // Releases any zone focus that stretchFace grabbed for the head zone.
        TouchZone.releaseFocus();
        touchZoneManager.getStateManager().fireAction(9);
        lastTrackTimeMs = System.currentTimeMillis();
    }

    private void stretchFace(final int dragAction) {
        swipeMode = false;
        // Grabs focus for the head zone while stretching; swipe and resetTracking release it.
        TouchZone.grabFocus(headZone);
        touchZoneManager.getStateManager().fireAction(dragAction);
        lastTrackTimeMs = System.currentTimeMillis();
    }

    private void resetTracking() {
        TouchZone.releaseFocus();
        lastTrackTimeMs = 0;
    }


    public void setHairDryerVisible(final boolean visible) {
        hairDryerZone.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

}
