/*
 * Contract for a draggable view: it gets its controller, hears drop results, and may refuse
 * dragging.
 */
package com.ixtenix.talkingfriends.view.puzzle.drag.model;

import android.view.View;

import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragController;

public interface DragSource {

    void setDragController(DragController dragger);
    void onDropCompleted(View target, boolean success);

    boolean allowDrag();
}
