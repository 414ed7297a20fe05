/*
 * Retrofit endpoint whose relative GET path joins REST_API and the key, resolved against the
 * Retrofit instance's base URL.
 */
package uy.ixtera.multiparking.restapi;

import retrofit2.Call;
import retrofit2.http.GET;

import uy.ixtera.multimedios.model.Notification;

public interface EndpointsApi {
    @GET(ConstantesRestApi.REST_API + ConstantesRestApi.KEY_GET_NOTIFICACIONES)
    Call<Notification> getNotificaciones();
}
