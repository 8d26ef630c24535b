/*
 * Holds the roulette's settings: two reward slice lists, drawable and sound resource ids, slice
 * highlight and custom icon tweaks, popup styling and the middle image's orientation. Values are
 * plain fields written through setters and read back through getters. The only check is isReady,
 * which confirms that both reward lists hold slices. Some drawables, the digit images,
 * orientation, highlight type, text color and icon scale have defaults, while the remaining
 * resource ids stay 0 until set. Lists, maps and arrays are stored and returned by reference,
 * never copied.
 */
package com.ixtenix.talkingfriends.view.roulette;

import android.graphics.Color;
import android.graphics.Typeface;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.view.roulette.slice.RouletteSlice;
import com.ixtenix.talkingfriends.view.roulette.view.O7RouletteView;
import com.ixtenix.talkingfriendslib.roulette.R;

import java.util.LinkedList;
import java.util.Map;

public class RouletteConfig {

	/**
	 * Slices of the normal reward layout; isReady requires this list to be non-null and non-empty.
	 */
	private LinkedList<RouletteSlice> rewardPermutationNormal;

	/**
	 * Slices of the push reward layout, held to the same non-null, non-empty rule by isReady.
	 */
	private LinkedList<RouletteSlice> rewardPermutationPush;

	/**
	 * These two ids have no initializer, so they read 0 until their setters run.
	 */
	private int sliceEmptyRID;
	private int sliceCurrencyRID;
	/**
	 * Custom slice layers and mask start as the roulette library's own drawables, and setters can
	 * replace each one.
	 */
	private int sliceCustomLayerTopRID = R.drawable.roulette_slice_addon_layer_top;
	private int sliceCustomLayerBottomRID = R.drawable.roulette_slice_addon_layer_bottom;
	private int sliceCustomMaskRID = R.drawable.roulette_slice_addon_mask;
	private int sliceHighlightRID;
	private float sliceCustomIconYOffsetRatio = 0f;
	private float sliceCustomIconScaleRatio = 1f;
	private float sliceCustomIconRotate = 0f;

	/**
	 * Package-private and filled by the constructor: index i holds the drawable for digit i, so
	 * numbersRIDs[7] is roulette_num_7.
	 */
	int[] numbersRIDs;

	private O7RouletteView.HighlightType highlightType = O7RouletteView.HighlightType.CUSTOM_SLICE;

	private boolean highlightNonEmptySlices = false;
	
	/**
	 * Sound resource ids start at 0 and are only stored here for other code to read.
	 */
	private int roulettePopupWinSoundRID;
	private int roulettePopupLoseSoundRID;
	private int rouletteClickSoundRID;
	private int rouletteBellSoundRID;

	// roulette background
	private int rouletteBackgroundRID;
	/**
	 * Bottom layer, middle and middle shine have library defaults, while the background and top
	 * layer ids start at 0.
	 */
	private int rouletteLayerBottomRID = R.drawable.roulette_layer_bottom;
	private int rouletteLayerTopRID;
	private int rouletteMiddleRID = R.drawable.roulette_middle;
	private int rouletteMiddleShineRID = R.drawable.roulette_middle_shine;

	/**
	 * Not touched by the constructor, so it stays null until setSliceCurrencyArrayRIDs runs.
	 */
	private int[] sliceCurrencyArrayRIDs;
	private boolean highlightOnlyNonEmptySlices;
	/**
	 * Null until set; the getter hands back whatever was stored.
	 */
	private Typeface roulettePopupWinLooseTypeface;
	/**
	 * Packed ARGB int from android.graphics.Color, white unless setRoulettePopupTextColor changes
	 * it.
	 */
	private int roulettePopupTextColor = Color.WHITE;

	/**
	 * Only fills the digit drawables; every other field keeps its initializer or Java's default.
	 */
	public RouletteConfig() {
		numbersRIDs = new int[] { R.drawable.roulette_num_0, R.drawable.roulette_num_1, R.drawable.roulette_num_2,
			R.drawable.roulette_num_3, R.drawable.roulette_num_4, R.drawable.roulette_num_5,
			R.drawable.roulette_num_6, R.drawable.roulette_num_7, R.drawable.roulette_num_8,
			R.drawable.roulette_num_9 };
	}

	// popup

	private int winPopupRightRId;
	/**
	 * Popup resource ids start at 0 and are only stored here.
	 */
	private int winPopupBackgroundRId;
	private int loosePopupRId;

	// permutation

	private boolean showPushPermutationOnNextStart = false;
	/**
	 * Set independently of showPushPermutationOnNextStart; nothing in this class links the two
	 * flags.
	 */
	private boolean isUsingPushPermutation = false;

	// custom slice icon

	private boolean downloadCustomSliceIcons = true; // default true
	/**
	 * Null until set, and stored by reference, so later edits to the caller's map show up here.
	 */
	private Map<Integer, Integer> valueToSliceRIdMap;

	// roulette orientation
	private boolean offsetCenterImage;
	/**
	 * RIGHT carries 90 degrees, so a fresh config reports 90 from getMiddleOrientation().getDeg().
	 */
	private RouletteMiddleOrientation middleOrientation = RouletteMiddleOrientation.RIGHT;

	/**
	 * Angles step by 90 with LEFT stored as -90 rather than 270, so the values span -90 to 180.
	 */
	public static enum RouletteMiddleOrientation {

		UP(0), RIGHT(90), DOWN(180), LEFT(-90);

		/**
		 * The int literals in the constants widen to float here, so RIGHT stores 90.0f.
		 */
		RouletteMiddleOrientation(float deg) {
			setDeg(deg);
		}

		/**
		 * raw degrees
		 */
		private float deg;

		public float getDeg() {
			return deg;
		}

		/**
		 * Enum constants are single shared instances, so a change here alters the angle for every
		 * user of that constant in the process.
		 */
		public void setDeg(float deg) {
			this.deg = deg;
		}

	}

	/**
	 * Returns true only when both reward lists are non-null and non-empty; it never throws and
	 * logs one error per failing list. Example: normal holding 8 slices and push empty logs
	 * "rouletteRewardPush.isEmpty() == true" and returns false.
	 */
	public boolean isReady() {
		boolean ready = true;
		// Each list is checked on its own, so two bad lists produce two log lines before the
		// result is returned.
		if (rewardPermutationNormal == null) {
			ready = false;
			Logger.error("rouletteRewardNormal == null");
		} else {
			if (rewardPermutationNormal.isEmpty()) {
				Logger.error("rouletteRewardNormal.isEmpty() == true");
				ready = false;
			}
		}

		if (rewardPermutationPush == null) {
			ready = false;
			Logger.error("rouletteRewardPush == null");
		} else {
			if (rewardPermutationPush.isEmpty()) {
				Logger.error("rouletteRewardPush.isEmpty() == true");
				ready = false;
			}
		}

		if (rewardPermutationNormal == null || rewardPermutationNormal.isEmpty()) {
			ready = false;
		}

		if (rewardPermutationPush == null || rewardPermutationPush.isEmpty()) {
			ready = false;
		}
		// By this point any null or empty list has forced false, whatever order the checks ran in.
		return ready;
	}


	// Roulette rewards


	public boolean isShowPushPermutationOnNextStart() {
		return showPushPermutationOnNextStart;
	}

	/**
	 * Only stores the flag; this class itself takes no action on it.
	 */
	public void setShowPushPermutationOnNextStart(
			boolean showPushPermutationOnNextStart) {
		this.showPushPermutationOnNextStart = showPushPermutationOnNextStart;
	}

	public boolean isUsingPushPermutation() {
		return isUsingPushPermutation;
	}

	public void setUsingPushPermutation(boolean isUsingPushPermutation) {
		this.isUsingPushPermutation = isUsingPushPermutation;
	}

	/**
	 * @return normal permutations
	 */
	public LinkedList<RouletteSlice> getRewardPermutationNormal() {
		// Returns the stored list itself, so slices the caller adds or removes change what isReady
		// sees.
		return rewardPermutationNormal;
	}

	public void setRewardPermutationNormal(
			LinkedList<RouletteSlice> rewardPermutationNormal) {
		// Keeps the caller's list without copying; passing null or an empty list makes isReady
		// false.
		this.rewardPermutationNormal = rewardPermutationNormal;
	}

	/**
	 * @return Pushed permutations
	 */
	public LinkedList<RouletteSlice> getRewardPermutationPush() {
		return rewardPermutationPush;
	}

	public void setRewardPermutationPush(
			LinkedList<RouletteSlice> rewardPermutationPush) {
		// Same by-reference storage as the normal list, under the same isReady rule.
		this.rewardPermutationPush = rewardPermutationPush;
	}

	public int getSliceEmptyRID() {
		return sliceEmptyRID;
	}

	public void setSliceEmptyRID(int sliceEmptyRID) {
		this.sliceEmptyRID = sliceEmptyRID;
	}

	public int getSliceCurrencyRID() {
		return sliceCurrencyRID;
	}

	public void setSliceCurrencyRID(int sliceCurrencyRID) {
		this.sliceCurrencyRID = sliceCurrencyRID;
	}

	public O7RouletteView.HighlightType getHighlightType() {
		return highlightType;
	}

	public void setHighlightType(O7RouletteView.HighlightType highlightType) {
		this.highlightType = highlightType;
	}

	public int getRouletteBackgroundRID() {
		return rouletteBackgroundRID;
	}

	public void setRouletteBackgroundRID(int rouletteBackgroundRID) {
		this.rouletteBackgroundRID = rouletteBackgroundRID;
	}

	public int getRouletteLayerBottomRID() {
		return rouletteLayerBottomRID;
	}

	public void setRouletteLayerBottomRID(int rouletteLayerBottomRID) {
		this.rouletteLayerBottomRID = rouletteLayerBottomRID;
	}

	public int getRouletteLayerTopRID() {
		return rouletteLayerTopRID;
	}

	public void setRouletteLayerTopRID(int rouletteLayerTopRID) {
		this.rouletteLayerTopRID = rouletteLayerTopRID;
	}

	public int getRouletteMiddleRID() {
		return rouletteMiddleRID;
	}

	public void setRouletteMiddleRID(int rouletteMiddleRID) {
		this.rouletteMiddleRID = rouletteMiddleRID;
	}

	public int getRouletteMiddleShineRID() {
		return rouletteMiddleShineRID;
	}

	public void setRouletteMiddleShineRID(int rouletteMiddleShineRID) {
		this.rouletteMiddleShineRID = rouletteMiddleShineRID;
	}

	public float getSliceCustomIconYOffsetRatio() {
		return sliceCustomIconYOffsetRatio;
	}

	public void setSliceCustomIconYOffsetRatio(
			float sliceCustomIconYOffsetRatio) {
		this.sliceCustomIconYOffsetRatio = sliceCustomIconYOffsetRatio;
	}

	public float getSliceCustomIconScaleRatio() {
		return sliceCustomIconScaleRatio;
	}

	public void setSliceCustomIconScaleRatio(float sliceCustomIconScaleRatio) {
		this.sliceCustomIconScaleRatio = sliceCustomIconScaleRatio;
	}

	public float getSliceCustomIconRotate() {
		return sliceCustomIconRotate;
	}

	public void setSliceCustomIconRotate(float sliceCustomIconRotate) {
		this.sliceCustomIconRotate = sliceCustomIconRotate;
	}

	public int getSliceCustomLayerTopRID() {
		return sliceCustomLayerTopRID;
	}

	public void setSliceCustomLayerTopRID(int sliceCustomLayerTopRID) {
		this.sliceCustomLayerTopRID = sliceCustomLayerTopRID;
	}

	public int getSliceCustomLayerBottomRID() {
		return sliceCustomLayerBottomRID;
	}

	public void setSliceCustomLayerBottomRID(int sliceCustomLayerBottomRID) {
		this.sliceCustomLayerBottomRID = sliceCustomLayerBottomRID;
	}

	public int getSliceCustomMaskRID() {
		return sliceCustomMaskRID;
	}

	public void setSliceCustomMaskRID(int sliceCustomMaskRID) {
		this.sliceCustomMaskRID = sliceCustomMaskRID;
	}

	public int getSliceHighlightRID() {
		return sliceHighlightRID;
	}

	public void setSliceHighlightRID(int sliceHighlightRID) {
		this.sliceHighlightRID = sliceHighlightRID;
	}

	public int[] getNumbersRIDs() {
		// Returns the array itself, so writing into it changes the digit drawables for this
		// config.
		return numbersRIDs;
	}

	public void setNumbersRIDs(int[] numbersRIDs) {
		// Replaces the constructor's ten digit drawables with the given array as-is.
		this.numbersRIDs = numbersRIDs;
	}

	public int[] getSliceCurrencyArrayRIDs() {
		return sliceCurrencyArrayRIDs;
	}

	public void setSliceCurrencyArrayRIDs(int[] sliceCurrencyArrayRIDs) {
		this.sliceCurrencyArrayRIDs = sliceCurrencyArrayRIDs;
	}

	public int getRoulettePopupWinSoundRID() {
		return roulettePopupWinSoundRID;
	}

	public void setRoulettePopupWinSoundRID(int roulettePopupWinSoundRID) {
		this.roulettePopupWinSoundRID = roulettePopupWinSoundRID;
	}

	public int getRoulettePopupLoseSoundRID() {
		return roulettePopupLoseSoundRID;
	}

	public void setRoulettePopupLoseSoundRID(int roulettePopupLoseSoundRID) {
		this.roulettePopupLoseSoundRID = roulettePopupLoseSoundRID;
	}

	public int getRouletteClickSoundRID() {
		return rouletteClickSoundRID;
	}

	public void setRouletteClickSoundRID(int rouletteClickSoundRID) {
		this.rouletteClickSoundRID = rouletteClickSoundRID;
	}

	public int getRouletteBellSoundRID() {
		return rouletteBellSoundRID;
	}

	public void setRouletteBellSoundRID(int rouletteBellSoundRID) {
		this.rouletteBellSoundRID = rouletteBellSoundRID;
	}

	public boolean getDownloadCustomSliceIcons() {
		// True by default, so custom icons download unless a caller turns this off.
		return downloadCustomSliceIcons;
	}

	public void setDownloadCustomSliceIcons(boolean downloadCustomSliceIcons) {
		this.downloadCustomSliceIcons = downloadCustomSliceIcons;
	}

	public Map<Integer, Integer> getValueToSliceRIdMap() {
		return valueToSliceRIdMap;
	}

	public void setValueToSliceRIdMap(Map<Integer, Integer> valueToSliceRIdMap) {
		// Stored by reference with no copy or null check.
		this.valueToSliceRIdMap = valueToSliceRIdMap;
	}

	public boolean isOffsetCenterImage() {
		return offsetCenterImage;
	}

	public void setOffsetCenterImage(boolean offsetCenterImage) {
		this.offsetCenterImage = offsetCenterImage;
	}

	public boolean isHighlightNonEmptySlices() {
		return highlightNonEmptySlices;
	}

	public void setHighlightNonEmptySlices(boolean highlightNonEmptySlices) {
		this.highlightNonEmptySlices = highlightNonEmptySlices;
	}

	public RouletteMiddleOrientation getMiddleOrientation() {
		return middleOrientation;
	}

	public void setMiddleOrientation(RouletteMiddleOrientation middleOrientation) {
		this.middleOrientation = middleOrientation;
	}

	public int getWinPopupRightRId() {
		return winPopupRightRId;
	}

	public void setWinPopupRightRId(int winPopupRightRId) {
		this.winPopupRightRId = winPopupRightRId;
	}

	public int getWinPopupBackgroundRId() {
		return winPopupBackgroundRId;
	}

	public void setWinPopupBackgroundRId(int winPopupBackgroundRId) {
		this.winPopupBackgroundRId = winPopupBackgroundRId;
	}

	public int getLoosePopupRId() {
		return loosePopupRId;
	}

	public void setLoosePopupRId(int loosePopupRId) {
		this.loosePopupRId = loosePopupRId;
	}

	public boolean isHighlightOnlyNonEmptySlices() {
		return highlightOnlyNonEmptySlices;
	}

	public void setHighlightOnlyNonEmptySlices(
			boolean highlightOnlyNonEmptySlices) {
		this.highlightOnlyNonEmptySlices = highlightOnlyNonEmptySlices;
	}

	public Typeface getRoulettePopupWinLooseTypeface() {
		return roulettePopupWinLooseTypeface;
	}

	public void setRoulettePopupWinLooseTypeface(
			Typeface roulettePopupWinLooseTypeface) {
		this.roulettePopupWinLooseTypeface = roulettePopupWinLooseTypeface;
	}

	public int getRoulettePopupTextColor() {
		// Defaults to Color.WHITE when never set.
		return roulettePopupTextColor;
	}

	public void setRoulettePopupTextColor(int roulettePopupTextColor) {
		this.roulettePopupTextColor = roulettePopupTextColor;
	}

}
