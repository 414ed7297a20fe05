package uy.ixtera.multimedios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.ParseException;

import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.utils.Logger;

/**
 * Handles a ticket alarm by marking the stored ticket as not updated and sending a local broadcast
 * with its id.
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
        // If no stored ticket is found, or saving throws ParseException, the save is skipped but
        // the broadcast is still sent.
        Ticket ticket = TicketDao.getTicket(context,idTicket);
        if(ticket!=null){
            ticket.setNotUpdated(true);
            try {
                TicketDao.setTicket(context,ticket);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(updatingServiceIntent);

    }
    private static final String TAG = "AlarmTicketsReceiver";
}
