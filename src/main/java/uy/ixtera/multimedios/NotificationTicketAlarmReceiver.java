/*
 * Turns an alarm broadcast into a notification. Title, message and channel id are read from the
 * Intent extras, a sound is chosen for the channel, and on API 26 and above the channel is created
 * with a name, description, lights, vibration and sound derived from that id. Tapping the
 * notification opens T2ParkingActivity in a fresh task. The notification is posted with id 0, so a
 * new alarm replaces the one already shown. The helpers map known channel ids to string or raw
 * resources and fall back to the raw id or the default notification sound.
 */
package uy.ixtera.multimedios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import uy.ixtera.multimedios.utils.Logger;

/**
 * Permite recibir alarmas para mostrar NofificationTicketAlarm
 */

public class NotificationTicketAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String ticketId = intent.getStringExtra("ticketId");
        // Falls back to -1 when absent; the value is only logged.
        int alarmId = intent.getIntExtra("alarmId", -1);
        String title = intent.getStringExtra("title");
        String msg = intent.getStringExtra("msg");

        // Must not be null, because each helper switches on it and a switch on a null String
        // throws NullPointerException.
        String CHANNEL_ID = intent.getStringExtra("android_channel_id");


        Intent i = new Intent(context, T2ParkingActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context; CLEAR_TASK makes
        // the activity start in a fresh task.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 and flags 0 mean every alarm builds the same PendingIntent target.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, 0);

        Uri sonido = getSonidoChannel(CHANNEL_ID, context);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Re-creating an existing id is allowed, but the platform
        // keeps the sound, vibration and importance from the first creation, so changes to those
        // here do not reach already-installed channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //26
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getNameChannel(CHANNEL_ID, context), NotificationManager.IMPORTANCE_MAX);
            mChannel.setDescription(getDescripcionChannel(CHANNEL_ID, context));
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.YELLOW);
            // The pattern means wait 0 ms, vibrate 1000 ms, pause 500 ms, then vibrate 1000 ms.
            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            mChannel.enableVibration(true);
            mChannel.setSound(sonido, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());

            if (notificationManager != null)
                notificationManager.createNotificationChannel(mChannel);
        }

        // Below API 26 the channel id is ignored, and the sound, vibration and priority set on the
        // builder apply instead.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.mipmap.m_ic_launcher)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 1000, 500, 1000})
                .setSound(sonido)
                .setGroup(CHANNEL_ID)
                .setContentIntent(pendingIntent);

        // A fixed id of 0 makes each alarm overwrite the previous notification instead of adding
        // another.
        notificationManager.notify(0, builder.build());

        Logger.v("NotificationTicketAlarmReceiver", "onReceive NotifiationAlarm ticket " + ticketId + "alarmId" + alarmId);
    }

    /**
     * Known ids map to localized names; any other id is used verbatim as the name, so an id of
     * "promo" gives a channel named "promo".
     */
    private String getNameChannel(String channel_id, Context context){
        String NOMBRE_CHANNEL;
        switch(channel_id){
            case "ticket_vencido":
                NOMBRE_CHANNEL = context.getString(R.string.channel_nombre_ticket_vencido);
                break;
            case "ticket_compra":
                NOMBRE_CHANNEL = context.getString(R.string.channel_nombre_ticket_compra);
                break;
            case "notificaciones":
                NOMBRE_CHANNEL = context.getString(R.string.channel_nombre_notificaciones);
                break;
            default:
                NOMBRE_CHANNEL =  channel_id;
        }
        return NOMBRE_CHANNEL;
    }
    /**
     * Follows the same mapping as getNameChannel, falling back to the raw id as the description.
     */
    private String getDescripcionChannel(String channel_id, Context context){
        String DESCRIPCION_CHANNEL;
        switch(channel_id){
            case "ticket_vencido":
                DESCRIPCION_CHANNEL = context.getString(R.string.channel_descripcion_ticket_vencido);
                break;
            case "ticket_compra":
                DESCRIPCION_CHANNEL = context.getString(R.string.channel_descripcion_ticket_compra);
                break;
            case "notificaciones":
                DESCRIPCION_CHANNEL = context.getString(R.string.channel_descripcion_notificaciones);
                break;
            default:
                DESCRIPCION_CHANNEL =  channel_id;
        }

        return DESCRIPCION_CHANNEL;
    }
    private Uri getSonidoChannel(String channel_id, Context context){
        switch(channel_id){
            case "ticket_vencido":
                return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.claxon);
            case "ticket_compra":
                return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.clin);
            default:
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
    }
}
