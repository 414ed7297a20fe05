/*
 * Keeps the app's session and settings in one preferences store named by SS_KEY. Each value has a
 * public key constant and a static setter/getter pair, so callers pass only a Context and the
 * value. Plain values go through PrefsUtils and the flic button through MyPrefs. Objects such as
 * UserDataMP, MyFlicButton and the payment method list are written as Gson JSON strings and parsed
 * back on read, while the car location is packed into one "lat,lng" string. The class holds no
 * state beyond its constants and SS_KEY, and most setters return the boolean reported by the
 * preference helper.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mautibla.utils.PrefsUtils;
import com.mercadopago.model.PaymentMethod;

import java.util.List;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.model.MyFlicButton;
import uy.ixtera.multimedios.model.UserDataMP;

public class SessionStore {

    /**
     * Log tag used by setAuthState.
     */
    public static final String tag = "SessionStore";

    public static final String KEY_AUTH_STATE= "KEY_AUTH_STATE";
    /**
     * The state is stored as its enum ordinal, so reordering or inserting AuthActivity.AuthState
     * constants changes what already stored values mean; getAuthState reverses this mapping.
     */
    public static boolean setAuthState(Context ctx, AuthActivity.AuthState state) {
        Logger.v(tag, "Set Auth State = " + state.toString());
        return PrefsUtils.setInt(ctx, SS_KEY, KEY_AUTH_STATE, state.ordinal());
    }

    public static int getAuthStateInt(Context ctx) {
        return PrefsUtils.getInt(ctx, SS_KEY, KEY_AUTH_STATE);
    }

    public static AuthActivity.AuthState getAuthState(Context ctx) {
        int value = getAuthStateInt(ctx);
        // The stored int is used directly as the index into values(): for example, stored 2 maps
        // to the third declared constant, and a value outside 0..values().length-1 throws
        // ArrayIndexOutOfBoundsException.
        return AuthActivity.AuthState.values()[value];
    }

    /***
     * COUNTRY
     ***/
    public static final String COUNTRY = "country";
    public static boolean setCountry(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, COUNTRY, value);
    }
    public static String getCountry(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, COUNTRY);
    }

    /***
     * CITY
     ***/
    public static final String CITY = "city";
    public static boolean setCity(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, CITY, value);
    }
    public static String getCity(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, CITY);
    }

    /***
     * ZONE
     ***/
    public static final String ZONE = "zone";
    public static boolean setZone(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, ZONE, value);
    }
    public static String getZone(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, ZONE);
    }

    /***
     * IDZONE
     ***/
    public static final String IDZONE = "idZone";
    /**
     * The zone id is written under its own key, independently of the name saved by setZone, and
     * nothing here keeps the two in step.
     */
    public static boolean setIdZone(Context ctx, int value) {
        return PrefsUtils.setInt(ctx, SS_KEY, IDZONE, value);
    }
    public static int getIdZone(Context ctx) {
        return PrefsUtils.getInt(ctx, SS_KEY, IDZONE);
    }

    /***
     * BLOQUEADA
     ***/
    public static final String BLOQUEADA = "bloqueada";
    public static boolean setBloqueada(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, BLOQUEADA, value);
    }
    public static String getBloqueada(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, BLOQUEADA);
    }

    /***
     * FORZOSA
     ***/
    public static final String FORZOSA = "forzosa";
    public static boolean setForzosa(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, FORZOSA, value);
    }
    public static String getForzosa(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, FORZOSA);
    }

    /***
     * Url descarga
     ***/
    public static final String URL_UPDATE_APP = "urlDescarga";
    public static boolean setUrlDescarga(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, URL_UPDATE_APP, value);
    }
    public static String getUrlDescarga(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, URL_UPDATE_APP);
    }

    /***
     * Token FCM
     ***/
    public static final String TOKEN_FCM = "token_fcm";
    public static boolean setTokenFCM(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, TOKEN_FCM, value);
    }
    public static String getTokenFCM(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, TOKEN_FCM);
    }

    /***
     * Mensaje Update
     ***/
    public static final String MESSAGE_UPDATE_APP = "mensajeUpdate";
    public static boolean setMensajeUpdate(Context ctx, String value) {
        return PrefsUtils.setString(ctx, SS_KEY, MESSAGE_UPDATE_APP, value);
    }
    public static String getMensajeUpdate(Context ctx) {
        return PrefsUtils.getStringNoNull(ctx, SS_KEY, MESSAGE_UPDATE_APP);
    }

    /***
     * PIN STATE Set/Clear PIN IN APP
     ***/
    public static final String PIN_STATE = "pinState";
    public static boolean setPinState(Context ctx, boolean value) {
        return PrefsUtils.setBool(ctx, SS_KEY, PIN_STATE, value);
    }
    public static boolean getPinState(Context ctx) {
        return PrefsUtils.getBool(ctx, SS_KEY, PIN_STATE);
    }

    /***
     * Phone number being validated
     ***/
    public static final String KEY_VALIDATING_PHONE = "validatingPhone";
    /**
     * Stored under its own key, apart from the number saved by setPhone.
     */
    public static boolean setValidatingPhone(Context ctx, String validatingPhoneNum) {
        return PrefsUtils.setString(ctx, SS_KEY, KEY_VALIDATING_PHONE, validatingPhoneNum);
    }
    public static String getValidatingPhone(Context ctx) {
        return PrefsUtils.getString(ctx, SS_KEY, KEY_VALIDATING_PHONE);
    }

    /***
     * Device Sim Serial number
     ***/
    public static final String KEY_SIM_SERIAL = "simSerial";
    public static boolean setSimSerial(Context ctx, String serialNum) {
        return PrefsUtils.setString(ctx, SS_KEY, KEY_SIM_SERIAL, serialNum);
    }
    public static String getSimSerial(Context ctx) {
        return PrefsUtils.getString(ctx, SS_KEY, KEY_SIM_SERIAL);
    }

    /***
     * PHONE NUMBER
     ***/
    public static final String KEY_MY_NUMBER = "myPhoneNumber";

    /**
     * Set it on store
     * @param phone user phone number
     */
    public static boolean setPhone(Context ctx, String phone) {
        return PrefsUtils.setString(ctx, SS_KEY, KEY_MY_NUMBER, phone);
    }

    /**
     * Get it from store
     */
    public static String getPhone(Context ctx) {
        return PrefsUtils.getString(ctx, SS_KEY, KEY_MY_NUMBER);
    }

    /** NUMBER VALIDATION **/

    public static final String KEY_NUM_VALIDATED = "myPhoneValidated";

    /**
     * Reads the flag written by setPhoneValidated or setPhoneNotValidated.
     */
    public static boolean isPhoneValidated(Context ctx) {
        return PrefsUtils.getBool(ctx, SS_KEY, KEY_NUM_VALIDATED);
    }

    public static boolean setPhoneValidated(Context ctx, String phone) {
        // Only confirms the number already saved by setPhone. If nothing is stored, or the stored
        // string differs, nothing is written and false is returned. For example, stored
        // "099111222" with argument "099111222" writes true, while "99111222" returns false
        // because equals compares exact strings.
        String myPhone = SessionStore.getPhone(ctx);
        if (myPhone != null && myPhone.equals(phone))
            return PrefsUtils.setBool(ctx, SS_KEY, KEY_NUM_VALIDATED, true);
        return false;
    }

    /**
     * Clears the flag unconditionally, with no check against the stored phone.
     */
    public static boolean setPhoneNotValidated(Context ctx) {
        return PrefsUtils.setBool(ctx, SS_KEY, KEY_NUM_VALIDATED, false);
    }

    /**
     * PREFERENCES
     *
     * STORE user preferences
     ***/
    public final static String KEY_PREF_MINS_DEFAULT = "KEY_PREF_MINS_DEFAULT";
    /**
     * Value passed as the fallback when getDefaultMins reads KEY_PREF_MINS_DEFAULT.
     */
    private static final int DEFAULT_MINUTES = 30;
    public static boolean setDefaultMins(Context ctx, int defaultMins) {
        return PrefsUtils.setInt(ctx, SS_KEY, KEY_PREF_MINS_DEFAULT, defaultMins);
    }
    public static int getDefaultMins(Context ctx) {
        return PrefsUtils.getInt(ctx, SS_KEY, KEY_PREF_MINS_DEFAULT, DEFAULT_MINUTES);
    }

    /**
     * Price
     */
    public final static String KEY_PRICE = "KEY_PRICE";
    public static boolean setPrice(Context ctx, float price) {
        return PrefsUtils.setFloat(ctx, SS_KEY, KEY_PRICE, price);
    }

    public static float getPrice(Context ctx) {
        return PrefsUtils.getFloat(ctx, SS_KEY, KEY_PRICE);
    }

    /**
     * KEY_MY_CAR holds only a boolean flag; the coordinates themselves live under
     * KEY_CAR_LOCATION_LATLNG.
     */
    public static final String KEY_MY_CAR = "KEY_MY_CAR";
    public static final String KEY_CAR_LOCATION_LATLNG = "KEY_CAR_LOCATION_LATLNG";

    public static boolean setMyCarLocation(Context ctx, boolean b) {
        return PrefsUtils.setBool(ctx, SS_KEY, KEY_MY_CAR, b);
    }

    public static boolean getMyCarLocation(Context ctx) {
        return PrefsUtils.getBool(ctx, SS_KEY, KEY_MY_CAR);
    }

    /** store CAR LOCATION as "lat,lng" */
    public static boolean setCarLocationLatLng(Context ctx, LatLng latlng) {
        // String.valueOf gives text that Double.valueOf in getCarLocationLatLng parses back; for
        // LatLng(-34.9, -56.16) the stored string is "-34.9,-56.16".
        String latStr = String.valueOf(latlng.latitude);
        String lngStr = String.valueOf(latlng.longitude);
        String val = latStr+","+lngStr;
        return PrefsUtils.setString(ctx, SS_KEY, KEY_CAR_LOCATION_LATLNG, val);
    }

    /**
     * Stores val as given, so it must already be in the "lat,lng" form that getCarLocationLatLng
     * parses.
     */
    public static boolean setCarLocationLatLng(Context ctx, String val) {
        return PrefsUtils.setString(ctx, SS_KEY, KEY_CAR_LOCATION_LATLNG, val);
    }

    public static LatLng getCarLocationLatLng(Context ctx) {
        String val = PrefsUtils.getString(ctx, SS_KEY, KEY_CAR_LOCATION_LATLNG);
        if (val!= null) {
            // Everything before the first comma is the latitude. With no comma, indexOf returns -1
            // and substring(0, -1) throws StringIndexOutOfBoundsException; non-numeric text throws
            // NumberFormatException.
            Double lat = Double.valueOf(val.substring(0, val.indexOf(",")));
            // Everything after the first comma is the longitude, so "-34.9,-56.16" gives -56.16.
            String lngString = val.substring(val.indexOf(",") + 1, val.length());
            Double lng = Double.valueOf(lngString);
            return new LatLng(lat, lng);
        }
        // Null is returned only when no string was read.
        return null;
    }
    /**
     * Name of the preferences store shared by every key in this class, passed to PrefsUtils and
     * MyPrefs and used by getPrefs. It is a non-final static field, so reassigning it sends all
     * later reads and writes to another store.
     */
    public static String SS_KEY = "donde_estaciono";

    public static final String FIRST_RUN = "firstrun";
    public static boolean setFirstRun(Context ctx, boolean state) {
        return PrefsUtils.setBool(ctx, SS_KEY, FIRST_RUN, state);
    }
    public static boolean getFirstRun(Context ctx) {
        return PrefsUtils.getBool(ctx, SS_KEY, FIRST_RUN);
    }


    //option to save email mercadopago
    public static final String EMAIL_MERCADOPAGO = "email_mercadopago";
    /**
     * The whole UserDataMP object is written as JSON, not only an email string, and
     * getEmailMercadopago rebuilds it with Gson.
     */
    public static boolean setEmailMercadopago(Context ctx, UserDataMP value) {
        String mp = new Gson().toJson(value);
        return PrefsUtils.setString(ctx, SS_KEY, EMAIL_MERCADOPAGO, mp);
    }
    public static UserDataMP getEmailMercadopago(Context ctx) {
        return new Gson().fromJson(PrefsUtils.getString(ctx, SS_KEY, EMAIL_MERCADOPAGO),UserDataMP.class);
    }

    // clear data on calling this
    public static void clearSession(Context ctx) {
        // Opens the SS_KEY store through getPrefs and removes all of its entries in one editor.
        SharedPreferences store = getPrefs(ctx);
        SharedPreferences.Editor editor = store.edit();
        editor.clear();
        // commit applies the change synchronously before returning, unlike apply.
        editor.commit();
    }

    public static final String FLIC_BUTTON = "flicButton";
    /**
     * The flic button goes through MyPrefs rather than PrefsUtils, under the same SS_KEY store
     * name; removeFlicButton and getFlicButton use MyPrefs too.
     */
    public static boolean setFlicButton(Context ctx, MyFlicButton flicObject) {
        String fb = new Gson().toJson(flicObject);
        return MyPrefs.setString(ctx, SS_KEY, FLIC_BUTTON, fb);
    }
    public static boolean removeFlicButton(Context ctx) {
        return MyPrefs.removeString(ctx, SS_KEY, FLIC_BUTTON);
    }

    public static MyFlicButton getFlicButton(Context ctx) {
        Gson gson = new Gson();
        String fb = MyPrefs.getString(ctx, SS_KEY, FLIC_BUTTON);
        // A missing entry returns null before Gson parses anything.
        if (fb == null)
            return null;
        return gson.fromJson(fb,MyFlicButton.class);
    }

    public static final String KEY_TERMS = "key_terms";
    /**
     * Returns a boxed Boolean built from the primitive result of getBool.
     */
    public static Boolean getTermsAccepted(Context ctx) {
        return PrefsUtils.getBool(ctx, SS_KEY, KEY_TERMS);
    }
    public static boolean setTermsAccepted(Context ctx, Boolean value) {
        return PrefsUtils.setBool(ctx, SS_KEY, KEY_TERMS, value);
    }

    public static final String KEY_PAYMENT_METHODS = "PaymentMethods";
    public static List<PaymentMethod> getPaymentMethods(Context ctx) {
        // The TypeToken subclass carries the full List<PaymentMethod> type to Gson; with
        // List.class alone the element type would be lost and Gson would not build PaymentMethod
        // objects.
        return new Gson().fromJson(PrefsUtils.getString(ctx, SS_KEY, KEY_PAYMENT_METHODS), new TypeToken<List<PaymentMethod>>() {}.getType());
    }

    public static void setPaymentMethods(Context ctx, List<PaymentMethod> paymentMethods) {
        String pm = new Gson().toJson(paymentMethods);
        // Unlike most setters here, the helper's write result is not returned to the caller.
        PrefsUtils.setString(ctx, SS_KEY, KEY_PAYMENT_METHODS, pm);
    }

    public static boolean isPreferenceSet(Context ctx, String key) {
        // Checks only the presence of the key in the store opened by getPrefs, so a key stored as
        // false, zero or an empty string still counts as set.
        SharedPreferences prefs = getPrefs(ctx);
        return prefs.contains(key);
    }

    private static SharedPreferences getPrefs(Context ctx) {
        // MODE_PRIVATE limits the file to this app, and its name is SS_KEY, the same store name
        // passed to the helpers.
        return ctx.getSharedPreferences(SS_KEY, Context.MODE_PRIVATE);
    }
}
