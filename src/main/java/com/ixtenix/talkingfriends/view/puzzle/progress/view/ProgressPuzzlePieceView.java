package com.ixtenix.talkingfriends.view.puzzle.progress.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.ixtenix.talkingfriends.view.puzzle.progress.model.ProgressPuzzlePiece;

/**
 * Shows a puzzle of the progress gallery: the unlocked pieces show the picture, cut out by their
 * masks, over the overlay (the empty grid), with the frame on top; or the whole picture once it is
 * complete. Pieces are indexed [row][column]; each piece's cell is its mask without the cropped
 * sides, and the cells of a row (a column) follow each other, so the puzzle is as wide as the cells
 * of a row together. A tap reports the piece under it.
 */
public class ProgressPuzzlePieceView extends ImageView {

	public interface OnPuzzlePieceClick {
		/**
		 * @param x column of the tapped piece
		 * @param y row of the tapped piece
		 */
		void onPuzzlePieceClick(int x, int y, boolean[][] unlockedPieces);
	}

	private ProgressPuzzlePiece[][] puzzlePieces;
	private boolean[][] activePieces;
	private Bitmap puzzlePicture;
	private int puzzleOverlayRID;
	private int puzzleFrameRID;
	private OnPuzzlePieceClick onPuzzlePieceClick;

	private Bitmap[][] masks;
	private Bitmap overlay;
	private Bitmap frame;
	// Left and top of each piece's cell in the puzzle
	private int[][] cellLeft;
	private int[][] cellTop;
	private int puzzleMaskWidth;
	private int puzzleMaskHeight;
	private boolean wholePuzzle = false;

	public ProgressPuzzlePieceView(Context context) {
		super(context);
	}

	public ProgressPuzzlePieceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressPuzzlePieceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Loads the masks, overlay and frame and lays the cells out; the pieces and the resources must
	 * be set before.
	 */
	public void init() {
		// Every row must have at least one piece, since the height is read from
		// puzzlePieces[row][0].
		int rows = puzzlePieces.length;
		masks = new Bitmap[rows][];
		cellLeft = new int[rows][];
		cellTop = new int[rows][];
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 keeps the masks' alpha, which the SRC_IN step uses to cut the picture into
		// pieces.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		for (int row = 0; row < rows; row++) {
			int columns = puzzlePieces[row].length;
			masks[row] = new Bitmap[columns];
			cellLeft[row] = new int[columns];
			cellTop[row] = new int[columns];
			int left = 0;
			for (int column = 0; column < columns; column++) {
				ProgressPuzzlePiece piece = puzzlePieces[row][column];
				masks[row][column] = BitmapFactory.decodeResource(getResources(), piece.getPieceMaskRID(), options);
				cellLeft[row][column] = left;
				left += piece.getCroppedMaskWidth();
				// A cell's top is the top of the cell above plus that cell's cropped height;
				// cropped heights 100 and 90 in rows 0 and 1 give tops 0, 100 and 190.
				cellTop[row][column] = row == 0 ? 0 : cellTop[row - 1][column] + puzzlePieces[row - 1][column].getCroppedMaskHeight();
			}
			// The width comes from row 0 alone; cropped widths 120, 100 and 120 make it 340.
			if (row == 0) {
				puzzleMaskWidth = left;
			}
		}
		puzzleMaskHeight = 0;
		for (int row = 0; row < rows; row++) {
			// The height follows column 0 only.
			puzzleMaskHeight += puzzlePieces[row][0].getCroppedMaskHeight();
		}

		// A resource id of 0 means no overlay, and below no frame.
		overlay = puzzleOverlayRID != 0 ? BitmapFactory.decodeResource(getResources(), puzzleOverlayRID, options) : null;
		frame = puzzleFrameRID != 0 ? BitmapFactory.decodeResource(getResources(), puzzleFrameRID, options) : null;
	}

	/**
	 * The puzzle as it should look now: overlay, the unlocked pieces (or the whole picture), frame.
	 * Without a picture only the overlay and frame are drawn. The bitmap is the caller's to keep.
	 */
	public Bitmap createPuzzleBitmap() {
		// At least 1 by 1, because createBitmap rejects a zero size, which the puzzle has before
		// init or without pieces.
		int width = Math.max(1, puzzleMaskWidth);
		int height = Math.max(1, puzzleMaskHeight);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Rect all = new Rect(0, 0, width, height);

		if (overlay != null) {
			canvas.drawBitmap(overlay, null, all, paint);
		}

		if (puzzlePicture != null) {
			if (wholePuzzle) {
				canvas.drawBitmap(puzzlePicture, null, all, paint);
			} else {
				// The pieces bitmap already has the puzzle's size, so it is drawn at 0,0 without
				// scaling.
				canvas.drawBitmap(createUnlockedPiecesBitmap(width, height), 0, 0, paint);
			}
		}

		if (frame != null) {
			canvas.drawBitmap(frame, null, all, paint);
		}
		return bitmap;
	}

	/**
	 * The masks of the unlocked pieces, each at its cell less its cropped left and top side, filled
	 * with the picture stretched over the puzzle.
	 */
	private Bitmap createUnlockedPiecesBitmap(int width, int height) {
		Bitmap pieces = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(pieces);
		Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (int row = 0; row < puzzlePieces.length; row++) {
			for (int column = 0; column < puzzlePieces[row].length; column++) {
				// A null activePieces shows no piece; otherwise it must have the same shape as
				// puzzlePieces.
				if (activePieces == null || !activePieces[row][column]) {
					continue;
				}
				ProgressPuzzlePiece piece = puzzlePieces[row][column];
				Matrix matrix = new Matrix();
				matrix.setScale((float) (piece.getMaskWidth() / masks[row][column].getWidth()),
						(float) (piece.getMaskHeight() / masks[row][column].getHeight()));
				// The mask begins before its cell by its cropped side, so the cropped part reaches
				// into the neighbours; cell left 120 and offset 15 put the mask at 105.
				matrix.postTranslate(cellLeft[row][column] - piece.getMaskOffsetLeft(),
						cellTop[row][column] - piece.getMaskOffsetTop());
				canvas.drawBitmap(masks[row][column], matrix, maskPaint);
			}
		}
		Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// SRC_IN keeps the picture only where a mask was drawn, with the mask's alpha.
		picturePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// The picture is stretched over the whole puzzle, as in the whole-picture case, so the
		// pieces line up with the complete picture.
		canvas.drawBitmap(puzzlePicture, null, new Rect(0, 0, width, height), picturePaint);
		return pieces;
	}

	public void drawPuzzlePieces() {
		wholePuzzle = false;
		setImageBitmap(createPuzzleBitmap());
	}

	public void drawWholePuzzle() {
		wholePuzzle = true;
		setImageBitmap(createPuzzleBitmap());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (onPuzzlePieceClick == null || puzzlePieces == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Taking ACTION_DOWN is what makes the matching ACTION_UP arrive here.
				return true;
			case MotionEvent.ACTION_UP: {
				// From the view to the puzzle bitmap, undoing how the image is scaled and placed
				float[] point = new float[] { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
				Matrix inverse = new Matrix();
				// With a matrix that cannot be inverted, the point is used as it is.
				if (getImageMatrix().invert(inverse)) {
					inverse.mapPoints(point);
				}
				int[] piece = findPiece(point[0], point[1]);
				if (piece != null) {
					// findPiece gives row then column; the callback takes column then row.
					onPuzzlePieceClick.onPuzzlePieceClick(piece[1], piece[0], activePieces);
				}
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Row and column of the cell holding the point, or null outside the puzzle.
	 */
	int[] findPiece(float x, float y) {
		// Cells are tested on their cropped bounds, so a mask's overhang counts for the neighbour
		// whose cell it lies in.
		if (cellLeft == null || x < 0 || y < 0 || x >= puzzleMaskWidth || y >= puzzleMaskHeight) {
			return null;
		}
		for (int row = 0; row < puzzlePieces.length; row++) {
			for (int column = 0; column < puzzlePieces[row].length; column++) {
				ProgressPuzzlePiece piece = puzzlePieces[row][column];
				if (x >= cellLeft[row][column] && x < cellLeft[row][column] + piece.getCroppedMaskWidth()
						&& y >= cellTop[row][column] && y < cellTop[row][column] + piece.getCroppedMaskHeight()) {
					return new int[] { row, column };
				}
			}
		}
		return null;
	}

	/**
	 * Lets go of the pictures; bitmaps handed out by createPuzzleBitmap stay usable.
	 */
	public void destroyView() {
		// The masks are gone afterwards, so init must run again before pieces are drawn.
		setImageDrawable(null);
		onPuzzlePieceClick = null;
		puzzlePicture = null;
		masks = null;
		overlay = null;
		frame = null;
	}

	public void setPuzzlePieces(ProgressPuzzlePiece[][] puzzlePieces) {
		this.puzzlePieces = puzzlePieces;
	}

	/**
	 * Kept, not copied: changes to the array show at the next drawing.
	 */
	public void setActivePieces(boolean[][] activePieces) {
		this.activePieces = activePieces;
	}

	public void setPuzzlePicture(Bitmap puzzlePicture) {
		this.puzzlePicture = puzzlePicture;
	}

	public void setPuzzleOverlayRID(int puzzleOverlayRID) {
		this.puzzleOverlayRID = puzzleOverlayRID;
	}

	public void setPuzzleFrameRID(int puzzleFrameRID) {
		this.puzzleFrameRID = puzzleFrameRID;
	}

	public void setOnPuzzlePieceClick(OnPuzzlePieceClick onPuzzlePieceClick) {
		this.onPuzzlePieceClick = onPuzzlePieceClick;
	}

	public int getPuzzleMaskWidth() {
		return puzzleMaskWidth;
	}

	public int getPuzzleMaskHeight() {
		return puzzleMaskHeight;
	}
}
