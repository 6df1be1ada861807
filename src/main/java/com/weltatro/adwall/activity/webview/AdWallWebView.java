/*
 * Hosts an offer wall page with JavaScript and DOM storage enabled, and never follows its links
 * itself: each link navigation is stopped and its URL is handed to the hosting context. Every
 * constructor runs init, which installs the private client and casts the context to
 * WebViewListener. Creating this view from a context that does not implement that interface
 * therefore throws ClassCastException. Finished page loads are reported through onWebViewStarted,
 * and a failed load is replaced with a short offline message.
 */
package com.weltatro.adwall.activity.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltatro.adwall.activity.utils.WebViewListener;

public class AdWallWebView extends WebView {
    private static final String TAG = "OfferWallWebView";
    private Context context;
    public static boolean reloadOnResume = false;

    private WebViewListener mWebViewListener;

    public AdWallWebView(Context context) {
        super(context);
        init(context);
    }

    public AdWallWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdWallWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    public void init(Context context) {
        this.context = context;
        AddWallWebClient client = new AddWallWebClient();
        setWebViewClient(client);
        WebSettings webSettings = this.getSettings();
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // the hosting context must implement WebViewListener
        mWebViewListener = (WebViewListener) context;

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the page's own history, and only when nothing is left does the key
        // reach default View handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && this != null && this.canGoBack()) {
            this.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    private class AddWallWebClient extends WebViewClient {


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs for every completed load, so the listener can be told more than once.
            mWebViewListener.onWebViewStarted();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            Log.d(TAG, "Error Code: " + errorCode);
            view.loadData("No Internet Connection. Please try again.", "text/html", "UTF-8");
        }


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.stopLoading();
            view.clearHistory();
            mWebViewListener.onOfferClicked(url);
            // Returning true keeps the web view on the current page, so the host alone decides
            // what the tapped link opens.
            return true;
        }
    }

}
