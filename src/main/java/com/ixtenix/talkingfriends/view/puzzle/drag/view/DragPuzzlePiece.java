/*
 * A draggable image cell holding a puzzle piece's grid position, outline sizes and the four side
 * anchors that shape its mask. An init overload sets position and base size and derives the tab
 * diameter from a ratio; generatePuzzlePiece then picks anchors so each shared edge interlocks
 * with the pieces above and to the left. The other sizes and ratios are plain state set and read
 * through accessors, and drop results go to an optional listener before the cell's own handling.
 */
package com.ixtenix.talkingfriends.view.puzzle.drag.view;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.ixtenix.talkingfriends.view.puzzle.drag.model.DragPuzzleMaskAnchor;

import java.util.LinkedList;

public class DragPuzzlePiece extends ImageCell {

    private int pieceColumnIndex;
    private int pieceRowIndex;

    private float maskBaseSize;
    private float maskBaseWidth;
    private float maskBaseHeight;

    private float maskWidth;
    private float maskHeight;

    private float maskDrawWidth;
    private float maskDrawHeight;

    /**
     * Fraction of full size for the mask, 0.985 by default; this class only stores it.
     */
    private float maskScale = 0.985f;
    private float roundedEdgeRadius = 0f;

    private float anchorDiameter;

    /**
     * Tab diameter as a fraction of maskBaseSize; both init overloads read it, so changing it
     * after init leaves anchorDiameter as it was until init runs again.
     */
    private float anchorDiameterToBaseSizeRatio = 0.33f;
    private float inverseAnchorDiameterToAnchorDiameterRatio = 1;
    private float anchorSideToBaseSideOffsetRatio = 0.9f;

    /**
     * After generatePuzzlePiece this holds exactly four anchors in TOP, LEFT, RIGHT, BOTTOM order;
     * before that it is empty.
     */
    private LinkedList<DragPuzzleMaskAnchor> maskAnchors = new LinkedList<DragPuzzleMaskAnchor>();

    /**
     * getMaskBaseRect returns this same instance, so callers fill it in place.
     */
    private RectF maskBaseRect = new RectF();

    private OnDropCompletedListener onDropCompletedListener;

    public DragPuzzlePiece(Context context) {
        super(context);
    }

    public DragPuzzlePiece(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragPuzzlePiece(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(int pieceColumnIndex, int pieceRowIndex, float maskBaseSize) {

        this.pieceColumnIndex = pieceColumnIndex;
        this.pieceRowIndex = pieceRowIndex;

        this.maskBaseSize = maskBaseSize;

        // A square base: width, height and draw size all equal maskBaseSize.
        this.maskBaseWidth = this.maskBaseSize;
        this.maskBaseHeight = this.maskBaseSize;

        this.maskDrawWidth = this.maskBaseWidth;
        this.maskDrawHeight = this.maskBaseHeight;

        // Example: a base size of 120 gives a tab diameter of 120 × 0.33 = 39.6.
        this.anchorDiameter = this.maskBaseSize * anchorDiameterToBaseSizeRatio;
    }

    public void init(int pieceColumnIndex, int pieceRowIndex, float maskBaseWidth, float maskBaseHeight) {

        this.pieceColumnIndex = pieceColumnIndex;
        this.pieceRowIndex = pieceRowIndex;

        this.maskBaseWidth = maskBaseWidth;
        this.maskBaseHeight = maskBaseHeight;

        this.maskDrawWidth = this.maskBaseWidth;
        this.maskDrawHeight = this.maskBaseHeight;

        // The shorter side becomes the base size: 150 by 120 gives 120, and so a tab diameter of
        // 39.6.
        this.maskBaseSize = Math.min(maskBaseWidth, maskBaseHeight);

        this.anchorDiameter = this.maskBaseSize * anchorDiameterToBaseSizeRatio;
    }

    /**
     * Precondition: pieceToTop and pieceToLeft, when given, must already be generated, because
     * their bottom and right anchors are read here; going row by row, left to right, meets this.
     */
    public void generatePuzzlePiece(DragPuzzlePiece pieceToTop, DragPuzzlePiece pieceToLeft) {

        maskAnchors.clear();

        // The piece above must interlock with this top edge, so its bottom type is inverted: an
        // OUT bottom above gives IN here, and with no piece above the edge stays flat.
        DragPuzzleMaskAnchor.AnchorType topAnchorType =
                (pieceToTop == null) ? DragPuzzleMaskAnchor.AnchorType.NONE :
                        pieceToTop.getAnchorBottom().getAnchorType().getInverseAnchor();

        DragPuzzleMaskAnchor topAnchor = new DragPuzzleMaskAnchor(
                DragPuzzleMaskAnchor.AnchorPlacement.TOP,
                topAnchorType
        );

        this.maskAnchors.add(topAnchor);

        DragPuzzleMaskAnchor.AnchorType leftAnchorType =
                (pieceToLeft == null) ? DragPuzzleMaskAnchor.AnchorType.NONE :
                        pieceToLeft.getAnchorRight().getAnchorType().getInverseAnchor();

        DragPuzzleMaskAnchor leftAnchor = new DragPuzzleMaskAnchor(
                DragPuzzleMaskAnchor.AnchorPlacement.LEFT,
                leftAnchorType
        );

        this.maskAnchors.add(leftAnchor);

        // Right and bottom are random whatever the position; the pieces to the right and below
        // later invert them for their own left and top.
        DragPuzzleMaskAnchor rightAnchor = new DragPuzzleMaskAnchor(
                DragPuzzleMaskAnchor.AnchorPlacement.RIGHT,
                DragPuzzleMaskAnchor.AnchorType.getRandomInOutAnchor()
        );

        maskAnchors.add(rightAnchor);

        DragPuzzleMaskAnchor bottomAnchor = new DragPuzzleMaskAnchor(
                DragPuzzleMaskAnchor.AnchorPlacement.BOTTOM,
                DragPuzzleMaskAnchor.AnchorType.getRandomInOutAnchor()
        );

        maskAnchors.add(bottomAnchor);

    }

    public void destroyView() {
        // Drops the anchor list and detaches the drawable from this view; anchor lookups need the
        // list, so this must be the piece's last call.
        maskAnchors = null;
        getDrawable().setCallback(null);
        setImageDrawable(null);
    }

    @Override
    public void onDropCompleted(View target, boolean success) {

        // The listener, when set, hears the drop before the superclass handles it, with this piece
        // passed as the source view.
        if (onDropCompletedListener != null)
            onDropCompletedListener.onDropCompleted(this, target, success);

        super.onDropCompleted(target, success);
    }

    /**
     * Linear search returning the first anchor on that side, or null when none is there, as before
     * generatePuzzlePiece runs.
     */
    public DragPuzzleMaskAnchor getAnchor(DragPuzzleMaskAnchor.AnchorPlacement anchorPlacement) {

        for (DragPuzzleMaskAnchor maskAnchor : maskAnchors) {
            if (maskAnchor.getAnchorPlacement() == anchorPlacement) {
                return maskAnchor;
            }
        }

        return null;
    }

    public DragPuzzleMaskAnchor getAnchorLeft() {
        return getAnchor(DragPuzzleMaskAnchor.AnchorPlacement.LEFT);
    }

    public DragPuzzleMaskAnchor getAnchorRight() {
        return getAnchor(DragPuzzleMaskAnchor.AnchorPlacement.RIGHT);
    }

    public DragPuzzleMaskAnchor getAnchorTop() {
        return getAnchor(DragPuzzleMaskAnchor.AnchorPlacement.TOP);
    }

    public DragPuzzleMaskAnchor getAnchorBottom() {
        return getAnchor(DragPuzzleMaskAnchor.AnchorPlacement.BOTTOM);
    }

    /**
     * Returns the live list, not a copy, so changes reach this piece.
     */
    public LinkedList<DragPuzzleMaskAnchor> getMaskAnchors() {
        return maskAnchors;
    }

    public OnDropCompletedListener getOnDropCompletedListener() {
        return onDropCompletedListener;
    }

    public void setOnDropCompletedListener(OnDropCompletedListener onDropCompletedListener) {
        this.onDropCompletedListener = onDropCompletedListener;
    }

    public int getPieceColumnIndex() {
        return pieceColumnIndex;
    }

    public int getPieceRowIndex() {
        return pieceRowIndex;
    }

    public float getMaskBaseSize() {
        return maskBaseSize;
    }

    /**
     * Setters here only store values; setting maskBaseSize does not recompute anchorDiameter or
     * the base width and height.
     */
    public void setMaskBaseSize(float maskBaseSize) {
        this.maskBaseSize = maskBaseSize;
    }

    public float getAnchorDiameterToBaseSizeRatio() {
        return anchorDiameterToBaseSizeRatio;
    }

    public void setAnchorDiameterToBaseSizeRatio(float anchorDiameterToBaseSizeRatio) {
        this.anchorDiameterToBaseSizeRatio = anchorDiameterToBaseSizeRatio;
    }

    public float getInverseAnchorDiameterToAnchorDiameterRatio() {
        return inverseAnchorDiameterToAnchorDiameterRatio;
    }

    public void setInverseAnchorDiameterToAnchorDiameterRatio(float inverseAnchorDiameterToAnchorDiameterRatio) {
        this.inverseAnchorDiameterToAnchorDiameterRatio = inverseAnchorDiameterToAnchorDiameterRatio;
    }

    public float getAnchorSideToBaseSideOffsetRatio() {
        return anchorSideToBaseSideOffsetRatio;
    }

    public void setAnchorSideToBaseSideOffsetRatio(float anchorSideToBaseSideOffsetRatio) {
        this.anchorSideToBaseSideOffsetRatio = anchorSideToBaseSideOffsetRatio;
    }

    public float getAnchorDiameter() {
        return anchorDiameter;
    }

    public void setAnchorDiameter(float anchorDiameter) {
        this.anchorDiameter = anchorDiameter;
    }

    public float getMaskBaseWidth() {
        return maskBaseWidth;
    }

    public void setMaskBaseWidth(float maskBaseWidth) {
        this.maskBaseWidth = maskBaseWidth;
    }

    public float getMaskBaseHeight() {
        return maskBaseHeight;
    }

    public void setMaskBaseHeight(float maskBaseHeight) {
        this.maskBaseHeight = maskBaseHeight;
    }

    public float getMaskScale() {
        return maskScale;
    }

    public void setMaskScale(float maskScale) {
        this.maskScale = maskScale;
    }

    public RectF getMaskBaseRect() {
        return maskBaseRect;
    }

    public float getRoundedEdgeRadius() {
        return roundedEdgeRadius;
    }

    public void setRoundedEdgeRadius(float roundedEdgeRadius) {
        this.roundedEdgeRadius = roundedEdgeRadius;
    }

    public float getMaskWidth() {
        return maskWidth;
    }

    public void setMaskWidth(float maskWidth) {
        this.maskWidth = maskWidth;
    }

    public float getMaskHeight() {
        return maskHeight;
    }

    public void setMaskHeight(float maskHeight) {
        this.maskHeight = maskHeight;
    }

    public float getMaskDrawWidth() {
        return maskDrawWidth;
    }

    public void setMaskDrawWidth(float maskDrawWidth) {
        this.maskDrawWidth = maskDrawWidth;
    }

    public float getMaskDrawHeight() {
        return maskDrawHeight;
    }

    public void setMaskDrawHeight(float maskDrawHeight) {
        this.maskDrawHeight = maskDrawHeight;
    }

    /**
     * Receives the dragged piece, the view it was dropped on and whether the drop succeeded.
     */
    public interface OnDropCompletedListener {
        void onDropCompleted(DragPuzzlePiece sourceView, View targetView, boolean success);
    }
}
