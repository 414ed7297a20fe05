// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.model.Card;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.JsonUtil;

import java.util.List;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Reads the payment methods from the provider's API. It makes no payments and creates no tokens.
 * Callbacks run on the main thread.
 */
public class MercadoPago {

    public static final String BASE_URL = "https://api.mercadopago.com/";

    private interface PaymentService {
        @GET("v1/payment_methods")
        Call<List<PaymentMethod>> getPaymentMethods(@Query("public_key") String publicKey);
    }

    private final Context context;
    private final String publicKey;
    private final PaymentService service;

    private MercadoPago(Builder builder) {
        context = builder.context;
        publicKey = builder.publicKey;
        service = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(JsonUtil.getInstance().getGson()))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        new Handler(Looper.getMainLooper()).post(command);
                    }
                })
                .build()
                .create(PaymentService.class);
    }

    /**
     * GET v1/payment_methods?public_key=<key>.
     */
    public ErrorHandlingCallAdapter.MyCall<List<PaymentMethod>> getPaymentMethods() {
        return ErrorHandlingCallAdapter.wrap(service.getPaymentMethods(publicKey));
    }

    public static class Builder {

        private Context context;
        private String publicKey;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public MercadoPago build() {
            return new MercadoPago(this);
        }
    }

    /**
     * Would open the SDK's own screens (saved cards, payment method list, new card form). Those
     * screens are not part of this stand-in: the start methods only log and open nothing, so no
     * activity result comes back.
     */
    public static class StartActivityBuilder {

        private static final String TAG = "MercadoPago";

        private Activity activity;
        private String publicKey;
        private List<Card> cards;
        private List<String> supportedPaymentTypes;
        private PaymentMethod paymentMethod;
        private boolean requireSecurityCode = true;

        public StartActivityBuilder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public StartActivityBuilder setPublicKey(String publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public StartActivityBuilder setCards(List<Card> cards) {
            this.cards = cards;
            return this;
        }

        public StartActivityBuilder setSupportedPaymentTypes(List<String> supportedPaymentTypes) {
            this.supportedPaymentTypes = supportedPaymentTypes;
            return this;
        }

        public StartActivityBuilder setPaymentMethod(PaymentMethod paymentMethod) {
            this.paymentMethod = paymentMethod;
            return this;
        }

        public StartActivityBuilder setRequireSecurityCode(boolean requireSecurityCode) {
            this.requireSecurityCode = requireSecurityCode;
            return this;
        }

        public void startCustomerCardsActivity() {
            Log.w(TAG, "startCustomerCardsActivity: no SDK saved-cards screen in this build");
        }

        public void startPaymentMethodsActivity() {
            Log.w(TAG, "startPaymentMethodsActivity: no SDK payment methods screen in this build");
        }

        public void startNewCardActivity() {
            Log.w(TAG, "startNewCardActivity: no SDK new card screen in this build");
        }
    }
}
