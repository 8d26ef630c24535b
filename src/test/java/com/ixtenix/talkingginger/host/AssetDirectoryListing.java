package com.ixtenix.talkingginger.host;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * The host's asset listing: Robolectric lists the files of nested folders as "folder/file", where a
 * device lists the folder's own entries ("folder").
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class AssetDirectoryListing extends ShadowArscAssetManager14 {

	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		LinkedHashSet<String> names = new LinkedHashSet<>();
		for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
			// Keeps the top name: "a/b.png" and "a/c.png" both give "a", listed once, in
			// first-seen order.
			names.add(name.split("/")[0]);
		}
		return names.toArray(new String[0]);
	}
}
