// Stand-in for Google Play services' push messaging (not served by any registry). Registration
// hands out a registration id; the push network's part, delivering what the backend holds for that
// id, is played by polling the backend stand-in (GET <wasabee.host>/push/{registrationId}) and
// handing each message to the app as the broadcast com.google.android.c2dm.intent.RECEIVE, with
// the message under the extra "payload". Polling ends when the backend doesn't know the id once the
// app has had time to hand it over.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final long POLL_INTERVAL_MS = 300;
    private static final long HAND_OVER_MS = 30000;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        String registrationId = mContext.getPackageName() + ":" + UUID.randomUUID();
        String host = System.getProperty("wasabee.host");
        if (host != null) {
            startDelivery(host + "/push/" + registrationId);
        }
        return registrationId;
    }

    private void startDelivery(final String url) {
        Thread delivery = new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                try {
                    while (true) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            JSONArray messages = new JSONObject(read(connection.getInputStream())).getJSONArray("messages");
                            for (int i = 0; i < messages.length(); i++) {
                                mContext.sendBroadcast(new Intent(RECEIVE).setPackage(mContext.getPackageName())
                                        .putExtra("payload", messages.getString(i)));
                            }
                        } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND
                                && System.currentTimeMillis() - start > HAND_OVER_MS) {
                            return;
                        }
                        connection.disconnect();
                        Thread.sleep(POLL_INTERVAL_MS);
                    }
                } catch (Exception e) {
                    // The push network is gone: delivery ends.
                }
            }
        }, "push-delivery");
        delivery.setDaemon(true);
        delivery.start();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
