package com.ixtenix.funnetworks.ui.event;

/**
 * A view part told when it becomes the active (shown) one and when it stops being it.
 */
public interface ActivateListener {
    /**
     * Called when the part becomes the shown one.
     */
    void onActivate();

    /**
     * Called when it stops being the shown one.
     */
    void onDeactivate();
}
