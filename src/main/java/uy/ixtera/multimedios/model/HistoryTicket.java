package uy.ixtera.multimedios.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import uy.ixtera.multimedios.utils.Consts;

/**
 * Parking history entry mapped by Gson. ticketId, abonoId, year, month and tipoVehiculo have no
 * SerializedName, so their field names are the JSON keys.
 */
public class HistoryTicket implements Serializable {

    /**
     * Fixed value so serialized instances stay readable while the class shape stays compatible.
     */
    private static final long serialVersionUID = -5897190997578365694L;

    @SerializedName("nameCity")
    public String nameCity;

    @SerializedName("idZona")
    public int idZone;

    public String ticketId;

    @SerializedName("costo")
    public String cost;

    @SerializedName("matricula")
    public String plate;

    @SerializedName("plaza")
    public Plaza plaza;


    @SerializedName("fecha")
    private Date date;

    @SerializedName("inicio")
    private String start;

    @SerializedName("fin")
    private String end;

    private String abonoId;

    private int year;

    private int month;

    public int tipoVehiculo;

    public HistoryTicket() {
    }

    /**
     * Obtain the start date of the Parking in calendar format
     *
     * @return Calendar
     */
    public Calendar getStartDate() {
        // Takes the day from date and only hour and minute from start. If start does not parse,
        // the time of day from date is kept. date must be set.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        try {
            Date date = Consts.SDF_DATE_YEAR_MONTH_DAY_FULL.parse(start);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(date.getHours()));
            calendar.set(Calendar.MINUTE, Integer.valueOf(date.getMinutes()));
        } catch (ParseException pe) {
        }
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Obtain the end date of the Parking in calendar format
     *
     * @return Calendar
     */
    public Calendar getEndDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        try {
            Date date = Consts.SDF_DATE_YEAR_MONTH_DAY_FULL.parse(end);
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(date.getHours()));
            calendar.set(Calendar.MINUTE, Integer.valueOf(date.getMinutes()));
        } catch (ParseException pe) {
        }
        // Seconds are set to 59 so the whole end minute counts; for example, an end of 10:30 gives
        // 10:30:59.
        calendar.set(Calendar.SECOND, 59);
        return calendar;
    }

    /**
     * Get the Date for the TicketParking
     *
     * @return date value
     */
    public Date getDate() {
        return date;
    }

    /**
     * Set the Date for TicketParking
     *
     * @param date date to be set
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Get start aspiringly hours of the parking
     *
     * @return String
     */
    public String getStart() {
        return start;
    }

    /**
     * Set the start aspiringly hour for the ticket parking
     *
     * @param start start aspiringly hour
     */
    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Get the End aspiringly hours of the parking
     *
     * @return String of hours
     */
    public String getEnd() {
        return end;
    }

    /**
     * Set aspiringly value of the end parking hours
     *
     * @param end hour to be set
     */
    public void setEnd(String end) {
        this.end = end;
    }

    /**
     * Obtain the status of the ticket Parking
     * 0 is the ticket is still alive and valid
     * -1 is the current time is before the start of the ticket
     * 1 is the current time is after the end of the ticket
     * Without ticket id, 0 is still valid and -1 is expired
     *
     * @return The current status of the parking
     */
    public int getStatusInt() {
        Calendar now = Calendar.getInstance();
        if (ticketId != null) {
            Calendar start = getStartDate();
            Calendar end = getEndDate();
            // Both bounds are exclusive: the ticket counts as valid only strictly after start and
            // strictly before end.
            if (now.after(start) && now.before(end)) {
                return 0;
            } else if (now.before(start)) {
                return -1;
            } else {
                return 1;
            }
        } else {
            // The stored year has four digits and the month is 1-based; both are compared with
            // today's, so this month's and later subscriptions are still valid.
            if (getYear() == now.get(Calendar.YEAR)) {
                if (getMonth() >= now.get(Calendar.MONTH) + 1) {
                    return 0;
                } else {
                    return -1;
                }
            } else if (getYear() > now.get(Calendar.YEAR)) {
                return 0;
            } else {
                return -1;
            }
        }
    }


    public String getNameCity() {
        return nameCity;
    }

    public void setNameCity(String nameCity) {
        this.nameCity = nameCity;
    }

    public int getIdZone() {
        return idZone;
    }

    public void setIdZone(int idZone) {
        this.idZone = idZone;
    }

    public String getTicketId() {
        return ticketId;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public String getCost() {
        return cost;
    }

    public void setCost(String cost) {
        this.cost = cost;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public Plaza getPlaza() {
        return plaza;
    }

    public void setPlaza(Plaza plaza) {
        this.plaza = plaza;
    }

    public String getAbonoId() {
        return abonoId;
    }

    public void setAbonoId(String abonoId) {
        this.abonoId = abonoId;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(int tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }
}
