/*
 * Helpers that turn Retrofit failures into ApiException objects and check for a usable network.
 * finishWithApiException uses checkConnection to choose between two paths: without a network it
 * shows the refresh layout and a toast and leaves the activity open; with a network it finishes
 * the activity with a cancelled result and the exception as JSON.
 */
package com.mercadopago.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.mercadopago.R;
import com.mercadopago.model.ApiException;

import retrofit2.Response;

public class ApiUtil {

    /**
     * When there is no network the activity is not finished, so the user can stay on the refresh
     * layout and retry.
     */
    public static void finishWithApiException(Activity activity, ApiException apiException) {

        if (!checkConnection(activity)) {
            LayoutUtil.showRefreshLayout(activity);
            Toast.makeText(activity, activity.getString(R.string.mpsdk_no_connection_message), Toast.LENGTH_LONG).show();
        } else {
            Intent returnIntent = new Intent();
            activity.setResult(Activity.RESULT_CANCELED, returnIntent);
            returnIntent.putExtra("apiException", JsonUtil.getInstance().toJson(apiException));
            activity.finish();
        }
    }

    /**
     * Any failure gives null: a missing error body, a read error, or JSON that does not parse.
     */
    public static ApiException getApiException(Response<?> response) {
        ApiException apiException;
        try {
            String error = response.errorBody().string();
            apiException = JsonUtil.getInstance().fromJson(error, ApiException.class);
        } catch (Exception ex) {
            ex.getMessage();
            apiException = null;
        }
        return apiException;
    }

    /**
     * Never returns null; the message stays unset if reading it throws.
     */
    public static ApiException getApiException(Throwable throwable) {
        ApiException apiException = new ApiException();
        try {
            apiException.setMessage(throwable.getMessage());
        } catch (Exception ex) {
            // do nothing
        }
        return apiException;
    }

    /**
     * Gives true only for an active, connected Wi-Fi or mobile network; other network types, a
     * null context and any exception give false.
     */
    public static boolean checkConnection(Context context) {
        boolean result = false;
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isWifi = false;
            boolean isMobile = false;
            if ((networkInfo != null) && (networkInfo.isConnected())) {
                isWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && (networkInfo.isConnectedOrConnecting());
                isMobile = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (networkInfo.isConnectedOrConnecting());
            }
            result = (isWifi) || (isMobile);
        } catch (Exception e) { }
        return result;
    }

}
