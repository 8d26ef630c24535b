/*
 * Mutable holder that pairs a file path with a length in seconds and a size in bytes; the setters
 * replace fields without any checks.
 */
package com.ixtenix.video.avi;

public class AviData {

	private String filePath;
	/**
	 * Whole seconds as an int, while the byte size below is a long.
	 */
	private int lengthInSeconds;
	private long sizeInBytes;

	public AviData(String filePath, int lengthInSeconds, long sizeInBytes) {
		this.filePath = filePath;
		this.lengthInSeconds = lengthInSeconds;
		this.sizeInBytes = sizeInBytes;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getLengthInSeconds() {
		return lengthInSeconds;
	}

	public void setLengthInSeconds(int lengthInSeconds) {
		this.lengthInSeconds = lengthInSeconds;
	}

	public long getSizeInBytes() {
		return sizeInBytes;
	}

	public void setSizeInBytes(long sizeInBytes) {
		this.sizeInBytes = sizeInBytes;
	}

	@Override
	public String toString() {
		// Prints all three fields, for example AviData[file=/a.avi, lengthInSeconds=5,
		// sizeInBytes=1024].
		return "AviData" + "[file=" + filePath + ", lengthInSeconds=" + lengthInSeconds + ", sizeInBytes=" + sizeInBytes + "]";
	}

}
