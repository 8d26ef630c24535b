/*
 * Stand-in for the cross-promotion news service: the context of a news creative (campaign and
 * placement it was shown in).
 */
package com.ixtenix.promo.news;

public interface NewsContext {
}
