/*
 * Stand-in for the cross-promotion news service: what a shown news screen tells its host.
 */
package com.ixtenix.promo.news;

public interface OnNewsController {
    void onNewsCreativeClicked(NewsInteraction newsInteraction, NewsContext newsContext,
                               NewsCreativeHandler newsCreativeHandler);

    void onNewsClosed(NewsManager newsManager);

    void onNewsCanceled();
}
