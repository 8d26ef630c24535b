package com.ixtenix.video.avi;

/**
 * Told how a video conversion goes; AviCreator calls it on the thread that started the conversion.
 */
public interface AviCreatorListener {

	/**
	 * Conversion started; with the Recorder the number of frames recorded. A listener that shows no
	 * total has nothing to do here.
	 */
	public default void onProgressInit(double total) {
	}

	/**
	 * Percent done, 0 to 100.
	 */
	public void onProgressUpdate(double percent);

	/**
	 * This is called when the video was created, with its data.
	 */
	public void onComplete(AviData aviData);

	/**
	 * This is called when the conversion failed, with the cause.
	 */
	public void onError(Throwable t);

	/**
	 * The conversion was given up (AviCreator.quitConverting).
	 */
	public void onQuit();
}
