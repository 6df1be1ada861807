package mobile.app.wasabee.service;

import android.content.Intent;

import priberix.gcm.GcmBroadcastReceiver;

/**
 * Receives the push messages and wakes GcmIntentService to handle them.
 */
public class GcmReceiver extends GcmBroadcastReceiver {

    @Override
    protected String getGcmIntentServiceClassName(Intent intent) {
        return GcmIntentService.class.getName();
    }
}
