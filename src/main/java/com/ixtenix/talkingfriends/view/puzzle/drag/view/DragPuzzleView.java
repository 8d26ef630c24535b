package com.ixtenix.talkingfriends.view.puzzle.drag.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixtenix.funnetworks.ui.event.ButtonOnActionTouchListener;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.UnscaledBitmapLoader;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;
import com.ixtenix.talkingfriends.view.puzzle.R;
import com.ixtenix.talkingfriends.view.puzzle.drag.DragPuzzleAction;
import com.ixtenix.talkingfriends.view.puzzle.drag.control.DragController;
import com.ixtenix.talkingfriends.view.puzzle.drag.model.DragPuzzleMaskAnchor;
import com.ixtenix.talkingfriends.view.puzzle.drag.model.DragSource;
import com.ixtenix.talkingfriends.view.puzzle.drag.model.DropTarget;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * The jigsaw: the picture is cut into columns x rows pieces with interlocking knobs. The grid
 * (frame and empty cells) fills the upper part of the board and the shuffled pieces lie in the
 * tray below it. A piece dragged onto its own cell stays there; when every piece is placed,
 * PUZZLE_COMPLETED is fired, and the completed animation ends with ANIMATION_WIN_END.
 */
public class DragPuzzleView extends RelativeLayout {

	// Share of the board height the grid may use; the tray gets the rest
	private static final float GRID_AREA_RATIO = 0.62f;
	// Share of the grid area the grid itself may fill
	private static final float GRID_FILL_RATIO = 0.9f;

	private FrameLayout board;
	private View buttonClose;
	private ImageView completedImage;

	private UiStateManager uiStateManager;
	private int puzzleColumns;
	private int puzzleRows;

	private Bitmap puzzleBitmap;
	private Bitmap scaledPuzzleBitmap;
	private DragController dragController;
	private final List<DragPuzzlePiece> pieces = new ArrayList<DragPuzzlePiece>();
	private final List<ImageCell> cells = new ArrayList<ImageCell>();

	/**
	 * Pieces placed since the last build; PUZZLE_COMPLETED fires when it reaches columns x rows.
	 */
	private int numOfPuzzlePiecesCompleted = 0;
	private boolean appPaused = false;
	/**
	 * Lets the layout listener build once the board first has a size, and later only on a resize.
	 */
	private boolean puzzleBuilt = false;
	/**
	 * Checked by posted work, since a build or animation end may run after destroyView.
	 */
	private boolean destroyed = false;
	private MediaPlayer mediaPlayer;
	private final Random random = new Random();

	public DragPuzzleView(Context context) {
		super(context);
	}

	public DragPuzzleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragPuzzleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		board = (FrameLayout) findViewById(R.id.dragPuzzleBoard);
		buttonClose = findViewById(R.id.dragPuzzleButtonClose);
	}

	/**
	 * The pieces are cut once the board has its size.
	 */
	public void init(String pathToPuzzleBitmap, int puzzleColumns, int puzzleRows, final UiStateManager uiStateManager) {
		this.puzzleColumns = puzzleColumns;
		this.puzzleRows = puzzleRows;
		this.uiStateManager = uiStateManager;
		// Cleared so a view used again after destroyView can build.
		destroyed = false;

		// This whole view is the drag layer, so a piece can be carried over grid and tray alike.
		dragController = new DragController(this);

		buttonClose.setOnTouchListener(new ButtonOnActionTouchListener() {
			@Override
			public void onRelease(View v, MotionEvent event) {
				super.onRelease(v, event);
				// Checked at release, since destroyView clears the manager.
				if (DragPuzzleView.this.uiStateManager != null) {
					DragPuzzleView.this.uiStateManager.fireAction(DragPuzzleAction.CLOSE);
				}
			}
		});

		board.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Only a size change counts; a move keeps the pieces where they are.
				boolean resized = (right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop);
				if (!destroyed && (resized || !puzzleBuilt) && right - left > 0 && bottom - top > 0) {
					// Rebuilding inside a layout pass would lay the board out again at once
					post(new Runnable() {
						@Override
						public void run() {
							buildPuzzle();
						}
					});
				}
			}
		});

		// Called last, once the listener is in place; a board that already has a size is built
		// here.
		setPathToPuzzleBitmap(pathToPuzzleBitmap);
	}

	/**
	 * Loads the picture (an asset path) and starts the puzzle over with it.
	 */
	public void setPathToPuzzleBitmap(String path) {
		// A null or unreadable path leaves no picture, and the build then only clears the board.
		puzzleBitmap = loadPicture(path);
		restartPuzzle();
	}

	private Bitmap loadPicture(String path) {
		if (path == null) {
			return null;
		}
		try {
			InputStream is = getContext().getAssets().open(path);
			try {
				return BitmapFactory.decodeStream(is, null, UnscaledBitmapLoader.getStandardOptions());
			} finally {
				// Closed even when decoding throws.
				is.close();
			}
		} catch (IOException e) {
			Logger.error("Cannot load puzzle picture " + path);
			return null;
		}
	}

	/**
	 * All pieces go back to the tray, shuffled again.
	 */
	public void restartPuzzle() {
		// Reset here too, since buildPuzzle may return before resetting it.
		numOfPuzzlePiecesCompleted = 0;
		buildPuzzle();
	}

	private void buildPuzzle() {
		if (destroyed || board == null || dragController == null) {
			return;
		}
		// Cancelled first, so the drag view and its source are gone before the board is cleared.
		if (dragController.isDragging()) {
			dragController.cancelDrag();
		}
		clearBoard();
		int boardWidth = board.getWidth();
		int boardHeight = board.getHeight();
		// The board is already cleared, so nothing stale stays when no build can happen.
		if (puzzleBitmap == null || boardWidth <= 0 || boardHeight <= 0 || puzzleColumns <= 0 || puzzleRows <= 0) {
			return;
		}
		puzzleBuilt = true;
		numOfPuzzlePiecesCompleted = 0;

		// Grid size: the picture's shape, as large as the grid area allows
		float gridAreaHeight = boardHeight * GRID_AREA_RATIO;
		float aspect = (float) puzzleBitmap.getWidth() / puzzleBitmap.getHeight();
		// Example: board 1000x1600 gives a grid area 992 high; an 800x600 picture gives min(900,
		// 1190.4), a 900x675 grid and, at 3x3, cells of 300x225. gridLeft is 50, gridTop 158.5.
		float gridWidth = Math.min(boardWidth * GRID_FILL_RATIO, gridAreaHeight * GRID_FILL_RATIO * aspect);
		float gridHeight = gridWidth / aspect;
		float cellWidth = gridWidth / puzzleColumns;
		float cellHeight = gridHeight / puzzleRows;
		float gridLeft = (boardWidth - gridWidth) / 2f;
		float gridTop = (gridAreaHeight - gridHeight) / 2f;

		// Scaled to the grid, so each cell of the picture matches its grid cell; at least 1 px, as
		// createScaledBitmap refuses 0.
		scaledPuzzleBitmap = Bitmap.createScaledBitmap(puzzleBitmap, Math.max(1, (int) gridWidth),
				Math.max(1, (int) gridHeight), true);

		ImageView frame = new ImageView(getContext());
		frame.setScaleType(ImageView.ScaleType.FIT_XY);
		frame.setImageResource(R.drawable.puzzle_grid_frame);
		// Added first, so it lies under the cells and pieces.
		board.addView(frame, params(gridLeft, gridTop, gridWidth, gridHeight));

		// Pieces in reading order, each fitting its top and left neighbours
		DragPuzzlePiece[][] grid = new DragPuzzlePiece[puzzleRows][puzzleColumns];
		for (int row = 0; row < puzzleRows; row++) {
			for (int column = 0; column < puzzleColumns; column++) {
				DragPuzzlePiece piece = new DragPuzzlePiece(getContext());
				piece.init(column, row, cellWidth, cellHeight);
				piece.generatePuzzlePiece(row > 0 ? grid[row - 1][column] : null, column > 0 ? grid[row][column - 1] : null);
				// The outer sides of the last column and row are flat
				if (column == puzzleColumns - 1) {
					// Set after generatePuzzlePiece, so it overrides what that chose for this
					// side.
					piece.getAnchorRight().setAnchorType(DragPuzzleMaskAnchor.AnchorType.NONE);
				}
				if (row == puzzleRows - 1) {
					piece.getAnchorBottom().setAnchorType(DragPuzzleMaskAnchor.AnchorType.NONE);
				}
				grid[row][column] = piece;
			}
		}

		// Every piece takes the top-left piece's knob diameter as margin, so all pieces and cells
		// share one size. Example: 300x225 cells and a 60 diameter give 420x345.
		float margin = grid[0][0].getAnchorDiameter();
		float pieceWidth = cellWidth + 2 * margin;
		float pieceHeight = cellHeight + 2 * margin;

		// The cells the pieces are dropped on, overlapping by the knob margin
		for (int row = 0; row < puzzleRows; row++) {
			for (int column = 0; column < puzzleColumns; column++) {
				final ImageCell cell = new ImageCell(getContext());
				cell.setScaleType(ImageView.ScaleType.FIT_XY);
				// Reading order: row 1, column 2 of 3 columns is cell 5; isPieceOfCell uses the
				// same formula.
				cell.setCellNumber(row * puzzleColumns + column);
				cell.setAcceptDropRule(new ImageCell.AcceptDropRule() {
					@Override
					public boolean acceptDrop(DragSource source, DropTarget target, Object dragInfo) {
						return isPieceOfCell(dragInfo, (ImageCell) target);
					}
				});
				// Shifted up and left by the margin, so a piece's picture, margin included, lines
				// up with its place in the grid.
				board.addView(cell, params(gridLeft + column * cellWidth - margin, gridTop + row * cellHeight - margin,
						pieceWidth, pieceHeight));
				cells.add(cell);
				dragController.addDropTarget(cell);
			}
		}

		// The tray: pieces shrunk to fit its height, in random places and order
		float trayTop = gridAreaHeight;
		float trayHeight = boardHeight - gridAreaHeight;
		// Only ever shrunk, to fit both the tray height and the board width.
		float trayScale = Math.min(1f, Math.min(trayHeight / pieceHeight, boardWidth / pieceWidth));
		float shownWidth = pieceWidth * trayScale;
		float shownHeight = pieceHeight * trayScale;

		List<DragPuzzlePiece> shuffled = new LinkedList<DragPuzzlePiece>();
		for (int row = 0; row < puzzleRows; row++) {
			for (int column = 0; column < puzzleColumns; column++) {
				DragPuzzlePiece piece = grid[row][column];
				// Cut at full size; the tray shows it smaller through FIT_XY and the layout size.
				Bitmap pieceBitmap = cutPiece(piece, margin, (int) pieceWidth, (int) pieceHeight);
				piece.setImageBitmap(pieceBitmap);
				piece.setScaleType(ImageView.ScaleType.FIT_XY);
				piece.setEmpty(false);
				piece.setOnDropCompletedListener(new DragPuzzlePiece.OnDropCompletedListener() {
					@Override
					public void onDropCompleted(DragPuzzlePiece sourceView, View targetView, boolean success) {
						onPieceDropped(sourceView, targetView, success);
					}
				});
				piece.setOnTouchListener(pieceTouchListener);
				shuffled.add(piece);
			}
		}
		// The order sets the stacking in the tray, since later views draw on top.
		Collections.shuffle(shuffled, random);
		for (DragPuzzlePiece piece : shuffled) {
			// max(0, ...) puts a piece wider than the board at the left edge instead of a negative
			// place.
			float left = random.nextFloat() * Math.max(0f, boardWidth - shownWidth);
			float top = trayTop + random.nextFloat() * Math.max(0f, trayHeight - shownHeight);
			board.addView(piece, params(left, top, shownWidth, shownHeight));
			pieces.add(piece);
		}

		// The whole picture, shown over the grid once the puzzle is done
		completedImage = new ImageView(getContext());
		completedImage.setScaleType(ImageView.ScaleType.FIT_XY);
		completedImage.setImageBitmap(scaledPuzzleBitmap);
		completedImage.setVisibility(GONE);
		board.addView(completedImage, params(gridLeft, gridTop, scaledPuzzleBitmap.getWidth(), scaledPuzzleBitmap.getHeight()));
	}

	private static FrameLayout.LayoutParams params(float left, float top, float width, float height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width), Math.round(height));
		params.leftMargin = Math.round(left);
		params.topMargin = Math.round(top);
		return params;
	}

	/**
	 * A piece fits only the empty cell of its own column and row.
	 */
	boolean isPieceOfCell(Object dragInfo, ImageCell cell) {
		// A filled cell or a non-piece drag is refused, so a second drop on a cell fails.
		if (!(dragInfo instanceof DragPuzzlePiece) || !cell.isEmpty()) {
			return false;
		}
		DragPuzzlePiece piece = (DragPuzzlePiece) dragInfo;
		return cell.getCellNumber() == piece.getPieceRowIndex() * puzzleColumns + piece.getPieceColumnIndex();
	}

	/**
	 * The piece's picture: its cell of the picture plus the knob margin, cut to the cell's shape
	 * with a knob out or a hole in on each side as its anchors say, slightly shrunk (mask scale) so
	 * neighbours leave a gap.
	 */
	private Bitmap cutPiece(DragPuzzlePiece piece, float margin, int width, int height) {
		// ARGB_8888 so everything outside the mask stays transparent; at least 1 px.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		float cellWidth = piece.getMaskDrawWidth();
		float cellHeight = piece.getMaskDrawHeight();
		float diameter = piece.getAnchorDiameter();
		// The knob centre sits this far outside the side. Example: diameter 60 and ratio 0.5 give
		// 15.
		float knobOffset = diameter / 2f * piece.getAnchorSideToBaseSideOffsetRatio();

		canvas.save();
		// Scaled about the centre, so the shrink leaves the same gap on every side.
		canvas.scale(piece.getMaskScale(), piece.getMaskScale(), width / 2f, height / 2f);

		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF base = piece.getMaskBaseRect();
		base.set(margin, margin, margin + cellWidth, margin + cellHeight);
		canvas.drawRoundRect(base, piece.getRoundedEdgeRadius(), piece.getRoundedEdgeRadius(), maskPaint);

		Paint holePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// CLEAR erases the mask where a hole goes.
		holePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		for (DragPuzzleMaskAnchor anchor : piece.getMaskAnchors()) {
			if (anchor.getAnchorType() == DragPuzzleMaskAnchor.AnchorType.NONE) {
				continue;
			}
			float sideX;
			float sideY;
			float outX = 0;
			float outY = 0;
			switch (anchor.getAnchorPlacement()) {
				case LEFT:
					sideX = base.left;
					sideY = base.centerY();
					outX = -1;
					break;
				case RIGHT:
					sideX = base.right;
					sideY = base.centerY();
					outX = 1;
					break;
				case TOP:
					sideX = base.centerX();
					sideY = base.top;
					outY = -1;
					break;
				default:
					sideX = base.centerX();
					sideY = base.bottom;
					outY = 1;
					break;
			}
			if (anchor.getAnchorType() == DragPuzzleMaskAnchor.AnchorType.OUT) {
				canvas.drawCircle(sideX + outX * knobOffset, sideY + outY * knobOffset, diameter / 2f, maskPaint);
			} else {
				// The hole takes the neighbour's knob, which sits the same distance in from here
				canvas.drawCircle(sideX - outX * knobOffset, sideY - outY * knobOffset,
						diameter / 2f * piece.getInverseAnchorDiameterToAnchorDiameterRatio(), holePaint);
			}
		}
		// Restored before the picture is drawn: only the mask shrinks, the picture keeps its place
		// in the grid.
		canvas.restore();

		piece.setMaskWidth(width);
		piece.setMaskHeight(height);

		// The picture shows only where the mask is
		Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// SRC_IN keeps the picture only where the mask has alpha.
		picturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		Matrix matrix = new Matrix();
		// Example: column 1, row 2, cell 300x225, margin 60 gives (-240, -390), so picture point
		// 300,450 lands at 60,60.
		matrix.setTranslate(margin - piece.getPieceColumnIndex() * cellWidth, margin - piece.getPieceRowIndex() * cellHeight);
		canvas.drawBitmap(scaledPuzzleBitmap, matrix, picturePaint);
		return bitmap;
	}

	private final OnTouchListener pieceTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				if (appPaused || destroyed) {
					// Refusing the down leaves the rest of the gesture to other views too.
					return false;
				}
				DragPuzzlePiece piece = (DragPuzzlePiece) v;
				// The cast relies on buildPuzzle having set the picture with setImageBitmap.
				Bitmap bitmap = ((BitmapDrawable) piece.getDrawable()).getBitmap();
				// The piece is carried at its full size, whatever its size in the tray
				piece.bringToFront();
				// The piece is the originator, the source and the drag info.
				return dragController.startDrag(piece, bitmap, piece, piece, event.getRawX(), event.getRawY());
			}
			// Moves and the release go to the controller; with no drag it returns false.
			return dragController.onTouchEvent(event);
		}
	};

	/**
	 * The cell takes the piece's picture before the piece lets go of it.
	 */
	private void onPieceDropped(DragPuzzlePiece piece, View target, boolean success) {
		if (!success) {
			return;
		}
		((ImageCell) target).setImageDrawable(piece.getDrawable());
		// GONE also takes the piece out of the tray and away from touches.
		piece.setVisibility(GONE);
		numOfPuzzlePiecesCompleted++;
		// Equality fires it once, on the drop that reaches columns x rows.
		if (numOfPuzzlePiecesCompleted == puzzleColumns * puzzleRows && uiStateManager != null) {
			uiStateManager.fireAction(DragPuzzleAction.PUZZLE_COMPLETED);
		}
	}

	/**
	 * Shows the whole picture over the grid with the completed sound; ANIMATION_WIN_END is fired
	 * when the animation ends.
	 */
	public void playPuzzleCompletedAnimation() {
		if (completedImage == null) {
			return;
		}
		completedImage.bringToFront();
		completedImage.setVisibility(VISIBLE);

		if (mediaPlayer != null) {
			// A player from an earlier call is released before a new one is made.
			mediaPlayer.release();
		}
		mediaPlayer = MediaPlayer.create(getContext(), R.raw.puzzle_complete);
		// create returns null when the sound cannot be prepared; the animation still runs.
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}

		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.puzzle_completed);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setAnimationListener(null);
				// Posted so the state change does not run inside the drawing pass
				post(new Runnable() {
					@Override
					public void run() {
						// Checked when the post runs, since destroyView may come after the
						// animation ends.
						if (!destroyed && uiStateManager != null) {
							uiStateManager.fireAction(DragPuzzleAction.ANIMATION_WIN_END);
						}
					}
				});
			}
		});
		completedImage.startAnimation(animation);
	}

	/**
	 * While paused no drag can start, and one running is dropped back.
	 */
	public void setAppPaused(boolean appPaused) {
		this.appPaused = appPaused;
		if (appPaused && dragController != null && dragController.isDragging()) {
			dragController.cancelDrag();
		}
	}

	public void setNumOfPuzzlePiecesCompleted(int numOfPuzzlePiecesCompleted) {
		// Changes only the count, not which pieces lie in cells.
		this.numOfPuzzlePiecesCompleted = numOfPuzzlePiecesCompleted;
	}

	private void clearBoard() {
		if (dragController != null) {
			// The old cells must not be hit by a later drag.
			dragController.clearDropTargets();
		}
		for (DragPuzzlePiece piece : pieces) {
			// A removed piece can then no longer start a drag or report a drop.
			piece.setOnTouchListener(null);
			piece.setOnDropCompletedListener(null);
			// A placed piece has already let go of its picture
			if (piece.getDrawable() != null) {
				piece.destroyView();
			}
		}
		pieces.clear();
		for (ImageCell cell : cells) {
			cell.setImageDrawable(null);
		}
		cells.clear();
		if (completedImage != null) {
			completedImage.clearAnimation();
			completedImage = null;
		}
		if (board != null) {
			board.removeAllViews();
		}
		// So the next layout with a size builds again.
		puzzleBuilt = false;
	}

	public void destroyView() {
		// Set first, so posted builds and animation ends arriving later do nothing.
		destroyed = true;
		if (dragController != null && dragController.isDragging()) {
			// Cancelled before clearBoard, so the source hears the failure while its listener is
			// still set.
			dragController.cancelDrag();
		}
		clearBoard();
		dragController = null;
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		buttonClose.setOnTouchListener(null);
		uiStateManager = null;
		puzzleBitmap = null;
		scaledPuzzleBitmap = null;
	}
}
