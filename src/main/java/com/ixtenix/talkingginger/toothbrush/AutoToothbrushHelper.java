/*
 * Picks random brushing durations and swipe actions, and tracks where the brush sits on a
 * five-position grid. createNextToothbrushMoveAction yields one of four action codes, and
 * changePosition applies such a code to the stored position, so the two calls chain.
 */
package com.ixtenix.talkingginger.toothbrush;

import java.util.Random;

public class AutoToothbrushHelper {

	public static enum ToothbrushPosition {
		LEFT, RIGHT, MIDDLE, ABOVE, BELOW;
	}

	private final Random random = new Random();
	/**
	 * Null until setPosition or changePosition assigns it; null matches no side, so the first move
	 * goes straight to an edge.
	 */
	private ToothbrushPosition position;

	/**
	 * Returns 400 to 1199 ms, since nextInt(800) never returns 800.
	 */
	public long createNextAutoToothbrushDurationMs() {
		// will return between 0.4 - 1.2 seconds
		return 400 + random.nextInt(800);
	}

	public int createNextToothbrushMoveAction() {
		// 4 modes: swipe up, down, left, right
		int mode = random.nextInt(4);

		// actions: 104 left, 105 right, 106 up, 107 down
		switch (mode) {
		case 0:
			return 104;
		case 1:
			return 105;
		case 2:
			return 106;
		case 3:
			return 107;
		}

		// Unreachable, because nextInt(4) yields only 0 to 3; it lets every path end in a return
		// or throw.
		throw new IllegalArgumentException("Unknown mode=" + mode);
	}

	/**
	 * A move toward the opposite edge returns to MIDDLE, and any other move lands on the edge.
	 * Example: from RIGHT, 104 gives MIDDLE and a second 104 gives LEFT; from ABOVE, 104 gives
	 * LEFT and drops the vertical offset.
	 */
	public ToothbrushPosition changePosition(final int action) {
		switch (action) {
		case 104:
			if (position == ToothbrushPosition.RIGHT) {
				position = ToothbrushPosition.MIDDLE;
			} else {
				position = ToothbrushPosition.LEFT;
			}
			break;
		case 105:
			if (position == ToothbrushPosition.LEFT) {
				position = ToothbrushPosition.MIDDLE;
			} else {
				position = ToothbrushPosition.RIGHT;
			}
			break;
		case 106:
			if (position == ToothbrushPosition.BELOW) {
				position = ToothbrushPosition.MIDDLE;
			} else {
				position = ToothbrushPosition.ABOVE;
			}
			break;
		case 107:
			if (position == ToothbrushPosition.ABOVE) {
				position = ToothbrushPosition.MIDDLE;
			} else {
				position = ToothbrushPosition.BELOW;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown action=" + action);
		}

		return position;
	}

	public ToothbrushPosition getPosition() {
		return position;
	}

	public void setPosition(final ToothbrushPosition position) {
		this.position = position;
	}
}
