/*
 * On create it shows a progress indicator and posts the card details from its start intent
 * (CARD_NUMBER, EXP_YEAR, EXP_MONTH, SEC_CODE, CARD_HOLDER_NAME) as JSON to the provider's
 * card-token endpoint through the app's Volley queue. Holder identification goes in only when the
 * stored user data has a non-empty CI. Every outcome (a JSON build failure, an answer without an
 * id, a network or HTTP error) ends in onValidated. onValidated writes the two static Consts
 * fields, hides the progress and finishes without setting an activity result.
 */
package uy.ixtera.multimedios;

import android.os.Bundle;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.fournova.appinstance.T2ParkingApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

/**
 * Validates the card CardActivity has just checked by asking the payment provider for a card
 * token with it (the same request the purchase screens make), then finishes. CardActivity.onResume
 * reads the outcome: Consts.isCardValidated with the token in Consts.cardTokenValidation, or
 * isCardValidated false with the error text there.
 */
public class CardValidationActivity extends BaseActivity {

    /**
     * Also the Volley tag of the request, so T2ParkingApp.cancelPendingRequests(TAG) would drop
     * it.
     */
    public static final String TAG = "CardValidationActivity";

    private CShowProgress cShowProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same object is hidden again in onValidated, on every path.
        cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress(this);
        createTokenAsync();
    }

    private void createTokenAsync() {
        // Same keys as the street-parking purchase: BR has its own, every other country the UY one.
        String env = "BR".equals(SessionStore.getCountry(this)) ? "YOUR_MERCADOPAGO_PUBLIC_KEY_BR" : "YOUR_MERCADOPAGO_PUBLIC_KEY_UY";
        String url = "https://api.mercadopago.com/v1/card_tokens?public_key=" + env;

        JSONObject jsonBody = new JSONObject();
        try {
            // A missing EXP_YEAR or EXP_MONTH extra is sent as 0 rather than left out.
            jsonBody.put("card_number", getIntent().getStringExtra("CARD_NUMBER"));
            jsonBody.put("expiration_year", getIntent().getIntExtra("EXP_YEAR", 0));
            jsonBody.put("expiration_month", getIntent().getIntExtra("EXP_MONTH", 0));
            jsonBody.put("security_code", getIntent().getStringExtra("SEC_CODE"));

            JSONObject cardholder = new JSONObject();
            cardholder.put("name", getIntent().getStringExtra("CARD_HOLDER_NAME"));
            UserDataMP userDataMP = SessionStore.getEmailMercadopago(this);
            // Needs a non-null user, a non-null CI and a non-empty CI; otherwise the cardholder
            // carries only the name.
            if (userDataMP != null && userDataMP.getCi() != null && !userDataMP.getCi().isEmpty()) {
                JSONObject identification = new JSONObject();
                identification.put("number", userDataMP.getCi());
                identification.put("type", "CI");
                cardholder.put("identification", identification);
            }
            jsonBody.put("cardholder", cardholder);
        } catch (JSONException e) {
            // A body that cannot be built ends the screen with the generic error text, without a
            // request.
            onValidated(false, getString(R.string.token_error_msg_case_default));
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonBody,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives "" when the answer has no id, and that counts as a
                        // failure with the generic text.
                        String token = response.optString("id", "");
                        if (token.isEmpty()) {
                            onValidated(false, getString(R.string.token_error_msg_case_default));
                        } else {
                            onValidated(true, token);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onValidated(false, errorMessage(error));
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                // These headers replace Volley's default ones for this request; Accept asks for a
                // JSON answer.
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };
        // Volley's DefaultRetryPolicy: the first try waits 60000 ms, and the single retry grows
        // that by 60000 * 1.0, so it waits 120000 ms before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        T2ParkingApp.getInstance().addToRequestQueue(request, TAG);
    }

    /**
     * The provider's 400 answer names the cause by code; the texts are the purchase screens' ones.
     */
    private String errorMessage(VolleyError error) {
        // Timeouts and connection failures carry no networkResponse and go straight to the generic
        // text.
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null && networkResponse.data != null) {
            try {
                // The body is decoded with the platform charset; a body that is not JSON throws,
                // and the throw is caught below.
                JSONObject apiResponse = new JSONObject(new String(networkResponse.data));
                // optInt gives 0 when status is absent, so only an explicit 400 is looked into.
                if (apiResponse.optInt("status") == 400) {
                    // Only the first cause is read; a missing or empty cause array throws
                    // JSONException and falls to the generic text. For example, a first cause with
                    // code E205 gives the E205 text, and a code not listed here drops out of the
                    // switch.
                    JSONArray cause = apiResponse.getJSONArray("cause");
                    switch (cause.getJSONObject(0).getString("code")) {
                        case "2131":
                            return getString(R.string.token_error_msg_case_2131);
                        case "301":
                            return getString(R.string.token_error_msg_case_301);
                        case "E202":
                            return getString(R.string.token_error_msg_case_E202);
                        case "E203":
                            return getString(R.string.token_error_msg_case_E203);
                        case "E204":
                            return getString(R.string.token_error_msg_case_E204);
                        case "E205":
                            return getString(R.string.token_error_msg_case_E205);
                        case "3034":
                            return getString(R.string.token_error_msg_case_3034);
                    }
                }
            } catch (JSONException e) {
                // not the provider's error form
            }
        }
        // Reached for every case the switch does not return from.
        return getString(R.string.token_error_msg_case_default);
    }

    private void onValidated(boolean validated, String tokenOrError) {
        // The static fields are the only channel back, and they are set before finish so
        // CardActivity finds them filled when it resumes.
        Consts.isCardValidated = validated;
        Consts.cardTokenValidation = tokenOrError;
        cShowProgress.hideProgress();
        finish();
    }
}
