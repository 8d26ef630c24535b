package com.ixtenix.talkingfriends.view.puzzle.drag.control;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.view.puzzle.drag.model.DragSource;
import com.ixtenix.talkingfriends.view.puzzle.drag.model.DropTarget;
import com.ixtenix.talkingfriends.view.puzzle.drag.view.DragView;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs one drag at a time: a {@link DragView} follows the finger in the drag layer, the drop
 * targets under it are told when it enters, moves over and leaves them, and on release the target
 * under the finger is asked to take the drop. The source hears whether it did. Where targets
 * overlap, the one whose centre is nearest the finger is used.
 */
public class DragController {

    private final ViewGroup dragLayer;
    private final List<DropTarget> dropTargets = new ArrayList<DropTarget>();

    private DragView dragView;
    private DragSource dragSource;
    private View originator;
    private Object dragInfo;
    private DropTarget lastDropTarget;
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Scratch buffer for getLocationOnScreen: every location call overwrites it, so each reading
     * is used before the next call.
     */
    private final int[] location = new int[2];

    public DragController(ViewGroup dragLayer) {
        this.dragLayer = dragLayer;
    }

    public void addDropTarget(DropTarget target) {
        dropTargets.add(target);
    }

    public void clearDropTargets() {
        dropTargets.clear();
    }

    /**
     * dragView is set exactly while a drag runs; the other drag fields are set and cleared with
     * it.
     */
    public boolean isDragging() {
        return dragView != null;
    }

    /**
     * Starts dragging the originator, shown as the given bitmap (which may be larger than the view:
     * the finger keeps its relative place on it). Refused while a drag runs or when the source does
     * not allow it.
     *
     * @param rawX finger position on the screen
     */
    public boolean startDrag(View originator, Bitmap bitmap, DragSource source, Object dragInfo, float rawX, float rawY) {
        // One drag at a time: a second start while one runs is refused before the source is
        // touched.
        if (dragView != null || !source.allowDrag()) {
            return false;
        }
        this.originator = originator;
        this.dragSource = source;
        this.dragInfo = dragInfo;
        // The source learns its controller before the drag view is shown.
        source.setDragController(this);

        originator.getLocationOnScreen(location);
        // Example: originator at screen x 100, width 50, finger at 120 gives relX 0.4; on a 100 px
        // wide bitmap the finger then holds it at x 40. A zero width falls back to the centre.
        float relX = originator.getWidth() > 0 ? (rawX - location[0]) / originator.getWidth() : 0.5f;
        float relY = originator.getHeight() > 0 ? (rawY - location[1]) / originator.getHeight() : 0.5f;
        touchOffsetX = (int) (relX * bitmap.getWidth());
        touchOffsetY = (int) (relY * bitmap.getHeight());

        dragView = new DragView(dragLayer.getContext(), bitmap);
        dragLayer.addView(dragView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Hidden, not removed: endDrag shows it again when nothing was dropped.
        originator.setVisibility(View.INVISIBLE);
        // Placed at once, which also enters a target already under the finger.
        moveDragView(rawX, rawY);
        return true;
    }

    /**
     * Takes the moves and the release of the finger that started the drag.
     *
     * @return false when no drag runs
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (dragView == null) {
            return false;
        }
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDragView(rawX, rawY);
                return true;
            case MotionEvent.ACTION_UP:
                // Moved first so the last target and the position are current for the drop.
                moveDragView(rawX, rawY);
                // A refused or missed drop restores the originator; a taken one leaves it hidden.
                endDrag(!drop(rawX, rawY));
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                return true;
        }
        // Other actions are taken while a drag runs, so views under it do not react.
        return true;
    }

    /**
     * Ends the drag without a drop; the source hears it failed.
     */
    public void cancelDrag() {
        if (dragView == null) {
            return;
        }
        // A cancel has no finger position, so exit reports the screen origin in layer coordinates,
        // i.e. minus the layer's location.
        int[] p = layerPoint(0, 0);
        if (lastDropTarget != null) {
            lastDropTarget.onDragExit(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo);
        }
        // The source hears a null target and failure before the drag fields are cleared.
        dragSource.onDropCompleted(null, false);
        endDrag(true);
    }

    private void moveDragView(float rawX, float rawY) {
        int[] p = layerPoint(rawX, rawY);
        // The view's top-left is the finger minus the offset, so the finger keeps its place on the
        // bitmap.
        dragView.move(p[0] - touchOffsetX, p[1] - touchOffsetY);

        DropTarget target = findDropTarget(rawX, rawY);
        if (target != lastDropTarget) {
            if (lastDropTarget != null) {
                // The old target exits before the new one enters.
                lastDropTarget.onDragExit(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo);
            }
            if (target != null) {
                target.onDragEnter(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo);
            }
            lastDropTarget = target;
        } else if (target != null) {
            target.onDragOver(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo);
        }
    }

    /**
     * @return whether the target took the drop
     */
    private boolean drop(float rawX, float rawY) {
        int[] p = layerPoint(rawX, rawY);
        DropTarget target = findDropTarget(rawX, rawY);
        // The last target gets its exit before the drop, even when it is the one dropped on.
        if (lastDropTarget != null) {
            lastDropTarget.onDragExit(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo);
        }
        boolean success = false;
        // acceptDrop guards onDrop; a refusal still ends in onDropCompleted with false.
        if (target != null && target.acceptDrop(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo)) {
            target.onDrop(dragSource, p[0], p[1], touchOffsetX, touchOffsetY, dragView, dragInfo);
            success = true;
        }
        // Targets are views, so the cast holds; a null target stays null.
        dragSource.onDropCompleted((View) target, success);
        return success;
    }

    /**
     * @param restoreOriginator true when nothing was dropped, so the dragged view comes back
     */
    private void endDrag(boolean restoreOriginator) {
        dragLayer.removeView(dragView);
        dragView = null;
        lastDropTarget = null;
        if (restoreOriginator && originator != null) {
            originator.setVisibility(View.VISIBLE);
        }
        originator = null;
        dragSource = null;
        dragInfo = null;
    }

    /**
     * Screen point in drag layer coordinates.
     */
    private int[] layerPoint(float rawX, float rawY) {
        dragLayer.getLocationOnScreen(location);
        // Read each call, so a layer moved mid-drag still maps right. Example: layer at screen
        // 0,80 and finger at 200,300 gives 200,220. Fractions are cut off.
        return new int[] { (int) rawX - location[0], (int) rawY - location[1] };
    }

    private DropTarget findDropTarget(float rawX, float rawY) {
        DropTarget best = null;
        double bestDistance = Double.MAX_VALUE;
        for (DropTarget target : dropTargets) {
            // Hidden targets are never hit.
            if (!target.isShown()) {
                continue;
            }
            target.getLocationOnScreen(location);
            // Half-open bounds: a point on the right or bottom edge belongs to the neighbour.
            if (rawX < location[0] || rawX >= location[0] + target.getWidth() || rawY < location[1]
                    || rawY >= location[1] + target.getHeight()) {
                continue;
            }
            double dx = rawX - (location[0] + target.getWidth() / 2.0);
            double dy = rawY - (location[1] + target.getHeight() / 2.0);
            // Squared distance orders the same as distance, so no square root is needed.
            double distance = dx * dx + dy * dy;
            // Strict comparison: on a tie the target added first wins.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = target;
            }
        }
        return best;
    }
}
