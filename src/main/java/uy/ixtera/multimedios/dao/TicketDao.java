/*
 * Keeps tickets as one JSON array in SharedPreferences, read whole by getTickets and written whole
 * by setTickets. setTicket appends a ticket unless a matching one is already stored.
 * cleanOldTickets rewrites the list, keeping only tickets whose end falls on the current day. Both
 * compare Date values at a coarser precision by formatting them with a formatter from Consts and
 * parsing the text back.
 */
package uy.ixtera.multimedios.dao;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.enums.TicketTypeEnum;
import uy.ixtera.multimedios.utils.Consts;

public class TicketDao {

    /**
     * Preferences file name; it has the same value as MonthlySubscriptionDao's, and tickets are
     * kept under their own key.
     */
    public static String SS_KEY = "t2parking_db";
    public static final String TICKETS_DAY = "tickets_day";

    /**
     * Returns the first stored ticket whose id equals ticketId, or null.
     */
    @Nullable
    public static Ticket getTicket(Context ctx, String ticketId) {
        List<Ticket> tickets = getTickets(ctx, TicketDao.SS_KEY, TicketDao.TICKETS_DAY);
        for (Ticket t : tickets) {
            if (t.ticketId.equals(ticketId)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Skips the write when a stored ticket has the same id. For non-AIRPORT tickets an id match is
     * enough, while AIRPORT tickets must also end at the same time at SDF_HOUR_OF_DAY_MIN
     * precision. An AIRPORT ticket with a different end is appended as a further entry with the
     * same id, and getTicket then still returns the earlier one. Existing entries are never
     * updated.
     */
    public static boolean setTicket(Context context, Ticket ticket) throws ParseException {
        List<Ticket> ticketList = getTickets(context, SS_KEY, TICKETS_DAY);
        for (Ticket t : ticketList) {
            if (t.getTicketId().equals(ticket.getTicketId())) {
                if (ticket.getTicketType() == TicketTypeEnum.AIRPORT) {
                    // Formatting and parsing back drops any detail the pattern does not hold, so
                    // two ends that differ only below that precision compare equal.
                    Date timeTicket = Consts.SDF_HOUR_OF_DAY_MIN.parse(Consts.SDF_HOUR_OF_DAY_MIN.format(ticket.end));
                    Date timeSaved = Consts.SDF_HOUR_OF_DAY_MIN.parse((Consts.SDF_HOUR_OF_DAY_MIN.format(t.end)));
                    if (timeTicket.equals(timeSaved)) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        ticketList.add(ticket);
        TicketDao.setTickets(context, ticketList);
        return true;
    }

    public static List<Ticket> getAllTickets(Context ctx) {
        return getTickets(ctx, TicketDao.SS_KEY, TicketDao.TICKETS_DAY);
    }

    public static boolean setTickets(Context context, List<Ticket> tickets) {
        SharedPreferences prefs = context.getSharedPreferences(SS_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(TICKETS_DAY, new Gson().toJson(tickets));
        return editor.commit();
    }

    public static List<Ticket> getTickets(Context context, String prefsKey, String ticketsKey) {
        SharedPreferences prefs = context.getSharedPreferences(prefsKey, 0);
        List<Ticket> tickets = new Gson()
                .fromJson(prefs.getString(ticketsKey, ""), new TypeToken<List<Ticket>>() {
                }.getType());
        if (tickets == null || tickets.isEmpty()) {
            tickets = new ArrayList<>();
        }
        return tickets;
    }

    /**
     * Keeps only tickets whose end date equals today at SDF_DATE_YEAR_MONTH_DAY precision, so
     * tickets ending on later days are dropped too. Example: run during a day, a ticket that ended
     * at 23:50 the night before is removed, and one ending at 00:10 that day is kept.
     */
    public static boolean cleanOldTickets(Context ctx) throws ParseException {
        List<Ticket> ticketList = getTickets(ctx, SS_KEY, TICKETS_DAY);
        Calendar today = Calendar.getInstance();
        Date currentDate = Consts.SDF_DATE_YEAR_MONTH_DAY.parse(Consts.SDF_DATE_YEAR_MONTH_DAY.format(today.getTime()));
        List<Ticket> auxTicket = new ArrayList<>();
        for(Ticket t: ticketList){
            Date endDate = Consts.SDF_DATE_YEAR_MONTH_DAY.parse(Consts.SDF_DATE_YEAR_MONTH_DAY.format(t.end));
            if(endDate.equals(currentDate)) {
               auxTicket.add(t);
            }
        }
        // cleanTickets removes the key with apply, then setTickets writes the filtered list with
        // commit; the method returns that commit result.
        TicketDao.cleanTickets(ctx);
        return TicketDao.setTickets(ctx, auxTicket);
    }

    public static boolean cleanTickets(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SS_KEY, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TicketDao.TICKETS_DAY);
        editor.apply();
        return true;
    }
}
