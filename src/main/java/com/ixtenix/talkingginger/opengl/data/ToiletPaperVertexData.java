package com.ixtenix.talkingginger.opengl.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Geometry of the toilet scene for the GL ES 1.0 renderer.
 * <p>
 * 3D meshes, in the roll's model space (the renderer places them with its model matrix: translate,
 * a turn of 17.351 degrees about Y, scale (1, .87, .87), and scales the roll by the roll size):
 * the roll mantle (a cylinder along X), the paper strip hanging from the front of the roll and the
 * two end caps. Positions take 3 floats, UVs 2 and normals 3 per vertex; the index buffers hold
 * unsigned bytes, so every mesh has at most 256 vertices.
 * <p>
 * 2D quads, for the background layers drawn by ImageRenderer in an orthographic 0..1 projection
 * (y up): the full screen and five parts of it (0 under the roll, 1 under the released roll,
 * 2 the handle, 3 and 4 the left and right paper edges). Their UVs map the screen fractions onto
 * the background bitmap, which sits at the top left of a padded power-of-two texture, so V is
 * flipped and scaled by the part of the texture the bitmap covers.
 */
public class ToiletPaperVertexData {

	/** Ends of the roll along X, placed so the roll covers the background under it. */
	private static final float ROLL_LEFT = -12f;
	/**
	 * The 28 units from -12 to 16 are the roll's length. The strip uses the same ends, so it is
	 * exactly as wide as the roll.
	 */
	private static final float ROLL_RIGHT = 16f;

	/** Radius of the full roll, before the renderer's roll size scale. */
	private static final float ROLL_RADIUS = 17.5f;

	/** Number of segments around the roll and the end caps. */
	private static final int SEGMENTS = 24;

	/** Rows of the hanging strip and its length below the roll's middle. */
	private static final int PAPER_ROWS = 8;
	/**
	 * The strip runs from y 0 to y -140 in 8 rows of 17.5 units.
	 */
	private static final float PAPER_LENGTH = 140f;

	/**
	 * Texture repeats per model unit along the paper. The renderer moves the paper and roll UVs by
	 * five times the finger's drag as a fraction of the screen height; half a screen is about 80
	 * units at the roll, so 2.5 texture units over 80 keep the paper under the finger.
	 */
	private static final float PAPER_V_PER_UNIT = 2.5f / 80f;

	/** Number of background quads: full screen plus the five parts. */
	private static final int BACKGROUND_PARTS = 5;

	public float[] rollUVs;
	public float[] rollUVsOrig;

	public float[] paperUVs;
	public float[] paperUVsOrig;

	public float[] rollSideUVs;
	public float[] rollSideUVsOrig;

	private final FloatBuffer rollVertexBuffer;
	private final FloatBuffer rollUVBuffer;
	private final FloatBuffer rollNormalBuffer;
	private final ByteBuffer rollIndexBuffer;

	private final FloatBuffer paperVertexBuffer;
	private final FloatBuffer paperUVBuffer;
	private final FloatBuffer paperNormalBuffer;
	private final ByteBuffer paperIndexBuffer;

	private final FloatBuffer rollSideVertexBuffer;
	private final FloatBuffer rollSideUVBuffer;
	private final FloatBuffer rollSideNormalBuffer;
	private final ByteBuffer rollSideIndexBuffer;

	private final FloatBuffer backgroundVertexBuffer;
	private final FloatBuffer backgroundUVBuffer;
	private final FloatBuffer[] backgroundPartVertexBuffers = new FloatBuffer[BACKGROUND_PARTS];
	private final FloatBuffer[] backgroundPartUVBuffers = new FloatBuffer[BACKGROUND_PARTS];

	public ToiletPaperVertexData() {
		/*
		 * Roll mantle: rings at both ends, one pair of vertices per segment edge; the seam is
		 * doubled so V runs on without wrapping. Angle 0 is the front (towards the camera, +Z),
		 * 90 degrees the top.
		 */
		int rollVertices = (SEGMENTS + 1) * 2;
		// SEGMENTS 24 gives 50 vertices. SEGMENTS must stay at most 127 so that (SEGMENTS + 1) * 2
		// fits the 256 byte indices.
		float[] rollPositions = new float[rollVertices * 3];
		float[] rollNormals = new float[rollVertices * 3];
		rollUVsOrig = new float[rollVertices * 2];
		for (int j = 0; j <= SEGMENTS; j++) {
			// At j = SEGMENTS the angle is 2 pi again. The seam copies get V of about 2 pi * 17.5
			// * 0.03125, roughly 3.44, instead of 0.
			double angle = 2 * Math.PI * j / SEGMENTS;
			float sin = (float) Math.sin(angle);
			float cos = (float) Math.cos(angle);
			for (int i = 0; i < 2; i++) {
				int v = j * 2 + i;
				rollPositions[v * 3] = i == 0 ? ROLL_LEFT : ROLL_RIGHT;
				rollPositions[v * 3 + 1] = ROLL_RADIUS * sin;
				rollPositions[v * 3 + 2] = ROLL_RADIUS * cos;
				rollNormals[v * 3] = 0f;
				rollNormals[v * 3 + 1] = sin;
				rollNormals[v * 3 + 2] = cos;
				// U is 0 at the left end and 1 at the right, as on the paper strip, so the pattern
				// lines up across both.
				rollUVsOrig[v * 2] = i;
				// arc length from the front, in the paper's texture units
				rollUVsOrig[v * 2 + 1] = (float) (angle * ROLL_RADIUS * PAPER_V_PER_UNIT);
			}
		}
		// Two triangles per segment give 24 * 6 = 144 indices, the highest being 49.
		byte[] rollIndices = new byte[SEGMENTS * 6];
		for (int j = 0; j < SEGMENTS; j++) {
			int a = j * 2;
			int b = j * 2 + 1;
			int c = (j + 1) * 2;
			int d = (j + 1) * 2 + 1;
			// counter-clockwise seen from outside
			putTriangle(rollIndices, j * 6, a, b, d);
			putTriangle(rollIndices, j * 6 + 3, a, d, c);
		}
		// newFloatBuffer copies the array, so later edits to rollUVs reach GL only when written
		// into getRollUVBuffer(). rollUVsOrig stays the unshifted base. The same holds for the
		// paper and the caps.
		rollUVs = rollUVsOrig.clone();
		rollVertexBuffer = newFloatBuffer(rollPositions);
		rollNormalBuffer = newFloatBuffer(rollNormals);
		rollUVBuffer = newFloatBuffer(rollUVs);
		rollIndexBuffer = newByteBuffer(rollIndices);

		/*
		 * Paper strip: leaves the roll at its front middle and hangs straight down, as pairs of
		 * vertices (right, left) per row for a triangle strip. V grows upwards, so adding to it
		 * moves the paper down.
		 */
		int paperVertices = (PAPER_ROWS + 1) * 2;
		float[] paperPositions = new float[paperVertices * 3];
		float[] paperNormals = new float[paperVertices * 3];
		paperUVsOrig = new float[paperVertices * 2];
		byte[] paperIndices = new byte[paperVertices];
		for (int r = 0; r <= PAPER_ROWS; r++) {
			// Row 0 is at y 0, the roll's middle height, and row 8 is at -140.
			float y = -PAPER_LENGTH * r / PAPER_ROWS;
			for (int i = 0; i < 2; i++) {
				int v = r * 2 + i;
				// Right before left in each row makes the first triangle counter-clockwise seen
				// from +Z. Swapping them turns the strip away from the camera.
				paperPositions[v * 3] = i == 0 ? ROLL_RIGHT : ROLL_LEFT;
				paperPositions[v * 3 + 1] = y;
				// z equals the roll radius, so the strip starts on the roll's front surface. Its
				// normal's x and y stay at the array's zeros.
				paperPositions[v * 3 + 2] = ROLL_RADIUS;
				paperNormals[v * 3 + 2] = 1f;
				paperUVsOrig[v * 2] = i == 0 ? 1f : 0f;
				// At y 0, V is 0, as on the roll at angle 0, so the texture runs on from strip to
				// roll. At the bottom it is -140 * 0.03125 = -4.375.
				paperUVsOrig[v * 2 + 1] = y * PAPER_V_PER_UNIT;
				// Indices are 0..17 in vertex order, so the strip needs no reordering.
				paperIndices[v] = (byte) v;
			}
		}
		paperUVs = paperUVsOrig.clone();
		paperVertexBuffer = newFloatBuffer(paperPositions);
		paperNormalBuffer = newFloatBuffer(paperNormals);
		paperUVBuffer = newFloatBuffer(paperUVs);
		paperIndexBuffer = newByteBuffer(paperIndices);

		/*
		 * End caps: a centre and a ring per end. The UVs lie around the texture centre (0.5, 0.5),
		 * which the renderer shrinks with the roll size.
		 */
		int capVertices = SEGMENTS + 1;
		// 2 caps of 25 vertices (a centre plus a 24-vertex ring) give 50. The index highest is 49.
		float[] sidePositions = new float[capVertices * 2 * 3];
		float[] sideNormals = new float[capVertices * 2 * 3];
		rollSideUVsOrig = new float[capVertices * 2 * 2];
		byte[] sideIndices = new byte[SEGMENTS * 3 * 2];
		for (int cap = 0; cap < 2; cap++) {
			int first = cap * capVertices;
			float x = cap == 0 ? ROLL_LEFT : ROLL_RIGHT;
			float normalX = cap == 0 ? -1f : 1f;
			for (int k = 0; k < capVertices; k++) {
				int v = first + k;
				sidePositions[v * 3] = x;
				sideNormals[v * 3] = normalX;
				// The centre's y and z, and its normal's y and z, stay at the array's zero values.
				if (k == 0) {
					// centre
					rollSideUVsOrig[v * 2] = 0.5f;
					rollSideUVsOrig[v * 2 + 1] = 0.5f;
					continue;
				}
				double angle = 2 * Math.PI * (k - 1) / SEGMENTS;
				float sin = (float) Math.sin(angle);
				float cos = (float) Math.cos(angle);
				sidePositions[v * 3 + 1] = ROLL_RADIUS * sin;
				sidePositions[v * 3 + 2] = ROLL_RADIUS * cos;
				// The ring fills the circle inscribed in the UV square. The top (sin 1) maps to V
				// 0, the bitmap's top row.
				rollSideUVsOrig[v * 2] = 0.5f + 0.5f * cos;
				rollSideUVsOrig[v * 2 + 1] = 0.5f - 0.5f * sin;
			}
			// Each cap writes 24 triangles, so the right cap's start at index 72.
			for (int k = 0; k < SEGMENTS; k++) {
				int ring = first + 1 + k;
				// The modulo closes the ring: the last ring vertex joins the first, since the cap
				// ring has no doubled seam.
				int next = first + 1 + (k + 1) % SEGMENTS;
				// the left cap faces -X, the right one +X; both counter-clockwise seen from outside
				if (cap == 0) {
					putTriangle(sideIndices, (cap * SEGMENTS + k) * 3, first, ring, next);
				} else {
					putTriangle(sideIndices, (cap * SEGMENTS + k) * 3, first, next, ring);
				}
			}
		}
		rollSideUVs = rollSideUVsOrig.clone();
		rollSideVertexBuffer = newFloatBuffer(sidePositions);
		rollSideNormalBuffer = newFloatBuffer(sideNormals);
		rollSideUVBuffer = newFloatBuffer(rollSideUVs);
		rollSideIndexBuffer = newByteBuffer(sideIndices);

		/*
		 * Background quads; the setters fill them once the background's size is known.
		 */
		backgroundVertexBuffer = newFloatBuffer(quad(0f, 1f, 1f, 0f));
		// These stay zero until setBackgroundVerticesUVs runs. The parts stay zero until their
		// setters run.
		backgroundUVBuffer = newFloatBuffer(new float[8]);
		for (int i = 0; i < BACKGROUND_PARTS; i++) {
			backgroundPartVertexBuffers[i] = newFloatBuffer(new float[8]);
			backgroundPartUVBuffers[i] = newFloatBuffer(new float[8]);
		}
	}

	/**
	 * Sets the full-screen quad's UVs.
	 *
	 * @param uScale width of the background bitmap as a fraction of its texture
	 * @param vScale height of the background bitmap as a fraction of its texture
	 */
	public void setBackgroundVerticesUVs(float uScale, float vScale) {
		put(backgroundUVBuffer, quadUVs(0f, 1f, 1f, 0f, uScale, vScale));
	}

	/** Part 0: the background under the roll. */
	public void setBackgroundUnderTPScaledVerticesUVs(float xMin, float xMax, float yMax, float yMin,
			float uScale, float vScale) {
		setPart(0, xMin, xMax, yMax, yMin, uScale, vScale);
	}

	/** Part 1: the background under the released roll and the paper below it. */
	public void setBackgroundUnderReleasedTPScaledVerticesUVs(float xMin, float xMax, float yMax,
			float yMin, float uScale, float vScale) {
		setPart(1, xMin, xMax, yMax, yMin, uScale, vScale);
	}

	/** Part 2: the roll's handle. */
	public void setHandleTPScaledVerticesUVs(float xMin, float xMax, float yMax, float yMin,
			float uScale, float vScale) {
		setPart(2, xMin, xMax, yMax, yMin, uScale, vScale);
	}

	/** Part 3: the background along the paper's left edge. */
	public void setTPEdgeLeftScaledVerticesUVs(float xMin, float xMax, float yMax, float yMin,
			float uScale, float vScale) {
		setPart(3, xMin, xMax, yMax, yMin, uScale, vScale);
	}

	/** Part 4: the background along the paper's right edge. */
	public void setTPEdgeRightScaledVerticesUVs(float xMin, float xMax, float yMax, float yMin,
			float uScale, float vScale) {
		setPart(4, xMin, xMax, yMax, yMin, uScale, vScale);
	}

	/**
	 * @param scale null for the full screen, else the part index 0..4
	 */
	public FloatBuffer getBackgroundScaledVertexBuffer(Integer scale) {
		// An index outside 0..4 throws ArrayIndexOutOfBoundsException.
		return scale == null ? backgroundVertexBuffer : backgroundPartVertexBuffers[scale];
	}

	/**
	 * @param scale null for the full screen, else the part index 0..4
	 */
	public FloatBuffer getBackgroundScaledUVBuffer(Integer scale) {
		return scale == null ? backgroundUVBuffer : backgroundPartUVBuffers[scale];
	}

	public FloatBuffer getRollVertexBuffer() {
		return rollVertexBuffer;
	}

	public FloatBuffer getRollUVBuffer() {
		return rollUVBuffer;
	}

	public FloatBuffer getRollNormalBuffer() {
		return rollNormalBuffer;
	}

	public ByteBuffer getRollIndexBuffer() {
		return rollIndexBuffer;
	}

	public FloatBuffer getPaperVertexBuffer() {
		return paperVertexBuffer;
	}

	public FloatBuffer getPaperUVBuffer() {
		return paperUVBuffer;
	}

	public FloatBuffer getPaperNormalBuffer() {
		return paperNormalBuffer;
	}

	public ByteBuffer getPaperIndexBuffer() {
		return paperIndexBuffer;
	}

	public FloatBuffer getRollSideVertexBuffer() {
		return rollSideVertexBuffer;
	}

	public FloatBuffer getRollSideUVBuffer() {
		return rollSideUVBuffer;
	}

	public FloatBuffer getRollSideNormalBuffer() {
		return rollSideNormalBuffer;
	}

	public ByteBuffer getRollSideIndexBuffer() {
		return rollSideIndexBuffer;
	}

	/**
	 * The part's corners are the given screen fractions (y up); its UVs are the same fractions on
	 * the background bitmap.
	 */
	private void setPart(int part, float xMin, float xMax, float yMax, float yMin, float uScale,
			float vScale) {
		// Parameters go xMin, xMax, yMax, yMin, with yMax before yMin, as in quad() and quadUVs().
		// Callers must keep that order.
		put(backgroundPartVertexBuffers[part], quad(xMin, xMax, yMax, yMin));
		put(backgroundPartUVBuffers[part], quadUVs(xMin, xMax, yMax, yMin, uScale, vScale));
	}

	/**
	 * Four corners for a triangle strip, counter-clockwise: bottom left, bottom right, top left,
	 * top right.
	 */
	private static float[] quad(float xMin, float xMax, float yMax, float yMin) {
		return new float[] { xMin, yMin, xMax, yMin, xMin, yMax, xMax, yMax };
	}

	/**
	 * UVs matching {@link #quad}: the bitmap's top row is at V 0, so a screen y maps to
	 * (1 - y) * vScale.
	 */
	private static float[] quadUVs(float xMin, float xMax, float yMax, float yMin, float uScale,
			float vScale) {
		// Example: a 320x480 bitmap in a 512x512 texture has uScale 0.625 and vScale 0.9375.
		// Screen y 1 gives V 0, and y 0 gives V 0.9375.
		return new float[] {
				xMin * uScale, (1f - yMin) * vScale,
				xMax * uScale, (1f - yMin) * vScale,
				xMin * uScale, (1f - yMax) * vScale,
				xMax * uScale, (1f - yMax) * vScale };
	}

	private static void putTriangle(byte[] indices, int at, int a, int b, int c) {
		// The cast keeps the low 8 bits: 200 becomes -56 in Java, and GL reading unsigned bytes
		// sees 200 again.
		indices[at] = (byte) a;
		indices[at + 1] = (byte) b;
		indices[at + 2] = (byte) c;
	}

	private static void put(FloatBuffer buffer, float[] values) {
		// Rewinding before makes the write start at 0, and rewinding after makes GL read from the
		// first value.
		buffer.rewind();
		buffer.put(values);
		buffer.rewind();
	}

	private static FloatBuffer newFloatBuffer(float[] values) {
		// The buffer is direct, native-order memory at 4 bytes per float, which GL can read
		// outside the Java heap.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder())
				.asFloatBuffer();
		put(buffer, values);
		return buffer;
	}

	private static ByteBuffer newByteBuffer(byte[] values) {
		ByteBuffer buffer = ByteBuffer.allocateDirect(values.length).order(ByteOrder.nativeOrder());
		buffer.put(values);
		buffer.rewind();
		return buffer;
	}
}
