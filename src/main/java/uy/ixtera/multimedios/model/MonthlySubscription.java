package uy.ixtera.multimedios.model;

/**
 * A bought monthly subscription (abono), kept by MonthlySubscriptionDao as Gson JSON.
 */
public class MonthlySubscription {

    private String abonoId;
    private int year;
    /** 1 to 12. */
    private int month;

    public MonthlySubscription(String abonoId, int year, int month) {
        this.abonoId = abonoId;
        this.year = year;
        this.month = month;
    }

    public String getAbonoId() {
        return abonoId;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }
}
