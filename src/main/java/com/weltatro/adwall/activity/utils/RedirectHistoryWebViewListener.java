/*
 * Callbacks reporting which store link a redirect chain reached, its referrer details, or failure.
 */
package com.weltatro.adwall.activity.utils;

public interface RedirectHistoryWebViewListener {

    void onMarketUrlLoaded(String marketUrl);
    void onMarketUrlWithoutReferrer(String URL);
    void onMarketUrlError(String URL);
    void onMarkAppDetails(String packagename, String referrer, String clickID);
}
