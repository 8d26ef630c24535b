/*
 * Stand-in for the cross-promotion news service: the handler that shows a news creative.
 */
package com.ixtenix.promo.news;

public interface NewsCreativeHandler {
}
