/*
 * Describes one side of a puzzle piece outline: which side it is on and whether its tab points in,
 * out, or is flat. Inversion lets a neighbouring piece build the matching side.
 */
package com.ixtenix.talkingfriends.view.puzzle.drag.model;

public class DragPuzzleMaskAnchor {

    /**
     * Defaults to NONE, a flat side; the no-argument constructor leaves the placement null.
     */
    private AnchorType anchorType = AnchorType.NONE;
    private AnchorPlacement anchorPlacement;

    public DragPuzzleMaskAnchor() {
    }

    public DragPuzzleMaskAnchor(AnchorPlacement anchorPlacement, AnchorType anchorType) {
        this.anchorPlacement = anchorPlacement;
        this.anchorType = anchorType;
    }

    public AnchorType getAnchorType() {
        return anchorType;
    }

    public AnchorPlacement getAnchorPlacement() {
        return anchorPlacement;
    }

    public void setAnchorType(AnchorType anchorType) {
        this.anchorType = anchorType;
    }

    public void setAnchorPlacement(AnchorPlacement anchorPlacement) {
        this.anchorPlacement = anchorPlacement;
    }

    public enum AnchorPlacement {
        LEFT, RIGHT, TOP, BOTTOM
    }

    public enum AnchorType {
        IN, OUT, NONE;

        public AnchorType getInverseAnchor() {
            if (this == IN)
                return OUT;
            else if (this == OUT) {
                return IN;
            } else {
                return NONE;
            }
        }

        public static AnchorType getRandomInOutAnchor() {
            // Math.random() lies in [0, 1), so values above 0.5 give IN and all others, including
            // exactly 0.5, give OUT, roughly evenly.
            if (Math.random() > 0.5) {
                return IN;
            } else {
                return OUT;
            }
        }

    }
}
