package uy.ixtera.multimedios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;

import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.utils.Logger;

/**
 * Handles a ticket alarm by marking the stored ticket as not updated and sending a local broadcast
 * with its id; at the ticket's end alarm it also has the expired-ticket notification posted.
 */
public class AlarmTicketsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String idTicket = intent.getStringExtra("ticketId");
        // The value is -1 when the extra is absent, and it is used only for logging.
        int alarmId = intent.getIntExtra("alarmId", -1);
        Logger.v(TAG, "onReceive Alarm ticket "+idTicket+"alarmId"+alarmId);
        Intent updatingServiceIntent = new Intent();
        updatingServiceIntent.setAction("tpc.mobile.t2parking.buscapark.BUY_TICKET_DAY_UPDATE");
        updatingServiceIntent.putExtra("ticketId", idTicket);
        // If no stored ticket is found, nothing is saved but the broadcast is still sent.
        // setTicket keeps a stored id as it is, so the list is written back with the mark.
        List<Ticket> tickets = TicketDao.getAllTickets(context);
        Ticket ticket = TicketDao.getTicket(context,idTicket);
        for (Ticket t : tickets) {
            if (t.ticketId.equals(idTicket)) {
                t.setNotUpdated(true);
            }
        }
        TicketDao.setTickets(context, tickets);
        // At its end alarm the ticket has expired: that is the notification's alarm.
        if (ticket != null && ticket.alarmEndId != null && ticket.alarmEndId == alarmId) {
            Intent expired = new Intent(context, NotificationTicketAlarmReceiver.class);
            expired.putExtra("ticketId", idTicket);
            expired.putExtra("alarmId", alarmId);
            expired.putExtra("android_channel_id", "ticket_vencido");
            expired.putExtra("title", context.getString(R.string.m_ticket_expired_title));
            expired.putExtra("msg", String.format(context.getString(R.string.m_ticket_expired_msg), ticket.getPlate()));
            context.sendBroadcast(expired);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatingServiceIntent);

    }
    private static final String TAG = "AlarmTicketsReceiver";
}
