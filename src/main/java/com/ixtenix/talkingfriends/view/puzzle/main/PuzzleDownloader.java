/*
 * Finds the puzzle sets that are not yet ready and downloads them on a background thread, then
 * tells a listener when done. A ProgressPuzzleDownloader built from the base URL answers whether
 * each set is ready and does each download, and setBaseUrl replaces it. The downloadingPuzzleSets
 * flag keeps a second call from starting another thread while one is still running.
 */
package com.ixtenix.talkingfriends.view.puzzle.main;

import com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.view.puzzle.progress.ProgressPuzzleDownloader;

import java.util.LinkedList;

public class PuzzleDownloader {

	private ProgressPuzzleDownloader puzzleDownloader;
	private boolean downloadingPuzzleSets = false;
	private String baseUrl;

	private OnDownloadCompletedListener onDownloadCompletedListener;

	public PuzzleDownloader(String baseUrl) {
		this.baseUrl = baseUrl;
		puzzleDownloader = new ProgressPuzzleDownloader(baseUrl);
	}

	public boolean shouldDownloadNextPuzzleSet(int currentPuzzleSetId) {
		// True when the set after the current one is not ready yet.
		return !puzzleDownloader.isLevelReady(currentPuzzleSetId + 1);
	}

	public synchronized void checkAndDownloadMissingPuzzleSets(
			int currentPuzzleSetId, int totalPuzzleSets) {
		// Throws when no base URL was given.
		Preconditions.checkNotNull(baseUrl, "baseUrl is null");

		// If the puzzle sets are already being downloaded, do nothing
		if (downloadingPuzzleSets) {
			return;
		}
		// Check if there are puzzle sets that need to be downloaded
		final LinkedList<Integer> missingPuzzleSet = new LinkedList<Integer>();

		// Looks one set ahead unless that would pass the total: current 3 of 5 gives 4, current 5
		// of 5 gives 5.
		int topLevel = (currentPuzzleSetId + 1 <= totalPuzzleSets) ? currentPuzzleSetId + 1
				: currentPuzzleSetId;

		// Set ids start at 1, so every set up to topLevel is checked, not only the next one.
		for (int i = 1; i <= topLevel; i++) {
			if (!puzzleDownloader.isLevelReady(i)) {
				missingPuzzleSet.add(Integer.valueOf(i));
			}
		}

		// Download missing puzzle sets
		if (!downloadingPuzzleSets && !missingPuzzleSet.isEmpty()) {
			// Set before the thread starts, so calls made during the download return early at the
			// check above.
			downloadingPuzzleSets = true;
			Logger.debug("Downloading missing puzzle sets...");
			new Thread(new Runnable() {

				@Override
				public void run() {
					for (Integer puzzleSet : missingPuzzleSet) {
						if (puzzleDownloader != null) {
							puzzleDownloader.download(puzzleSet);
						}
					}

					// Cleared on the worker thread only after every missing set has been
					// downloaded, before the listener is told.
					downloadingPuzzleSets = false;
					Logger.debug("Puzzle sets downloaded");

					if (onDownloadCompletedListener != null) {
						// Runs on the worker thread, not the thread that started the download.
						onDownloadCompletedListener.downloadCompleted();
					}
				}
			}).start();
		}
	}

	public OnDownloadCompletedListener getOnDownloadCompletedListener() {
		return onDownloadCompletedListener;
	}

	public void setOnDownloadCompletedListener(
			OnDownloadCompletedListener onDownloadCompletedListener) {
		this.onDownloadCompletedListener = onDownloadCompletedListener;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		// A new downloader is built so later ready checks and downloads use the new URL.
		puzzleDownloader = new ProgressPuzzleDownloader(baseUrl);
	}

	public interface OnDownloadCompletedListener {

		void downloadCompleted();

	}

}
