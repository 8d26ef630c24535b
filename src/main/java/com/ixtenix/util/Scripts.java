/*
 * Prints one Java String constant declaration for each entry in a directory. The constant name is
 * the entry name in upper case, with an underscore inserted between a letter and a following digit
 * and before an upper-case letter that follows a letter. main takes a path, optionally followed by
 * the onlyDirs and onlyFiles flags; with anything other than three arguments only the first is
 * used.
 */
package com.ixtenix.util;

import java.io.File;

public class Scripts {
	
	public static final String PSF_STRING = "String ";

	public static void main(String[] args) {
		if(args.length == 3) {
			outputFileNames(args[0], Boolean.parseBoolean(args[1]), Boolean.parseBoolean(args[2]));
		} else {
			outputFileNames(args[0]);
		}
	}
	
	public static void outputFileNames(String path) {
		outputFileNames(path, false, false);
	}
	
	
	
	public static void outputFileNames(String path, boolean onlyDirs, boolean onlyFiles) {
		File dir = new File(path);
		
		if(!dir.exists()) {
			System.out.println("The given path does not exist!");
			return;
		}
		
		File[] files = dir.listFiles();
		
		for (File file : files) {
			if (onlyDirs && !file.isDirectory()) continue;
			if (onlyFiles && !file.isFile()) continue;
			
			String fileName = file.getName();
			StringBuffer sb = new StringBuffer(PSF_STRING);
			
			char prevChar = fileName.charAt(0);
			sb.append(Character.toUpperCase(fileName.charAt(0)));
			
			// files drop their 4-character extension
			int length = file.isFile() ? fileName.length() - 4 : fileName.length();
			// Tracing the file "bgMusic1.ogg": length is 8, the M that follows g and the 1 that
			// follows c each get an underscore, and the output is String BG_MUSIC_1 = "bgMusic1";.
			for (int i = 1; i < length; i++) {
				char curChar = fileName.charAt(i);
				if (Character.isLetter(prevChar) && Character.isDigit(curChar)) {
					sb.append("_");
				} else if (Character.isLetter(curChar) && Character.isLetter(prevChar) && Character.isUpperCase(curChar)) {
					sb.append("_");
				}
				
				sb.append(Character.toUpperCase(curChar));
				
				prevChar = curChar;
			}
			sb.append(" = \"" + fileName.substring(0, length) + "\";");
			
			System.out.println(sb.toString());
			
		}
	}

}
