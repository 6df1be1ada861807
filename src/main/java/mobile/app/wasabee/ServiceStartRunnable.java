/*
 * Runnable that cancels the activity's timeout, reports an ad click to AdService, and then calls
 * the two-argument launchTarget.
 */
package mobile.app.wasabee;

import android.content.Intent;

class ServiceStartRunnable implements Runnable {
	final AdActivity.PushBoxInterface pushBoxInterface;
	final String extraValue;
	final String firstArg;
	final String secondArg;

	ServiceStartRunnable(AdActivity.PushBoxInterface pushBoxInterface, String extraValue, String firstArg, String secondArg) {
		this.pushBoxInterface = pushBoxInterface;
		this.extraValue = extraValue;
		this.firstArg = firstArg;
		this.secondArg = secondArg;
	}

	public void run() {
		// The timeout is cancelled first, so it cannot fire while the click is reported and the
		// target launches.
		pushBoxInterface.activity.handler.removeCallbacks(pushBoxInterface.activity.timeoutTask);
		final Intent msg = new Intent(pushBoxInterface.activity, AdService.class);
		msg.putExtra(AppMetadata.EXTRA_COMMAND_KEY, AppMetadata.COMMAND_AD_CLICKED);
		AdRequestBuilder.saveLastShownDate(pushBoxInterface.activity);
		msg.putExtra(AppMetadata.EXTRA_VALUE_KEY, extraValue);
		// Extras from the launch intent are copied last and overwrite any same-named command or
		// value key set above.
		msg.putExtras(pushBoxInterface.activity.getIntent());
		pushBoxInterface.activity.startService(msg);
		pushBoxInterface.activity.launchTarget(firstArg, secondArg);
	}
}
