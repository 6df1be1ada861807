/*
 * Runnable that handles a URL action for an ad. It reports the click to AdService, records the
 * last shown date, and opens url in an outside viewer. It then cancels the activity's pending
 * timeout and finishes the activity.
 */
package mobile.app.wasabee;

import android.content.Intent;
import android.net.Uri;

class OpenUrlRunnable implements Runnable {
	final AdActivity.PushBoxInterface pushBoxInterface;
	final String extraValue;
	final String url;

	OpenUrlRunnable(AdActivity.PushBoxInterface pushBoxInterface, String extraValue, String url) {
		this.pushBoxInterface = pushBoxInterface;
		this.extraValue = extraValue;
		this.url = url;
	}

	public void run() {
		final Intent msg = new Intent(pushBoxInterface.activity, AdService.class);
		msg.putExtra(AppMetadata.EXTRA_COMMAND_KEY, AppMetadata.COMMAND_AD_CLICKED);
		AdRequestBuilder.saveLastShownDate(pushBoxInterface.activity);
		msg.putExtra(AppMetadata.EXTRA_VALUE_KEY, extraValue);
		// putExtras copies every extra of the activity's launch intent and overwrites same-named
		// keys. The command and value set above are therefore replaced if the launch intent
		// carries those keys.
		msg.putExtras(pushBoxInterface.activity.getIntent());
		pushBoxInterface.activity.startService(msg);

		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the viewer start in its own task, so it stays open after this activity
			// finishes.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			pushBoxInterface.activity.startActivity(i);
		} catch (Throwable t) {
		}
		// Removing the timeout before finish keeps timeoutTask from firing on a closed activity.
		// It runs even when opening the URL failed.
		pushBoxInterface.activity.handler.removeCallbacks(pushBoxInterface.activity.timeoutTask);
		pushBoxInterface.activity.finish();
	}
}
