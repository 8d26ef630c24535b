package com.ixtenix.talkingfriends.view.puzzle.drag.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragController;
import com.ixtenix.talkingfriends.view.puzzle.drag.model.DragSource;
import com.ixtenix.talkingfriends.view.puzzle.drag.model.DropTarget;

/**
 * Grid cell that is both a drag source and a drop target; the empty flag gates dragging, clicks
 * and, by default, drops.
 */
public class ImageCell extends ImageView implements DragSource, DropTarget {

	private boolean empty = true;

	/**
	 * -1 marks a cell outside the numbered grid; the default drop rule rejects such cells and
	 * clearing them resets the image resource instead.
	 */
	private int cellNumber = -1;

	private GridView gridViewParent;

	private AcceptDropRule acceptDropRule;

	// Constructors
	public ImageCell(Context context) {
		super(context);
	}

	public ImageCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean allowDrag() {
		// Only a filled cell can start a drag.
		return !empty;
	}

	@Override
	public Rect estimateDropLocation(DragSource source, int x, int y,
			int xOffset, int yOffset, DragView dragView, Object dragInfo,
			Rect recycle) {
		// Not used for now
		return null;
	}

	@Override
	public void onDragOver(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Not used for now
	}

	@Override
	public void onDropCompleted(View target, boolean success) {
		if (success) {
			// Set before the debug colouring below, so a cell whose piece was dropped elsewhere
			// always shows the empty colour.
			empty = true;

			// In debug mode, each cell is represented by a shape with
			// different color for empty and filled state for visual distinction
			if (cellNumber >= 0) {
				if (TalkingFriendsApplication.isInDebugMode()) {
					if (empty) {
						setBackgroundResource(R.color.cell_empty);
					} else {
						setBackgroundResource(R.color.cell_filled);
					}
				}

				// Numbered cells drop their drawable; unnumbered cells are cleared through the
				// resource id 0.
				setImageDrawable(null);
			} else {
				setImageResource(0);
			}
		}
	}

	@Override
	public void onDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// Set first so the debug background below reflects the filled state.
		empty = false;

		// In debug mode, each cell is represented by a shape with
		// different color for empty and filled state for visual distinction
		if (TalkingFriendsApplication.isInDebugMode()) {
			if (empty) {
				setBackgroundResource(R.color.cell_empty);
			} else {
				setBackgroundResource(R.color.cell_filled);
			}
		}
	}

	/**
	 * Debug-only hover colouring: an empty cell shows whether acceptDrop would take the piece, a
	 * filled cell shows a hover colour.
	 */
	@Override
	public void onDragEnter(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// In debug mode, each cell is represented by a shape with
		// different color for empty and filled state for visual distinction
		if (TalkingFriendsApplication.isInDebugMode()) {
			if (empty) {
				if (acceptDrop(source, x, y, xOffset, yOffset, dragView,
						dragInfo)) {
					setBackgroundResource(R.color.cell_empty_accept);
				} else {
					setBackgroundResource(R.color.cell_empty_reject);
				}
			} else {
				setBackgroundResource(R.color.cell_filled_hover);
			}
		}
	}

	@Override
	public void onDragExit(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		// In debug mode, each cell is represented by a shape with
		// different color for empty and filled state for visual distinction
		if (TalkingFriendsApplication.isInDebugMode()) {
			if (empty) {
				setBackgroundResource(R.color.cell_empty);
			} else {
				setBackgroundResource(R.color.cell_filled);
			}
		}
	}

	@Override
	public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
			int yOffset, DragView dragView, Object dragInfo) {
		if (acceptDropRule != null) {
			// A custom rule fully replaces the default check, including the empty and cell-number
			// tests.
			return acceptDropRule.acceptDrop(source, this, dragInfo);
		} else {
			// Default: accept only into an empty cell that has a valid cell number.
			return (empty && cellNumber >= 0);
		}
	}

	@Override
	public void setDragController(DragController dragger) {
		// Not used for now
		return;
	}

	public boolean isEmpty() {
		return empty;
	}

	@Override
	public boolean performClick() {
		// Empty cells swallow clicks and return false, so no click listener fires for them.
		if (!empty) {
			return super.performClick();
		} else {
			return false;
		}
	}

	@Override
	public boolean performLongClick() {
		if (!empty) {
			return super.performLongClick();
		} else {
			return false;
		}
	}

	public int getCellNumber() {
		return cellNumber;
	}

	public void setCellNumber(int cellNumber) {
		this.cellNumber = cellNumber;
	}

	public GridView getGridViewParent() {
		return gridViewParent;
	}

	public void setGridViewParent(GridView gridViewParent) {
		this.gridViewParent = gridViewParent;
	}

	/**
	 * Changes only the flag; the image and debug background are left as they are.
	 */
	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public AcceptDropRule getAcceptDropRule() {
		return acceptDropRule;
	}

	public void setAcceptDropRule(AcceptDropRule acceptDropRule) {
		this.acceptDropRule = acceptDropRule;
	}

	/**
	 * Lets the owner decide drops from the source, this cell as target and the drag info.
	 */
	public interface AcceptDropRule {
		boolean acceptDrop(DragSource source, DropTarget target, Object dragInfo);
	}

}
