/*
 * When invoked, this handler only sets the given BannerAdView's updateThread field to null and
 * discards both the thread and the throwable.
 */
package mobile.app.wasabee;

class BannerAdExceptionHandler implements Thread.UncaughtExceptionHandler {
	final BannerAdView bannerAdView;

	BannerAdExceptionHandler(BannerAdView bannerAdView) {
		this.bannerAdView=bannerAdView;
	}
	
	public void uncaughtException(Thread th, Throwable ex) {
		bannerAdView.updateThread = null;
	}
}
