/*
 * Runnable wrapper whose run calls updateAd on the BannerAdView passed at construction.
 */
package mobile.app.wasabee;

class BannerAdUpdateRunnable implements Runnable {
	final BannerAdView bannerAdView;

	BannerAdUpdateRunnable(BannerAdView bannerAdView) {
		this.bannerAdView=bannerAdView;
	}
	
	public void run() {
		bannerAdView.updateAd();
	}
}
