/*
 * Base URL and path pieces for the REST API; the notifications URL is ROOT_URL, REST_API and the
 * key joined in that order.
 */
package uy.ixtera.multiparking.restapi;

public final class ConstantesRestApi {
    public static final String ROOT_URL = "https://api.example/";
    public static final String REST_API = "operaciones/";

    public static final String KEY_GET_NOTIFICACIONES = "getFullBillingBlock";
    public static final String URL_GET_NOTIFICACIONES = ROOT_URL + REST_API + KEY_GET_NOTIFICACIONES;
}
