/*
 * Bundles what the puzzle play action carries: the puzzle's status, the mask width and height in
 * whole pixels, and a list of statuses. It stores references only, so the status inside is the
 * same object the sender holds, and later changes to it show through.
 */
package com.ixtenix.talkingfriends.view.puzzle.progress.model;

import java.util.LinkedList;

public class ProgressPuzzleShareData {

	private ProgressPuzzleStatus progressPuzzleStatus;


	private int progressPuzzleMaskWidth;
	private int progressPuzzleMaskHeight;

	private LinkedList<ProgressPuzzleStatus> permutationList;
	public ProgressPuzzleStatus getProgressPuzzleStatus() {
		return progressPuzzleStatus;
	}
	public void setProgressPuzzleStatus(
			ProgressPuzzleStatus progressPuzzleStatus) {
		this.progressPuzzleStatus = progressPuzzleStatus;
	}
	public int getProgressPuzzleMaskWidth() {
		return progressPuzzleMaskWidth;
	}
	public void setProgressPuzzleMaskWidth(int progressPuzzleMaskWidth) {
		this.progressPuzzleMaskWidth = progressPuzzleMaskWidth;
	}
	public int getProgressPuzzleMaskHeight() {
		return progressPuzzleMaskHeight;
	}
	public void setProgressPuzzleMaskHeight(int progressPuzzleMaskHeight) {
		this.progressPuzzleMaskHeight = progressPuzzleMaskHeight;
	}
	public LinkedList<ProgressPuzzleStatus> getPermutationList() {
		return permutationList;
	}
	public void setPermutationList(
			LinkedList<ProgressPuzzleStatus> permutationList) {
		this.permutationList = permutationList;
	}
}
