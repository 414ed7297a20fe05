/*
 * Runs a monthly parking subscription purchase as a chain of asynchronous network calls. The chain
 * checks that card payments are enabled, tokenizes the stored card of the selected phone with
 * MercadoPago, charges it, asks the municipal service to register the subscription, then polls
 * until that service reports OK or ERROR. Each step starts the next only from its success
 * callback, so the order is fixed, and onActivityCreated starts the chain with the fields
 * newInstance set. Most failures show a blocking dialog whose button finishes the activity.
 * Failures after the charge also request a refund of the payment id held in the shared
 * Consts.id_payment. On success the subscription is stored locally, the result panel shows plate,
 * amount and month, and the Next button hands a result intent to the listener.
 */
package uy.ixtera.multimedios.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BooleanRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mautibla.utils.ToastUtils;
import com.mercadopago.util.ApiUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.dao.MonthlySubscriptionDao;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.MonthlySubscription;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.services.LocationService.SocketLocationService1;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

/**
 * Screen fragment for the purchase; it is also the click listener of its single Next button.
 */
public class MonthlySubscriptionBuyProcessFragment extends ToolbarFragment implements View.OnClickListener {

    /*
     * Debugger
     */
    private final static String TAG = "MonthlySubscriptionBuyP";

    /*
     * Listener
     */
    public void setBuyProccessListener(MonthlySubscriptionBuyProcessListener buyProccessListener) {
        // The listener is optional: onBuyTicketSuccess skips the callback when none has been set.
        mBuyProccessListener = buyProccessListener;
    }

    /**
     * Receives the result once the user taps Next after a successful purchase; the intent carries
     * the mTicket field under the extra key "ticket".
     */
    public interface MonthlySubscriptionBuyProcessListener {

        public void onBuyTicketAccepted(Intent returnIntent);
    }

    private MonthlySubscriptionBuyProcessListener mBuyProccessListener;

    private ProgressBar vLoading;
    private ImageView vIco;
    private TextView vTitle;
    /**
     * Shows which stage of the chain is running; requestPurchaseOfMonthlySubscription and
     * confirmPurchaseMonthlySubscription overwrite it, and buySuccess hides it.
     */
    private TextView steps;
    private TextView vMsg;
    /**
     * Stays invisible until buySuccess fills it with plate, amount and month.
     */
    private View vResultPanel;
    private Button vBtnNext;

    /**
     * Zone data. With a non-null city whose name is not empty, the payment gets a zone object and
     * a month-based description, and the subscription request always appends its zone id.
     */
    private City city;
    private Matricula mPlate;
    /**
     * Used only for the fallback payment description when no usable city is set, e.g. 60 gives
     * "Parking 60 minutos".
     */
    private int mMins;
    /**
     * Month and year the subscription is bought for; it feeds the payment description, the year
     * and month query parameters, the stored subscription and the month shown on success.
     */
    private Calendar mTime;
    /**
     * Sent as transaction_amount in string form and shown truncated to an int in the result panel,
     * e.g. 350.75f is sent as "350.75" and shown as 350.
     */
    private float mCost;
    private Ticket mTicket;
    /**
     * Phone whose stored card pays. nextStep looks it up, and createTokenAsync saves the new card
     * token on it before the payment step reads the token back.
     */
    private Phone obj_phone = null;
    /**
     * Latest scheduled status poll, kept so that a final OK or ERROR answer can cancel it; each
     * new poll replaces the reference.
     */
    private Runnable runnable = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; the 5 second status polls
     * are posted here.
     */
    private Handler handler = new Handler();

    /**
     * Static, so it is shared by every instance; holds the Boolean answer of the most recent token
     * log post.
     */
    private static Boolean resultLog = false;
    /**
     * Static copy of the payer email, captured in createTokenAsync and passed to logTraceToken
     * from both token callbacks.
     */
    static String emailLogTraceTokenMP = "";
    /**
     * Static copy of the payer CI, sent in the token cardholder identification and in the error
     * log.
     */
    static String numberCI = "";

    /**
     * Assigns the purchase data straight to fields, not to an arguments Bundle, so the values live
     * only on this instance.
     */
    public static MonthlySubscriptionBuyProcessFragment newInstance(final Matricula plate, final int mins, final Calendar time, final float cost, City city) {
        MonthlySubscriptionBuyProcessFragment fragment = new MonthlySubscriptionBuyProcessFragment();
        fragment.mPlate = plate;
        fragment.mMins = mins;
        fragment.mTime = time;
        fragment.mCost = cost;
        fragment.city = city;
        return fragment;
    }

    /**
     * Refund retry counter for this instance. It starts at 0 and is only incremented, so every
     * refund on this fragment shares one budget.
     */
    private Integer try_refound = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the find-my-car option is on, the location service is restarted. If stopping
        // throws, the catch still starts it, so the service ends up started either way.
        if(SessionStore.getMyCarLocation(getContext())){
            try {
                getContext().stopService(new Intent(getContext(), SocketLocationService1.class));
                getContext().startService(new Intent(getContext(), SocketLocationService1.class));
            }catch (Exception e){
                getContext().startService(new Intent(getContext(), SocketLocationService1.class));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monthly_subscription_buy_process, container, false);

        vLoading = (ProgressBar) view.findViewById(R.id.vLoading);

        vIco = (ImageView) view.findViewById(R.id.vIco);
        vTitle = (TextView) view.findViewById(R.id.vTitle);

        vMsg = (TextView) view.findViewById(R.id.vMsg);
        steps = (TextView) view.findViewById(R.id.steps);

        vBtnNext = (Button) view.findViewById(R.id.vBtnNext);
        vResultPanel = view.findViewById(R.id.vResultPanel);

        vBtnNext.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatButton) getView().findViewById(R.id.vBtnNext)).setSupportBackgroundTintList(
                new ColorStateList(new int[][]{new int[0]},
                        new int[]{Color.WHITE})
        );

        // Replaces the default indeterminate drawable with a horizontal one, tinted and without
        // intrinsic padding, so the bar draws edge to edge.
        IndeterminateHorizontalProgressDrawable horizontalProgressDrawable = new IndeterminateHorizontalProgressDrawable(getContext());
        horizontalProgressDrawable.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(horizontalProgressDrawable, getResources().getColor(R.color.m_progressbar_indeterminate));
        vLoading.setIndeterminateDrawable(horizontalProgressDrawable);

        Drawable mTicketDrawable = getResources().getDrawable(R.drawable.ic_ticket_white2);
        DrawableCompat.setTint(mTicketDrawable, getResources().getColor(R.color.m_buy_process_status_icon_color));
        Drawable mTicketCheckDrawable = getResources().getDrawable(R.drawable.ic_done_black_48dp);
        DrawableCompat.setTint(mTicketCheckDrawable, getResources().getColor(R.color.m_buy_process_status_icon_color));

        // Layer 0 is the ticket icon and layer 1 the check mark. buySuccess casts vIco's drawable
        // back to TransitionDrawable and fades to layer 1, so this must stay a two-layer
        // TransitionDrawable.
        Drawable[] layersDrawable = new Drawable[2];
        layersDrawable[0] = mTicketDrawable;
        layersDrawable[1] = mTicketCheckDrawable;
        TransitionDrawable transitionDrawable = new TransitionDrawable(layersDrawable);

        // Clearing the resource first drops any image the layout set before the transition
        // drawable replaces it.
        vIco.setImageResource(0);
        vIco.setImageDrawable(transitionDrawable);
        // INVISIBLE keeps the panel's space in the layout, so the screen does not shift when
        // buySuccess shows it.
        vResultPanel.setVisibility(View.INVISIBLE);


        vTitle.setText(R.string.m_buy_ticket_title_buying);
        vMsg.setText(String.format(getString(R.string.m_buy_ticket_msg_buying), getString(R.string.mapp_name)));
        // Initial step text; later steps overwrite it as the chain advances.
        steps.setText(getString(R.string.m_steps_buy_ticket13));



        // Trigger Buy Ticket process
        if(SessionStore.getMyCarLocation(getContext())) {
            // Stores the last found car position before starting. Both branches then call nextStep
            // the same way.
            if (Consts.find_my_car_location != null) {
                SessionStore.setCarLocationLatLng(getContext(), Consts.find_my_car_location);
            }
            nextStep();
        }else{
            nextStep();
        }

    }

    /**
     * Entry to the chain. If no phone matches Utils.selectBuyPhoneNumber, nothing further runs and
     * the screen stays in its buying state with the progress bar running.
     */
    private void nextStep(){
        // get the phone whose card pays for the purchase
        obj_phone = null;
        obj_phone = Phone.find(Utils.selectBuyPhoneNumber , getContext());

        if(obj_phone != null){
            validarMercadopagoActivo();
        }
    }

    /**
     * Step one asks the platform whether card payments are enabled. Status 0 with
     * mercadoPagoActivo true goes on to tokenizing. Status 1 shows the server's errors text. Any
     * other status, a false flag, a missing key or a network failure shows the generic
     * unknown-error dialog.
     */
    private void validarMercadopagoActivo(){

        RequestQueue requestQueue;

        // Instantiate the cache
        requestQueue = Volley.newRequestQueue(getContext());

        final JsonObjectRequest getMercadopagoActivoRequest = new JsonObjectRequest(
                Request.Method.GET,
                "https://platform-api.example/mercadopago/getMercadoPagoActivo",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status = response.getInt("status");
                            if (status == 0){
                                boolean mercadopagoActivo = response.getBoolean("mercadoPagoActivo");
                                if (mercadopagoActivo){
                                    get_new_card_token();
                                }else{
                                    showError(getString(R.string.m_service_error_unknown));
                                }
                            }else if(status == 1){
                                String errores = response.getString("errors");
                                showError(errores);
                            }else{
                                showError(getString(R.string.m_service_error_unknown));
                            }

                        } catch (JSONException e) {
                            showError(getString(R.string.m_service_error_unknown));
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showError(getString(R.string.m_service_error_unknown));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        // Volley's DefaultRetryPolicy adds timeout × multiplier on each retry, so the first
        // attempt waits up to 60 s and the single retry up to 120 s (60 + 60 × 1).
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        getMercadopagoActivoRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        requestQueue.add(getMercadopagoActivoRequest);

    }

    /**
     * Blocking dialog used by the platform check and the subscription steps. It cannot be
     * cancelled by back or outside taps; its only button finishes the hosting activity.
     */
    private void showError(String errores){
        new MaterialDialog.Builder(getActivity())
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title("TICKET NO COMPRADO")
                .content(errores)
                .cancelable(false)
                .positiveText("ACEPTAR")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        getActivity().finish();
                    }
                }).show();
    }

    /**
     * Kept as a named step. The token request is asynchronous, and the payment starts only from
     * its success callback.
     */
    private void get_new_card_token(){
        createTokenAsync();
    }

    /**
     * Step two posts the stored card number, expiry, security code and cardholder (name plus CI as
     * identification) to MercadoPago's card token endpoint. On success the token id is saved on
     * the phone and logged, and the payment starts. On failure a message is chosen from the error
     * body and the failure is logged.
     */
    private void createTokenAsync(){

        RequestQueue mRequestQueue;
        // Instantiate the cache
        mRequestQueue = Volley.newRequestQueue(getContext());
        JSONObject jsonCardTokenBody = new JSONObject();
        // If the phone has no stored card, the body stays an empty JSON object and the token
        // request is still sent.
        CardMP cardMP = obj_phone.getCardMP(obj_phone.getId());
        if (cardMP != null) {
            String cardNumber = cardMP.getCardNumber();
            Integer expiredYear = cardMP.getExpirationYear();
            Integer expiredMonth = cardMP.getExpirationMonth();
            String securityCode = cardMP.getSecurityCode();

            // Also fills the static email and CI that both logTraceToken paths send.
            UserDataMP userDataMP = SessionStore.getEmailMercadopago(getContext());
            numberCI = userDataMP.getCi();
            emailLogTraceTokenMP = userDataMP.getEmail();

            try {
                jsonCardTokenBody.put("card_number", cardNumber);
                jsonCardTokenBody.put("expiration_year", expiredYear);
                jsonCardTokenBody.put("expiration_month", expiredMonth);
                jsonCardTokenBody.put("security_code", securityCode);

                JSONObject cardholder = new JSONObject();
                cardholder.put("name", cardMP.getName());
                JSONObject identification = new JSONObject();
                identification.put("number", numberCI);
                identification.put("type", "CI");
                cardholder.put("identification", identification);
                jsonCardTokenBody.put("cardholder", cardholder);

            } catch (JSONException e) {
                getActivity().finish();
            }
        }

        final JsonObjectRequest getCardTokenObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.mercadopago.com/v1/card_tokens?public_key=YOUR_MERCADOPAGO_PUBLIC_KEY",
                jsonCardTokenBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // Save token for the phone number ..............
                            String token_id = response.getString("id");

                            // Saved before paying because do_mercadopago_payment reads the token
                            // back from obj_phone rather than taking it as an argument.
                            obj_phone.setCard_token(token_id);
                            obj_phone.save();

                            // error=false makes logTraceToken read the card digits, expiry and
                            // cardholder from this token response.
                            logTraceToken(false, response, emailLogTraceTokenMP, numberCI);
                            //Do the payment
                            do_mercadopago_payment();

                        } catch (JSONException e) {
                            // A response without an id key ends here, before any log or payment.
                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        NetworkResponse networkResponse = null;
                        String responseData = null;
                        try {
                            networkResponse = error.networkResponse;
                            if (networkResponse != null && networkResponse.data != null) {
                                // Volley gives the raw error body as bytes; it is decoded with the
                                // platform default charset and parsed as JSON.
                                responseData = new String(networkResponse.data);

                                JSONObject jResponse = new JSONObject(responseData);
                                // Only a body whose own status field is 400 is mapped by cause
                                // code. Any other status gets the default message, yet both cases
                                // go on to the error log below.
                                if (jResponse.getInt("status") == 400) {
                                    JSONArray jArray = jResponse.getJSONArray("cause");
                                    Log.i(TAG, "onErrorResponse: " + jResponse.getJSONArray("cause"));

                                    // Only the first cause picks the message. Seven known codes
                                    // have dedicated strings, and any other code falls to the
                                    // default text.
                                    JSONObject jsonObject = jArray.getJSONObject(0);
                                    String code = jsonObject.getString("code");
                                    Log.i(TAG, "onErrorResponse: " + code);
                                    switch (code) {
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
                                        case "301":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_301));
                                            break;
                                        case "2131":
                                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_2131));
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
                                // Runs after the dialog is shown. If the body has no cause array,
                                // logTraceToken hits a JSONException and returns without posting.
                                logTraceToken(true, jResponse, emailLogTraceTokenMP, numberCI);

                            } else {
                                // No response body, as with a timeout or no connection: only the
                                // default message is shown and nothing is logged.
                                showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                            }
                        } catch (Throwable e) {
                            // Catching Throwable also covers a non-JSON body, a missing status or
                            // cause key, or an empty cause array.
                            showErrorMessage(requireContext().getString(R.string.token_error_msg_case_default));
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        getCardTokenObjRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        mRequestQueue.add(getCardTokenObjRequest);
    }

    /**
     * Same blocking dialog as showError but with title and button from resources. Only the token
     * step uses it, and its button finishes the activity.
     */
    private void showErrorMessage(String msgBody) {
        new MaterialDialog.Builder(requireActivity())
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title(requireContext().getString(R.string.sucive_error_message_dialog_title))
                .content(msgBody)
                .cancelable(false)
                .positiveText(requireContext().getString(R.string.dialog_error_message_positive_btn_txt))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        getActivity().finish();
                    }
                }).show();
    }

    /**
     * Step three charges the card through the payments service in one installment. If the response
     * status is false, the server's response text is shown and the activity closes. If it is true,
     * the id_payment is stored in Consts and the subscription is requested. A missing key closes
     * the activity; a network error shows the generic dialog.
     */
    private void do_mercadopago_payment(){

        // Despite its name this holds the minute count; it only feeds the fallback description.
        final String cost = String.valueOf(mMins);
        RequestQueue mRequestQueue;
        // Instantiate the cache
        mRequestQueue = Volley.newRequestQueue(getContext());
        JSONObject jsonBody = new JSONObject();
        // Read back from the phone, where createTokenAsync saved it just before calling this
        // method.
        String card_token = obj_phone.getCard_token();
        UserDataMP userDataMP = SessionStore.getEmailMercadopago(getContext());
        String email = userDataMP.getEmail();
        String name = userDataMP.getName();
        String surname = userDataMP.getSurname();
        String phone = userDataMP.getPhone();
        String ci = userDataMP.getCi();
        String payment_method_id = obj_phone.getPayment_method();
        // String.valueOf on a float, e.g. 1200f becomes "1200.0", so the amount is sent as text
        // with a decimal part.
        String transaction_amount = String.valueOf(mCost);

        try {
            jsonBody.put("card_token",card_token);
            jsonBody.put("so","ANDROID");
            jsonBody.put("tipoProducto", 2);

            JSONObject payer = new JSONObject();
            payer.put("email", email);
            payer.put("name", name);
            payer.put("surname", surname);
            JSONObject p_phone = new JSONObject();
            p_phone.put("area_code", "+598");
            p_phone.put("number", phone);
            payer.put("phone", p_phone);
            JSONObject identification = new JSONObject();
            identification.put("type", "CI");
            identification.put("number", ci);
            payer.put("identification", identification);
            jsonBody.put("payer", payer);

            jsonBody.put("transaction_amount",transaction_amount);
            jsonBody.put("payment_method_id", payment_method_id );
            jsonBody.put("installments", 1);

            // zone
            // description
            if (city != null && !city.getCity().isEmpty()) {
                JSONObject zone = new JSONObject();
                zone.put("zona", city.getNombreZona().toUpperCase());
                zone.put("departamento", city.getCity().toUpperCase());
                zone.put("zona_id", city.getIdZona());

                jsonBody.put("zone", zone);
            }

            if (city != null && !city.getCity().isEmpty()) {
                // Month name comes from SimpleDateFormat with the default locale and is
                // lowercased, e.g. city X in March on an English device gives "Abono X march".
                jsonBody.put("description", "Abono " + city.getCity() + " " + new SimpleDateFormat("MMMM").format(mTime.getTime()).toLowerCase());
            }else{
                jsonBody.put("description", "Parking " + cost + " minutos");
            }
            jsonBody.put("country","uy");
        } catch (JSONException e) {
            getActivity().finish();
        }

        final JsonObjectRequest getOneCallTokenObjRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://payments-api.example/doPayment",
                jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String results = response.getString("response");
                            boolean status = response.getBoolean("status");

                            if (status == false){
                                // En caso de error mostrar el mensaje
                                new MaterialDialog.Builder(getActivity())
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .backgroundColorRes(R.color.m_white)
                                        .title("Error efectuando Pago")
                                        .content(results)
                                        .cancelable(false)
                                        .positiveText("ACEPTAR")
                                        .callback(new MaterialDialog.ButtonCallback() {
                                            @Override
                                            public void onPositive(MaterialDialog dialog) {
                                                getActivity().finish();
                                            }
                                        }).show();
                            }else{
                                // En caso de tener el id de pago registrarlo
                                Consts.id_payment = response.getString("id_payment");
                                requestPurchaseOfMonthlySubscription();
                            }

                        } catch (JSONException e) {
                            getActivity().finish();
                        }
                    }
                },
                new Response.ErrorListener() {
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
                                }).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Accept", "application/json");
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        getOneCallTokenObjRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        mRequestQueue.add(getOneCallTokenObjRequest);


    }

    /**
     * Step four asks the municipal service to register the subscription for the plate, year, month
     * and zone, tied to the payment id. Status 0 starts polling with the same transaction and
     * device ids. Status 2 or any other status refunds and shows an error. A parse error refunds
     * and closes the activity, and a network error refunds and shows the generic dialog.
     */
    private void requestPurchaseOfMonthlySubscription(){

        steps.setText(getString(R.string.m_steps_buy_monthly_subscription23));   //23.-Registrando transacción

        String email = SessionStore.getEmailMercadopago(getActivity()).getEmail();

        String token = SessionStore.getTokenFCM(getActivity());

        // Current epoch milliseconds as a string. The polling step sends the same value back to
        // look this request up, so it must not change between steps.
        final String appTransactionId = String.valueOf((java.util.Calendar.getInstance().getTimeInMillis()));

        String deviceId = Installation.id(getActivity());

        // Date.getMonth is zero-based, so adding 1 sends the calendar month, e.g. March gives 3.
        int mes= mTime.getTime().getMonth()+1;

        String actualYear = Consts.SDF_YEAR_FULL.format(mTime.getTime());

        Log.i("Año solicitar ", actualYear );

        // Only the email is URL-encoded; plate, year, month, payment id and zone id are inserted
        // as they are.
        String url = "https://municipal-api.example/parking/mercadopago/solicitarAbono?appTransactionId="+appTransactionId+"&deviceId="+deviceId+"&plate="+mPlate.getVal()+"&year="+actualYear+"&month="+mes+"&email="+Uri.encode(email)+"&idTransMedioPago="+ Consts.id_payment +"&sistemaOp=ANDROID"+"&zona="+city.getIdZona();

        // The push token is appended only when one exists; a null value or the literal "noExist"
        // (any case) counts as none.
        if (token != null && !token.equalsIgnoreCase("noExist")){
            url += "&tokenPush="+token;
        }

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());

        RequestQueue requestQueue;

        // Instantiate the cache
        requestQueue = Volley.newRequestQueue(getActivity(), urlStack);

        final JsonObjectRequest getBuyTicketRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status = response.getInt("status");
                            if (status == 0){
                                confirmPurchaseMonthlySubscription( appTransactionId, deviceId);
                            }else if(status == 2){
                                String errores = response.getString("errors");
                                // The refund gets the application context so its own queue does
                                // not depend on the activity that the dialog then finishes.
                                refoundMercadopagoPayment(getContext().getApplicationContext());
                                showError(errores);
                            }else{
                                refoundMercadopagoPayment(getContext().getApplicationContext());
                                showError(getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException e) {
                            refoundMercadopagoPayment(getContext().getApplicationContext());
                            getActivity().finish();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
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
                                }).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        getBuyTicketRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        requestQueue.add(getBuyTicketRequest);

    }

    /**
     * Posts a record of a card token attempt. When error is false, it sends the first six and last
     * four digits, expiry and cardholder name and number echoed by the token response, plus the
     * email. When error is true, it joins every cause, e.g. codes c1 and c2 with descriptions d1
     * and d2 become "c1,c2" and "d1,d2", and adds email and CI. A missing key returns without
     * sending. The answer only updates resultLog, and request errors are ignored.
     */
    private void logTraceToken(boolean error, JSONObject jsonObject, String emailLogTraceTokenMP, String numberCI) {
        RequestQueue mRequestQueue;
        // Instantiate the cache
        mRequestQueue = Volley.newRequestQueue(getContext());

        String url = "";
        JSONObject logTraceTokenBody = new JSONObject();

        if (!error) {
            try {
                logTraceTokenBody.put("last_four_digits", jsonObject.getString("last_four_digits"));
                logTraceTokenBody.put("first_six_digits", jsonObject.getString("first_six_digits"));
                logTraceTokenBody.put("expiration_month", jsonObject.getString("expiration_month"));
                logTraceTokenBody.put("expiration_year", jsonObject.getString("expiration_year"));

                JSONObject payer = new JSONObject();
                JSONObject cardholderCreateTokenResponse = jsonObject.getJSONObject("cardholder");
                payer.put("name", cardholderCreateTokenResponse.getString("name"));
                payer.put("email", emailLogTraceTokenMP);
                JSONObject identification = new JSONObject();
                identification.put("number", cardholderCreateTokenResponse.getJSONObject("identification").getString("number"));
                payer.put("identification", identification);
                logTraceTokenBody.put("payer", payer);

            } catch (Throwable throwable) {
                return;
            }

            url = "https://payments-api.example/logTraceCardToken";
        } else {
            try {
                JSONArray arrayCause = jsonObject.getJSONArray("cause");
                String errorCode = "";
                String errorDescription = "";
                for (int i = 0; i < arrayCause.length(); i++) {
                    // A comma goes before every cause after the first, so one cause yields no
                    // separator.
                    if (i > 0) {
                        errorCode += ",";
                        errorDescription += ",";
                    }
                    JSONObject err = arrayCause.getJSONObject(i);
                    errorCode += err.getString("code");
                    errorDescription += err.getString("description");
                }
                logTraceTokenBody.put("error_code", errorCode);
                logTraceTokenBody.put("error_description", errorDescription);

                JSONObject payer = new JSONObject();
                payer.put("email", emailLogTraceTokenMP);
                JSONObject identification = new JSONObject();
                identification.put("number", numberCI);
                payer.put("identification", identification);
                logTraceTokenBody.put("payer", payer);

            } catch (JSONException e) {
                return;
            }

            url = "https://payments-api.example/logErrorCardToken";
        }

        // BooleanRequest sends the JSON as a string body and delivers the server's answer as a
        // Boolean.
        final BooleanRequest logTokenObjRequest = new BooleanRequest(
                Request.Method.POST,
                url,
                logTraceTokenBody.toString(),
                new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean result) {
                        try {
                            resultLog = result;
                        } catch (Throwable throwable) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        logTokenObjRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        mRequestQueue.add(logTokenObjRequest);

    }

    /**
     * Step five, repeated until a final answer: asks the municipal service for the state of
     * appTransactionId. With status 0, transactionStatus ERROR cancels any pending poll, refunds
     * and shows mensajeError, and OK cancels the poll and calls buySuccess. Any other
     * transactionStatus schedules the same call 5 s later. Status 2 shows the errors text and
     * other statuses the generic dialog. A parse error refunds and closes the activity.
     */
    private void confirmPurchaseMonthlySubscription(final String appTransactionId, final String deviceId){

        RequestQueue requestQueue;

        String url = "https://municipal-api.example/parking/mercadopago/consultarAbono?appTransactionId="+appTransactionId+"&deviceId="+deviceId;

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());

        // Instantiate the cache
        requestQueue = Volley.newRequestQueue(getContext(), urlStack);

        // The request uses the activity context for its stack and getContext for its queue; both
        // are the fragment's host.
        steps.setText(getString(R.string.m_steps_buy_monthly_subscription33));   //33.-Verificando si se procesó el abono

        final JsonObjectRequest getBuyTicketRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status = response.getInt("status");
                            if (status == 0){
                                String mTransactionStatus = response.getString("transactionStatus");
                                if ( "ERROR".equalsIgnoreCase(mTransactionStatus)){
                                    refoundMercadopagoPayment(getContext().getApplicationContext());
                                    if(runnable != null) {
                                        handler.removeCallbacks(runnable);
                                    }
                                    String mensajeError = response.getString("mensajeError");
                                    new MaterialDialog.Builder(getActivity())
                                            .theme(Theme.LIGHT)
                                            .contentColor(Color.BLACK)
                                            .backgroundColorRes(R.color.m_white)
                                            .title("TICKET NO COMPRADO")
                                            .content(mensajeError)
                                            .cancelable(false)
                                            .positiveText("ACEPTAR")
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    getActivity().finish();
                                                }
                                            }).show();
                                }else if ("OK".equalsIgnoreCase(mTransactionStatus)){

                                    // Shadows the field mCost inside this callback; this costo
                                    // string is what buySuccess receives as its cost argument.
                                    String mCost = response.getString("costo");
                                    String mTicketID = response.getString("idAbono");

                                    if(runnable != null) {
                                        handler.removeCallbacks(runnable);
                                    }
                                    buySuccess(mTicketID, mCost);

                                }else {
                                    // still pending: poll again
                                    runnable = new Runnable(){
                                        public void run() {
                                            confirmPurchaseMonthlySubscription(appTransactionId, deviceId);
                                        }
                                    };
                                    // 5000 ms between polls; there is no limit on the count, so
                                    // polling goes on until OK, ERROR, a non-zero status or a
                                    // parse error.
                                    handler.postDelayed(runnable, 5000);
                                }
                            }else if(status == 2){
                                String errores = response.getString("errors");
                                showError(errores);
                            }else{
                                showError(getString(R.string.m_service_error_unknown));
                            }
                        } catch (JSONException e) {
                            refoundMercadopagoPayment(getContext().getApplicationContext());
                            getActivity().finish();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures never end the chain: an offline device just gets a
                        // toast, and the poll is rescheduled in both cases.
                        if(!ApiUtil.checkConnection(getContext())){
                            ToastUtils.showToast(getContext(), R.string.m_service_error_network_toast);
                        }
                        runnable = new Runnable(){
                            public void run() {
                                confirmPurchaseMonthlySubscription(appTransactionId, deviceId);
                            }
                        };
                        handler.postDelayed(runnable, 5000);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        getBuyTicketRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        requestQueue.add(getBuyTicketRequest);
    }
    /**
     * Asks the payments service to refund Consts.id_payment. Status true, or a false status once
     * the budget is used up, clears the id. Trace with a refund that keeps failing: try_refound 0
     * fails and becomes 1 and retries, and so on until 10 fails and becomes 11 and retries, then
     * 11 fails and the id is cleared. That is up to 11 retries after the first request. A network
     * error or missing status key stops silently and leaves the id set.
     */
    private void refoundMercadopagoPayment(final Context context){

        // The id is read when this URL is built, so each retry uses whatever Consts.id_payment
        // holds at that moment.
        String url = "https://payments-api.example/refundPayment?id="+ Consts.id_payment +"&countryCode=uy";
        RequestQueue mRequestQueue;
        // Instantiate the cache
        mRequestQueue = Volley.newRequestQueue(context);

        final JsonObjectRequest getOneCallTokenObjRequest = new JsonObjectRequest(
                Request.Method.POST, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            boolean status = response.getBoolean("status");
                            // A false status with budget left makes a recursive call that builds a
                            // new queue and request with the same context.
                            if (status == false && try_refound <= 10){
                                // refund failed: retry
                                try_refound++;
                                refoundMercadopagoPayment(context);
                            }else{
                                // refund done or retries exhausted: forget the payment id
                                Consts.id_payment = null;
                            }

                        } catch (JSONException e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                return params;
            }
        };

        // Build a retry policy in case of slow connections.
        int socketTimeout = 60 * 1000; // 60 seconds. Change to what you want.
        // Each refund attempt uses the same timing as the other steps: up to 60 s, then one retry
        // of up to 120 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        getOneCallTokenObjRequest.setRetryPolicy(policy);

        // Add the request to the RequestQueue.
        mRequestQueue.add(getOneCallTokenObjRequest);



    }

    /**
     * Final step: stores the subscription with its year and one-based month, e.g. a March time
     * stores month 3. It then swaps the buying UI for the result: progress and steps hidden,
     * title, message, button and panel shown, and the icon faded from ticket to check mark over
     * 200 ms.
     */
    private void buySuccess(String ticketId, String cost) {

        // Kept for the home's subscription card (HomeFragment.loadCardMonthlySubscription).
        MonthlySubscriptionDao.setMonthlySubscription(getContext(), new MonthlySubscription(ticketId,
                mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH) + 1));

        vLoading.setVisibility(View.INVISIBLE);
        steps.setVisibility(View.GONE);
        vTitle.setText(R.string.m_buy_monthly_subscription_title_buyed);
        vMsg.setText(String.format(getString(R.string.m_buy_monthly_subscription_msg_buyed), getString(R.string.mapp_name)));
        vMsg.setVisibility(View.VISIBLE);
        vBtnNext.setVisibility(View.VISIBLE);
        vResultPanel.setVisibility(View.VISIBLE);

        // The cast depends on onActivityCreated having installed the two-layer TransitionDrawable
        // on vIco.
        TransitionDrawable drawable = (TransitionDrawable) vIco.getDrawable();
        // Cross-fade makes the ticket layer fade out while the check mark fades in, rather than
        // drawing the check mark over the still-visible ticket.
        drawable.setCrossFadeEnabled(true);
        drawable.startTransition(200);

        // fill result panel
        View v = getView();

        // plate
        PlateView pv = (PlateView) v.findViewById(R.id.vPlate);
        // The plate view shows the value and, through its label view, the plate's lbl text.
        pv.setPlateVal(mPlate.getVal());
        TextView tv = pv.getPlateLbl();
        tv.setText(mPlate.lbl);

        // cost
        TextView amountTxt = (TextView) v.findViewById(R.id.vAmount);

        String currency = getString(R.string.mapp_default_currency);
        // The int cast drops the fraction rather than rounding, e.g. 349.9 is shown as 349.
        String amount = String.format("%d", (int) mCost);

        amountTxt.setText(String.format(getString(R.string.m_buy_confirm_cost), currency, amount));

        //  mes
        TextView monthTxt = (TextView) v.findViewById(R.id.vMonth);

        String month = Consts.SDF_MONTH_FULL.format(mTime.getTime());

        // Month text uses Consts.SDF_MONTH_FULL on the same mTime that was stored in the
        // subscription.
        monthTxt.setText(String.format(getString(R.string.m_buy_confirm_month),month));


    }

    /**
     * Leaves only the logo: navigation icon, navigation click handler, title, subtitle and menu
     * items are all cleared for this screen.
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

    @Override
    public void onClick(View v) {
        // vBtnNext is only made visible by buySuccess, so this branch runs only after a successful
        // purchase.
        switch (v.getId()) {
            case R.id.vBtnNext:
                unRegisterReceiverIfNeeded();
                onBuyTicketSuccess();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unRegisterReceiverIfNeeded();
    }

    /**
     * Builds the result intent with mTicket under "ticket" and hands it to the listener; with no
     * listener set, the tap has no effect.
     */
    private void onBuyTicketSuccess() {
        if (mBuyProccessListener != null) {
            Intent intent = new Intent();
            intent.putExtra("ticket", mTicket);
            mBuyProccessListener.onBuyTicketAccepted(intent);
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
