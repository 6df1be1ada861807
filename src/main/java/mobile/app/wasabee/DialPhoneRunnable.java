/*
 * Runnable that handles a dial action for an ad. It reports the click by starting AdService with
 * the ad-clicked command and extraValue, records the last shown date, and may schedule a callback
 * alarm. It then opens the dialer with phoneNumber filled in and closes the activity. ACTION_DIAL
 * only shows the number, so the user still has to place the call.
 */
package mobile.app.wasabee;

import android.content.Intent;
import android.net.Uri;

class DialPhoneRunnable implements Runnable {
	final AdActivity.PushBoxInterface pushBoxInterface;
	final String extraValue;
	final String callbackText;
	final String phoneNumber;

	DialPhoneRunnable(AdActivity.PushBoxInterface pushBoxInterface, String extraValue, String callbackText, String phoneNumber) {
		this.pushBoxInterface = pushBoxInterface;
		this.extraValue = extraValue;
		this.callbackText = callbackText;
		this.phoneNumber = phoneNumber;
	}

	public void run() {
		final Intent msg = new Intent(pushBoxInterface.activity, AdService.class);
		msg.putExtra(AppMetadata.EXTRA_COMMAND_KEY, AppMetadata.COMMAND_AD_CLICKED);
		msg.putExtra(AppMetadata.EXTRA_VALUE_KEY, extraValue);
		AdRequestBuilder.saveLastShownDate(pushBoxInterface.activity);
		pushBoxInterface.activity.startService(msg);

		try {
			// The alarm is scheduled only for non-null, non-empty callbackText. An empty string
			// skips it.
			if (callbackText != null && callbackText.length() > 0)
				pushBoxInterface.activity.scheduleDefaultAlarm(callbackText);

			// The number is appended to the dial prefix without encoding, so phoneNumber is passed
			// to the dialer as given.
			Uri number = Uri.parse(AppMetadata.DIAL_URI_PREFIX + phoneNumber);
			Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
			pushBoxInterface.activity.startActivity(callIntent);
		} catch (Throwable t) {
		}
		// This runs after the try block, so the activity closes even when the alarm or the dialer
		// throws, since the catch swallows every Throwable.
		pushBoxInterface.activity.finish();
	}
}
