/*
 * Turns each incoming Firebase Cloud Messaging message into a system notification, then logs the
 * sender and payloads. A message with a data payload takes its title and body from the "title" and
 * "body" keys; otherwise the fields of the notification payload are used. Both paths create the
 * notification channel on Android O and later, build an auto-cancelling notification, and post it
 * under a random id.
 */
package com.solletor.mobileshop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "fcmmessage";
    /**
     * Shared by the channel creation and by the builder; the two must match, or on Android O and
     * later the notification is posted to a channel that does not exist.
     */
    private final String CHANNEL_ID = "digi_notification";
    private final int NOTIFICATION_ID = 001;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            // An empty data map sends the message down the notification-payload path; any data at
            // all goes to the map path, even if a notification payload is also present.
            if (remoteMessage.getData().isEmpty()){
                showNotifications(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody());
            }else {
                showNotifications(remoteMessage.getData());
            }


        } catch (Exception e) {
            // Any exception while building or posting is printed and swallowed, so the logging
            // below still runs.
            e.printStackTrace();
        }


        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void showNotifications(Map<String, String> msgData){
      // A missing key gives null, which leaves the notification without that title or text.
      String title = msgData.get("title");
        String message = msgData.get("body");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. On older releases NotificationCompat ignores the
        // channel id. Re-creating an existing channel on every message keeps the channel the user
        // has already configured.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            String name = "Notification";
            String description = "Digital mobile shop notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            // Pattern in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            channel.setVibrationPattern(new long[]{0,1000,500,1000});
            notificationManager.createNotificationChannel(channel);

        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);
        // Auto-cancel removes the notification when tapped; DEFAULT_ALL turns on the default
        // sound, vibration and lights.
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.my_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("info");

        Random random = new Random();
        // A fresh random id per message posts each notification separately instead of replacing
        // the last one; only a rare collision of two ids would make one overwrite another.
        int m = random.nextInt();

      notificationManager.notify(m,notificationBuilder.build());

    }

    /**
     * Same steps as the map version, but with the launcher icon as the small icon.
     */
    private void showNotifications(String title,String body){

        String message = body;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            String name = "Notification";
            String description = "Digital mobile shop notification";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,name,importance);
            channel.setDescription(description);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.setVibrationPattern(new long[]{0,1000,500,1000});
            notificationManager.createNotificationChannel(channel);

        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,CHANNEL_ID);
        notificationBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setContentInfo("info");

        Random random = new Random();
        int m = random.nextInt();

        notificationManager.notify(m,notificationBuilder.build());

    }
}
