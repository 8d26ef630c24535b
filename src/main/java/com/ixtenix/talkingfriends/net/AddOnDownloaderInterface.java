/*
 * Callbacks a downloader calls to report start, percent progress, finish, cancel and errors.
 */
package com.ixtenix.talkingfriends.net;

public interface AddOnDownloaderInterface {

    void onCanceled();

    void onStarted();

    void onProgressChange(int percent, boolean success);

    void onFinished();

    void onError(Exception e);

}
