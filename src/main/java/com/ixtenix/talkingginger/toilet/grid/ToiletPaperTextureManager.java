/*
 * Downloads a promotional tissue texture whose base URL is stored in shared preferences, and
 * caches it under the app's external files directory. The constructor picks the texture size from
 * the screen. updatePromoTexture builds the sized file URL, records the local path in a static
 * field, and starts a background thread that downloads only if that file does not already exist.
 * getCurrentPromoFile hands out the path as soon as it is set, possibly before the download
 * finishes. Download errors are logged or printed and otherwise ignored.
 */
package com.ixtenix.talkingginger.toilet.grid;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingginger.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.springframework.util.FileCopyUtils;

public class ToiletPaperTextureManager {
	
	private static final String TAG = "com.ixtenix.talkingginger.toilet.grid.ToiletPaperTextureManager";
	
	public static final String PROMO_TEXTURE_FOLDER = "promo/";
	/**
	 * Suffix added to the end of the cached file name.
	 */
	private static final String SD = ".sd";
	
	private final Main main;
	
	private int textureSize;
	private Uri textureLink;
	/**
	 * Static so getCurrentPromoFile works without an instance; updatePromoTexture clears it at the
	 * start of each call.
	 */
	private static String storedFileName;
	
	
	public ToiletPaperTextureManager(Main main) {
		this.main = main;
		DisplayMetrics metrics = new DisplayMetrics();
		main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Both dimensions must be at most 480 pixels to get 128, so a 480x800 screen gets 256.
		if (metrics.heightPixels <= 480 && metrics.widthPixels <= 480)
			textureSize = 128;
		else
			textureSize = 256;
	}

	public void updatePromoTexture() {
	
		SharedPreferences preferences = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String url = preferences.getString("tissueBackgroundUrl", null);
		
		// Cleared before the URL check, so a missing preference makes getCurrentPromoFile return
		// null.
		storedFileName = null;
		if(url == null) {
			return;
		}
		// With size 256, a stored URL ending in /paper becomes a request for /paper.256.jpg.
		final String params = "." + textureSize + ".jpg";
		final String textureUrl = url + params;
		final String extStorPath = Util.getExternalFilesDir(main);
		
		int lastIndexOfSlash = textureUrl.lastIndexOf('/');
		// lastIndexOf never reaches the length, so only the -1 case is filtered out, and a URL
		// without a slash starts no download.
		if (lastIndexOfSlash != -1 && lastIndexOfSlash < textureUrl.length()) {

			// Everything after the last slash, such as paper.256.jpg, which is stored locally as
			// paper.256.jpg.sd.
			final String fileName = textureUrl.substring(lastIndexOfSlash + 1, textureUrl.length());
		
			
			String outputPath = Util.getExternalFilesDir(main) + "/assets/" + PROMO_TEXTURE_FOLDER;
			File outputFolder = new File(outputPath); //folder assets
			// mkdir creates only the last folder, so it succeeds only if the assets folder already
			// exists.
			if (!outputFolder.exists())
				outputFolder.mkdir();
			
			storedFileName = outputPath + fileName + SD;
			
			Thread t = new Thread() {
				@Override
				public void run() {
					File textureFile = new File(storedFileName);
					try {
						
						
						// An existing file is kept as is, so new content arrives only under a
						// different file name.
						if (!textureFile.exists()) {
							downloadToFile(main, new URL(textureUrl), textureFile);
						}

					} catch (Exception e) {
						Logger.error(TAG, "Cannot parse musics from JSON %s", textureUrl, e);
					}
				}
			};
			
			// execution thread
			t.start();
			
		}
	}
	
	public static File getCurrentPromoFile() {
		if(storedFileName == null) {
			return null;
		}
		return new File(storedFileName);
	}
	
	
	private void downloadToFile(Context context, URL url, File file) {
		URLConnection conn;

		InputStream fromServer = null;
		try {
			conn = url.openConnection();
			// Only the read timeout is set, to 5 seconds; connecting uses the default timeout.
			conn.setReadTimeout(5000);
			conn.connect();
			
			fromServer = conn.getInputStream();
			
			
			try {
				// The whole response is buffered in memory before the file is opened, so a failed
				// read creates no file.
				final byte[] content = FileCopyUtils.copyToByteArray(fromServer);
				
				// Writes are serialized on the context passed in, which here is the Main instance.
				synchronized (context) {
					final FileOutputStream toFile = new FileOutputStream(file);

					try {
						FileCopyUtils.copy(content, toFile);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						toFile.close();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (fromServer != null)
					fromServer.close();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}
