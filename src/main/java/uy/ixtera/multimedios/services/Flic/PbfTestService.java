/*
 * Runs a foreground service that shows an ongoing notification; tapping it opens
 * T2ParkingActivity. The two nested receivers start the service in foreground mode whenever they
 * get a broadcast of any kind. createNotificationChannel registers the channel on API 26 and later
 * and returns its id, which the notification builder then uses. onBind returns null, so the
 * service can only be started and never bound.
 */
package uy.ixtera.multimedios.services.Flic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.T2ParkingActivity;

public class PbfTestService extends Service {
    private static final String TAG = "PbfTestService";

    /**
     * Fixed id for the ongoing notification; startForeground does not accept 0.
     */
    private final static int SERVICE_NOTIFICATION_ID = 123;



    @Override
    public IBinder onBind(Intent mIntent) {
        // Returning null means bindService calls get no interface.
        return null;
    }


    /**
     * From O on, both receivers below start this service with startForegroundService, so onCreate
     * must call startForeground promptly or the system raises an error.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Returns null below API 26, where NotificationCompat ignores the channel id.
        String channelId = PbfTestService.createNotificationChannel(getApplicationContext());
        Intent notificationIntent = new Intent(this, T2ParkingActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for the same intent before this
        // one is created.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                .setContentTitle("T2Parking")
                .setContentText("Flic")
                .setSmallIcon(R.mipmap.m_ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true);
        startForeground(SERVICE_NOTIFICATION_ID, notificationBuilder.build());
    }

    public static String createNotificationChannel(Context context) {
        Log.d(TAG, "generateBigTextStyleNotification()");
        String id = "ticket_vencido";
        String name = "Ticket Vencido";
        String description = "Ticket Vencido";
        int importance = NotificationManager.IMPORTANCE_MAX;
        // Channels exist only from API 26. Calling again with the same id updates the existing
        // channel and does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            mChannel.enableVibration(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);
            return id;
        } else {
            return null;
        }
    }


    /**
     * Does not read the intent's action, so any broadcast it is registered for starts the service.
     */
    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Intent mIntent = new Intent(ctx, PbfTestService.class);
            ContextCompat.startForegroundService(ctx, mIntent);
        }
    }

    /**
     * Same as BootUpReceiver: it starts the service in foreground mode for whatever broadcast
     * arrives.
     */
    public static class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Intent mIntent = new Intent(ctx, PbfTestService.class);
            ContextCompat.startForegroundService(ctx, mIntent);
        }
    }
}
