/*
 * Loads the OpenGL textures for the toilet scene from the toilet asset folder and hands them out
 * by file name from one shared map. The constructor reads the driver's texture size limit. It then
 * uploads the handle and background once, and the roll texture plus a side texture merged with it,
 * choosing the roll image from the puzzle unlock count. reLoadToiletPaperTextures can be called
 * again later to swap the roll image, and it only replaces the two roll texture names. Sizing the
 * background also writes UV scales into the shared vertex data. The loading methods issue GL calls
 * through the passed GL10, so they must run where that context is current.
 */
package com.ixtenix.talkingginger.opengl.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLUtils;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.opengl.renderer.RenderUtil;
import com.ixtenix.talkingginger.toilet.grid.ToiletPaperTextureManager;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class ToiletPaperTextureData {

	public static final String PATH_TO_ANIMATIONS = "animations/";

	private static final String TOILET_ANIMATION_ASSET_DIR = "toilet/";

	/**
	 * Set to "animations/toilet/" by every constructor call; it is static, so all instances share
	 * it, and it is null until the first instance is built.
	 */
	private static String PATH_TO_TOILET_ASSETS;

	/* Static textures */
	public static final String toiletBackground = "toiletScenesrc.jpg";

	/**
	 * Also the map key of the merged side texture, not of the raw side image.
	 */
	public static final String toiletPaperSideTexture = "rola_vrh.jpg";

	public static final String toiletPaperHandle = "handlesrc.png";

	/* Declare name for default texture file name */
	public static final String toiletPaperRollTexture = "ToiletPaper_xxx.png";

	/**
	 * Keyed by the bare file-name constants (roll, side, handle, background); getTexture reads
	 * from here, and each reload overwrites the roll and side entries.
	 */
	private Map<String, Texture> textures = new HashMap<String, Texture>();

	/**
	 * Two GL texture names: index 0 holds the roll image, index 1 the side image merged with it.
	 */
	private int[] toiletPaperTextureBuffer;

	/**
	 * One GL texture name per layered image, in list order: handle first, then background.
	 */
	private int[] layeredTextureBuffer;

	/**
	 * Static index into textureFiles of the last chosen roll image, written by
	 * getNextTPTextureFileName.
	 */
	public static int currentTPFileIndex = 0;

	/**
	 * Background size before padding to a power of two; the UV scale compares it with the padded
	 * size.
	 */
	public int backgroundImageWidth;

	public int backgroundImageHeight;

	private final ToiletPaperVertexData vertexData;

	private final Context context;

	/**
	 * Largest texture edge the GL driver accepts, read once in the constructor and used to bound
	 * every rescaled bitmap.
	 */
	public final int maxTextureSize;

	/**
	 * Full paths built from textureFileOrder in init, in the same order; the roll choice indexes
	 * into this array.
	 */
	private String[] textureFiles;

	// @formatter:off
  	private String[] textureFileOrder = { "ToiletPaper_01_1.jpg",
                                          "ToiletPaper_02_1.jpg",
                                          "ToiletPaper_03_1.jpg",
                                          "ToiletPaper_04_1.jpg",
                                          "ToiletPaper_05_1.jpg",
                                          "ToiletPaper_06_1.jpg",
                                          "ToiletPaper_07_1.jpg",
                                          "ToiletPaper_08_1.jpg",
                                          "ToiletPaper_09_1.jpg",
                                          "ToiletPaper_10_1.jpg",
                                          "ToiletPaper_01_2.jpg",
                                          "ToiletPaper_02_2.jpg",
                                          "ToiletPaper_03_2.jpg",
                                          "ToiletPaper_04_2.jpg",
                                          "ToiletPaper_05_2.jpg",
                                          "ToiletPaper_06_2.jpg",
                                          "ToiletPaper_07_2.jpg",
                                          "ToiletPaper_08_2.jpg",
                                          "ToiletPaper_09_2.jpg",
                                          "ToiletPaper_10_2.jpg",
                                          "ToiletPaper_01_3.jpg",
                                          "ToiletPaper_02_3.jpg",
                                          "ToiletPaper_03_3.jpg",
                                          "ToiletPaper_04_3.jpg",
                                          "ToiletPaper_05_3.jpg",
                                          "ToiletPaper_06_3.jpg",
                                          "ToiletPaper_07_3.jpg",
                                          "ToiletPaper_08_3.jpg",
                                          "ToiletPaper_09_3.jpg",
                                          "ToiletPaper_10_3.jpg",
                                          "ToiletPaper_01_4.jpg",
                                          "ToiletPaper_02_4.jpg",
                                          "ToiletPaper_03_4.jpg",
                                          "ToiletPaper_04_4.jpg",
                                          "ToiletPaper_05_4.jpg",
                                          "ToiletPaper_06_4.jpg",
                                          "ToiletPaper_07_4.jpg",
                                          "ToiletPaper_08_4.jpg",
                                          "ToiletPaper_09_4.jpg",
                                          "ToiletPaper_10_4.jpg",
                                          "ToiletPaper_01_5.jpg",
                                          "ToiletPaper_02_5.jpg",
                                          "ToiletPaper_03_5.jpg",
                                          "ToiletPaper_04_5.jpg",
                                          "ToiletPaper_05_5.jpg",
                                          "ToiletPaper_06_5.jpg",
                                          "ToiletPaper_07_5.jpg",
                                          "ToiletPaper_08_5.jpg",
                                          "ToiletPaper_09_5.jpg",
                                          "ToiletPaper_10_5.jpg" };
	// @formatter:on

	public ToiletPaperTextureData(ToiletPaperVertexData vertexData,
			Context context, GL10 gl) {
		this.vertexData = vertexData;
		this.context = context;
		int[] texSize = new int[1];
		// Needs a current GL context; the result is stored before init so that rescaling can
		// already respect it.
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, texSize, 0);
		Logger.debug("TEST", "Max texture size: %s", texSize[0]);
		maxTextureSize = texSize[0];
		
		PATH_TO_TOILET_ASSETS = PATH_TO_ANIMATIONS + TOILET_ANIMATION_ASSET_DIR;
		
		// Runs last so that maxTextureSize and the asset path are set before any bitmap is loaded.
		init(context, gl);
	}

	private void init(Context context, final GL10 gl) {
		
		File dir = new File(PATH_TO_TOILET_ASSETS);
		dir.listFiles(new ToiletPaperTextureFileFilter());
		
		// Must be filled before reLoadToiletPaperTextures, which picks the roll file from this
		// array.
		this.textureFiles = new String[textureFileOrder.length];
		for(int i=0; i< this.textureFileOrder.length; i++){
			this.textureFiles[i] = PATH_TO_TOILET_ASSETS + "/" + this.textureFileOrder[i];
		}
		// Layered textures use their own buffer, so the roll reload below only ever touches
		// toiletPaperTextureBuffer.
		loadLayererdTextures(gl);
		reLoadToiletPaperTextures(gl);
	}

	/**
	 * On a reload the previous two names are deleted and fresh ones generated, so Texture objects
	 * fetched earlier keep ids that GL no longer holds.
	 */
	public void reLoadToiletPaperTextures(final GL10 gl) {
		if (toiletPaperTextureBuffer == null) {
			toiletPaperTextureBuffer = new int[2];
			gl.glGenTextures(toiletPaperTextureBuffer.length,
					toiletPaperTextureBuffer, 0);
		} else {
			gl.glDeleteTextures(toiletPaperTextureBuffer.length,
					toiletPaperTextureBuffer, 0);
			gl.glGenTextures(toiletPaperTextureBuffer.length,
					toiletPaperTextureBuffer, 0);
		}
		RenderUtil.checkError(gl);

		Bitmap bitmaps[] = new Bitmap[3];
		String textureFileName = getNextTPTextureFileName();
		
		try {
			bitmaps[0] = new BitmapProxy(textureFileName).getBitmap();
			// Only images over the driver limit go through rescaleAndLoadBitmap; smaller roll
			// images upload at their own size.
			if(bitmaps[0].getWidth() > maxTextureSize || bitmaps[0].getHeight() > maxTextureSize){
				bitmaps[0] = rescaleAndLoadBitmap(bitmaps[0]);
			}
		} catch (Throwable e) {
			// Trace: if getBitmap returns null, getWidth throws NullPointerException while
			// bitmaps[0] is still null, so the caller gets IllegalArgumentException instead;
			// failures after the bitmap exists are rethrown unchanged.
			if (bitmaps[0] == null) {
				throw new IllegalArgumentException("bitmap[0] is null");
			}
			throw e;
		}
		if (bitmaps[0] == null) {
			throw new IllegalArgumentException("bitmap[0] is null");
		}

		Texture texture = new Texture();
		texture.width = bitmaps[0].getWidth();
		texture.height = bitmaps[0].getHeight();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, toiletPaperTextureBuffer[0]);
		texture.textureBindId = toiletPaperTextureBuffer[0];
		texture.isLoaded = true;

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		// Linear minification, nearest magnification; only level 0 is uploaded here.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		RenderUtil.checkError(gl);
		// texImage2D fills whichever texture is currently bound, which is why the bind and
		// parameters come first.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[0], 0);
		RenderUtil.checkError(gl);

		textures.put(toiletPaperRollTexture, texture);

		String sideFilePath = PATH_TO_TOILET_ASSETS
				+ ToiletPaperTextureData.toiletPaperSideTexture;
		
		try {
			bitmaps[1] = new BitmapProxy(sideFilePath).getBitmap();
			if(bitmaps[1].getWidth() > maxTextureSize || bitmaps[1].getHeight() > maxTextureSize){
				bitmaps[1] = rescaleAndLoadBitmap(bitmaps[1]);
			}
		} catch (Throwable e) {
			if (bitmaps[1] == null) {
				throw new IllegalArgumentException("bitmap[1] is null");
			}
			throw e;
		}
		if (bitmaps[1] == null) {
			throw new IllegalArgumentException("bitmap[1] is null");
		}

		// The side image and the roll image are combined into one bitmap, and that bitmap is what
		// gets uploaded under the side key.
		bitmaps[2] = TextureMergeFilter.mergeTextures(bitmaps[1], bitmaps[0]);

		Texture mergedTexture = new Texture();
		// The recorded size is taken from the side bitmap, not from the merged bitmap.
		mergedTexture.width = bitmaps[1].getWidth();
		mergedTexture.height = bitmaps[1].getHeight();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, toiletPaperTextureBuffer[1]);
		mergedTexture.textureBindId = toiletPaperTextureBuffer[1];
		mergedTexture.isLoaded = true;

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		RenderUtil.checkError(gl);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmaps[2], 0);
		RenderUtil.checkError(gl);

		// clean up
		bitmaps[0] = null;
		bitmaps[1] = null;
		bitmaps[2] = null;

		textures.put(toiletPaperSideTexture, mergedTexture);
	}

	/**
	 * Uploads level 0 as given, so the bitmap should already be width by height; each later level
	 * is scaled to half the previous size, and the loop stops once either edge reaches 0. Example:
	 * 256x64 gives 7 levels, from 256x64 down to 4x1.
	 */
	private void createMipMaps(int height, int width, Bitmap bitmap, GL10 gl) {

		int level = 0;
		do {
			if (level > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			RenderUtil.checkError(gl);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bitmap, 0);
			RenderUtil.checkError(gl);
			width = width >> 1;
			height = height >> 1;

			++level;
		} while (width > 0 && height > 0);
	}

	/**
	 * Returns null only when textureFiles is unset or empty; the context must be a Main, or the
	 * cast fails.
	 */
	private String getNextTPTextureFileName() {
		int numOfLocks = 0;
		String currentFileName = null;

		if (textureFiles == null || textureFiles.length == 0) {
			return null;
		}

		numOfLocks = ((Main) context).getPuzzleViewHelper()
				.getNumOfPuzzleUnlocks();
		// With 50 files, 53 unlocks give index 3 (ToiletPaper_04_1.jpg), and 100 unlocks wrap to
		// index 0.
		currentTPFileIndex = numOfLocks % textureFiles.length;

		currentFileName = textureFiles[currentTPFileIndex];

		File tmpFile = ToiletPaperTextureManager.getCurrentPromoFile();

		// At even indexes an existing promo file replaces the listed image; for example, 52
		// unlocks give index 2, which shows the promo if it exists, while odd indexes always use
		// the list.
		if ((tmpFile != null) && tmpFile.exists() && (currentTPFileIndex % 2 == 0)) {
			currentFileName = tmpFile.getAbsolutePath();
		}

		return currentFileName;
	}

	/**
	 * Uploads the handle and background textures once, one GL name each in list order, and also
	 * sets the background vertex UVs.
	 */
	private void loadLayererdTextures(final GL10 gl) {
		List<String> texturePathList = new LinkedList<String>();

		texturePathList.add(getToiletImage(toiletPaperHandle));
		texturePathList.add(getToiletImage(toiletBackground));

		layeredTextureBuffer = new int[texturePathList.size()];
		gl.glGenTextures(layeredTextureBuffer.length, layeredTextureBuffer, 0);
		RenderUtil.checkError(gl);
		int counter = 0;
		Bitmap bitmap = null;
		for (String texturePath : texturePathList) {

			// Strips the directory so the name matches the file-name constants used as map keys
			// and in the checks below.
			String textureName = texturePath.substring(texturePath
					.lastIndexOf("/") + 1);
			try {
				bitmap = new BitmapProxy(texturePath).getBitmap();
			} catch (Throwable e) {
				throw new IllegalArgumentException("bitmap is null");
			}
			if (bitmap == null) {
				throw new IllegalArgumentException("bitmap is null");
			}

			// The original size has to be captured before padding, because the UV scale compares
			// it with the padded size.
			if (textureName.equals(toiletBackground)) {
				backgroundImageWidth = bitmap.getWidth();
				backgroundImageHeight = bitmap.getHeight();
			}

			// Unlike the roll image, these are always padded, so their textures are power-of-two
			// squares.
			bitmap = rescaleAndLoadBitmap(bitmap);

			if (textureName.equals(toiletBackground)) {
				// Example: an 800x480 background with a 2048 limit pads to 1024x1024, giving
				// uScale 0.78125 and vScale 0.46875, so the UVs cover only the drawn part.
				float uScale = (float) backgroundImageWidth / bitmap.getWidth();
				float vScale = (float) backgroundImageHeight
						/ bitmap.getHeight();

				vertexData.setBackgroundVerticesUVs(uScale, vScale);

				// Load toilet paper scaled attributes
				vertexData.setBackgroundUnderTPScaledVerticesUVs(0.117f, 0.54f,
						0.722f, 0.495f, uScale, vScale);

				vertexData.setBackgroundUnderReleasedTPScaledVerticesUVs(
						0.117f, 0.548f, 0.7f, 0f, uScale, vScale);

				vertexData.setHandleTPScaledVerticesUVs(0.117f, 0.18f, 0.68f,
						0.52f, uScale, vScale);

				vertexData.setTPEdgeLeftScaledVerticesUVs(0.18f, 0.2f, 0.495f,
						0f, uScale, vScale);
				vertexData.setTPEdgeRightScaledVerticesUVs(0.5f, 0.54f, 0.495f,
						0f, uScale, vScale);
			}

			Texture texture = new Texture();
			texture.width = bitmap.getWidth();
			texture.height = bitmap.getHeight();
			gl.glBindTexture(GL10.GL_TEXTURE_2D,
					layeredTextureBuffer[counter]);
			texture.textureBindId = layeredTextureBuffer[counter];
			texture.isLoaded = true;

			// Only the handle is flagged transparent; the background stays opaque.
			if (textureName.equals(toiletPaperHandle)) {
				texture.transparent = true;
			}

			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
					GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
					GL10.GL_LINEAR);
			RenderUtil.checkError(gl);

			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			RenderUtil.checkError(gl);
			// GL keeps its own copy after texImage2D, so the uploaded bitmap can be freed here.
			bitmap.recycle();
			textures.put(textureName, texture);
			++counter;
		}
	}
	
	// Copies the bitmap into a square power-of-two bitmap that fits the GL limit (at most 1024)
	private Bitmap rescaleAndLoadBitmap(Bitmap bitmap){
		float width = bitmap.getWidth();
		float height = bitmap.getHeight();
		
		int greater = (width > height) ? (int) width : (int) height;
		double n = Math.log(greater)/Math.log(2.0);
		// Shifting 2 left by floor(log2(greater)) gives the power of two above that floor: greater
		// 800 gives n of about 9.64 and 2 << 9 = 1024, while greater 1500 gives 2048.
		int po2 = 2 << (int)n;
		
		// Halves until the size fits the driver limit; the 1024 cap below then applies no matter
		// how large that limit is.
		while(po2 > maxTextureSize){
			po2 = po2 >> 1;
		}
		
		if (po2 > 1024) {
			po2 = 1024;
		}
		
		Bitmap newBitmap = Bitmap.createBitmap(po2, po2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		// Drawn at the origin without scaling: a smaller source leaves the rest of the square
		// transparent, and a larger one, for example 1500 wide into 1024, loses everything past
		// the edge.
		canvas.drawBitmap(bitmap, 0, 0, null);
		
		return newBitmap;
	}

	private String getToiletImage(String imageName) {
		return PATH_TO_TOILET_ASSETS + imageName;
	}

	public Texture getTexture(String textureFile) {
		return textures.get(textureFile);
	}

	/**
	 * Deletes all four GL names; both arrays must exist, which the constructor ensures, and the
	 * textures map still holds the old ids afterwards.
	 */
	public void clearResources(final GL10 gl) {
		gl.glDeleteTextures(toiletPaperTextureBuffer.length,
				toiletPaperTextureBuffer, 0);
		gl.glDeleteTextures(layeredTextureBuffer.length, layeredTextureBuffer,
				0);
		Logger.debug("MOVE", "cleaning texture buffers");
	}
}
