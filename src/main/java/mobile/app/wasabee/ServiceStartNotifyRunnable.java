/*
 * Runnable that reports an ad click to AdService with extraValue, records the last shown date, and
 * then hands four arguments to launchTarget. Unlike the URL and two-argument variants, it neither
 * cancels the timeout task nor copies the launch intent's extras.
 */
package mobile.app.wasabee;

import android.content.Intent;

class ServiceStartNotifyRunnable implements Runnable {
	final AdActivity.PushBoxInterface pushBoxInterface;
	final String extraValue;
	final String firstArg;
	final String secondArg;
	final String thirdArg;
	final String fourthArg;

	ServiceStartNotifyRunnable(AdActivity.PushBoxInterface pushBoxInterface, String extraValue, String firstArg, String secondArg, String thirdArg, String fourthArg) {
		this.pushBoxInterface = pushBoxInterface;
		this.extraValue = extraValue;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
		this.thirdArg = thirdArg;
		this.fourthArg = fourthArg;
	}

	public void run() {
		final Intent msg = new Intent(pushBoxInterface.activity, AdService.class);
		msg.putExtra(AppMetadata.EXTRA_COMMAND_KEY, AppMetadata.COMMAND_AD_CLICKED);
		msg.putExtra(AppMetadata.EXTRA_VALUE_KEY, extraValue);
		AdRequestBuilder.saveLastShownDate(pushBoxInterface.activity);
		
		pushBoxInterface.activity.startService(msg);

		// The service is started before launchTarget, so the click is reported even if launching
		// the target fails.
		pushBoxInterface.activity.launchTarget(firstArg, secondArg, thirdArg, fourthArg);
	}
}
