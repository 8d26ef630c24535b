/*
 * Subclasses the support-library FileProvider unchanged, giving it its own class name.
 */
package com.ixtenix.talkingfriends.ad.provider;

import android.support.v4.content.FileProvider;

public class XiaomiAdFileProvider extends FileProvider {
}
