/*
 * Maps a channel id string to the settings of an Android notification channel: a display name, a
 * description and a sound. The three known ids get their own string resources, and two of them get
 * a bundled raw sound. Any other id is used as its own name and description and gets the system
 * default notification sound. createNotificationChannel registers the channel and returns its id
 * for the notification builder; FirebaseService calls it, and getSonidoChannel, for every message.
 */
package uy.ixtera.multiparking.FCM.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import uy.ixtera.multiparking.R;

public class NotificationUtil {

    /**
     * These ids are the cases matched in the three switches; they must equal the channel id sent
     * in the message data.
     */
    private static final String NOTIFICATION = "notificaciones";
    private static final String BUY_TICKET= "ticket_compra";
    private static final String EXPIRED_TICKET = "ticket_vencido";

    /**
     * Returns null below Android O, where channels do not exist; otherwise it returns the same id
     * that was passed in.
     */
    public static String createNotificationChannel(Context context, String channel_id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Chequear si es Android O o posterior para crear el canal
            Uri sonido = NotificationUtil.getSonidoChannel(context, channel_id);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION) //tipo de notificacion en este caso: alerta de notificacion (ringtone, notification)
                    .build();
            // Android keeps a channel's sound, vibration and lights from its first creation;
            // creating it again with the same id only updates its name and description.
            NotificationChannel channel = new NotificationChannel(channel_id, getNameChannel(context, channel_id), NotificationManager.IMPORTANCE_MAX);
            // Configuramos el Canal de la notificación
            channel.setDescription(getDescripcionChannel(context, channel_id));
            channel.enableLights(true);
            channel.setLightColor(Color.YELLOW);
            channel.setVibrationPattern(new long[]{0, 500});
            channel.enableVibration(true);
            channel.setSound(sonido, audioAttributes);
            NotificationManager notification = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notification.createNotificationChannel(channel);
            return channel_id;
        }
        return null;
    }

    private static String getNameChannel(Context context, String channel_id) {
        // An unknown id, for example "promo", falls to default and becomes the channel's visible
        // name.
        switch (channel_id) {
            case BUY_TICKET:
                return context.getString(R.string.channel_nombre_ticket_compra);
            case EXPIRED_TICKET:
                return context.getString(R.string.channel_nombre_ticket_vencido);
            case NOTIFICATION:
                return context.getString(R.string.channel_nombre_notificaciones);
            default:
                return channel_id;
        }
    }

    private static String getDescripcionChannel(Context context, String channel_id) {
        switch (channel_id) {
            case BUY_TICKET:
                return context.getString(R.string.channel_descripcion_ticket_compra);
            case EXPIRED_TICKET:
                return context.getString(R.string.channel_descripcion_ticket_vencido);
            case NOTIFICATION:
                return context.getString(R.string.channel_descripcion_notificaciones);
            default:
                return channel_id;
        }
    }

    public static Uri getSonidoChannel(Context context, String channel_id) {
        switch (channel_id) {
            case BUY_TICKET:
                return Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.tada_two);
            case EXPIRED_TICKET:
                return Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + R.raw.saeko);
            default:
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
    }
}
