package mobile.app.wasabee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;

import mobile.app.wasabee.listener.RedirectHistoryWebViewListener;

public class RedirectHistoryWebView extends WebView {

    private AddWallWebClient webClient;
    private CountDownTimer mRedirectionWait;
    /**
     * Holds the click id from the first URL in the current chain with a clickid parameter; it is
     * cleared after a store URL is reported or by clearData.
     */
    public String ClickID="";
    private int mRedirectedCount =0;
    private String mLastUrl ="";
    private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;
    private static final String TAG = "OfferWallWebView";

    private class AddWallWebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Page Started: " + url);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        }
        /**
         * Nulls the timer so a later URL can start a new one, and resets the redirect counter.
         */
        public void StopTimer(){
            if (mRedirectionWait != null) {
                try{
                    mRedirectionWait.cancel();
                    mRedirectionWait=null;
                }catch (Exception ex){
                    Crashlytics.log(Log.ERROR,"Wasabee",ex.getMessage());
                }
            }
            mRedirectedCount =0;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {

            super.shouldOverrideUrlLoading(view, url);
            Log.d(TAG, "LoadUrl: " + url.toString());
            mRedirectedCount++;

            // A timer starts only when none is running and the URL differs from the previous one.
            if (mRedirectionWait== null ) {
                if( ! url.equals(mLastUrl)) {
                    // Report an error if the redirect chain does not reach the store in time
                    mRedirectionWait = new CountDownTimer(20000, 5000) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                        }
                        @Override
                        public void onFinish() {
                            mRedirectHistoryWebViewListener.onMarketUrlError(url);
                        }
                    }.start();
                }
            }

            mLastUrl = url;
            Log.i("mRedirectCounter:", " "+ mRedirectedCount);
            // Runs before the store check so a clickid on the store URL itself is captured before
            // ClickID is cleared.
            CheckForClickId(url);
            if (checkPlaystore(url)) {
                StopTimer();

                view.stopLoading();
                view.clearHistory();
                String mURL = "";

                if(url.startsWith("http:") || url.startsWith("https:")) {
                    String appDetail = url.split("apps/")[1];
                    mURL = "market://"+appDetail;
                } else {
                    mURL = url;
                }
                // The package and referrer are read from the id and referrer query parameters; if
                // parsing fails it is logged and onMarketUrlLoaded still fires.
                if ( mURL.contains("referrer")){
                    try {
                        Uri uri = Uri.parse(mURL);
                        String packageName = uri.getQueryParameter("id");
                        String referrer = uri.getQueryParameter("referrer");
                        mRedirectHistoryWebViewListener.onMarkAppDetails(packageName, referrer, ClickID);
                    }catch (Exception ex){
                        Crashlytics.log(Log.ERROR,"Wasabee",ex.getMessage());
                        ex.printStackTrace();
                    }
                    mRedirectHistoryWebViewListener.onMarketUrlLoaded(mURL);

                } else {
                    mRedirectHistoryWebViewListener.onMarketUrlWithoutReferrer(mURL);
                }
                ClickID ="";
            }
            return false;
        }

        public boolean checkPlaystore(String url){
            if(url.startsWith("http://play.google.com/store")|| url.startsWith("https://play.google.com/store")
                    || url.startsWith("market://"))
                return true;
            else
                return false;
        }

        /**
         * Once ClickID is non-empty, later clickid parameters are ignored until ClickID is reset.
         */
        public void CheckForClickId(String mURL){
            try {
                if( mURL.contains("clickid") && "".equals(ClickID) ) {
                    Uri uri = Uri.parse(mURL);
                    ClickID = uri.getQueryParameter("clickid");
                }
            }catch (Exception ex){
                Crashlytics.log(Log.ERROR,"Wasabee",ex.getMessage());
            }
        }

    }

    public RedirectHistoryWebView(Context context) {
        super(context);
    }

    public RedirectHistoryWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedirectHistoryWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Cancels any pending timeout and resets the counter, click id and last URL so the next chain
     * starts fresh.
     */
    public void clearData() {
        if (mRedirectionWait != null) mRedirectionWait.cancel();
        mRedirectionWait = null;
        mRedirectedCount =0;
        ClickID ="";
        mLastUrl ="";
    }

    public void init(Context context) {
        webClient = new AddWallWebClient();
        setWebViewClient(webClient);

        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The context must implement RedirectHistoryWebViewListener, or this cast throws
        // ClassCastException.
        mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener) context;
    }

    /**
     * Unlike clearData, this keeps ClickID and mLastUrl; any exception is logged to Crashlytics
     * instead of being thrown.
     */
    public void StopWebViewLoading() {
        try {
            this.stopLoading();
            this.clearHistory();
            webClient.StopTimer();
        }catch (Exception ex){
            Crashlytics.log(Log.ERROR,"Wasabee",ex.getMessage());
        }
    }
}
