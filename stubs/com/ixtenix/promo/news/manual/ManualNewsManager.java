/*
 * Stand-in for the cross-promotion news service: the news opened by the player from the grid
 * button.
 */
package com.ixtenix.promo.news.manual;

import com.ixtenix.promo.news.NewsManager;

public class ManualNewsManager implements NewsManager {
}
