/*
 * Fetches and removes the icon and preview images of store add-ons and category icons. URLs come
 * from StoreInventory, and downloads run one at a time on a background executor. A file already
 * present locally is not fetched again. Anything in the drinks category is skipped for
 * downloading.
 */
package com.ixtenix.talkingfriends.addon;

import android.content.Context;

import com.ixtenix.funnetworks.util.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AddOnImageDownloader {

	private final Context context;
	private final StoreInventory storeInventory;
	private final ThreadPoolExecutor executor;

	public AddOnImageDownloader(Context context, StoreInventory storeInventory) {
		super();
		this.context = context;
		this.storeInventory = storeInventory;
		// No core threads and an unbounded queue: at most one worker runs tasks in submission
		// order, and it exits after ten idle seconds.
		executor = new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	public void checkAndDownload(AddOnCategory category) {
		if (category.getId().equals("drinks")) {
			return;
		}
		URL iconUrl = createUrl(storeInventory.getCategoryIconUrl(category));
		executor.submit(createDownloader(iconUrl));
	}

	public void checkAndDownload(AddOn addOn) {
		if (addOn.getCategoryMap().containsKey("drinks")) {
			return;
		}
		URL iconUrl = createUrl(storeInventory.getIconUrl(addOn));
		executor.submit(createDownloader(iconUrl));
		URL previewOnUrl = createUrl(storeInventory.getPreviewOnUrl(addOn));
		executor.submit(createDownloader(previewOnUrl));
	}

	/**
	 * Unlike the download methods this has no drinks check, and it runs on the calling thread.
	 */
	public void delete(AddOn addOn) {
		URL iconUrl = createUrl(storeInventory.getIconUrl(addOn));
		Util.deleteFile(context, iconUrl);
		URL previewOnUrl = createUrl(storeInventory.getPreviewOnUrl(addOn));
		Util.deleteFile(context, previewOnUrl);
	}

	/**
	 * A malformed address yields null instead of an exception.
	 */
	private URL createUrl(final String iconUrl) {
		try {
			return new URL(iconUrl);
		} 
		catch (MalformedURLException e) {
			return null;
		}
	}

	private Callable<Void> createDownloader(final URL url) {
		return new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				boolean existing = Util.checkFileExists(context, url);
				// At height 1024 a file saved under the .1023.a. name also counts, so an image
				// fetched by the fallback below is found on later runs.
				if (!existing && storeInventory.getHeight() == 1024) {
					// Also accept the ".1023.a." variant of the URL
					URL newUrl = new URL(url.toString().replace(".1024.a.", ".1023.a."));
					existing = Util.checkFileExists(context, newUrl);
				}
				if (!existing) {
					if (Util.downloadToFile(context, url) == null) {
						if (storeInventory.getHeight() == 1024) {
							// Fall back to the ".1023.a." variant of the URL
							URL newUrl = new URL(url.toString().replace(".1024.a.", ".1023.a."));
							Util.downloadToFile(context, newUrl);
						}
					}
				}
				return null;
			}
		};
	}
}
