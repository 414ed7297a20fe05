/*
 * Drives FirebaseService under Robolectric and checks what reaches the NotificationManager shadow.
 * A data message naming a channel must be posted on that channel, whose name and sound come from
 * app resources. Tapping the notification must open the splash activity, and following it to home
 * must show the message body in a dialog. A channel made by NotificationUtil must carry a
 * vibration pattern, and a new FCM token must end up in SessionStore.
 */
package uy.ixtera.multiparking.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uy.ixtera.multimedios.Screens;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.InitSplashActivity;
import uy.ixtera.multiparking.R;
import uy.ixtera.multiparking.FCM.util.NotificationUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aPushIsPostedOnItsChannelAndItsTapShowsTheMessageAtHome() throws Exception {
        // The app is put in a signed-up state with this phone first, because the tap is later
        // followed through to the home screen.
        Screens.signedUp("099123456");
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // A data-only message: channel id, title and body all travel as data keys.
        service.onMessageReceived(new RemoteMessage.Builder("app@fcm.example")
                .addData("android_channel_id", "ticket_compra")
                .addData("title", "Estacionamiento")
                .addData("body", "Tu ticket fue comprado.")
                .build());

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first notification the shadow recorded as the one produced by this message.
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ticket_compra", posted.getChannelId());
        NotificationChannel channel = nm.getNotificationChannel("ticket_compra");
        assertEquals(ctx.getString(R.string.channel_nombre_ticket_compra), channel.getName().toString());
        // The channel's sound Uri must end with "/" plus the raw resource id, so it points at
        // tada_two by id.
        assertTrue(channel.getSound().toString().endsWith("/" + R.raw.tada_two));

        // The contentIntent is a PendingIntent, and its shadow returns the Intent it wraps.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(InitSplashActivity.class.getName(), tap.getComponent().getClassName());
        // Follows the tap intent from the splash through to home, where the body must be the
        // latest MaterialDialog's content.
        Screens.launchToHome(tap);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Tu ticket fue comprado.", dialog.getContentView().getText().toString());
    }

    @Test
    public void aChannelVibratesForAWhile() {
        NotificationUtil.createNotificationChannel(ctx, "ticket_vencido");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        long[] pattern = nm.getNotificationChannel("ticket_vencido").getVibrationPattern();
        // A vibration pattern starts with a delay, so index 1 is the first vibration length. A
        // positive value there means the channel actually vibrates.
        assertTrue(pattern.length > 1 && pattern[1] > 0);
    }

    @Test
    public void aNewTokenIsStored() {
        FirebaseService service = Robolectric.buildService(FirebaseService.class).create().get();
        // The token passed to onNewToken must be readable back from SessionStore.
        service.onNewToken("token-nuevo");
        assertEquals("token-nuevo", SessionStore.getTokenFCM(ctx));
    }
}
