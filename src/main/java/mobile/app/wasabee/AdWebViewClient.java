/*
 * Shows the loaded ad (dialog or banner), hides the progress dialog, and sends followed links to
 * an outside viewer before closing the ad activity.
 */
package mobile.app.wasabee;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient extends WebViewClient {
	final AdActivity ads;

	AdWebViewClient(AdActivity ads) {
		this.ads = ads;
	}

	@Override
	public void onPageFinished(WebView view, String url) {

		if (ads.fullDialog != null) {
			ads.fullDialog.show();
			// With timeoutSeconds of 5, the timeout task runs 5000 ms of uptime after showing;
			// zero or less schedules nothing.
			if(ads.timeoutSeconds > 0) ads.handler.postAtTime(ads.timeoutTask, SystemClock.uptimeMillis() + (ads.timeoutSeconds * 1000));
		}

		if (ads.handler != null) {
			if(ads.bannerLayout != null) ads.bannerLayout.setVisibility(View.VISIBLE);
		}
		
		try {
			if(ads.progressDialog != null) ads.progressDialog.dismiss();
	    } catch (Exception exception) {}
		
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			if(ads.progressDialog != null) ads.progressDialog.dismiss();
	    } catch (Exception exception) {}
		
		boolean result = false;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ads.startActivity(i);
			ads.finish();
			// True keeps the WebView from loading the URL itself; if starting the intent throws,
			// false lets it load in place.
			result = true;
		} catch (Throwable t) {
		}

		return result;
	}
}
