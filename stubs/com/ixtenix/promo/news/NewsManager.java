/*
 * Stand-in for the cross-promotion news service: one kind of news (automatic or manual) and its
 * campaigns.
 */
package com.ixtenix.promo.news;

public interface NewsManager {
}
