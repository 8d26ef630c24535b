/*
 * Handles touch input during tooth brushing: a head zone turns drags into directional state
 * actions, and a body zone reports clicks. Each time the drag moves more than a fifth of the
 * zone's size from its reference point, one action fires and the reference moves to the current
 * point, so a long drag fires a series of strokes. Entering shows both zones, ads and the base
 * scene's brushing progress, and exiting hides them again. initTouchZones must run before onEnter
 * or onExit, and it leaves the zones hidden.
 */
package com.ixtenix.talkingginger.scene;

import android.view.View;

import com.ixtenix.engine.touchzone.TouchZone;
import com.ixtenix.engine.touchzone.TouchZoneManager;
import com.ixtenix.engine.touchzone.TrackGestureListener;
import com.ixtenix.talkingfriends.scenes.Scene;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.TouchZones;

public class ToothbrushScene extends Scene {

    private final Main main;
    private final TouchZoneManager touchZoneManager;

    private TouchZone headZone;
    private TouchZone bodyZone;

    public ToothbrushScene(Main main, TouchZoneManager touchZoneManager) {
        this.main = main;
        this.touchZoneManager = touchZoneManager;
    }

    /**
     * A second onEnter while already entered returns here, so ads and zones are not shown twice.
     */
    @Override public void onEnter() {
        if (isEntered()) {
            return;
        }
        super.onEnter();
        main.showAds();
        headZone.setVisibility(View.VISIBLE);
        bodyZone.setVisibility(View.VISIBLE);
        
        // The brushing progress indicator on the base scene follows the zones' visibility;
        // hideZones clears it.
        main.getSceneManager().getBaseScene().setTeethBrushingProgressVisible(true);
    }

    private void hideZones() {
        headZone.setVisibility(View.GONE);
        bodyZone.setVisibility(View.GONE);
        
        main.getSceneManager().getBaseScene().setTeethBrushingProgressVisible(false);
    }

    @Override public void onExit() {
        if (!isEntered()) {
            return;
        }
        super.onExit();
        hideZones();
        main.hideAds();
    }

    /**
     * Needs main's scene manager and its base scene to exist, because the closing hideZones call
     * reaches them.
     */
    protected void initTouchZones() {
        headZone = new TouchZone(main);
        touchZoneManager.addTouchZone(headZone, TouchZones.HEAD);
        touchZoneManager.addTrackZone(headZone, new TrackGestureListener() {

            @Override
            public void startTracking(int startX, int startY) {
                super.startTracking(startX, startY);

                TouchZone.grabFocus(headZone);
                // Focus goes to the head zone on every touch down, but action 100 fires only while
                // the toothbrush state is entered.
                if (main.getToothbrushState().isEntered()) {
                    touchZoneManager.getStateManager().fireAction(100);
                }
            }

            public boolean track(int x, int y) {
                if (x == startX && y == startY) {
                    // no movement since the last starting position
                    return true;
                }
                
                // find out direction by comparing force compared to the size of the zone
                final int width = headZone.getWidth();
                final int height = headZone.getHeight();
                // Offsets are fractions of the zone size; horizontal checks come first, so a
                // diagonal drag past the threshold on both axes counts as left or right.
                final float dx = (float) (x - startX) / width;
                final float dy = (float) (y - startY) / height;

                // below are condition for four directions:
                final boolean gestureFired;
                // right
                if (dx > 0.2) {
                    // For example, width 200, startX 100 and x 150 give dx = 0.25, firing action
                    // 105; 104 is left, 107 down and 106 up.
                    touchZoneManager.getStateManager().fireAction(105);
                    
                    gestureFired = true;
                } else
                // left
                if (dx < -0.2) {
                    touchZoneManager.getStateManager().fireAction(104);
                    
                    gestureFired = true;
                } else
                // down
                if (dy > 0.2) {
                    touchZoneManager.getStateManager().fireAction(107);
                    
                    gestureFired = true;
                } else
                // up
                if (dy < -0.2) {
                    touchZoneManager.getStateManager().fireAction(106);
                    
                    gestureFired = true;
                } else { // (holding finger)
                    gestureFired = false;
                }

                // reset the starting position
                if (gestureFired) {
                    // Moving the reference point means the next action needs another 20% of
                    // movement: after the example above, x 180 gives dx = 30 / 200 = 0.15 and
                    // fires nothing.
                    startX = x;
                    startY = y;
                }

                return true;
            }

            @Override
            public void stopTracking() {
                super.stopTracking();
                // Releases the head zone focus taken in startTracking and fires action 101 at the
                // end of every drag.
                TouchZone.releaseFocus();
                touchZoneManager.getStateManager().fireAction(101);
            }
        });

        bodyZone = new TouchZone(main);
        touchZoneManager.addTouchZone(bodyZone, TouchZones.BODY);
        touchZoneManager.addClickZone(bodyZone, 2);

        // Zones start hidden until onEnter shows them.
        hideZones();
    }

}
