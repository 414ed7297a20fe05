/*
 * A single test delivers the ticket end alarm straight to AlarmTicketsReceiver, for a ticket
 * stored through TicketDao with alarmEndId 9. The receiver must mark the ticket as not updated.
 * Once the main looper runs, the home screen must clear that mark, and an expired-ticket
 * notification must be posted on channel ticket_vencido naming the ticket's plate.
 */
package uy.ixtera.multimedios;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;

import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.model.Ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;

@RunWith(RobolectricTestRunner.class)
public class TicketAlarmsTest {

    @Test
    public void theEndAlarmMarksTheTicketForHomeAndNotifiesTheExpiredTicket() throws Exception {
        HomeSetup.zone(2);
        Ticket t = new Ticket();
        t.ticketId = "601";
        t.plate = HomeSetup.plate;
        // The ticket ends one minute from now and started 30 minutes before its end.
        t.end = new Date(System.currentTimeMillis() + 60000);
        t.start = new Date(t.end.getTime() - 30 * 60000);
        t.alarmEndId = 9;
        TicketDao.setTicket(ctx(), t);
        // The home screen is built before the alarm so that it is there to take the broadcast the
        // receiver sends.
        HomeSetup.home();

        // what the end alarm set by BuyProcessFragment delivers
        Intent alarm = new Intent(ctx(), AlarmTicketsReceiver.class).setAction("uy.ixtera.multimedios.ALAR_TICKET")
                .putExtra("alarmId", 9).putExtra("ticketId", "601");
        // onReceive is called directly with the alarm id and ticket id matching the stored ticket,
        // instead of going through AlarmManager.
        new AlarmTicketsReceiver().onReceive(ctx(), alarm);
        assertTrue(TicketDao.getTicket(ctx(), "601").isNotUpdated());
        ShadowLooper.idleMainLooper();
        // HomeFragment got BUY_TICKET_DAY_UPDATE, took the mark up and redrew today's tickets
        assertFalse(TicketDao.getTicket(ctx(), "601").isNotUpdated());

        NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, assuming the alarm's notification is the only one.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ticket_vencido", n.getChannelId());
        assertEquals("Ticket vencido", shadowOf(n).getContentTitle().toString());
        assertEquals("Venció el ticket de la matrícula " + HomeSetup.plate, shadowOf(n).getContentText().toString());
    }
}
