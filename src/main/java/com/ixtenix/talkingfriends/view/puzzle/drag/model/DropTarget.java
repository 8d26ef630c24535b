package com.ixtenix.talkingfriends.view.puzzle.drag.model;

import android.graphics.Rect;

import com.ixtenix.talkingfriends.view.puzzle.drag.view.DragView;

/**
 * A view that dragged things can be dropped on. x and y are the finger's position in the drag
 * layer, xOffset and yOffset where the finger holds the dragged view, dragInfo what the source
 * passed when the drag started.
 */
public interface DropTarget {

    /**
     * DragController calls it only after acceptDrop said yes.
     */
    void onDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragEnter(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    void onDragOver(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * Also sent before a drop and on a cancel; on a cancel x and y are the screen origin in layer
     * coordinates.
     */
    void onDragExit(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * Asked before onDrop; a refused drop is reported to the source as failed.
     */
    boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo);

    /**
     * Where the dropped thing would land, or null when the target does not say.
     */
    Rect estimateDropLocation(DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo,
            Rect recycle);

    // Implemented by the target view itself

    void getLocationOnScreen(int[] location);

    /**
     * With getHeight and the screen location, decides whether the finger lies inside; a zero size
     * is never hit.
     */
    int getWidth();

    int getHeight();

    /**
     * Targets that are not shown are skipped when looking for one under the finger.
     */
    boolean isShown();
}
