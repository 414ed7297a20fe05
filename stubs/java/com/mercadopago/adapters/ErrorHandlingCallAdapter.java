// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.adapters;

import com.mercadopago.model.ApiException;
import com.mercadopago.util.JsonUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Splits a Retrofit call's outcome into success (a 2xx response) and failure (an ApiException).
 */
public class ErrorHandlingCallAdapter {

    public interface MyCallback<T> {
        void success(Response<T> response);

        void failure(ApiException apiException);
    }

    public interface MyCall<T> {
        void enqueue(MyCallback<T> callback);
    }

    public static <T> MyCall<T> wrap(final Call<T> call) {
        return new MyCall<T>() {
            @Override
            public void enqueue(final MyCallback<T> callback) {
                call.enqueue(new Callback<T>() {
                    @Override
                    public void onResponse(Call<T> call, Response<T> response) {
                        if (response.isSuccessful()) {
                            callback.success(response);
                        } else {
                            callback.failure(toApiException(response));
                        }
                    }

                    @Override
                    public void onFailure(Call<T> call, Throwable t) {
                        ApiException apiException = new ApiException();
                        apiException.setMessage(t.getMessage());
                        callback.failure(apiException);
                    }
                });
            }
        };
    }

    /**
     * The error body as the provider's error JSON; without one, a message with the HTTP code.
     */
    private static ApiException toApiException(Response<?> response) {
        ApiException apiException = null;
        try {
            if (response.errorBody() != null) {
                apiException = JsonUtil.getInstance().fromJson(response.errorBody().string(), ApiException.class);
            }
        } catch (Exception e) {
            apiException = null;
        }
        if (apiException == null) {
            apiException = new ApiException();
        }
        if (apiException.getMessage() == null) {
            apiException.setMessage("HTTP " + response.code());
        }
        apiException.setStatus(response.code());
        return apiException;
    }
}
