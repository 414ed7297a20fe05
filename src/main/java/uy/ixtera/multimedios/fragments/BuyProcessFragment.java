/*
 * Runs one purchase screen: it charges the user for a parking, taxi or Laguna ticket through a
 * chain of asynchronous network calls, then shows the result. nextStep picks the chain from the
 * stored Phone record. Carrier billing calls solicitarEstacionamiento and polls
 * consultarEstacionamiento every 4 s until the server answers OK or ERROR. Card billing checks
 * that card payment is enabled, tokenizes the stored card with Mercado Pago, charges it, and then
 * registers a taxi payment, confirms a Laguna payment, or checks server time and runs the parking
 * request and poll. The charge id is kept in Consts.id_payment, and the failure branches after a
 * successful charge call refundMercadoPagoPayment, which reads that id. Success ends in
 * buySuccess, and the Next button hands mTicket to the listener.
 */
package uy.ixtera.multimedios.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BooleanRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mautibla.utils.ToastUtils;
import com.mercadopago.util.ApiUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

import uy.ixtera.multimedios.AlarmTicketsReceiver;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.kotlin.model.PaymentConfirmation;
import uy.ixtera.multimedios.kotlin.model.PaymentConfirmationResponse;
import uy.ixtera.multimedios.kotlin.model.TaxiPayment;
import uy.ixtera.multimedios.kotlin.model.TaxiPaymentResponse;
import uy.ixtera.multimedios.kotlin.service.RetrofitClientT2Taxi;
import uy.ixtera.multimedios.kotlin.service.RetrofitClientT2iParking;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.services.LocationService.SocketLocationService1;
import uy.ixtera.multimedios.services.actions.CheckTicketResult;
import uy.ixtera.multimedios.utils.AlarmCount;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Telco;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

public class BuyProcessFragment extends ToolbarFragment implements View.OnClickListener {

    private static final String TAG = "BuyProcessFragment";
    private static Boolean resultLog = false;
    /**
     * Price charged and shown; the taxi factory parses it from a string, and buySuccess forces it
     * to 0 for a free-day ticket.
     */
    private float mCost;
    /**
     * Requested duration in minutes; Laguna purchases round it up to whole hours for the
     * description and the display, and a free-day ticket overwrites it with 180.
     */
    private int mMins;
    /**
     * Chosen start time, set only by the first two factories; read for the hour parameter and for
     * the server-time window in checkServerTime.
     */
    private Calendar mTime;
    private Matricula mPlate;
    /**
     * Static holder for the payer email read in createTokenAsync, so the Volley listeners can pass
     * it to logTraceToken after the method has returned.
     */
    static String emailLogTraceTokenMP = "";
    public static final String tag = "BuyProcessFragment";
    /**
     * Receives the ticket when the user presses Next; when it is null, the click does nothing.
     */
    private BuyProccessListener mBuyProccessListener;
    private TextView vTitle;
    private TextView vMsg, steps;
    private Button vBtnNext;
    /**
     * Ticket handed to the listener; written by onBuyTicket, and by buySuccess for Laguna
     * purchases, which never pass through onBuyTicket.
     */
    private Ticket mTicket;
    /**
     * Optional parking spot id, appended as the plaza parameter only when it is non-null.
     */
    private String mPlazaId;
    private Double mLatitud;
    private Double mLongitud;

    /**
     * City and zone of the purchase; the factories set it, except for taxi purchases, where
     * onActivityCreated resolves it from the session. It selects the country-specific URLs for
     * payment, logging and refund.
     */
    private City city;

    private ProgressBar vLoading;
    private ImageView vIco;
    private View vResultPanel;
    private View vInfoPanel;

    private ImageView iVTypeVehicle;

    private long startTime, stopTime = 60000;
    /**
     * Posts the 4-second polling retries of doQueryTicket and doConfirmarEstacionamientoMP onto
     * the thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Most recently scheduled poll, kept so a terminal answer or onDestroyView can remove it from
     * the handler before it fires.
     */
    private Runnable runnable=null;

    private boolean consulting = false;

    /**
     * Phone record loaded by nextStep; it supplies the stored card, holds the card token between
     * tokenization and payment, and gives the payment method id.
     */
    private Phone obj_phone = null;
    /**
     * Number of refund retries already sent, compared in onRefundAnswer.
     */
    private Integer try_refound = 0;

    /**
     * Taxi identifier sent to the taxi service and written into the payment description.
     */
    private String taxiId = "";

    /**
     * True for a taxi fare; it selects the UY key, product 5, the taxi description and
     * registerTaxiPayment after the charge.
     */
    private boolean isTaxiPurchase = false;

    /**
     * Laguna transaction id obtained before this screen; it is sent in the payment confirmation
     * and becomes the ticket id.
     */
    private String transactionId = "";
    /**
     * Start of the Laguna parking, used as the ticket start in confirmLagunaPayment.
     */
    private Date initDate = null;
    /**
     * True for a Laguna purchase; it selects the UY key, product 6, an hour-based description and
     * confirmLagunaPayment after the charge.
     */
    private boolean isLagunaPurchase = false;

    /**
     * Set when the confirmed parking costs 0; the charge is then refunded, and the ticket is
     * stored and shown only after onRefundAnswer finishes the refund.
     */
    private boolean isDayFreeTicket = false;
    /**
     * Ticket waiting for the free-day refund to finish before onBuyTicket runs.
     */
    private Ticket dayFreeTicket = null;

    /**
     * Must be called before the user presses Next, otherwise onBuyTicketSuccess has no one to
     * notify.
     */
    public void setBuyProccessListener(BuyProccessListener buyProccessListener) {
        mBuyProccessListener = buyProccessListener;
    }

    /**
     * Callback for the host; the Intent carries the ticket under the "ticket" extra.
     */
    public interface BuyProccessListener {
        void onBuyTicketAccepted(Intent data);
    }

    /**
     * Factory for a parking purchase at a chosen start time; latitude and longitude stay null and
     * Laguna fields stay unset.
     */
    public static BuyProcessFragment newInstance(final Matricula plate, final int mins, final Calendar time, float cost, String plazaId, City city) {
        BuyProcessFragment f = new BuyProcessFragment();
        f.mPlate = plate;
        f.mMins = mins;
        f.mTime = time;
        f.mCost = cost;
        f.mPlazaId = plazaId;
        f.city = city;
        return f;
    }

    /**
     * Same as the previous factory, but it also stores coordinates; the request builders read the
     * car location from Consts, not from these fields.
     */
    public static BuyProcessFragment newInstance(final Matricula plate, final int mins, final Calendar time, float cost, String plazaId, Double latitud, Double longitud, City city) {
        BuyProcessFragment f = new BuyProcessFragment();
        f.mPlate = plate;
        f.mMins = mins;
        f.mTime = time;
        f.mCost = cost;
        f.mPlazaId = plazaId;
        f.mLatitud = latitud;
        f.mLongitud = longitud;
        f.city = city;
        return f;
    }

    /**
     * Factory for a taxi fare; the cost string is parsed with Float.parseFloat, so "150.5" becomes
     * 150.5f and a non-numeric string throws NumberFormatException. The city is left for
     * onActivityCreated to resolve.
     */
    public static BuyProcessFragment newInstance(String taxiId, String cost, boolean isTaxi) {
        BuyProcessFragment f = new BuyProcessFragment();
        f.taxiId = taxiId;
        f.mCost = Float.parseFloat(cost);
        f.isTaxiPurchase = isTaxi;
        return f;
    }

    /**
     * Factory for a Laguna purchase; it has no start Calendar, because start and end come from
     * initDate and the confirmation time.
     */
    public static BuyProcessFragment newInstance(Matricula plate, int mins, float cost,
                                                 City city, String transactionId, Date initDate, boolean isLagunaPurchase) {
        BuyProcessFragment f = new BuyProcessFragment();
        f.mPlate = plate;
        f.mMins = mins;
        f.mCost = cost;
        f.city = city;
        f.transactionId = transactionId;
        f.initDate = initDate;
        f.isLagunaPurchase = isLagunaPurchase;
        return f;
    }

    /**
     * When car-location sharing is on, the location service is restarted by stopping and starting
     * it; if stopping throws, it is only started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SessionStore.getMyCarLocation(requireActivity())) {
            try {
                requireActivity().stopService(new Intent(requireActivity(), SocketLocationService1.class));
                requireActivity().startService(new Intent(requireActivity(), SocketLocationService1.class));
            } catch (Exception exception) {
                requireActivity().startService(new Intent(requireActivity(), SocketLocationService1.class));
            }
        }
    }

    /**
     * Inflates the loading and result layout and caches its views; the Next button is wired to
     * onClick but stays hidden until a success path shows it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_buy_loading, container, false);
        vLoading = (ProgressBar) v.findViewById(R.id.vLoading);
        vIco = (ImageView) v.findViewById(R.id.vIco);
        vTitle = (TextView) v.findViewById(R.id.vTitle);
        vMsg = (TextView) v.findViewById(R.id.vMsg);
        steps = (TextView) v.findViewById(R.id.steps);
        vBtnNext = (Button) v.findViewById(R.id.vBtnNext);
        iVTypeVehicle = (ImageView) v.findViewById(R.id.iVTypeVehicle);
        vResultPanel = v.findViewById(R.id.vResultPanel);
        vInfoPanel = v.findViewById(R.id.vInfoPanel);
        vBtnNext.setOnClickListener(this);
        return v;
    }

    /**
     * Styles the loading screen, chooses the title for the purchase type, and then starts the
     * purchase chain with nextStep.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppCompatButton v = (AppCompatButton) getView().findViewById(R.id.vBtnNext);
        // A single empty state set matches every view state, so the button tint is white whether
        // it is pressed, disabled or idle.
        ColorStateList csl = new ColorStateList(
                new int[][]{new int[0]},
                new int[]{Color.WHITE}
        );

        v.setSupportBackgroundTintList(csl);

        IndeterminateHorizontalProgressDrawable ipd = new IndeterminateHorizontalProgressDrawable(getActivity());
        ipd.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(ipd, getResources().getColor(R.color.m_progressbar_indeterminate));
        vLoading.setIndeterminateDrawable(ipd);

        Drawable d1 = getResources().getDrawable(R.drawable.ic_ticket_white2);
        DrawableCompat.setTint(d1, getResources().getColor(R.color.m_buy_process_status_icon_color));

        Drawable d2 = getResources().getDrawable(R.drawable.ic_done_black_48dp);
        DrawableCompat.setTint(d2, getResources().getColor(R.color.m_buy_process_status_icon_color));

        // The ticket icon is layer 0 and is shown first; buySuccess calls startTransition to
        // cross-fade to the done icon on layer 1.
        Drawable[] drawables = {d1, d2};
        TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
        // Clears any image from the layout first, so the only drawable is the TransitionDrawable
        // that buySuccess casts back.
        vIco.setImageResource(0);
        vIco.setImageDrawable(transitionDrawable);
        // The result panel is hidden until a success path makes it visible.
        vResultPanel.setVisibility(View.INVISIBLE);

        vMsg.setText(String.format(requireContext().getString(R.string.m_buy_ticket_msg_buying), requireContext().getString(R.string.mapp_name)));

        // Taxi and Laguna share the taxi titles; only the taxi factory leaves city null, so only
        // it resolves the city from the stored city and zone here.
        if (isTaxiPurchase || isLagunaPurchase) {
            if (isTaxiPurchase) {
                this.city = City.getCityZone(SessionStore.getCity(getActivity()), SessionStore.getZone(getActivity()), getActivity());
            }
            vTitle.setText(requireContext().getString(R.string.taxi_purchase_process_title));
            steps.setText(requireContext().getString(R.string.taxi_purchase_process_step_one));
        } else {
            vTitle.setText(R.string.m_buy_ticket_title_buying);
            steps.setText(requireContext().getString(R.string.m_steps_buy_ticket13));
        }

        // Copies the last known car location into the session before the purchase starts, when the
        // feature is on.
        if (SessionStore.getMyCarLocation(getContext())) {
            if (Consts.find_my_car_location != null) {
                SessionStore.setCarLocationLatLng(getContext(), Consts.find_my_car_location);
            }
        }

        // Must run after the views and drawables above are ready, because every branch of the
        // chain updates steps, vTitle or vIco.
        nextStep();
    }

    /**
     * Looks up the Phone record for the fast-buy number or the session phone. A record marked as
     * phone goes to carrier billing, any other record goes to card billing, and when no record is
     * found no request is sent.
     */
    private void nextStep() {

        Phone obj_phone_fromDB = Phone.find(Utils.isFastBuy ? Utils.fastBuyPhoneNumber : SessionStore.getPhone(getActivity()), getContext());
        obj_phone = obj_phone_fromDB;

        if (obj_phone_fromDB != null) {
            if (obj_phone_fromDB.is_phone()) {
                doSolicitarEstacionamiento();
            } else {
                validarMercadopagoActivo();
            }
        }
    }

    /**
     * Asks the platform whether card payment is enabled. Status 0 with mercadoPagoActivo true
     * leads to tokenization; status 1 shows the server's errors text; any other status, parse
     * failure or network error shows the generic message, and each dialog closes the activity.
     */
    private void validarMercadopagoActivo() {

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        String url = "https://parking-platform.example/mercadopago/getMercadoPagoActivo";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Integer status = response.getInt("status");
                            if (status == 0) {
                                Boolean mercadoPagoActivo = response.getBoolean("mercadoPagoActivo");
                                if (mercadoPagoActivo) {
                                    get_new_card_token();
                                } else {
                                    showError(requireActivity().getString(R.string.m_service_error_unknown));
                                }
                            } else if (status == 1) {
                                String errors = response.getString("errors");
                                showError(errors);
                            } else {
                                showError(requireActivity().getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException e) {
                            showError(requireActivity().getString(R.string.m_service_error_unknown));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(requireContext().getString(R.string.m_service_error_unknown));
                    }
                }
        )
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Volley retry policy used by every request here: a 60 s first timeout and one retry,
        // whose timeout grows by the 1.0 multiplier to 120 s, so a request can wait about three
        // minutes before its error listener runs.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Error dialog that cannot be dismissed; its only button finishes the host activity, which
     * ends the purchase screen.
     */
    private void showError(String msg) {
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title("TICKET NO COMPRADO")
                .content(msg)
                .cancelable(false)
                .positiveText("ACEPTAR")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Entry point of card billing; it only delegates to createTokenAsync.
     */
    private void get_new_card_token() {
        createTokenAsync();
    }

    /**
     * Exchanges the stored card for a card token. Taxi and Laguna always use the UY public key;
     * other purchases use the BR key when the city country is "BR" and the UY key otherwise. On
     * success the token is saved on the Phone record and the charge starts; on failure a coded
     * message is shown.
     */
    private void createTokenAsync() {
        String env = "YOUR_MERCADOPAGO_PUBLIC_KEY_BR"; // BR

        String url = "";
        if (isTaxiPurchase || isLagunaPurchase) {
            env = "YOUR_MERCADOPAGO_PUBLIC_KEY_UY"; // UY
            url = "https://api.mercadopago.com/v1/card_tokens?public_key=" + env;
        } else {
            if (city.getCountry().equals("BR")) {
                env = "YOUR_MERCADOPAGO_PUBLIC_KEY_BR"; // BR
                url = "https://api.mercadopago.com/v1/card_tokens?public_key=" + env;
            } else {
                env = "YOUR_MERCADOPAGO_PUBLIC_KEY_UY"; // UY
                url = "https://api.mercadopago.com/v1/card_tokens?public_key=" + env;
            }
        }

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        JSONObject jsonBody = new JSONObject();
        // Card stored for this phone id; when there is none, the JSON body stays empty and the
        // request is still sent.
        CardMP card = obj_phone.getCardMP(obj_phone.getId());

        if (card != null) {
            String card_number = card.getCardNumber();
            Integer expiration_year = card.getExpirationYear();
            Integer expiration_month = card.getExpirationMonth();
            String security_code = card.getSecurityCode();

            // Email saved in the static field so both listeners can pass it to logTraceToken.
            UserDataMP userDataMP = SessionStore.getEmailMercadopago(getContext());
            emailLogTraceTokenMP = userDataMP.getEmail();

            try {
                jsonBody.put("card_number", card_number);
                jsonBody.put("expiration_year", expiration_year);
                jsonBody.put("expiration_month", expiration_month);
                jsonBody.put("security_code", security_code);

                String name = card.getName();

                JSONObject jsonObjectCardholder = new JSONObject();
                jsonObjectCardholder.put("name", name);

                jsonBody.put("cardholder", jsonObjectCardholder);
            } catch (JSONException e) {
                // A failure while filling the body closes the host activity.
                getActivity().finish();
            }
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The token response's id field is the card token used as card_token
                            // in the payment body.
                            String token = response.getString("id");

                            // Saving the token on the Phone record is how do_mercadopago_payment
                            // and registerTaxiPayment read it later.
                            obj_phone.setCard_token(token);
                            obj_phone.save();

                            // The card trace is sent without waiting for it; its result never
                            // affects the purchase.
                            logTraceToken(false, response, emailLogTraceTokenMP);

                            do_mercadopago_payment();

                        } catch (JSONException e) {
                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        try {
                            // Only error responses with a body are decoded; the body must be JSON,
                            // otherwise the outer catch shows the default message.
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null && networkResponse.data != null) {

                                String jsonError = new String(networkResponse.data);
                                JSONObject apiResponse = new JSONObject(jsonError);

                                int status = apiResponse.getInt("status");
                                if (status == 400) {
                                    JSONArray cause = apiResponse.getJSONArray("cause");
                                    Log.i(TAG, "onErrorResponse: " + apiResponse.getJSONArray("cause"));
                                    // Only the first entry of cause picks the message, while
                                    // logTraceToken later joins the codes of all entries.
                                    String errorCode = cause.getJSONObject(0).getString("code");
                                    Log.i(TAG, "onErrorResponse: " + errorCode);
                                    // Each known code maps to its own string resource, and any
                                    // other code falls to the default message.
                                    switch (errorCode) {
                                        case "2131":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_2131));
                                            break;
                                        case "301":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_301));
                                            break;
                                        case "E202":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E202));
                                            break;
                                        case "E203":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E203));
                                            break;
                                        case "E204":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E204));
                                            break;
                                        case "E205":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E205));
                                            break;
                                        case "3034":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_3034));
                                            break;
                                        default:
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                                            break;
                                    }
                                } else {
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                                }

                                // Logs the failure after the dialog is shown, and only when the
                                // error carried a JSON body; statuses other than 400 are logged
                                // too.
                                logTraceToken(true, apiResponse, emailLogTraceTokenMP);

                            } else {
                                showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                            }
                        } catch (Throwable t) {
                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Variant of showError with resource-based title and button text; it also closes the activity
     * on confirm.
     */
    private void showErrorMessage(String hint) {
        MaterialDialog dialog = new MaterialDialog.Builder(requireActivity())
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title(requireContext().getString(R.string.sucive_error_message_dialog_title))
                .content(hint)
                .cancelable(false)
                .positiveText(requireContext().getString(R.string.dialog_error_message_positive_btn_txt))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Same as the one-argument version but with a caller-supplied title; used by the taxi and
     * Laguna flows after a refund has been requested.
     */
    private void showErrorMessage(String title, String hint) {
        MaterialDialog dialog = new MaterialDialog.Builder(requireActivity())
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title(title)
                .content(hint)
                .cancelable(false)
                .positiveText(requireContext().getString(R.string.dialog_error_message_positive_btn_txt))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        requireActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Carrier-billing request. The current time in milliseconds becomes appTransactionId, is also
     * sent as idReg, and is later reused with deviceId by doQueryTicket to poll the result. The
     * city is read again from the session into a local variable that hides the field.
     */
    private void doSolicitarEstacionamiento() {
        steps.setText(requireContext().getString(R.string.m_steps_buy_ticket));
        String phoneNumber = Utils.isFastBuy ? Utils.fastBuyPhoneNumber : SessionStore.getPhone(getActivity());
        String appTransactionId = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String deviceId = Installation.id(getActivity());

        City city = City.getCityZone(SessionStore.getCity(getActivity()), SessionStore.getZone(getActivity()), getActivity());
        String fcmToken = SessionStore.getTokenFCM(getActivity());

        // Start hour formatted from mTime with the shared hour-and-minute format.
        String startHour = Consts.SDF_HOUR_OF_DAY_MIN.format(mTime.getTime());

        Telco telco = ServerConfig.getTecloBy(phoneNumber);
        // The base URL depends on the phone's telco and the city; a telco named MOVISTAR, in any
        // case, calls "solicitarEstacionamiento3" instead of the plain endpoint.
        String BaseUrl = ServerConfig.getServiceUrl(telco, city.getCity());

        String phone = phoneNumber;

        String url = BaseUrl + "solicitarEstacionamiento" + (telco.name().equalsIgnoreCase("MOVISTAR") ? "3" : "") +
                "?appTransactionId=" + appTransactionId +
                "&deviceId=" + deviceId +
                "&plate=" + mPlate.getVal() +
                "&minutes=" + mMins +
                "&hour=" + startHour +
                "&idReg=" + appTransactionId +
                "&phone=" + phone +
                "&sistemaOp=android" +
                "&zona=" + city.getIdZona();

        url = url + "&tokenPush=" + fcmToken;

        // The plaza parameter is appended only when a spot was chosen.
        if (mPlazaId != null) {
            url = url + "&plaza=" + mPlazaId;
        }

        // Coordinates come from the shared Consts car location, longitude first; they are added
        // only when it exists.
        if (Consts.find_my_car_location != null) {
            url = url + "&longitud=" + Consts.find_my_car_location.longitude;
            url = url + "&latitud=" + Consts.find_my_car_location.latitude;
        }

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Integer status = response.getInt("status");
                            // Status 0 means the request was accepted; after a one-second pause,
                            // the first poll runs with the same transaction id, device id and
                            // city.
                            if (status == 0) {
                                Thread.sleep(1000);
                                doQueryTicket(phoneNumber, appTransactionId, deviceId, city);
                            } else if (status == 2) {
                                String errors = response.getString("errors");
                                showError(errors);
                            } else {
                                showError(requireContext().getString(R.string.m_service_error_unknown));
                            }
                        } catch (Throwable t) {
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Network or timeout failure shows the same dialog as showError with the
                    // generic message; no charge exists yet, so nothing is refunded.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .theme(Theme.LIGHT)
                                .contentColor(Color.BLACK)
                                .backgroundColorRes(R.color.m_white)
                                .title("TICKET NO COMPRADO")
                                .content(requireContext().getString(R.string.m_service_error_unknown))
                                .cancelable(false)
                                .positiveText("ACEPTAR")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Charges the card token. The body varies by country, product and purchase type. Approval
     * stores the payment id and moves to the next step for the type; rejection or network failure
     * shows a dialog, with no refund because no charge succeeded.
     */
    private void do_mercadopago_payment() {

        String url = "";
        // city is non-null here for every factory, because taxi purchases resolve it in
        // onActivityCreated.
        if (city.getCountry().equals("BR")) {
            url = "https://ubatuba.parking-br.example/pay/doPayment";
        } else {
            url = "https://parking-mp.example/doPayment";
        }

        String minutos_parking = String.valueOf(mMins);

        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        JSONObject jsonBody = new JSONObject();

        String token = obj_phone.getCard_token();

        UserDataMP userDataMP = SessionStore.getEmailMercadopago(getContext());
        String email = userDataMP.getEmail();
        String name = userDataMP.getName();
        String lastname = userDataMP.getSurname();
        String phone = userDataMP.getPhone();

        String payment_type_id = obj_phone.getPayment_method();

        // The amount is sent as the float's string form, so a cost of 120f is sent as "120.0".
        String amount = String.valueOf(mCost);

        // Product code 1 applies to plain parking; taxi sends 5 and Laguna sends 6.
        int product = 1;

        if (isTaxiPurchase) {
            product = 5;
        } else if (isLagunaPurchase) {
            product = 6;
        }

        try {
            jsonBody.put("card_token", token);
            jsonBody.put("so", "ANDROID");
            jsonBody.put("tipoProducto", product);

            JSONObject jsonObjectPayer = new JSONObject();
            jsonObjectPayer.put("email", email);
            jsonObjectPayer.put("name", name);
            jsonObjectPayer.put("surname", lastname);

            JSONObject jsonObjectPhone = new JSONObject();
            jsonObjectPhone.put("number", phone);

            // Brazilian charges add binary_mode, an additional_info payer with first and last name
            // and a +55 phone, and country "br". Other charges put the +598 phone inside payer and
            // send country "uy".
            if (city.getCountry().equals("BR")) {
                jsonObjectPhone.put("area_code", "+55");
                jsonBody.put("binary_mode", true);
                jsonObjectPayer.put("id", "");
                jsonObjectPayer.put("email", email);

                JSONObject jsonObjectPayerBR = new JSONObject();
                jsonObjectPayerBR.put("first_name", name);
                jsonObjectPayerBR.put("last_name", lastname);
                jsonObjectPayerBR.put("phone", jsonObjectPhone);

                JSONObject jsonObjectAdditionalInfo = new JSONObject();
                jsonObjectAdditionalInfo.put("payer", jsonObjectPayerBR);
                jsonBody.put("additional_info", jsonObjectAdditionalInfo);

                jsonBody.put("transaction_amount", amount);
                jsonBody.put("payment_method_id", payment_type_id);
                jsonBody.put("installments", 1);
                jsonBody.put("country", "br");
            } else {
                jsonObjectPhone.put("area_code", "+598");
                jsonObjectPayer.put("email", email);
                jsonObjectPayer.put("name", name);
                jsonObjectPayer.put("surname", lastname);
                jsonObjectPayer.put("phone", jsonObjectPhone);

                jsonBody.put("country", "uy");
            }

            jsonBody.put("payer", jsonObjectPayer);

            // Written after the country branch, so these keys always hold the values from here,
            // whatever the Brazilian branch put under the same names.
            jsonBody.put("transaction_amount", amount);
            jsonBody.put("payment_method_id", payment_type_id);
            jsonBody.put("installments", 1);

            // A zone object with upper-cased zone and city names and the zone id is sent when the
            // city name is not empty.
            if (city != null) {
                if (!city.getCity().isEmpty()) {
                    JSONObject jsonObjectZone = new JSONObject();
                    String zone = city.getNombreZona().toUpperCase();
                    String departamento = city.getCity().toUpperCase();
                    int zona_id = city.getIdZona();
                    jsonObjectZone.put("zona", zone);
                    jsonObjectZone.put("departamento", departamento);
                    jsonObjectZone.put("zona_id", zona_id);

                    jsonBody.put("zone", jsonObjectZone);
                }
            }

            // Description rule: when the city name equals the zone name, the city is used, for
            // example "Parking Ubatuba 60 minutos"; when they differ, the full name is used; when
            // either is empty, only the minutes are given.
            if (city != null) {
                if (!city.getCity().isEmpty() && !city.getNombreZona().isEmpty()) {

                    //Check zone name
                    if (city.getCity().equals(city.getNombreZona())) {
                        jsonBody.put("description", "Parking " + city.getCity() + " " + minutos_parking + " minutos");
                    } else {
                        jsonBody.put("description", "Parking " + city.getNombreCompleto() + " " + minutos_parking + " minutos");
                    }
                } else {
                    jsonBody.put("description", "Parking " + minutos_parking + " minutos");
                }
            } else {
                jsonBody.put("description", "Parking " + minutos_parking + " minutos");
            }

            // Taxi and Laguna purchases overwrite the parking description set above.
            if (isTaxiPurchase) {
                jsonBody.put("description", "Taxi " + city.getCity() + " taxi nro " + taxiId);
            }

            if (isLagunaPurchase) {
                // Minutes are rounded up to whole hours: 90 gives 1 hour plus a remainder of 30,
                // so "2 horas"; 120 gives exactly 2.
                int mins = mMins % 60;
                int hours = mMins / 60;
                if (mins > 0) {
                    hours++;
                }
                jsonBody.put("description", "Parking " + city.getCity() + " " + hours + " horas");
            }

        } catch (JSONException e) {
            getActivity().finish();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The response text is read before status, so a reply without
                            // "response" goes to the catch and closes the activity.
                            String msg = response.getString("response");

                            // On approval the payment id goes to the static Consts.id_payment,
                            // which refundMercadoPagoPayment later reads; the next step depends on
                            // the purchase type.
                            if (Boolean.valueOf(response.getBoolean("status"))) {
                                Consts.id_payment = response.getString("id_payment");
                                if (isTaxiPurchase) {
                                    registerTaxiPayment(taxiId, String.valueOf(mCost));
                                } else if (isLagunaPurchase) {
                                    confirmLagunaPayment(Consts.id_payment);
                                } else {
                                    checkServerTime();
                                }
                            } else {
                                // A declined charge shows the server's message and closes; no
                                // refund is requested, since nothing was charged.
                                MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .backgroundColorRes(R.color.m_white)
                                        .title("Error efectuando Pago")
                                        .content(msg)
                                        .cancelable(false)
                                        .positiveText("ACEPTAR")
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                getActivity().finish();
                                            }
                                        })
                                        .show();
                            }

                        } catch (JSONException e) {
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .theme(Theme.LIGHT)
                                .contentColor(Color.BLACK)
                                .backgroundColorRes(R.color.m_white)
                                .title("TICKET NO COMPRADO")
                                .content(requireContext().getString(R.string.m_service_error_unknown))
                                .cancelable(false)
                                .positiveText("ACEPTAR")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                }
        ) {
            // Only Accept is set here; the body content type comes from Volley's JsonRequest.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Registers a paid taxi fare with the taxi service, using a fresh timestamp id, the payment id
     * and token from the charge, and the cost rounded to an integer. Status 0 shows the success
     * panel directly; every other outcome requests a refund and shows an error.
     */
    private void registerTaxiPayment(String taxiId, String cost) {
        steps.setText(requireContext().getString(R.string.taxi_purchase_process_step_two));
        String appTransactionId = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String deviceId = Installation.id(getActivity());

        UserDataMP userDataMP = SessionStore.getEmailMercadopago(getContext());
        String email = userDataMP.getEmail();
        String idTransPay = Consts.id_payment;
        String tokenMP = obj_phone.getCard_token();

        // Math.round on a float gives an int that rounds half up, so "150.5" is sent as 151.
        float taxiCost = Float.parseFloat(cost);

        TaxiPayment taxiPayment = new TaxiPayment(appTransactionId, deviceId, email,
                taxiId, idTransPay, "android", tokenMP, Math.round(taxiCost));

        RetrofitClientT2Taxi.INSTANCE.getINSTANCE().registerTaxiPayment(taxiPayment).enqueue(new Callback<TaxiPaymentResponse>() {
            @Override
            public void onResponse(Call<TaxiPaymentResponse> call, retrofit2.Response<TaxiPaymentResponse> response) {
                if (response.body() != null) {
                    int status = response.body().getStatus();
                    if (status == 0) {
                        // The taxi success path fills the panel itself instead of calling
                        // buySuccess, so no plate, amount or times are shown and mTicket stays
                        // null.
                        vLoading.setVisibility(View.INVISIBLE);
                        steps.setVisibility(View.GONE);
                        vTitle.setText(requireContext().getString(R.string.taxi_purchase_process_on_success_title));
                        vMsg.setText(requireContext().getString(R.string.taxi_purchase_process_on_success_hint));
                        vMsg.setVisibility(View.VISIBLE);
                        vBtnNext.setVisibility(View.VISIBLE);
                        vResultPanel.setVisibility(View.VISIBLE);
                        vInfoPanel.setVisibility(View.GONE);
                    } else if (status == 2) {
                        refundMercadoPagoPayment(getContext());
                        showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                requireContext().getString(R.string.taxi_purchase_process_status_2));
                    } else if (status == 8) {
                        refundMercadoPagoPayment(getContext());
                        showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                requireContext().getString(R.string.taxi_purchase_process_status_8));
                    } else if (status == 9) {
                        refundMercadoPagoPayment(getContext());
                        showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                requireContext().getString(R.string.taxi_purchase_process_status_9));
                    } else if (status == 14) {
                        refundMercadoPagoPayment(getContext());
                        showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                requireContext().getString(R.string.taxi_purchase_process_status_14));
                    } else {
                        refundMercadoPagoPayment(getContext());
                        showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                requireContext().getString(R.string.taxi_purchase_process_on_failure));
                    }
                } else {
                    refundMercadoPagoPayment(getContext());
                    showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                            requireContext().getString(R.string.taxi_purchase_process_on_failure));
                }
            }

            // Transport failure, such as no connection or a timeout, refunds and reports that the
            // service is unreachable.
            @Override
            public void onFailure(Call<TaxiPaymentResponse> call, Throwable t) {
                refundMercadoPagoPayment(getContext());
                showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                        requireContext().getString(R.string.taxi_purchase_process_unreachable));
            }
        });
    }

    /**
     * Confirms a Laguna charge with the Laguna transaction id, the payment id, the cost and an end
     * time of now. Status 0 builds the ticket and shows it through buySuccess; anything else,
     * including an exception while building the ticket, refunds and shows an error.
     */
    private void confirmLagunaPayment(String mercadoPagoTraId) {
        steps.setText(requireContext().getString(R.string.lgn_purchase_step_two_txt));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // The end time is fixed when the request is sent and is the same value used for the
        // ticket's end.
        Date endDate = Calendar.getInstance().getTime();
        String id = transactionId;
        String cost = String.valueOf(mCost);
        String end = dateFormat.format(endDate);

        PaymentConfirmation paymentConfirmation = new PaymentConfirmation(id,
                mercadoPagoTraId, cost, end);

        RetrofitClientT2iParking.INSTANCE.getINSTANCE().confirmPayment(paymentConfirmation).enqueue(new Callback<PaymentConfirmationResponse>() {
            @Override
            public void onResponse(Call<PaymentConfirmationResponse> call, retrofit2.Response<PaymentConfirmationResponse> response) {
                try {
                    if (response.body() != null) {
                        if (response.body().getStatus() == 0) {
                            // Ticket is built from the plate, the stored start, the confirmation
                            // time, the cost string and the Laguna id. It goes straight to
                            // buySuccess, so no alarms are set and TicketDao does not store it.
                            CheckTicketResult checkTicketResult = new CheckTicketResult(
                                    mPlate.getVal(), initDate, endDate, cost, id);
                            Ticket ticket = checkTicketResult.getTicket();
                            buySuccess(ticket);
                        } else {
                            refundMercadoPagoPayment(getContext());
                            showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                    requireContext().getString(R.string.lgn_purchase_on_failure));
                        }
                    } else {
                        refundMercadoPagoPayment(getContext());
                        showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                                requireContext().getString(R.string.lgn_purchase_on_failure));
                    }
                } catch (Exception e) {
                    refundMercadoPagoPayment(getContext());
                    showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                            requireContext().getString(R.string.lgn_purchase_on_failure));
                    Log.i(TAG, "onResponse: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<PaymentConfirmationResponse> call, Throwable t) {
                refundMercadoPagoPayment(getContext());
                showErrorMessage(requireContext().getString(R.string.dialog_error_message_error_title),
                        requireContext().getString(R.string.lgn_purchase_on_failure));
                Log.i(TAG, "onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Checks that the chosen start is still valid by server time before parking is requested.
     * Status 0 allows the purchase only when the server time is before the chosen hour and minute
     * plus 6; statuses 1 and 2 and every failure refund the charge and show an error.
     */
    private void checkServerTime() {

        String url = city.getCountry().equals("BR")
                ? "https://ubatuba.parking-br.example/parking/operaciones/checkServerTime"
                : "https://parking-platform.example/operaciones/checkServerTime";

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());

        RequestQueue requestQueue = Volley.newRequestQueue(getActivity(), urlStack);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Integer status = response.getInt("status");
                            if (status == 0) {
                                String serverTime = response.getString("response");
                                if (!serverTime.equalsIgnoreCase("")) {
                                    Date date = Utils.convertStringToDate(serverTime);
                                    /* Obtengo la fecha del server */
                                    Calendar fecha1 = Calendar.getInstance();
                                    fecha1.setTime(date);
                                    // fecha2 keeps the server's date, seconds and milliseconds,
                                    // and takes the chosen hour with the minute pushed forward by
                                    // 6.
                                    Calendar fecha2 = (Calendar) fecha1.clone();
                                    fecha2.set(Calendar.HOUR_OF_DAY, mTime.getTime().getHours());
                                    // Calendar is lenient, so a minute over 59 rolls into the next
                                    // hour: for a chosen start of 14:58 the limit is 15:04, a
                                    // server time of 15:01 passes and 15:05 triggers a refund.
                                    fecha2.set(Calendar.MINUTE, mTime.getTime().getMinutes() + 6);

                                    if (fecha1.before(fecha2)) {
                                        doSolicitarEstacionamientoMP();
                                    } else {
                                        refundMercadoPagoPayment(getContext());
                                        showError(requireContext().getString(R.string.m_hour_invalid_to_buy));
                                    }
                                }
                            } else if (status == 1) {
                                refundMercadoPagoPayment(getContext());
                                String errors = response.getString("errors");
                                showError(errors);
                            } else if (status == 2) {
                                refundMercadoPagoPayment(getContext());
                                showError(requireContext().getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException e) {
                            refundMercadoPagoPayment(getContext());
                            showError(requireContext().getString(R.string.m_service_error_unknown));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refundMercadoPagoPayment(getContext());
                        showError(requireContext().getString(R.string.m_service_error_unknown));
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Card-billing parking request. It sends the email and the charge id as idTransMedioPago, so
     * the parking can be matched to the payment, and then polls with the same transaction and
     * device ids. Every non-success answer refunds the charge.
     */
    private void doSolicitarEstacionamientoMP() {
        String sistemaOp = "android";
        String email = SessionStore.getEmailMercadopago(getActivity()).getEmail();
        String fcmToken = SessionStore.getTokenFCM(getActivity());

        steps.setText(requireContext().getString(R.string.m_steps_buy_ticket23));

        String appTransactionId = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String deviceId = Installation.id(getActivity());

        String startHour = Consts.SDF_HOUR_OF_DAY_MIN.format(mTime.getTime());

        String destino = SessionStore.getCity(getActivity());
        String BaseUrl = "";

        // The base URL comes from the city name stored in the session, while the zone id below
        // comes from the city field.
        switch (destino) {
            case "Montevideo":
                BaseUrl = "https://parking-platform.example/mercadopago/";
                break;
            case "Lavalleja":
                BaseUrl = "https://lavalleja.parking-uy.example/parking/mercadopago/";
                break;
            case "Tacuarembo":
                BaseUrl = "https://tacuarembo.parking-uy.example/parking/mercadopago/";
                break;
            case "Ubatuba":
                BaseUrl = "https://ubatuba.parking-br.example/parking/mercadopago/";
                break;
            case "Canelones":
                BaseUrl = "https://canelones.parking-uy.example/parking/mercadopago/";
                break;
        }

        String url = BaseUrl + "solicitarEstacionamiento" +
                "?appTransactionId=" + appTransactionId +
                "&deviceId=" + deviceId +
                "&plate=" + mPlate.getVal() +
                "&minutes=" + mMins +
                "&hour=" + startHour +
                "&idReg=" + appTransactionId +
                "&email=" + email +
                "&idTransMedioPago=" + Consts.id_payment +
                "&sistemaOp=" + sistemaOp +
                "&zona=" + city.getIdZona();

        // Brazilian zones add a vehicle type: MOTOCICLETA sends 2, AUTO sends 1 and UTILITARIO
        // sends 3; any other type adds nothing.
        if (city.getCountry().equals("BR")) {
            String tipoVehiculo = mPlate.getTipoVehiculo();
            switch (tipoVehiculo) {
                case "MOTOCICLETA":
                    url = url + "&tipoVehiculo=2";
                    break;
                case "AUTO":
                    url = url + "&tipoVehiculo=1";
                    break;
                case "UTILITARIO":
                    url = url + "&tipoVehiculo=3";
                    break;
            }
        }

        // The push token is added only when it exists and is not the "noExist" marker.
        if (fcmToken != null) {
            if (!fcmToken.equalsIgnoreCase("noExist")) {
                url = url + "&tokenPush=" + fcmToken;
            }
        }

        if (mPlazaId != null) {
            url = url + "&plaza=" + mPlazaId;
        }

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());

        RequestQueue requestQueue = Volley.newRequestQueue(getActivity(), urlStack);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status = response.getInt("status");
                            // Status 0 starts polling for the result; status 2 shows the server's
                            // errors text and any other status shows the generic text, both after
                            // a refund.
                            if (status == 0) {
                                doConfirmarEstacionamientoMP(appTransactionId, deviceId);
                            } else if (status == 2) {
                                String errors = response.getString("errors");
                                refundMercadoPagoPayment(getContext());
                                showError(errors);
                            } else {
                                refundMercadoPagoPayment(getContext());
                                showError(requireContext().getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException e) {
                            refundMercadoPagoPayment(getContext());
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refundMercadoPagoPayment(getContext());
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .theme(Theme.LIGHT)
                                .contentColor(Color.BLACK)
                                .backgroundColorRes(R.color.m_white)
                                .title("TICKET NO COMPRADO")
                                .content(requireContext().getString(R.string.m_service_error_unknown))
                                .cancelable(false)
                                .positiveText("ACEPTAR")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        getActivity().finish();
                                    }
                                })
                                .show();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Polls the card-billing parking result every 4 seconds until the server answers OK or ERROR.
     * Network errors also schedule another poll instead of failing, so polling stops only on a
     * terminal answer, a non-zero status, or onDestroyView removing the runnable.
     */
    private void doConfirmarEstacionamientoMP(final String appTransactionId, final String deviceId) {

        String BaseUrl = "";
        // Polling endpoint chosen by the city field's name, matching the five cities used by
        // doSolicitarEstacionamientoMP.
        switch (city.getCity()) {
            case "Montevideo":
                BaseUrl = "https://parking-platform.example/mercadopago/consultarEstacionamiento";
                break;
            case "Lavalleja":
                BaseUrl = "https://lavalleja.parking-uy.example/parking/mercadopago/consultarEstacionamiento";
                break;
            case "Tacuarembo":
                BaseUrl = "https://tacuarembo.parking-uy.example/parking/mercadopago/consultarEstacionamiento";
                break;
            case "Ubatuba":
                BaseUrl = "https://ubatuba.parking-br.example/parking/mercadopago/consultarEstacionamiento";
                break;
            case "Canelones":
                BaseUrl = "https://canelones.parking-uy.example/parking/mercadopago/consultarEstacionamiento";
                break;
        }

        String url = BaseUrl + "?appTransactionId=" + appTransactionId +
                "&deviceId=" + deviceId;

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());

        RequestQueue requestQueue = Volley.newRequestQueue(getContext(), urlStack);

        steps.setText(requireContext().getString(R.string.m_steps_buy_ticket33));

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status = response.getInt("status");
                            if (status == 0) {
                                String transactionStatus = response.getString("transactionStatus");
                                // ERROR refunds the charge, drops any queued poll and shows the
                                // server's mensajeError.
                                if ("ERROR".equalsIgnoreCase(transactionStatus)) {
                                    refundMercadoPagoPayment(getContext());
                                    if (runnable != null) {
                                        handler.removeCallbacks(runnable);
                                    }
                                    String msg = response.getString("mensajeError");
                                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .contentColor(Color.BLACK)
                                            .backgroundColorRes(R.color.m_white)
                                            .title("TICKET NO COMPRADO")
                                            .content(msg)
                                            .cancelable(false)
                                            .positiveText("ACEPTAR")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    getActivity().finish();
                                                }
                                            })
                                            .show();
                                } else {
                                    if ("OK".equalsIgnoreCase(transactionStatus)) {
                                        String costo = response.getString("costo");
                                        String matricula = response.getString("matricula");
                                        String inicio = response.getString("inicio");
                                        Date i = Utils.convertStringToDateHHmm(inicio);
                                        // "fin" is optional; when it is missing, the end time
                                        // equals the start, giving a zero-length ticket.
                                        String fin = inicio;
                                        try {
                                            fin = response.getString("fin");
                                        } catch (JSONException ignored) {

                                        }
                                        Date f = Utils.convertStringToDateHHmm(fin);

                                        String idTicket = response.getString("idTicket");
                                        CheckTicketResult checkTicketResult = new CheckTicketResult(
                                                matricula, i, f, costo, idTicket);
                                        if (runnable != null) {
                                            handler.removeCallbacks(runnable);
                                        }
                                        Ticket t = checkTicketResult.getTicket();
                                        // Zone and vehicle data are copied onto the ticket,
                                        // because the server answer carries only plate, times,
                                        // cost and id.
                                        t.setDepartamento(city.getCity());
                                        t.setIdZona(city.getIdZona());
                                        t.setTipoVehiculo(mPlate.getTipoVehiculo());

                                        // A cost that parses to zero, such as "0" or "0.00", makes
                                        // a free-day ticket: the charge is refunded and the ticket
                                        // is shown only when onRefundAnswer completes.
                                        if (Float.parseFloat(costo) == 0) {
                                            isDayFreeTicket = true;
                                            dayFreeTicket = t;
                                            refundMercadoPagoPayment(getContext());
                                        } else {
                                            onBuyTicket(t);
                                        }
                                    } else {
                                        // Any other transactionStatus means the server is still
                                        // working; this method runs again in 4 seconds with the
                                        // same ids.
                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                doConfirmarEstacionamientoMP(appTransactionId, deviceId);
                                            }
                                        };
                                        handler.postDelayed(runnable, 4000);
                                    }
                                }
                            } else if (status == 2) {
                                String errors = response.getString("errors");
                                refundMercadoPagoPayment(getContext());
                                showError(errors);
                            } else {
                                refundMercadoPagoPayment(getContext());
                                showError(requireContext().getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException | ParseException e) {
                            refundMercadoPagoPayment(getContext());
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // A toast is shown only when there is no connection; the poll is retried
                        // either way.
                        if (!ApiUtil.checkConnection(getContext())) {
                            ToastUtils.showToast(getContext(), R.string.m_service_error_network_toast);
                        }

                        runnable = new Runnable() {
                            @Override
                            public void run() {

                                doConfirmarEstacionamientoMP(appTransactionId, deviceId);
                            }
                        };
                        handler.postDelayed(runnable, 4000);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Posts a record of the tokenization to the country's trace endpoint, without waiting for it.
     * Success sends the card's first six and last four digits, its expiry, the cardholder name and
     * the email; failure sends every cause code and description with the email.
     */
    private void logTraceToken(boolean isError, JSONObject response, String email) {
        RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        JSONObject jsonBody = new JSONObject();
        String url;

        if (!isError) {
            try {
                String last_four_digits = response.getString("last_four_digits");
                String first_six_digits = response.getString("first_six_digits");
                String expiration_month = response.getString("expiration_month");
                String expiration_year = response.getString("expiration_year");

                String payer_name = response.getJSONObject("cardholder").getString("name");
                String payer_email = email;

                url = "https://parking-mp.example/logTraceCardToken";
                if (city.getCountry().equals("BR")) {
                    url = "https://ubatuba.parking-br.example/pay/logTraceCardToken";
                }

                jsonBody.put("last_four_digits", last_four_digits);
                jsonBody.put("first_six_digits", first_six_digits);
                jsonBody.put("expiration_month", expiration_month);
                jsonBody.put("expiration_year", expiration_year);

                JSONObject payer = new JSONObject();
                payer.put("name", payer_name);
                payer.put("email", payer_email);

                jsonBody.put("payer", payer);

            } catch (Throwable t) {
                return;
            }

        } else {
            String payer_email = email;
            url = "https://parking-mp.example/logErrorCardToken";
            if (city.getCountry().equals("BR")) {
                url = "https://ubatuba.parking-br.example/pay/logErrorCardToken";
            }
            try {
                JSONArray cause = response.getJSONArray("cause");

                String error_code = "";
                String error_description = "";
                // Entries are joined with commas: two causes with codes X and Y give error_code
                // "X,Y", with the descriptions joined the same way.
                for (int i = 0; i < cause.length(); i++) {
                    if (i > 0) {
                        error_code = error_code + ",";
                        error_description = error_description + ",";
                    }

                    JSONObject instanceJson = cause.getJSONObject(i);
                    error_code = error_code + instanceJson.getString("code");
                    error_description = error_description + instanceJson.getString("description");
                }

                jsonBody.put("error_code", error_code);
                jsonBody.put("error_description", error_description);

                JSONObject payer = new JSONObject();
                payer.put("email", payer_email);

                jsonBody.put("payer", payer);

            } catch (JSONException e) {
                return;
            }
        }

        // BooleanRequest posts the JSON as a string with no extra headers; the result only updates
        // resultLog, and errors are ignored.
        BooleanRequest bR = new BooleanRequest(
                Request.Method.POST,
                url,
                jsonBody.toString(),
                new com.android.volley.Response.Listener<Boolean>() {

                    @Override
                    public void onResponse(Boolean result) {
                        try {
                            resultLog = result;
                        } catch (Throwable t) {
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                    }
                }
        ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;

            }

        };

        bR.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));
        requestQueue.add(bR);
    }

    /**
     * Polls the carrier-billing result every 4 seconds, with no refunds, since no card charge
     * exists on this path. ERROR shows the server's message; OK builds the ticket with the city
     * that was passed in and stores it through onBuyTicket; any other state and any network error
     * schedule another poll.
     */
    private void doQueryTicket(final String phone, final String appTransactionId, final String deviceId, final City city) {
        steps.setText(requireContext().getString(R.string.m_steps_buy_ticket2));
        Telco telco = ServerConfig.getTecloBy(phone);
        // The same telco and city rule as doSolicitarEstacionamiento picks the server, so the poll
        // reaches the server that took the request.
        String BaseUrl = ServerConfig.getServiceUrl(telco, city.getCity());
        String url = BaseUrl + "consultarEstacionamiento" +
                "?phone=" + phone +
                "&appTransactionId=" + appTransactionId +
                "&deviceId=" + deviceId +
                "";

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());

        RequestQueue requestQueue = Volley.newRequestQueue(getContext(), urlStack);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            Integer status = response.getInt("status");
                            if (status == 0) {
                                String transactionStatus = response.getString("transactionStatus");
                                if ("ERROR".equalsIgnoreCase(transactionStatus)) {
                                    String msg = response.getString("mensajeError");
                                    MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .contentColor(Color.BLACK)
                                            .backgroundColorRes(R.color.m_white)
                                            .title("TICKET NO COMPRADO")
                                            .content(msg)
                                            .cancelable(false)
                                            .positiveText("ACEPTAR")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    getActivity().finish();
                                                }
                                            })
                                            .show();
                                } else {
                                    if ("OK".equalsIgnoreCase(transactionStatus)) {
                                        String costo = response.getString("costo");
                                        String matricula = response.getString("matricula");
                                        String inicio = response.getString("inicio");
                                        Date i = Utils.convertStringToDateHHmm(inicio);
                                        String fin = inicio;
                                        try {
                                            fin = response.getString("fin");
                                        } catch (JSONException ignored) {

                                        }
                                        Date f = Utils.convertStringToDateHHmm(fin);

                                        String idTicket = response.getString("idTicket");
                                        CheckTicketResult checkTicketResult = new CheckTicketResult(
                                                matricula, i, f, costo, idTicket);
                                        if (runnable != null) {
                                            handler.removeCallbacks(runnable);
                                        }
                                        Ticket t = checkTicketResult.getTicket();
                                        t.setDepartamento(city.getCity());
                                        t.setIdZona(city.getIdZona());
                                        t.setTipoVehiculo(mPlate.getTipoVehiculo());
                                        // The carrier path always goes through onBuyTicket, so
                                        // alarms are set and the ticket is stored whatever its
                                        // cost.
                                        onBuyTicket(t);
                                    } else {
                                        runnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                doQueryTicket(phone, appTransactionId, deviceId, city);
                                            }
                                        };
                                        handler.postDelayed(runnable, 4000);
                                    }
                                }
                            } else if (status == 2) {
                                String errors = response.getString("errors");
                                showError(errors);
                            } else {
                                showError(requireContext().getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException | ParseException e) {
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                doQueryTicket(phone, appTransactionId, deviceId, city);
                            }
                        };
                        handler.postDelayed(runnable, 4000);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Asks the country's payment service to refund the charge stored in Consts.id_payment. The
     * answer, or false on a network error, goes to onRefundAnswer, which may call this method
     * again with the same Context.
     */
    private void refundMercadoPagoPayment(final Context mContext) {
        String url;
        if (city.getCountry().equals("BR")) {
            url = "https://ubatuba.parking-br.example/pay/refundPayment?id=" + Consts.id_payment + "&countryCode=br";
        } else {
            url = "https://parking-mp.example/refundPayment?id=" + Consts.id_payment + "&countryCode=uy";
        }

        RequestQueue requestQueue = Volley.newRequestQueue(mContext);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without a boolean status, or an exception from
                            // onRefundAnswer such as a ParseException from onBuyTicket, is only
                            // logged.
                            onRefundAnswer(mContext, response.getBoolean("status"));
                        } catch (Exception exception) {
                            Log.i(TAG, "onResponse: " + exception.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            onRefundAnswer(mContext, false);
                        } catch (Exception exception) {
                            Log.i(TAG, "onErrorResponse: " + exception.getMessage());
                        }
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                1.0f
        ));

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Sets alarms for the ticket's start and end when they are still in the future, stores the
     * ticket, and shows it. For a 10:00 to 11:00 ticket bought at 10:05, only the end alarm is
     * set, and alarmStartId is left unset.
     */
    private void onBuyTicket(Ticket t) throws ParseException {
        Calendar fecha1 = Calendar.getInstance();

        // set ALARM
        {
            Calendar now = fecha1;
            Calendar init = t.getStartDate();
            if (init.after(now)) {
                t.alarmStartId = AlarmCount.getNextCounter(getActivity());
                configureTicketAlarm(t.ticketId, init, t.alarmStartId);
            }
            Calendar end = t.getEndDate();
            if (end.after(now)) {
                t.alarmEndId = AlarmCount.getNextCounter(getActivity());
                configureTicketAlarm(t.ticketId, end, t.alarmEndId);
            }
        }
        TicketDao.setTicket(getContext(), t);
        mTicket = t;
        buySuccess(t);
    }

    /**
     * Schedules a wake-up broadcast to AlarmTicketsReceiver one second after the given time. The
     * category joins the ticket id and alarm id as a string, for example "T1" and 7 give "T17", so
     * each alarm's intent differs under Intent.filterEquals, and the alarm id is also the
     * PendingIntent request code.
     */
    private void configureTicketAlarm(String ticketId, Calendar cal, int mNotificationId) {

        Intent intent = new Intent(getActivity(), AlarmTicketsReceiver.class);
        intent.setAction("uy.ixtera.multimedios.ALAR_TICKET");
        intent.putExtra("alarmId", mNotificationId);
        intent.putExtra("ticketId", ticketId);
        intent.addCategory(String.valueOf(ticketId + mNotificationId));

        PendingIntent alarmIntent = PendingIntent.getBroadcast(getActivity(), mNotificationId, intent, 0);

        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // The delay is measured from now and added to elapsedRealtime: with an end of 11:00 at
        // 10:05:00, it is 55 minutes plus one second, and later wall-clock changes do not move it.
        long when = cal.getTimeInMillis() - (Calendar.getInstance()).getTimeInMillis() + 1000;

        // KitKat and later batch alarms set with set, so setExact is used there to fire on time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + when, alarmIntent);
        } else {
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + when, alarmIntent);
        }
        Log.v("AlarmsActivity", "Register Alarm for ticket " + ticketId + " alarmId=" + mNotificationId + " " + Consts.SDF_TICKETS_COMPLETE.format(cal.getTime()));
    }

    /**
     * Turns the loading screen into the result panel: it cross-fades the icon, shows the plate,
     * and fills duration, amount, start and end from the ticket and the fields. It must run on the
     * main thread while the view exists, because it reads views through getView.
     */
    private void buySuccess(Ticket t) {
        vLoading.setVisibility(View.INVISIBLE);
        steps.setVisibility(View.GONE);
        vTitle.setText(R.string.m_buy_ticket_title_buyed);
        vMsg.setText(String.format(requireContext().getString(R.string.m_buy_ticket_msg_buyed), requireContext().getString(R.string.mapp_name)));
        vMsg.setVisibility(View.VISIBLE);
        vBtnNext.setVisibility(View.VISIBLE);
        vResultPanel.setVisibility(View.VISIBLE);
        TransitionDrawable td = (TransitionDrawable) vIco.getDrawable();
        td.setCrossFadeEnabled(true);
        td.startTransition(200);

        View v = getView();

        PlateView pv = (PlateView) v.findViewById(R.id.vPlate);
        pv.setPlateVal(mPlate.getVal());
        pv.getPlateLbl().setText(mPlate.lbl);

        String currency = requireContext().getString(R.string.mapp_default_currency);

        // Brazilian zones show the Brazilian currency and a vehicle-type icon; other zones hide
        // the icon and keep the default currency.
        if (city.getCountry().equals("BR")) {
            currency = requireContext().getString(R.string.mapp_currency_brasil);

            String tipoVehiculo = mPlate.getTipoVehiculo();
            switch (tipoVehiculo) {
                case "MOTOCICLETA":
                    iVTypeVehicle.setImageResource(R.drawable.motorcycle_white);
                    break;
                case "AUTO":
                    iVTypeVehicle.setImageResource(R.drawable.car_white);
                    break;
                case "UTILITARIO":
                    iVTypeVehicle.setImageResource(R.drawable.utility_white);
                    break;
                default:
                    iVTypeVehicle.setVisibility(View.GONE);
                    break;
            }
            iVTypeVehicle.setVisibility(View.VISIBLE);

        } else {
            iVTypeVehicle.setVisibility(View.GONE);
        }

        // Applied before the texts below, so a free-day ticket shows 180 minutes and a cost of 0
        // instead of the requested values.
        if (isDayFreeTicket) {
            mMins = 180;
            mCost = 0;
        }

        TextView vMins = (TextView) v.findViewById(R.id.vMins);
        // Laguna shows whole hours rounded up as in the payment description, and sets mTicket here
        // because its flow never passes through onBuyTicket.
        if (isLagunaPurchase) {
            currency = requireContext().getString(R.string.mapp_default_currency);
            mTicket = t;
            int mins = mMins % 60;
            int hours = mMins / 60;
            if (mins > 0) {
                hours++;
            }
            vMins.setText(String.format(requireContext().getString(R.string.m_buy_confirm_hours), hours));
        } else {
            vMins.setText(String.format(requireContext().getString(R.string.m_buy_confirm_mins), mMins));
            // The minutes line is hidden for zone id 4 and shown for every other zone.
            if (city.getIdZona() == 4) {
                vMins.setVisibility(View.GONE);
            } else {
                vMins.setVisibility(View.VISIBLE);
            }
        }

        TextView vAmount = (TextView) v.findViewById(R.id.vAmount);
        String costString = Utils.formatCost(mCost);
        vAmount.setText(String.format(requireContext().getString(R.string.m_buy_confirm_cost), currency, costString));


        // init at
        TextView vInit = (TextView) v.findViewById(R.id.vInit);
        String initAtString = Consts.SDF_HOUR_OF_DAY_MIN.format(t.getStartDate().getTime());
        vInit.setText(String.format(requireContext().getString(R.string.m_buy_confirm_init), initAtString));

        TextView vEnd = (TextView) v.findViewById(R.id.vEnd);
        String endAtString = Consts.SDF_HOUR_OF_DAY_MIN.format(t.getEndDate().getTime());
        vEnd.setText(String.format(requireContext().getString(R.string.m_buy_confirm_end), endAtString));
    }

    /**
     * The toolbar shows only the logo, with no navigation, title or menu, so the user cannot leave
     * through it during the purchase.
     */
    @Override
    protected void bindToolbar(Toolbar toolbar) {
        toolbar.setLogo(R.drawable.m_logo_actionbar_2);
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
        toolbar.getMenu().clear();
    }

    /**
     * Next is the only click handled; it passes the ticket, which may be null after a taxi
     * purchase, to the listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.vBtnNext) {
            unRegisterReceiverIfNeeded();
            onBuyTicketSuccess();
        }
    }

    /**
     * Removing the pending poll stops the 4-second retries from running after the view and its
     * text fields are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unRegisterReceiverIfNeeded();
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * A refund refused or lost on the network is sent again, up to 10 more times. Once it is done,
     * or the tries are used up, the payment is forgotten and a free-day ticket is shown.
     */
    private void onRefundAnswer(Context mContext, boolean refunded) throws ParseException {
        // try_refound is compared before it is raised, so retries go out while it reads 0 through
        // 10 and stop once it reaches 11. Clearing the payment id marks the charge as settled, and
        // only a free-day purchase goes on to store and show its ticket.
        if (!refunded && try_refound <= 10) {
            try_refound = try_refound + 1;
            refundMercadoPagoPayment(mContext);
        } else {
            Consts.id_payment = null;
            if (isDayFreeTicket) {
                onBuyTicket(dayFreeTicket);
            }
        }
    }

    /**
     * Does nothing when no listener was set; otherwise it sends mTicket under the "ticket" extra.
     */
    private void onBuyTicketSuccess() {
        if (mBuyProccessListener != null) {
            Intent data = new Intent();
            data.putExtra("ticket", mTicket);
            mBuyProccessListener.onBuyTicketAccepted(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterReceiverIfNeeded();
    }

    private void unRegisterReceiverIfNeeded() {
    }

}
