/*
 * Stand-in for the online video gallery: told when the gallery screen opens and closes.
 */
package com.ixtenix.funnetworks.ui.videogallery;

public interface VideoGalleryCallback {
    void onVideoGalleryStart();

    void onVideoGalleryFinish();
}
