/*
 * Receives Firebase Cloud Messaging callbacks: it stores each refreshed token in SessionStore and
 * turns each incoming message into a local notification. Both a notification payload and a data
 * message go through enviarNotificacion. That method reads the title, body and channel id from the
 * data map and uses the channel id to pick the sound and channel through NotificationUtil. Tapping
 * the notification opens InitSplashActivity with the body as the "notification" extra.
 */
package uy.ixtera.multiparking.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.FCM.util.NotificationUtil;
import uy.ixtera.multiparking.InitSplashActivity;
import uy.ixtera.multiparking.R;

public class FirebaseService extends FirebaseMessagingService {
    private static String TAG = "Registration";
    /**
     * Every notify call reuses this id, so a new message replaces the one already shown and only
     * the latest stays in the shade.
     */
    public static final int NOTIFICATION_ID = 888;

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");
        try {
            // The token is kept so other code can send it later; any exception is swallowed so the
            // callback itself never fails.
            SessionStore.setTokenFCM(getApplicationContext(), token);
        } catch (Exception ignore) {

        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message carrying a notification payload is handled here, but its content still comes
        // from the data map inside enviarNotificacion.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Body notification: " + remoteMessage.getNotification().getBody());
            enviarNotificacion(remoteMessage);
        } else if (remoteMessage.getData() != null) {
            Log.i(TAG, "Body Message: " + (remoteMessage.getData().get("body")));
            enviarNotificacion(remoteMessage);
        }
    }

    private void enviarNotificacion(RemoteMessage remoteMessage) {
        // Title, body and channel id always come from the data map, even when the message also has
        // a notification payload.
        String channel_id = remoteMessage.getData().get("android_channel_id");
        String mensaje = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        Uri sonidoChannel = NotificationUtil.getSonidoChannel(this, channel_id);
        // Below Android O this returns null, and the builder's channel id is only used from O on.
        String channelNotificacion = NotificationUtil.createNotificationChannel(this, channel_id);

        Intent notificationIntent = new Intent(this, InitSplashActivity.class);
        notificationIntent.putExtra("notification", mensaje);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new message
        // overwrites the extra and a tap delivers the latest body.
        PendingIntent resultIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelNotificacion)
                .setSmallIcon(R.drawable.ic_stat_call_white)
                .setContentTitle(title)
                .setContentText(mensaje)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setColor(getResources().getColor(R.color.color_notification_t2_parking))
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.m_ic_launcher))
                .setVibrate(new long[]{500})
                .setSound(sonidoChannel)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setContentIntent(resultIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
