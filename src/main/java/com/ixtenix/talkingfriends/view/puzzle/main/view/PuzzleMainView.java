/*
 * A ViewFlipper that switches between the progress puzzle screen and the drag puzzle screen by
 * child index.
 */
package com.ixtenix.talkingfriends.view.puzzle.main.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

import com.ixtenix.talkingfriends.view.puzzle.drag.view.DragPuzzleView;
import com.ixtenix.talkingfriends.view.puzzle.progress.view.ProgressPuzzleView;

public class PuzzleMainView extends ViewFlipper {

    /**
     * These indexes rely on the layout's child order, progress first and drag second. Reordering
     * the children would make each flip show the wrong screen.
     */
    private static final int FLIPPER_INDEX_PROGRESS_PUZZLE = 0;
    private static final int FLIPPER_INDEX_DRAG_PUZZLE = 1;

    private ProgressPuzzleView progressPuzzleView;
    private DragPuzzleView dragPuzzleView;

    public PuzzleMainView(final Context context) {
        super(context);
    }

    public PuzzleMainView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void flipToProgressPuzzle() {
        setDisplayedChild(FLIPPER_INDEX_PROGRESS_PUZZLE);
    }

    public void flipToDragPuzzle() {
        setDisplayedChild(FLIPPER_INDEX_DRAG_PUZZLE);
    }

    /**
     * Only the two field references are dropped. The flipper's children stay attached.
     */
    public void destroyView() {
        progressPuzzleView = null;
        dragPuzzleView = null;
    }
}
