package uy.ixtera.multimedios.services.actions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import uy.ixtera.multimedios.model.Ticket;

/**
 * State of a purchase: transactionStatus is OK, ERROR (with mensajeError) or still pending. An OK
 * answer carries the ticket; callers that already hold the data build one with the constructor.
 */
public class CheckTicketResult extends BaseResult {

    public String transactionStatus;
    public String mensajeError;
    private String matricula;
    private String costo;
    private String idTicket;
    /**
     * Start and end as the server sends them, HH:mm.
     */
    private String inicio;
    private String fin;
    private transient Date inicioDate;
    private transient Date finDate;

    public CheckTicketResult() {
    }

    public CheckTicketResult(String matricula, Date inicio, Date fin, String costo, String idTicket) {
        this.matricula = matricula;
        this.inicioDate = inicio;
        this.finDate = fin;
        this.costo = costo;
        this.idTicket = idTicket;
    }

    /**
     * A time of day alone (an HH:mm value, which parses onto 1 January 1970) is moved to today; an
     * end that then falls before the start is moved to the next day. Full dates are kept.
     */
    public Ticket getTicket() {
        Date start = inicioDate != null ? inicioDate : parseHourMin(inicio);
        Date end = finDate != null ? finDate : parseHourMin(fin != null ? fin : inicio);
        start = toToday(start);
        Date movedEnd = toToday(end);
        if (movedEnd != end && movedEnd.before(start)) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(movedEnd);
            cal.add(Calendar.DAY_OF_YEAR, 1);
            movedEnd = cal.getTime();
        }

        Ticket ticket = new Ticket();
        ticket.plate = matricula;
        ticket.costo = costo;
        ticket.ticketId = idTicket;
        ticket.start = start;
        ticket.end = movedEnd;
        return ticket;
    }

    /**
     * Bad or missing text gives the current time, as Utils.convertStringToDateHHmm does.
     */
    private static Date parseHourMin(String text) {
        if (text == null) {
            return new Date();
        }
        try {
            return new SimpleDateFormat("HH:mm").parse(text.trim());
        } catch (ParseException e) {
            return new Date();
        }
    }

    private static Date toToday(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (cal.get(Calendar.YEAR) != 1970 || cal.get(Calendar.DAY_OF_YEAR) != 1) {
            return date;
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }
}
