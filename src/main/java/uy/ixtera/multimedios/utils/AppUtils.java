package uy.ixtera.multimedios.utils;

import android.content.Context;

public class AppUtils {

    public static final String FLAVOR_DONDE_ESTACIONO = "dondeEstaciono";
    public static final String FLAVOR_CNT_PARKING = "cntParking";

    public static boolean isDondeEstacionoFlavor() {
        return FLAVOR_DONDE_ESTACIONO.equals(BuildConfig.FLAVOR);
    }

    public static boolean isCntParkingFlavor() {
        return FLAVOR_CNT_PARKING.equals(BuildConfig.FLAVOR);
    }

    /**
     * The version check stores a download URL only while an update (forced or optional) is
     * pending.
     */
    public static boolean isUpdateNeeded(Context ctx) {
        return !SessionStore.getUrlDescarga(ctx).isEmpty();
    }

    /**
     * Local form of a Uruguayan mobile number, "09XXXXXXX", the form ServerConfig reads the
     * carrier from: blanks and dashes dropped, the country code 598 replaced by the leading 0.
     */
    public static String fixPhoneNumber(String phone) {
        String number = phone.replaceAll("[\\s\\-()]", "");
        if (number.startsWith("+")) {
            number = number.substring(1);
        }
        if (number.startsWith("00598")) {
            number = number.substring(2);
        }
        if (number.startsWith("598")) {
            number = "0" + number.substring(3);
        }
        if (number.startsWith("9") && number.length() == 8) {
            number = "0" + number;
        }
        return number;
    }
}
