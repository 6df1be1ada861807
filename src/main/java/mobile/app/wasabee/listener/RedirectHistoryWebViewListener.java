/*
 * One callback per market URL outcome: loaded, app details with referrer and click id, missing
 * referrer, or error.
 */
package mobile.app.wasabee.listener;

public interface RedirectHistoryWebViewListener {

    void onMarketUrlLoaded(String market);
    void onMarkAppDetails(String packageName, String referrer, String clickId);
    void onMarketUrlWithoutReferrer(String url);
    void onMarketUrlError(String url);
}
