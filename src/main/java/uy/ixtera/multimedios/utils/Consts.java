/*
 * Holds app-wide constants and process-wide mutable state. The constants cover the daily sale
 * window and purchase step sizes, date patterns each paired with a shared SimpleDateFormat, and
 * nested groups of request codes, a result code, broadcast action strings and extra keys. The
 * non-final static fields hold the current phone, card, payment method, billing data and activity
 * references, and any code in the process can read or assign them. None of these fields is
 * synchronized, so a reader gets whatever value was last assigned, or the initial value if nothing
 * was assigned yet.
 */
package uy.ixtera.multimedios.utils;

import android.app.Activity;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.mercadopago.model.Card;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.model.PaymentMethodRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.fragments.BuyFragment;
import uy.ixtera.multimedios.model.BillingBlock;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.Phone;

public class Consts {

    public static final int START_HOUR = BuildConfig.START_HOUR;
    /**
     * Multiplying by zero makes this 0 whatever START_HOUR is, so the window always opens on the
     * hour.
     */
    public static final int START_MIN = Consts.START_HOUR * 0;

    public static final int END_HOUR = BuildConfig.END_HOUR;
    /**
     * Also always 0, so the window closes exactly at END_HOUR.
     */
    public static final int END_MIN = Consts.END_HOUR * 0;

    public static final int BUY_STEP_MINS = 30;
    /**
     * Because 2 * BUY_STEP_MINS is 60 only while the step is 30, this gives the window length in
     * minutes. For example, with START_HOUR 8 and END_HOUR 20 it is 12 * 2 * 30 = 720. Changing
     * BUY_STEP_MINS also changes this maximum.
     */
    public static final int BUY_MAX_MINS = (Consts.END_HOUR - Consts.START_HOUR) * 2 * Consts.BUY_STEP_MINS;

    public static final int BUY_MIN_MINS = 30;
    /**
     * The Ubatuba minimum and step are both 60, while the general minimum and step are 30.
     */
    public static final int BUY_MIN_MINS_UBATUBA = 60;
    public static final int BUY_STEP_MINS_UBATUBA = 60;

    public static final String SMS_GW_NUMBER_ANTEL = "99934";

    /**
     * Equals the value of Android's Activity.RESULT_OK, which is -1.
     */
    public static final int RESULT_OK = -1;

    // Compares only the time of day (milliseconds within a day) of both calendars
    public static final int compareTimes(Calendar first, Calendar second) {
        // Each remainder is below 86,400,000, so the casts and the difference fit in an int. Days
        // are split at midnight in each calendar's own time zone.
        return (int) ((first.getTimeInMillis() + first.getTimeZone().getOffset(first.getTimeInMillis())) % 86400000L)
                - (int) ((second.getTimeInMillis() + second.getTimeZone().getOffset(second.getTimeInMillis())) % 86400000L);
    }

    public static final String DATE_FORMAT_HOUR_OF_DAY_MIN = "HH:mm";
    /**
     * Each SimpleDateFormat holds mutable parse and format state, and these instances are shared
     * statics, so use each one from a single thread at a time. Formats built without a Locale take
     * the device default locale when the class loads.
     */
    public static final SimpleDateFormat SDF_HOUR_OF_DAY_MIN = new SimpleDateFormat(Consts.DATE_FORMAT_HOUR_OF_DAY_MIN);

    public static final String DATE_FORMAT_TICKETS_DAY = "dd/MM/yyyy";
    public static final SimpleDateFormat SDF_TICKETS_DAY = new SimpleDateFormat(Consts.DATE_FORMAT_TICKETS_DAY);

    /**
     * HH is the 0–23 hour, like the other patterns in this class.
     */
    public static final String DATE_FORMAT_TICKETS_COMPLETE = "dd/MM/yyyy HH:mm:ss";
    public static final SimpleDateFormat SDF_TICKETS_COMPLETE = new SimpleDateFormat(Consts.DATE_FORMAT_TICKETS_COMPLETE);

    public static final String DATE_FORMAT_DATE_HH_MM = "dd/MM/yyyy HH:mm";
    public static final SimpleDateFormat SDF_DATE_HH_MM = new SimpleDateFormat(Consts.DATE_FORMAT_DATE_HH_MM);

    public static final String DATE_FORMAT_DAY = "dd";
    public static final SimpleDateFormat SDF_DAY = new SimpleDateFormat(Consts.DATE_FORMAT_DAY);

    public static final String DATE_FORMAT_MONTH = "MMM";
    /**
     * Locale "ES" gives Spanish month names whatever the device locale is. MMM gives the
     * abbreviated month name and MMMM, below, gives the full name.
     */
    public static final SimpleDateFormat SDF_MONTH = new SimpleDateFormat(Consts.DATE_FORMAT_MONTH, new Locale("ES"));

    public static final String DATE_FORMAT_MONTH_FULL = "MMMM";
    public static final SimpleDateFormat SDF_MONTH_FULL = new SimpleDateFormat(Consts.DATE_FORMAT_MONTH_FULL, new Locale("ES"));

    public static final String DATE_FORMAT_YEAR_FULL = "yyyy";
    public static final SimpleDateFormat SDF_YEAR_FULL = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_FULL, new Locale("ES"));

    public static final String DATE_FORMAT_YEAR_MONTH_DAY = "yyyy-MM-dd";
    public static final SimpleDateFormat SDF_DATE_YEAR_MONTH_DAY = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_MONTH_DAY);

    public static final String DATE_FORMAT_YEAR_MONTH_DAY_HOUR_MIN = "yyyy-MM-dd HH:mm";
    public static final SimpleDateFormat SDF_DATE_YEAR_MONTH_DAY_HOUR_MIN = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_MONTH_DAY_HOUR_MIN);

    public static final String DATE_FORMAT_YEAR_MONTH_DAY_FULL = "yyyy-MM-dd HH:mm:ss";
    public static final SimpleDateFormat SDF_DATE_YEAR_MONTH_DAY_FULL = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_MONTH_DAY_FULL);

    public static final String DATE_FORMAT_YEAR_SHORT_MONTH_DAY_FULL = "dd/MM/yy HH:mm";
    /**
     * The pattern puts the day first and uses a two-digit year (yy), unlike the ISO-style
     * yyyy-MM-dd patterns above.
     */
    public static final SimpleDateFormat SDF_DATE_YEAR_SHORT_MONTH_DAY_FULL = new SimpleDateFormat(Consts.DATE_FORMAT_YEAR_SHORT_MONTH_DAY_FULL);

    /**
     * 'T' is a literal, HH the 0–23 hour, SSS is milliseconds and Z is a numeric zone offset such
     * as -0300.
     */
    public static final String AIRPORT_DATE_FORMAT_YEAR_MONTH_DAY_FULL = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
    public static final SimpleDateFormat SDF_AIRPORT_DATE_YEAR_SHORT_MONTH_DAY_FULL = new SimpleDateFormat(Consts.AIRPORT_DATE_FORMAT_YEAR_MONTH_DAY_FULL);

    /**
     * Static references to UI objects start as null and keep the last instance assigned to them,
     * so readers must handle null.
     */
    public static BuyFragment buyfragmentactivity;

    public static HomeActivity homeactivity;

    public static LatLng find_my_car_location;

    public static CardMP cardMPToEdit = null;

    public static Phone phoneToEdit = null;

    public static Phone mercadopago_payment;
    public static String id_payment = null;
    public static boolean isCardValidated = false;
    public static String cardTokenValidation = "";

    public static String notificationPush = null;

    public static CardMP cardMP = null;

    public static Activity newPhoneActivity = null;
    /**
     * A boxed Boolean can be assigned null, and unboxing a null one in a condition throws
     * NullPointerException. These fields start as false.
     */
    public static Boolean newCardMP = false;

    public static Boolean hideMPSection = false;


    public static Activity phonesActivity = null;

    public static Activity paymentMethodActivity = null;

    public static TextView mCustomerMethodsText;

    /**
     * Starts as an empty mutable list, not null, so callers can iterate or add to it without a
     * null check.
     */
    public static List<Card> mCards = new ArrayList<Card>();

    public static Boolean isMPActive = false;

    public static PaymentMethod mSelectedPaymentMethod;
    public static PaymentMethodRow mSelectedPaymentMethodRow;
    /**
     * The double-brace initializer creates an anonymous ArrayList subclass and adds three type
     * strings. final fixes only the reference, so add or remove still change the shared list.
     */
    public static final List<String> mSupportedPaymentTypes = new ArrayList<String>() {
        {
            add("credit_card");
            add("debit_card");
            add("prepaid_card");
        }
    };

    public static CardToken mCardToken;
    public static PaymentMethod mTempPaymentMethod;

    public static List<PaymentMethod> paymentMethods = new ArrayList<PaymentMethod>();

    /**
     * Starts as a fresh BillingBlock rather than null.
     */
    public static BillingBlock billingBlock = new BillingBlock();

    public static String country = "";


    /**
     * The codes run from 101 to 111 with no repeats. Keep new codes distinct so that each returned
     * code identifies one request.
     */
    public static final class Requests {
        public static final int MATRICULAS = 101;
        public static final int BUY_TICKET = 102;
        public static final int CONFIG = 103;
        public static final int PHONES = 104;

        public static final int NEW_PHONES = 105;
        public static final int AIRPORT = 106;
        public static final int AIRPORT_MVD = 107;

        public static final int AIRPORT_LGN = 108;

        public static final int AIRPORT_LGN_PURCHASE = 109;

        public static final int AIRPORT_LGN_SUMMARY = 110;

        public static final int MONTHLY_SUBSCRIPTION = 111;
    }

    public static final class Results {
        /**
         * Its value is distinct from RESULT_OK (-1).
         */
        public static final int RESULT_FINISH = 2004;
    }

    /**
     * Senders and receivers must use these exact strings. BUY_TICKET_CHECK has a different prefix
     * from the other actions.
     */
    public static final class IntentAction {
        public static final String SIM_STATUS_CHANGE = "tpc.mobile.t2parking.buscapark.SIM_STATUS_CHANGE";
        public static final String AUTH_VERIFICATION_CODE = "tpc.mobile.t2parking.buscapark.AUTH_VERIFY_CODE";
        public static final String LOCATION_FINDED = "tpc.mobile.t2parking.buscapark.LOCATION_FINDED";
        public static final String BUY_TICKET_DAY_UPDATE = "tpc.mobile.t2parking.buscapark.BUY_TICKET_DAY_UPDATE";
        public static final String BUY_TICKET_CHECK = "uy.ixtera.multimedios.BUY_TICKET_CHECK";
        public static final String CLEAR_TICKETS_DAY = "tpc.mobile.t2parking.buscapark.CLEAR_TICKETS_DAY";
    }

    /**
     * Each key string equals its own field name.
     */
    public static final class Extras {
        public static final String location = "location";
        public static final String code = "code";
    }
}
