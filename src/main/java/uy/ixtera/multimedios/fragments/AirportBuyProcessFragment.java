/*
 * Runs a paid airport parking purchase on one progress screen. It chains network calls so that
 * each success callback starts the next step: a check that card payments are enabled, tokenization
 * of the phone's stored card, the charge itself, registration of the paid ticket with the parking
 * integration, and polling of the ticket's processing state. Every failure along the chain shows a
 * dialog that can't be cancelled, and its button finishes the host activity; failures after the
 * charge also request a refund. The payment id passes between steps through Consts.id_payment, and
 * the card token is saved on the Phone record between tokenization and payment. On success the
 * ticket is stored, start and end alarms are scheduled, a summary is shown, and the ticket goes to
 * the registered listener when the user taps the button.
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

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

import uy.ixtera.multimedios.AlarmTicketsReceiver;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.kotlin.model.AirTicketStatusResponse;
import uy.ixtera.multimedios.kotlin.service.RetrofitClientT2R;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.model.enums.TicketTypeEnum;
import uy.ixtera.multimedios.services.LocationService.SocketLocationService1;
import uy.ixtera.multimedios.services.actions.CheckTicketResult;
import uy.ixtera.multimedios.utils.AlarmCount;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

/**
 * Shows one purchase run from start to result. Purchase data arrives through newInstance and the
 * listener through its setter, and the chain starts by itself once onActivityCreated runs.
 */
public class AirportBuyProcessFragment extends ToolbarFragment implements View.OnClickListener {

    /**
     * Ticket states compared with getTicketState() while polling: NEW keeps the poll going, and
     * PROCESSED ends in buySuccess.
     */
    private static final String STATUS_NEW = "NUEVO";
    private static final String STATUS_PROCESSED = "PROCESADO";
    /**
     * Cut to 23 characters, the log tag length limit older Android versions enforce.
     */
    private static final String TAG = "AirportBuyProcessFragme";
    /**
     * Milliseconds between two status polls; with the five-minute cap this allows about sixty
     * polls.
     */
    private static final int WAIT_TIME = 5000;
    /**
     * Static, so shared by every instance: createTokenAsync sets it from the saved payment
     * profile, and both token callbacks read it when they log the trace.
     */
    static String emailLogTraceTokenMP = "";
    static String numberCI = "";
    /**
     * Holds the last Boolean returned by the token-log endpoint; a failed log call leaves it
     * unchanged.
     */
    private static Boolean resultLog = false;
    /**
     * Phone record resolved in nextStep. It supplies the stored card and the payment method id,
     * and it receives the new card token.
     */
    private Phone obj_phone = null;
    private Matricula mPlate;
    /**
     * Ticket start time; registerParkingPayment derives the ticket's start and end from it.
     */
    private Calendar mTime;
    private int mMins;
    private City city;
    /**
     * Amount charged. It is sent as its String.valueOf text to the payment call and as a number to
     * registration.
     */
    private float mCost;
    private Ticket mTicket;
    private AirportBuyProccessListener mBuyProccessListener;
    private ProgressBar vLoading;
    private ImageView vIco;
    private TextView vTitle;
    private TextView vMsg;
    private Button vBtnNext;
    private View vResultPanel;
    private String dateTimeStr;
    /**
     * External ticket identifier, sent as ticketIdentifier on registration and passed into the
     * built ticket. It is separate from the numeric idTicket the server returns for polling.
     */
    private String ticketId;
    private Runnable runnable = null;

    /**
     * Schedules the delayed status polls; onDestroyView clears it so no poll runs after the view
     * is gone.
     */
    private Handler handler = new Handler();

    /**
     * Counts unsuccessful refund answers; refoundMercadopagoPayment stops resending once the count
     * passes 10.
     */
    private Integer try_refound = 0;

    /**
     * Shows which stage of the purchase is running; buySuccess hides it.
     */
    private TextView steps;

    public void setBuyProccessListener(AirportBuyProccessListener buyProccessListener) {
        this.mBuyProccessListener = buyProccessListener;
    }

    /**
     * Sets the purchase data straight onto the new instance's fields, with no Bundle, so callers
     * must supply every value here.
     */
    public static AirportBuyProcessFragment newInstance(final Matricula mPlate, final int mMins, final Calendar mTime, float mCost, City city, String dateTimeStr, String ticketId) {
        AirportBuyProcessFragment f = new AirportBuyProcessFragment();
        f.mPlate = mPlate;
        f.mMins = mMins;
        f.mTime = mTime;
        f.mCost = mCost;
        f.city = city;
        f.dateTimeStr = dateTimeStr;
        f.ticketId = ticketId;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When car location is on, the location service is stopped and started again; if stopping
        // throws, the service is still started.
        if (SessionStore.getMyCarLocation(getContext())) {
            try {
                getContext().stopService(new Intent(getContext(), SocketLocationService1.class));
                getContext().startService(new Intent(getContext(), SocketLocationService1.class));
            } catch (Exception e) {
                getContext().startService(new Intent(getContext(), SocketLocationService1.class));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_airport_buy_process, container, false);
        vLoading = v.findViewById(R.id.vLoading);
        vIco = v.findViewById(R.id.vIco);
        vTitle = v.findViewById(R.id.vTitle);
        vMsg = v.findViewById(R.id.vMsg);

        steps = v.findViewById(R.id.steps);

        vBtnNext = v.findViewById(R.id.vBtnNext);
        vResultPanel = v.findViewById(R.id.vResultPanel);
        vBtnNext.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A ColorStateList with one empty state set matches every state, so the button's
        // background is white in all of them.
        AppCompatButton btnOk = ((AppCompatButton) getView().findViewById(R.id.vBtnNext));
        btnOk.setSupportBackgroundTintList(new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.WHITE}));

        // A tinted indeterminate drawable, built without intrinsic padding, replaces the bar's
        // default animation.
        IndeterminateHorizontalProgressDrawable d = new IndeterminateHorizontalProgressDrawable(getActivity());
        d.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(d, getResources().getColor(R.color.m_progressbar_indeterminate));
        vLoading.setIndeterminateDrawable(d);

        Drawable d1 = getResources().getDrawable(R.drawable.ic_ticket_white2);
        DrawableCompat.setTint(d1, getResources().getColor(R.color.m_buy_process_status_icon_color));

        Drawable d2 = getResources().getDrawable(R.drawable.ic_done_black_48dp);
        DrawableCompat.setTint(d2, getResources().getColor(R.color.m_buy_process_status_icon_color));

        // Layer 0 is the ticket icon and layer 1 the done icon. buySuccess casts the image
        // drawable back to TransitionDrawable and fades to layer 1, so the image must stay this
        // crossfader.
        Drawable[] layers = new Drawable[2];
        layers[0] = d1;
        layers[1] = d2;

        TransitionDrawable crossfader = new TransitionDrawable(layers);
        vIco.setImageResource(0);
        vIco.setImageDrawable(crossfader);

        // Starts in the buying state: result panel hidden, step-one text shown, bar spinning.
        vResultPanel.setVisibility(View.INVISIBLE);
        vTitle.setText(R.string.m_buy_ticket_title_buying);
        vMsg.setText(String.format(getString(R.string.m_buy_ticket_msg_buying), getString(R.string.mapp_name)));
        steps.setText(getString(R.string.purchase_process_step_one_txt));
        vLoading.setIndeterminate(true);

        // Both branches start the chain; the car-location branch first copies any pending location
        // from Consts into the session.
        if (SessionStore.getMyCarLocation(getContext())) {
            if (Consts.find_my_car_location != null)
                SessionStore.setCarLocationLatLng(getContext(), Consts.find_my_car_location);
            nextStep();
        } else {
            nextStep();
        }


    }


    /**
     * In fast-buy mode the phone comes from Utils.fastBuyPhoneNumber, otherwise from the session.
     * If no Phone matches, no request is sent and the screen stays in the buying state.
     */
    private void nextStep() {
        obj_phone = Phone.find(
                Utils.isFastBuy
                        ? Utils.fastBuyPhoneNumber
                        : SessionStore.getPhone(getActivity()),
                getContext()
        );
        if (obj_phone != null) {
            validarMercadopagoActivo();
        }
    }

    /**
     * First network step. Only status 0 with mercadoPagoActivo true moves on to tokenization.
     * Status 1 shows the server's errors text, and any other status, an unreadable body or a
     * network error shows the generic unknown-service message.
     */
    private void validarMercadopagoActivo() {
        // Each step builds its own Volley request queue from the fragment's context.
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = "https://platform.example/mercadopago/getMercadoPagoActivo";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status = response.getInt("status");
                            if (status == 0) {
                                Boolean result = response.getBoolean("mercadoPagoActivo");
                                if (result){
                                    get_new_card_token();
                                }else{
                                    showError(getString(R.string.m_service_error_unknown));
                                }
                            }
                            else if (status == 1) {
                                String errors = response.getString("errors");
                                showError(errors);
                            }
                            else{
                                showError(getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException e) {
                            showError(getString(R.string.m_service_error_unknown));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                showError(getString(R.string.m_service_error_unknown));
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // 60-second timeout with one retry; with the default backoff multiplier of 1, the retry's
        // timeout doubles to 120 seconds.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjReq);
    }


    /**
     * Error dialog for the steps before the charge; it closes only through its button, which
     * finishes the host activity and so ends the purchase.
     */
    private void showError(String msg) {
        new MaterialDialog.Builder(getActivity())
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

    private void get_new_card_token() {
        createTokenAsync();
    }

    /**
     * Tokenizes the card stored for the phone. The body carries number, expiry, security code and
     * a cardholder with name and CI identification from the saved payment profile. On success the
     * token id is saved on the phone, a success trace is logged and the charge starts.
     */
    private void createTokenAsync() {
        // get last card_id of selected phone and generate a new token to do payment
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = "https://api.mercadopago.com/v1/card_tokens?public_key=YOUR_MERCADOPAGO_PUBLIC_KEY";

        JSONObject payload = new JSONObject();
        CardMP card = obj_phone.getCardMP(obj_phone.getId());
        if (card != null) {
            String card_number = card.getCardNumber();
            Integer expirationYear = card.getExpirationYear();
            Integer expirationMonth = card.getExpirationMonth();
            String security_code = card.getSecurityCode();
            UserDataMP mpData = SessionStore.getEmailMercadopago(getContext());
            // The CI and email are kept in the statics for logTraceToken, which the success and
            // error callbacks both call later.
            numberCI = mpData.getCi();
            emailLogTraceTokenMP = mpData.getEmail();
            try {
                payload.put("card_number", card_number);
                payload.put("expiration_year", expirationYear);
                payload.put("expiration_month", expirationMonth);
                payload.put("security_code", security_code);

                JSONObject cardholder = new JSONObject();
                String ccName = card.getName();
                cardholder.put("name", ccName);
                JSONObject identification = new JSONObject();
                identification.put("number", numberCI);
                identification.put("type", "CI");
                cardholder.put("identification", identification);
                payload.put("cardholder", cardholder);
            } catch (JSONException e) {
                // A JSON failure while building the body finishes the host activity.
                getActivity().finish();
            }
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String token = response.getString("id");
                            // do_mercadopago_payment reads this saved token back through
                            // getCard_token.
                            obj_phone.setCard_token(token);
                            obj_phone.save();
                            // The trace log is sent before the charge starts, and its result does
                            // not gate the charge.
                            logTraceToken(false, response, emailLogTraceTokenMP, numberCI);
                            do_mercadopago_payment();
                        } catch (JSONException e) {
                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // debo loguear el error.
                try {
                    // The error body's bytes are parsed as JSON. Only a body with status 400 is
                    // mapped, by the code of its first cause: each listed code gets its own string
                    // resource and any other code the default message.
                    NetworkResponse response = error.networkResponse;
                    int status = -1;
                    if (response != null && response.data != null) {
                        String errorNanchi = new String(response.data);

                        JSONObject jsonObject = new JSONObject(errorNanchi);
                        status = jsonObject.getInt("status");

                        if (status == 400) {
                            JSONArray causeArray = jsonObject.getJSONArray("cause");
                            Log.i(TAG, "onErrorResponse: " + jsonObject.getJSONArray("cause"));
                            String value = causeArray.getJSONObject(0).getString("code");
                            Log.i(TAG, "onErrorResponse: " + value);
                            switch (value) {
                                case "2131":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_2131));
                                    break;
                                case "3034":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_3034));
                                    break;
                                case "E203":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E203));
                                    break;
                                case "E202":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E202));
                                    break;
                                case "E204":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E204));
                                    break;
                                case "301":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_301));
                                    break;
                                case "E205":
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_E205));
                                    break;
                                default:
                                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                            }
                        }else{
                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                        }
                        // The error trace is logged only when the body parsed into JSON. A missing
                        // body, or any throw such as a missing cause array, shows the default
                        // message without logging.
                        logTraceToken(true, jsonObject, emailLogTraceTokenMP, numberCI);
                    } else {
                        showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                    }

                } catch (Throwable t) {
                    showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjReq);
    }

    /**
     * Dialog for tokenization errors. requireActivity and requireContext throw
     * IllegalStateException if the fragment is no longer attached; the button finishes the host
     * activity.
     */
    private void showErrorMessage(String hint) {
        new MaterialDialog.Builder(requireActivity())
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
     * Charges the card token. The body sets tipoProducto to 3, so to ANDROID, a fixed +598 area
     * code, one installment and transaction_amount as text; for example, mCost 150.0 is sent as
     * "150.0".
     */
    private void do_mercadopago_payment() {
        final String mins = String.valueOf(mMins);
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = "https://payments.example/doPayment";

        JSONObject payload = new JSONObject();
        String card_token = obj_phone.getCard_token();
        // Payer name, email, phone and CI come from the saved payment profile; the token and
        // payment method come from the phone record.
        UserDataMP mpUser = SessionStore.getEmailMercadopago(getContext());
        String email = mpUser.getEmail();
        String name = mpUser.getName();
        String surname = mpUser.getSurname();
        String phoneNumber = mpUser.getPhone();
        String ci = mpUser.getCi();
        String payment_method_id = obj_phone.getPayment_method();
        String cost = String.valueOf(mCost);
        try {
            payload.put("card_token", card_token);
            payload.put("so", "ANDROID");
            payload.put("tipoProducto", 3);
            JSONObject payer = new JSONObject();
            payer.put("email", email);
            payer.put("name", name);
            payer.put("surname", surname);
            JSONObject phone = new JSONObject();
            phone.put("area_code", "+598");
            phone.put("number", phoneNumber);
            payer.put("phone", phone);
            JSONObject identification = new JSONObject();
            identification.put("type", "CI");
            identification.put("number", ci);
            payer.put("identification", identification);
            payload.put("payer", payer);
            payload.put("transaction_amount", cost);
            payload.put("payment_method_id", payment_method_id);
            payload.put("installments", 1);

            // Zone and description depend on the same check. With a non-empty city name, 60
            // minutes gives "Parking <city> 60 minutos" plus a zone block with upper-cased zone
            // and department names. Without one, the description is just "Parking 60 minutos".
            if (city != null && !city.getCity().isEmpty()) {
                JSONObject zone = new JSONObject();
                zone.put("zona", city.getNombreZona().toUpperCase());
                zone.put("departamento", city.getCity().toUpperCase());
                zone.put("zona_id", city.getIdZona());
                payload.put("zone", zone);
            }

            if (city != null && !city.getCity().isEmpty()) {
                payload.put("description", "Parking " + city.getCity() + " " + mins + " minutos");
            } else {
                payload.put("description", "Parking " + mins + " minutos");
            }
            payload.put("country", "uy");
        } catch (JSONException e) {
            getActivity().finish();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A true status carries id_payment, stored in Consts.id_payment so
                            // registration and any refund can use it. A false status shows the
                            // server's response text and ends the activity.
                            String statusDetail = response.getString("response");
                            Boolean status = response.getBoolean("status");
                            if (!status) {
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .backgroundColorRes(R.color.m_white)
                                        .title("Error efectuando Pago")
                                        .content(statusDetail)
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
                                Consts.id_payment = response.getString("id_payment");
                                registerParkingPayment();
                            }
                        } catch (JSONException e) {
                            getActivity().finish();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .contentColor(Color.BLACK)
                        .backgroundColorRes(R.color.m_white)
                        .title("TICKET NO COMPRADO")
                        .content(getString(R.string.m_service_error_unknown))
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
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Only Accept is set here; JsonObjectRequest supplies the JSON body content type
                // itself.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        // No retry: a payment answered after the timeout may already be charged.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjReq);
    }

    /**
     * Runs only after a successful charge, so each failure here requests a refund first: a
     * non-zero status (which also shows the server's errors text), a JSON or parse failure, or a
     * network error. city and mPlate must be set before this step.
     */
    private void registerParkingPayment() {
        RequestQueue queue = Volley.newRequestQueue(getContext());
        String url = "https://airport.example/parking-integration-0.1/recognition/registerRecognized";
        JSONObject payload = new JSONObject();
        try {
            payload.put("ticketIdentifier", ticketId);
            payload.put("parking", city.getCity());
            payload.put("dateTimeStr", dateTimeStr);
            payload.put("parkingDetail", "Parking " + city.getCity() + " " + mMins + " minutos");
            payload.put("plate", mPlate.getVal());
            payload.put("payId", Consts.id_payment);
            payload.put("email", SessionStore.getEmailMercadopago(getContext()).getEmail());
            payload.put("minutos", mMins);
            payload.put("precio", mCost);
        } catch (JSONException e) {
            getActivity().finish();
        }

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int status = response.getInt("status");
                            if (status != 0) {
                                refoundMercadopagoPayment(getContext().getApplicationContext());
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .backgroundColorRes(R.color.m_white)
                                        .title("Error efectuando Pago")
                                        .content(response.getString("errors"))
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
                                // Ticket start is mTime, and its end is mTime plus mMins plus 10
                                // minutes; for example, 10:00 with 60 minutes ends at 11:10.
                                // Cloning leaves mTime unchanged.
                                Calendar tmpCalendar = (Calendar) mTime.clone();
                                tmpCalendar.add(Calendar.MINUTE, mMins + 10);
                                Date date1 = mTime.getTime();
                                Date date2 = tmpCalendar.getTime();

                                CheckTicketResult t = new CheckTicketResult(mPlate.getVal(), date1, date2, String.valueOf(mCost), ticketId);
                                // The idTicket returned here is the id polled afterwards for the
                                // processing state.
                                long idTicket = response.getLong("idTicket");
                                Ticket ticket = t.getTicket();
                                ticket.setDepartamento(city.getCity());
                                ticket.setIdZona(city.getIdZona());
                                // The built ticket is tagged with the city, zone id and AIRPORT
                                // type before it is stored.
                                ticket.setTicketType(TicketTypeEnum.AIRPORT);
                                onBuyTicket(ticket, idTicket);
                            }
                        } catch (JSONException | ParseException e) {
                            // ParseException can come from onBuyTicket; in either case the charge
                            // is refunded and the activity ends.
                            refoundMercadopagoPayment(getContext().getApplicationContext());
                            getActivity().finish();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The refund gets the application context, so its request queue does not use the
                // fragment's context.
                refoundMercadopagoPayment(getContext().getApplicationContext());
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .contentColor(Color.BLACK)
                        .backgroundColorRes(R.color.m_white)
                        .title("TICKET NO COMPRADO")
                        .content(getString(R.string.m_service_error_unknown))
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
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                return headers;
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjReq);
    }

    /**
     * Sends a fire-and-forget trace of tokenization to one of two endpoints. On success it copies
     * only the first six and last four digits, expiry, cardholder name and identification number.
     * On error it joins every cause code and description with commas; for example, two causes give
     * "A,B" and "descA,descB". If a needed field is missing, it returns without sending.
     */
    private void logTraceToken(boolean errorLog, JSONObject obj_resp, String email, String numberCI) {
        // logger para tener registro de errores en creacion de token o sus datoS
        RequestQueue queue = Volley.newRequestQueue(getContext());
        JSONObject p = new JSONObject();
        String url;
        if (!errorLog) {
            try {
                p.put("last_four_digits", obj_resp.getString("last_four_digits"));
                p.put("first_six_digits", obj_resp.getString("first_six_digits"));
                p.put("expiration_month", obj_resp.getString("expiration_month"));
                p.put("expiration_year", obj_resp.getString("expiration_year"));
                JSONObject payer = new JSONObject();
                JSONObject cardHolder = obj_resp.getJSONObject("cardholder");
                payer.put("name", cardHolder.getString("name"));
                payer.put("email", email);
                JSONObject identification = new JSONObject();
                identification.put("number", cardHolder.getJSONObject("identification").getString("number"));
                payer.put("identification", identification);
                p.put("payer", payer);
                url = "https://payments.example/logTraceCardToken";
            } catch (Throwable t) {
                return;
            }
        } else {
            try {
                JSONArray causeJson = obj_resp.getJSONArray("cause");
                String error_code = "";
                String error_description = "";
                for (int i = 0; i < causeJson.length(); i++) {
                    if (i > 0) {
                        error_code += ",";
                        error_description += ",";
                    }
                    JSONObject cause = causeJson.getJSONObject(i);
                    error_code += cause.getString("code");
                    error_description += cause.getString("description");
                }
                p.put("error_code", error_code);
                p.put("error_description", error_description);
                JSONObject payer = new JSONObject();
                payer.put("email", email);
                JSONObject identification = new JSONObject();
                identification.put("number", numberCI);
                payer.put("identification", identification);
                p.put("payer", payer);
                url = "https://payments.example/logErrorCardToken";
            } catch (JSONException e) {
                return;
            }
        }

        // Posts the text of p; a response only sets resultLog, and a failed log call is ignored.
        BooleanRequest logRequest = new BooleanRequest(Request.Method.POST, url, p.toString(),
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        try {
                            resultLog = response;
                        } catch (Throwable t) {
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                return headers;
            }
        };

        logRequest.setRetryPolicy(new DefaultRetryPolicy(
                60 * 1000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(logRequest);
    }

    /**
     * Refunds Consts.id_payment; a true status clears the id at once. A false status increments
     * try_refound and sends the request again. Answers seen at counts 0 through 10 resend, and the
     * answer seen at count 11 clears the id, so at most 12 answers are handled. A body without
     * status ends quietly.
     */
    private void refoundMercadopagoPayment(final Context context) {
        String url = "https://payments.example/refundPayment?id=" + Consts.id_payment + "&countryCode=uy";
        RequestQueue queue = Volley.newRequestQueue(context);

        JsonObjectRequest challengeRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            boolean status = response.getBoolean("status");
                            if ((status) || (try_refound > 10)) {
                                Consts.id_payment = null;
                            } else {
                                try_refound += 1;
                                refoundMercadopagoPayment(context);
                            }

                        } catch (JSONException e) {
                            return;
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // the payment stays charged: tell the user while the screen is still there
                        if (isAdded()) {
                            showError(getString(R.string.m_service_error_unknown));
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        challengeRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000,
                1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(challengeRequest);
    }

    /**
     * Alarms are set only for bounds still in the future, each with a fresh id from AlarmCount.
     * The ids are written to the ticket before TicketDao stores it, and polling then starts with a
     * fresh Calendar as the start of the five-minute window.
     */
    private void onBuyTicket(Ticket t, long ticketId) throws ParseException {
        Calendar nowCalendar = Calendar.getInstance();

        // set alarms for start and end of ticket
        Calendar startDate = t.getStartDate();
        if (startDate.after(nowCalendar)) {
            // Si la hora de inicio del ticket es mayor que la hora actual, creo la alarma con esa fecha
            t.alarmStartId = AlarmCount.getNextCounter(getActivity());
            configureTicketAlarm(t.ticketId, startDate, t.alarmStartId);
        }

        Calendar endDate = t.getEndDate();
        if (endDate.after(nowCalendar)) {
            t.alarmEndId = AlarmCount.getNextCounter(getActivity());
            configureTicketAlarm(t.ticketId, endDate, t.alarmEndId);
        }

        TicketDao.setTicket(getContext(), t);
        // mTicket is the ticket onBuyTicketSuccess later hands to the listener.
        mTicket = t;


        final Calendar cal = Calendar.getInstance();
        getTicketStatusFromService(ticketId, cal, t);

    }

    /**
     * Polls the status service for the server ticket id. nowCalendar marks the start of the
     * five-minute window and stays the same across retries. Each callback returns early when the
     * fragment is detached, so no dialog or UI update runs after that.
     */
    private void getTicketStatusFromService(long ticketId, Calendar nowCalendar, Ticket t) {
        steps.setText(getString(R.string.purchase_process_step_two_txt));
        RetrofitClientT2R.INSTANCE.getINSTANCE().getTicketStatus(String.valueOf(ticketId)).enqueue(new Callback<AirTicketStatusResponse>() {
            @Override
            public void onFailure(Call<AirTicketStatusResponse> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                new MaterialDialog.Builder(getActivity())
                        .theme(Theme.LIGHT)
                        .contentColor(Color.BLACK)
                        .backgroundColorRes(R.color.m_white)
                        .title("TICKET NO COMPRADO")
                        .content(getString(R.string.m_service_error_unknown))
                        .cancelable(false)
                        .positiveText("ACEPTAR")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                getActivity().finish();
                            }
                        })
                        .show();
                Log.e(TAG, "onFailure: " + t.getMessage(), t);
            }

            @Override
            public void onResponse(Call<AirTicketStatusResponse> call, retrofit2.Response<AirTicketStatusResponse> response) {
                if (!isAdded()) {
                    return;
                }
                // A null body counts as status -1, which takes the error dialog path.
                int status = response.body() == null ? -1 : response.body().getStatus();
                String statusStr = response.body() == null ? null : response.body().getTicketState();

                if (status != 0) {
                    new MaterialDialog.Builder(getActivity())
                            .theme(Theme.LIGHT)
                            .contentColor(Color.BLACK)
                            .backgroundColorRes(R.color.m_white)
                            .title("TICKET NO COMPRADO")
                            .content(getString(R.string.m_service_error_unknown))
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
                    // Only status 0 reaches here. The literal string "null" is handled as a
                    // failure, NEW schedules another poll, PROCESSED finishes the purchase, and
                    // any other state does nothing further.
                    switch (statusStr) {
                        case "null":
                            new MaterialDialog.Builder(getActivity())
                                    .theme(Theme.LIGHT)
                                    .contentColor(Color.BLACK)
                                    .backgroundColorRes(R.color.m_white)
                                    .title("TICKET NO COMPRADO")
                                    .content(getString(R.string.m_service_error_unknown))
                                    .cancelable(false)
                                    .positiveText("ACEPTAR")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show();
                            break;
                        case STATUS_NEW:
                            // reintenta cada WAIT_TIME hasta superar los 5 minutos de espera
                            Calendar currentDate = Calendar.getInstance();
                            // getDateDiff truncates, so 299,999 ms gives 4 minutes; polling goes
                            // on until five whole minutes have passed since nowCalendar.
                            long diffMinutes = getDateDiff(nowCalendar.getTime(), currentDate.getTime(), TimeUnit.MINUTES);
                            if (diffMinutes >= 5) {
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .backgroundColorRes(R.color.m_white)
                                        .title("TICKET NO PROCESADO")
                                        .content("Se ha superado el tiempo de espera para procesar el ticket")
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
                                // The same ticketId, nowCalendar and ticket are passed on, so the
                                // timeout stays tied to the first poll.
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        getTicketStatusFromService(ticketId, nowCalendar, t);
                                    }
                                }, WAIT_TIME);
                            }
                            break;
                        case STATUS_PROCESSED:
                            buySuccess(t);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Returns date2 minus date1 in the given unit; TimeUnit.convert truncates toward zero, so 90
     * seconds gives 1 minute and -90 seconds gives -1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules a wakeup broadcast to AlarmTicketsReceiver that carries the alarm and ticket ids.
     * The request code alarmId, and a category made of ticketId concatenated with alarmId, keep
     * each alarm's PendingIntent distinct; for example, "T1" and 7 give "T17".
     */
    private void configureTicketAlarm(String ticketId, Calendar alarmCalendar, int alarmId) {
        Intent aIntent = new Intent(getActivity(), AlarmTicketsReceiver.class);
        aIntent.setAction("uy.ixtera.multimedios.ALAR_TICKET");
        aIntent.putExtra("alarmId", alarmId);
        aIntent.putExtra("ticketId", ticketId);

        aIntent.addCategory(String.valueOf(ticketId + alarmId));

        PendingIntent aPendingIntent = PendingIntent.getBroadcast(getActivity(), alarmId, aIntent, 0);
        AlarmManager aAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // The wall-clock gap becomes an elapsed-realtime deadline plus one second, so a start 30
        // minutes away gives 1,801,000 ms. Elapsed realtime does not move when the wall clock is
        // changed.
        long delay = alarmCalendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
        delay += 1000;
        // setExact is used from KitKat on, where plain set may be deferred and batched by the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            aAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, aPendingIntent);
        } else {
            aAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, aPendingIntent);
        }

        Log.v("AlarmsActivity", "Register Alarm for ticket " + ticketId
                + " alarmId=" + alarmId + " " + Consts.SDF_TICKETS_COMPLETE.format(alarmCalendar.getTime()));
    }

    /**
     * Switches the screen to the result: hides the bar and step text, shows the message, button
     * and panel, and fades the icon to the done layer over 200 ms. The summary shows plate,
     * minutes, cost, and the ticket's start and end as hour and minute.
     */
    private void buySuccess(Ticket t) {

        vLoading.setVisibility(View.INVISIBLE);
        steps.setVisibility(View.GONE);

        vTitle.setText(R.string.m_buy_ticket_title_buyed);
        vMsg.setText(String.format(getString(R.string.m_buy_ticket_msg_buyed), getString(R.string.mapp_name)));

        vMsg.setVisibility(View.VISIBLE);
        vBtnNext.setVisibility(View.VISIBLE);
        vResultPanel.setVisibility(View.VISIBLE);
        TransitionDrawable crossfader = (TransitionDrawable) vIco.getDrawable();
        crossfader.setCrossFadeEnabled(true);
        crossfader.startTransition(200);


        View root = getView();

        PlateView vPlateVw = (PlateView) root.findViewById(R.id.vPlate);
        vPlateVw.setPlateVal(mPlate.getVal());
        vPlateVw.getPlateLbl().setText(mPlate.lbl);

        TextView vMins = (TextView) root.findViewById(R.id.vMins);
        vMins.setText(String.format(getString(R.string.m_buy_confirm_mins), mMins));

        TextView vAmoutVw = (TextView) root.findViewById(R.id.vAmount);
        String currency = getString(R.string.mapp_default_currency);
        // The int cast truncates the cost, so 49.9 shows as 49.
        String amount = String.format("%d", (int) mCost);
        vAmoutVw.setText(String.format(getString(R.string.m_buy_confirm_cost), currency, amount));

        TextView vInit = (TextView) root.findViewById(R.id.vInit);
        String startDate = Consts.SDF_HOUR_OF_DAY_MIN.format(t.getStartDate().getTime());
        vInit.setText(String.format(getString(R.string.m_buy_confirm_init), startDate));

        TextView vEnd = (TextView) root.findViewById(R.id.vEnd);
        String endDate = Consts.SDF_HOUR_OF_DAY_MIN.format(t.getEndDate().getTime());
        vEnd.setText(String.format(getString(R.string.m_buy_confirm_end), endDate));
    }

    /**
     * Leaves only the logo on the toolbar: no navigation icon or handler, no title or subtitle,
     * and no menu items.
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
     * The accept button hands the stored ticket to the listener; the button becomes visible only
     * in buySuccess, after mTicket has been set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vBtnNext) {
            unRegisterReceiverIfNeeded();
            onBuyTicketSuccess();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unRegisterReceiverIfNeeded();
        // Removing every pending callback stops the status polling once the view is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Nothing is sent without a listener; the ticket goes into the Intent under the key "ticket".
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

    /**
     * Implemented by the host to receive the purchased ticket when the user accepts the result.
     */
    public interface AirportBuyProccessListener {
        void onBuyTicketAccepted(Intent data);
    }
}
