/*
 * Holds a parking ticket: zone, cost, plate and start and end times, persisted through Rush and
 * filled from JSON keys such as inicio, fin and matricula. Time helpers turn start and end into
 * Calendar values in the default time zone, and getStatusInt compares them with the current time
 * to tell pending, running and ended tickets apart. Static helpers load tickets through TicketDao,
 * sort them by latest start first and keep those starting today.
 */
package uy.ixtera.multimedios.model;

import android.content.Context;

import co.uk.rushorm.core.RushObject;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.model.enums.TicketTypeEnum;

public class Ticket extends RushObject implements Serializable {

    private static final long serialVersionUID = -5897190997578365694L;

    public TicketTypeEnum ticketType;
    @SerializedName("departamento")
    public String departamento;
    @SerializedName("idZona")
    public int idZona;
    @SerializedName("costo")
    public String costo;
    public String tipoVehiculo;
    public String ticketId;
    @SerializedName("inicio")
    public Date start;
    @SerializedName("fin")
    public Date end;
    @SerializedName("matricula")
    public String plate;
    public Integer alarmStartId;
    public Integer alarmEndId;
    /**
     * Starts false and is changed only through setNotUpdated.
     */
    private boolean notUpdated = false;
    public String plazaLbl;
    public String plazaId ;

    @Override
    public String toString() {
        return "Ticket{" +
                "ticketId='" + ticketId + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", plate='" + plate + '\'' +
                ", costo='" + costo + '\'' +
                '}';
    }

    /**
     * Hour 0 to 23 of start in the default time zone; start must not be null.
     */
    public int getStrartHour(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        return calendar.get(Calendar.HOUR_OF_DAY);

    }

    public int getStrartMin(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        return calendar.get(Calendar.MINUTE);

    }
    public int getEndHour(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        return calendar.get(Calendar.HOUR_OF_DAY);

    }

    public int getEndtMin(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(end);
        return calendar.get(Calendar.MINUTE);

    }


    /**
     * Seconds are zeroed so the ticket counts as started from the top of its start minute;
     * milliseconds are left as they were.
     */
    public Calendar getStartDate(){
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(start);
        calStart.set(Calendar.SECOND, 0);
        return calStart;
    }

    /**
     * Seconds are set to 59 so the whole last minute still counts as running; an end of 10:30:00
     * becomes 10:30:59.
     */
    public Calendar getEndDate(){
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(end);
        calEnd.set(Calendar.SECOND, 59);
        return calEnd;
    }

    // 0 while the ticket is running, -1 before it starts, 1 once it has ended
    public int getStatusInt(){

        Calendar calendar = Calendar.getInstance();
        Calendar calStart = getStartDate();
        Calendar calEnd = getEndDate();
        // Both comparisons are strict; with start 10:00 and end 10:30, a current time of 10:15
        // gives 0, 09:55 gives -1 and 10:31 gives 1.
        if(calendar.after(calStart) && calendar.before(calEnd) ){
            return 0;
        }else if(calendar.before(calStart)){
            return -1;
        }else{
            return 1;
        }
    }

    public static List<Ticket> getAll(Context ctx){
        List<Ticket> tickets = TicketDao.getAllTickets(ctx);
        // Sorts the list from TicketDao in place; Collections.sort is stable, so tickets with
        // equal starts keep their DAO order.
        Collections.sort(tickets, new Comparator<Ticket>() {
            @Override
            public int compare(Ticket lhs, Ticket rhs) {
                // Returning 1 when lhs starts earlier puts it after rhs, so the newest start comes
                // first.
                if(lhs.getStartDate().before(rhs.getStartDate())) return 1;
                if(lhs.getStartDate().after(rhs.getStartDate())) return -1;
                return 0;
            }
        });
        return tickets;
    }

    public static List<Ticket> getTodayTickets(Context ctx){

        List<Ticket> all = getAll(ctx);
        List<Ticket> todayTickets = new ArrayList<>();
        for (Ticket t:all){
            // A ticket with a null start makes isToday throw IllegalArgumentException, which
            // aborts the whole call.
            if(t.isToday()) todayTickets.add(t);
        }

        return todayTickets;
    }

    public static Ticket getBy(Context ctx, String id){

        // Passes on the DAO result, null when it finds nothing for the id.
        Ticket t = TicketDao.getTicket(ctx, id);
        if(t==null) return null;

        return t;

    }

    /**
     * Compares by calendar day in the default time zone, not by a 24-hour window; a ticket that
     * started at 23:50 yesterday is not today.
     */
    public boolean isToday(){
        return isSameDay(start, java.util.Calendar.getInstance().getTime());
    }

    public static boolean isSameDay(java.util.Date date1, java.util.Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        final java.util.Calendar cal1 = java.util.Calendar.getInstance();
        cal1.setTime(date1);
        final java.util.Calendar cal2 = java.util.Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    /**
     * Era, year and day of year must all match; 31 December and 1 January differ by year even when
     * ten minutes apart.
     */
    public static boolean isSameDay(java.util.Calendar cal1, java.util.Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(java.util.Calendar.ERA) == cal2.get(java.util.Calendar.ERA) &&
                cal1.get(java.util.Calendar.YEAR) == cal2.get(java.util.Calendar.YEAR) &&
                cal1.get(java.util.Calendar.DAY_OF_YEAR) == cal2.get(java.util.Calendar.DAY_OF_YEAR));
    }

    public void setNotUpdated(boolean notUpdated) {
        this.notUpdated = notUpdated;
    }

    public boolean isNotUpdated() {
        return notUpdated;
    }

    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public int getIdZona() {
        return idZona;
    }

    public void setIdZona(int idZona) {
        this.idZona = idZona;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    public String getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(String tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public TicketTypeEnum getTicketType() {
        return ticketType;
    }

    public void setTicketType(TicketTypeEnum ticketType) {
        this.ticketType = ticketType;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }
}
