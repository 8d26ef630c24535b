/*
 * Accepts a file when its lowercased name contains "toiletpaper", so ToiletPaper_01_1.jpg matches
 * in any letter case.
 */
package com.ixtenix.talkingginger.opengl.data;

import java.io.File;
import java.io.FileFilter;

public class ToiletPaperTextureFileFilter implements FileFilter {

	  private static final CharSequence ROLA_PAPIR = "toiletpaper";

	  @Override
	  public boolean accept(File file) {
	    final String fileName = file.getName().toLowerCase();
	    return fileName.contains(ROLA_PAPIR);
	  }
	}
