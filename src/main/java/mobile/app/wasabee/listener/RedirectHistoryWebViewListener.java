package mobile.app.wasabee.listener;

public interface RedirectHistoryWebViewListener {

    void onMarketUrlLoaded(String market);
    void onMarkAppDetails(String click, String payout, String apppackage);
    void onMarketUrlWithoutReferrer(String url);
    void onMarketUrlError(String url);
}
