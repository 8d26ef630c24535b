/*
 * Stand-in for the publisher's house interstitial soft view (cross-promotion pages served by its
 * backend). There is nothing to show on this host: it is never made, MainProxy's field stays null.
 */
package com.ixtenix.funnetworks.o7interstitial;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;

public abstract class O7InterstitialViewHelper extends AbstractSoftViewHelper {
}
