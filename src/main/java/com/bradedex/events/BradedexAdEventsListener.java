package com.bradedex.events;

/**
 * Life-cycle points of one ad placement that are reported as events.
 */
public interface BradedexAdEventsListener {

    void adRequest();

    void adLoadSuccess();

    void adShowSuccess();

    /**
     * Follows adShowSuccess, since only a shown ad can be clicked.
     */
    void adClicked();
}
