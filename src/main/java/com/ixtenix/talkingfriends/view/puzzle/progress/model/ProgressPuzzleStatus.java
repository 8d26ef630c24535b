/*
 * Describes one puzzle's progress: its unlock state, the asset path of the full picture, its
 * caption and a grid of per-piece unlocked flags. The setters replace values without checks. The
 * grid array is kept by reference, so whoever changes that array changes this status as well.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress.model;

import com.ixtenix.funnetworks.util.NonObfuscatable;

public class ProgressPuzzleStatus implements NonObfuscatable {

    /**
     * Enum describing the unlock status of the item.
     * One of LOCKED, STARTED or UNLOCKED.
     */
    public enum UnlockStatus {
        LOCKED,
        STARTED,
        UNLOCKED
    }

    /**
     * A status made with the no-argument constructor starts LOCKED, with a null path, caption and
     * grid.
     */
    private UnlockStatus unlockStatus = UnlockStatus.LOCKED;

    private String pathToPuzzlePicture;
    private String puzzleCaption;

    // Indexed [row][column].
    // Map of unlocked pieces of the puzzle.
    // True means unlocked, false means locked.
    private boolean[][] unlockedPieces;

    public ProgressPuzzleStatus() {}

    /**
     * Stores each argument as given, including a null unlock state, and does not copy the grid.
     */
    public ProgressPuzzleStatus(
            boolean[][] mUnlockedPieces,
            String pathToPuzzlePicture,
            String puzzleCaption,
            UnlockStatus unlockStatus) {
        this.unlockedPieces = mUnlockedPieces;
        this.pathToPuzzlePicture = pathToPuzzlePicture;
        this.puzzleCaption = puzzleCaption;
        this.unlockStatus = unlockStatus;
    }

    public UnlockStatus getUnlockStatus() {
        return unlockStatus;
    }

    public void setUnlockStatus(UnlockStatus unlockStatus) {
        this.unlockStatus = unlockStatus;
    }

    public String getPathToPuzzlePicture() {
        return pathToPuzzlePicture;
    }

    public void setPathToPuzzlePicture(String pathToPuzzlePicture) {
        this.pathToPuzzlePicture = pathToPuzzlePicture;
    }

    public String getPuzzleCaption() {
        return puzzleCaption;
    }

    public void setPuzzleCaption(String puzzleCaption) {
        this.puzzleCaption = puzzleCaption;
    }

    public boolean[][] getUnlockedPieces() {
        return unlockedPieces;
    }

    public void setUnlockedPieces(boolean[][] unlockedPieces) {
        this.unlockedPieces = unlockedPieces;
    }
}
