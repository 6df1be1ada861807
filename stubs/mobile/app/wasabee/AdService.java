// Stand-in for the push-box ad SDK's service (an ad SDK is not rebuilt): takes the ad-click
// command and stops.
package mobile.app.wasabee;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
