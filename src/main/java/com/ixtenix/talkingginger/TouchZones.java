package com.ixtenix.talkingginger;

import com.ixtenix.util.Bounds;

/**
 * Where Ginger can be touched, on the 320x480 design grid of the scenes (mapped to the screen as
 * the animation frames are). Ginger stands in the middle; his left foot is on the screen's left.
 */
public final class TouchZones {

	/** Above the head, under the shower: holding it showers Ginger. */
	public static final Bounds SHOWER = new Bounds(110, 20, 100, 60);

	public static final Bounds HEAD = new Bounds(90, 90, 140, 140);

	public static final Bounds BODY = new Bounds(105, 240, 110, 110);

	/**
	 * The left foot zone has the smaller first value, matching the left foot being on the screen's
	 * left.
	 */
	public static final Bounds LEFT_FOOT = new Bounds(85, 360, 70, 60);

	public static final Bounds RIGHT_FOOT = new Bounds(165, 360, 70, 60);

	/** Beside the head, where the hair dryer is held while drying. */
	public static final Bounds HAIR_DRYER = new Bounds(230, 120, 80, 110);

	/** Small corner zone, shown in debug mode only. */
	public static final Bounds DEBUG_BUTTON = new Bounds(140, 0, 40, 30);

	/**
	 * The class holds constants only and is never instantiated.
	 */
	private TouchZones() {
	}
}
