/*
 * Holds the settings of one roulette slice that carries an add-on: the add-on, an icon path, two
 * resource ids and three float icon placement values, each with a plain getter and setter and none
 * checked or derived here.
 */
package com.ixtenix.talkingfriends.view.roulette.slice;

import android.content.Context;
import android.util.AttributeSet;

import com.ixtenix.talkingfriends.addon.AddOn;

/**
 * Slice that wins an add-on: its picture is the add-on's icon masked into the slice shape between
 * a bottom and a top layer, placed by the icon scale, offset and rotation.
 */
public class RouletteSliceCustomIcon extends RouletteSlice {

	/**
	 * Both references stay null and both resource ids stay 0 until their setters run; each setter
	 * stores what it gets, null included.
	 */
	private AddOn addOn;
	private String pathToIcon;
	private int sliceMaskBitmapRID;
	private int sliceBitmapLayerBottemRID;
	/**
	 * The three placement values start at 1, 0 and 0 and keep them unless a setter changes them.
	 */
	private float sliceIconScaleRatio = 1f;
	private float sliceIconYOffsetRatio = 0f;
	private float sliceIconRotation = 0f;

	public RouletteSliceCustomIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RouletteSliceCustomIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RouletteSliceCustomIcon(Context context) {
		super(context);
	}

	public AddOn getAddOn() {
		return addOn;
	}

	public void setAddOn(AddOn addOn) {
		this.addOn = addOn;
	}

	public String getPathToIcon() {
		return pathToIcon;
	}

	public void setPathToIcon(String pathToIcon) {
		this.pathToIcon = pathToIcon;
	}

	public int getSliceMaskBitmapRID() {
		return sliceMaskBitmapRID;
	}

	public void setSliceMaskBitmapRID(int sliceMaskBitmapRID) {
		this.sliceMaskBitmapRID = sliceMaskBitmapRID;
	}

	public int getSliceBitmapLayerBottemRID() {
		return sliceBitmapLayerBottemRID;
	}

	public void setSliceBitmapLayerBottemRID(int sliceBitmapLayerBottemRID) {
		this.sliceBitmapLayerBottemRID = sliceBitmapLayerBottemRID;
	}

	public float getSliceIconScaleRatio() {
		return sliceIconScaleRatio;
	}

	public void setSliceIconScaleRatio(float sliceIconScaleRatio) {
		this.sliceIconScaleRatio = sliceIconScaleRatio;
	}

	public float getSliceIconYOffsetRatio() {
		return sliceIconYOffsetRatio;
	}

	public void setSliceIconYOffsetRatio(float sliceIconYOffsetRatio) {
		this.sliceIconYOffsetRatio = sliceIconYOffsetRatio;
	}

	public float getSliceIconRotation() {
		return sliceIconRotation;
	}

	public void setSliceIconRotation(float sliceIconRotation) {
		this.sliceIconRotation = sliceIconRotation;
	}

	@Override
	public String toString() {
		// Adds the add-on and icon path on a second line after the base text; a fresh slice prints
		// "RouletteSliceCustomIcon[sliceBitmapRID = 0]" then "addOn = null, pathToIcon = null",
		// since string concatenation writes null as "null".
		return super.toString() + "\naddOn = " + addOn + ", pathToIcon = " + pathToIcon;
	}
}
