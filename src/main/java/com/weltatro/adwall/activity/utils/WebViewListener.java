/*
 * Callbacks an offer-wall web view uses for link taps and finished loads.
 */
package com.weltatro.adwall.activity.utils;

public interface WebViewListener {

    void onOfferClicked(String marketUrl);
    void onWebViewStarted();

}
