package priberix.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public abstract class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "GCM Receiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Received a message from GCM");
        String gcmIntentServiceClassName = getGcmIntentServiceClassName(intent);
        if(!gcmIntentServiceClassName.isEmpty()){
            // Explicitly specify the service that will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(), gcmIntentServiceClassName);
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, (intent.setComponent(comp)));
        } else {
            Log.d(TAG, "What Service should i wake up?");
        }
    }

    protected abstract String getGcmIntentServiceClassName(Intent intent);
}
