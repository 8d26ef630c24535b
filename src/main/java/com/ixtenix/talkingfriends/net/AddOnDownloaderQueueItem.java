package com.ixtenix.talkingfriends.net;

import com.ixtenix.talkingfriends.addon.AddOn;

/**
 * One add-on waiting in, or going through, the {@link AddOnDownloader}. It passes the downloader's
 * reports on to the listener and the download progress to the notification bar. Once finished,
 * failed or cancelled it is finished, and the downloader stops copying it.
 */
public class AddOnDownloaderQueueItem {

    private final AddOnDownloader downloader;
    private final AddOn addOn;
    private final AddOnDownloaderInterface listener;
    /**
     * volatile so a cancel made on one thread is seen by the thread copying the download at its
     * next block.
     */
    private volatile boolean finished = false;

    public AddOnDownloaderQueueItem(AddOnDownloader downloader, AddOn addOn, AddOnDownloaderInterface listener) {
        this.downloader = downloader;
        this.addOn = addOn;
        this.listener = listener;
    }

    public AddOn getAddOn() {
        return addOn;
    }

    public boolean isFinished() {
        return finished;
    }

    public void onStarted() {
        listener.onStarted();
    }

    /**
     * @param extracting false while the archive is downloaded, true while it is extracted
     */
    public void onProgressChange(int percent, boolean extracting) {
        // Only the download phase moves the notification bar; extraction progress goes to the
        // listener alone.
        if (!extracting) {
            downloader.updateNotificationBar(percent);
        }
        listener.onProgressChange(percent, extracting);
    }

    public void onFinished() {
        // Set before the listener runs, so isFinished is already true inside onFinished.
        finished = true;
        listener.onFinished();
    }

    public void onError(Exception e) {
        finished = true;
        listener.onError(e);
    }

    /**
     * Stops the item; a download in progress stops at its next block. Does nothing once finished.
     */
    public void cancel() {
        // An item that already finished, failed or was cancelled raises no second onCanceled.
        if (finished) {
            return;
        }
        finished = true;
        listener.onCanceled();
    }
}
