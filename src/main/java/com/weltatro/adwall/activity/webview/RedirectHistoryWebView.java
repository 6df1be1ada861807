package com.weltatro.adwall.activity.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltatro.adwall.activity.utils.RedirectHistoryWebViewListener;

public class RedirectHistoryWebView extends WebView {
    private static final String TAG = "OfferWallWebView";
    private Context context;
    private AddWallWebClient webClient;
    private RedirectHistoryWebViewListener mRedirectHistoryWebViewListener;
    private int mRedirectedCount=0;
    /**
     * Latest clickid seen in the chain; null until one is parsed, and an empty string after it has
     * been reported.
     */
    private String ClickID;

    public RedirectHistoryWebView(Context context) {
        super(context);
        init(context);
    }

    public RedirectHistoryWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RedirectHistoryWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public void init(Context context) {
        this.context = context;
        webClient = new AddWallWebClient();
        setWebViewClient(webClient);

        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mRedirectHistoryWebViewListener = (RedirectHistoryWebViewListener) context;
    }

   public void StopWebViewLoading(){

       try {

           stopLoading();
           clearHistory();
           webClient.StopTimer();


       } catch (Exception e) {

       }
   }


    private class AddWallWebClient extends WebViewClient {
        /**
         * Null means no window is running; it stays set even after firing, so a fresh window
         * starts only after StopTimer.
         */
        private CountDownTimer redirectionWait;

        @Override
        public void onPageStarted(WebView view, final String url, Bitmap favicon) {
            // report an error if no store URL is reached within the timeout
            if (redirectionWait == null) {
                // 20,000 ms in total with 5,000 ms ticks that do nothing; the captured url is the
                // page that armed the timer, not the latest redirect.
                redirectionWait = new CountDownTimer(20 * 1000, 5 * 1000) {
                    @Override
                    public void onTick(long l) {}

                    @Override
                    public void onFinish() {
                        mRedirectHistoryWebViewListener.onMarketUrlError(url);
                    }
                }.start();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        public void StopTimer(){
            if (redirectionWait != null) {
                try {

                    redirectionWait.cancel();
                    redirectionWait = null;

                } catch (Exception e){

                }
            }
            mRedirectedCount=0;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
        }


        @Override
public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // The method returns false for every URL, so the web view itself follows each redirect while
    // store links are also reported.
    super.shouldOverrideUrlLoading(view, url);
    Log.d(TAG, "LoadUrl: " + url.toString());
    mRedirectedCount=mRedirectedCount +1;
	Log.i("mRedirectCounter:"," "+mRedirectedCount);
   // Runs before the store check, so a clickid carried on the store link itself is recorded before
   // it is reported.
   CheckForClickId(url);
    if (checkPlaystore(url)) {
        StopTimer();
        view.stopLoading();
        view.clearHistory();

        String mURL="";

        if(url.startsWith(("http:")) || url.startsWith("https:")){
            // rewrite the web store link into a market:// link
            String []parts=url.split("apps/");
            if (parts.length > 1) {
                String packageid=parts[1];
                mURL="market://"+ packageid;
            } else {
                mURL=url;
            }

        }else{
            mURL=url;
        }
        if(mURL.contains("referrer")) {

            try {
                Uri uri = Uri.parse(mURL);
                // Continuing the example, id gives com.x and referrer gives abc; a missing
                // parameter yields null.
                String packagename = uri.getQueryParameter("id");
                String referrer = uri.getQueryParameter("referrer");

                mRedirectHistoryWebViewListener.onMarkAppDetails(packagename, referrer, ClickID);
                ClickID = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs even when parsing or onMarkAppDetails threw, since that exception is only
            // printed.
            mRedirectHistoryWebViewListener.onMarketUrlLoaded(mURL);
        }else{
            mRedirectHistoryWebViewListener.onMarketUrlWithoutReferrer(mURL);
        }
    }
	return false;
}

        public void CheckForClickId(String mURL){

            try {
               // If clickid appears but not as a query parameter, ClickID becomes null; an opaque
               // URI makes getQueryParameter throw, which is ignored.
               if(mURL.contains("clickid")){
                   Uri uri = Uri.parse(mURL);
                   ClickID = uri.getQueryParameter("clickid");
               }

            }catch (Exception e){

            }
        }
        public boolean checkPlaystore(String url){

            if(url.startsWith("http://play.google.com/store") || url.startsWith("https://play.google.com/store") || url.startsWith("market://")){
                return  true;
            }else{
                return false;
            }
        }




    }

}
