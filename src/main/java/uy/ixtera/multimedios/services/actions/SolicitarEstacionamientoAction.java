/*
 * Sends a parking purchase charged to a phone. The Builder gathers the purchase data, create wraps
 * the Builder itself, and get asks for the base URL, the operation and the parameters in that
 * order, each reading the phone's carrier or the session at that moment. Zone and push token come
 * from SessionStore, not from the Builder. Because the action is a GET, any parameter the Builder
 * left null is dropped from the query.
 */
package uy.ixtera.multimedios.services.actions;

import com.fournova.appinstance.T2ParkingApp;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.model.Plaza;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Telco;

/**
 * Buys a ticket charged to the phone: GET {phone base}solicitarEstacionamiento ("...3" on
 * MOVISTAR) with the same parameters as the purchase screen. The answer only says the request was
 * taken; CheckTicketAction follows it.
 */
public class SolicitarEstacionamientoAction extends BaseAction<SolicitarEstacionamientoResult> {

    private final Builder b;

    private SolicitarEstacionamientoAction(Builder builder) {
        super(SolicitarEstacionamientoResult.class);
        this.b = builder;
    }

    @Override
    protected String getBaseUrl() {
        // The buyer's phone picks the server; when ServerConfig gives null, get reports no service
        // and nothing is sent.
        return ServerConfig.getServiceUrlByPhone(b.phone);
    }

    @Override
    protected String getOperation() {
        // The carrier of the phone picks the operation: a MOVISTAR number goes to
        // {base}solicitarEstacionamiento3, any other to {base}solicitarEstacionamiento.
        return Telco.MOVISTAR == ServerConfig.getTecloBy(b.phone) ? "solicitarEstacionamiento3" : "solicitarEstacionamiento";
    }

    @Override
    protected Map<String, String> getParams() {
        T2ParkingApp app = T2ParkingApp.getInstance();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appTransactionId", b.appTransactionId);
        params.put("deviceId", b.deviceId);
        params.put("plate", b.plate);
        // Boxed so an unset duration can be told apart: minutes(30) sends "30", and never calling
        // minutes leaves the parameter out.
        params.put("minutes", b.minutes != null ? String.valueOf(b.minutes) : null);
        params.put("hour", b.hour);
        // Same value as appTransactionId, so the two are both sent or both dropped.
        params.put("idReg", b.appTransactionId);
        params.put("phone", b.phone);
        params.put("sistemaOp", "android");
        // Zone and push token are read through the app instance when get runs; String.valueOf
        // keeps zona present, while a null token is dropped.
        params.put("zona", String.valueOf(SessionStore.getIdZone(app)));
        params.put("tokenPush", SessionStore.getTokenFCM(app));
        // Coordinates go out as Double text, -34.9 as "-34.9"; without a latitud or longitud call
        // they are absent.
        params.put("longitud", b.longitud != null ? String.valueOf(b.longitud) : null);
        params.put("latitud", b.latitud != null ? String.valueOf(b.latitud) : null);
        // Only the spot's id is sent; with no plaza there is no plaza parameter.
        params.put("plaza", b.plaza != null ? b.plaza.id : null);
        return params;
    }

    public static class Builder {
        private String phone;
        private String appTransactionId;
        private String deviceId;
        private Plaza plaza;
        private String hour;
        private String plate;
        private Integer minutes;
        /**
         * Boxed so that null marks coordinates never set, even though the setters take a primitive
         * double.
         */
        private Double latitud;
        private Double longitud;

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * Also sent as idReg.
         */
        public Builder appTransactionId(String appTransactionId) {
            this.appTransactionId = appTransactionId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * The spot taken, or null for none.
         */
        public Builder plaza(Plaza plaza) {
            this.plaza = plaza;
            return this;
        }

        /**
         * Start time as HH:mm.
         */
        public Builder hour(String hour) {
            this.hour = hour;
            return this;
        }

        public Builder plate(String plate) {
            this.plate = plate;
            return this;
        }

        public Builder minutes(Integer minutes) {
            this.minutes = minutes;
            return this;
        }

        public Builder latitud(double latitud) {
            this.latitud = latitud;
            return this;
        }

        public Builder longitud(double longitud) {
            this.longitud = longitud;
            return this;
        }

        public SolicitarEstacionamientoAction create() {
            return new SolicitarEstacionamientoAction(this);
        }
    }
}
