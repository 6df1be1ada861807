package mobile.app.wasabee.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import mobile.app.wasabee.R;
import mobile.app.wasabee.UI.activity.DailyRewardsActivity;

/**
 * Posts the daily-rewards reminder that WasabeeUtils schedules; tapping it opens the rewards.
 */
public class DailyRewardsNotificationReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "dailyRewards";
    private static final int NOTIFICATION_ID = 7;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.activity_earn_credits_daily_rewards), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent openRewards = PendingIntent.getActivity(context, 0, new Intent(context, DailyRewardsActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.icn_earn_dailyreward)
                .setContentTitle(context.getString(R.string.activity_earn_credits_daily_rewards))
                .setContentText(context.getString(R.string.activity_dailyrewards_available))
                .setContentIntent(openRewards)
                .setAutoCancel(true)
                .build());
    }
}
