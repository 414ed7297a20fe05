/*
 * Polls the outcome of a purchase charged to a phone. A Builder collects phone, appTransactionId
 * and deviceId, and BaseAction.get sends them as a GET query to the server that the phone's base
 * URL points at. create wraps the Builder itself, so a field set after create still changes what
 * get sends.
 */
package uy.ixtera.multimedios.services.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Asks how a phone purchase ended: GET {phone base}consultarEstacionamiento
 * ?phone=&appTransactionId=&deviceId= (no "3" suffix on any carrier).
 */
public class CheckTicketAction extends BaseAction<CheckTicketResult> {

    private final Builder b;

    private CheckTicketAction(Builder builder) {
        super(CheckTicketResult.class);
        this.b = builder;
    }

    @Override
    protected String getBaseUrl() {
        // The phone picks the server; a null from ServerConfig makes get report no service instead
        // of sending.
        return ServerConfig.getServiceUrlByPhone(b.phone);
    }

    @Override
    protected String getOperation() {
        return "consultarEstacionamiento";
    }

    @Override
    protected Map<String, String> getParams() {
        // A LinkedHashMap keeps the query in this order; a null value, such as an unset deviceId,
        // is left out of the URL.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", b.phone);
        params.put("appTransactionId", b.appTransactionId);
        params.put("deviceId", b.deviceId);
        return params;
    }

    public static class Builder {
        private String phone;
        private String appTransactionId;
        private String deviceId;

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder appTransactionId(String appTransactionId) {
            this.appTransactionId = appTransactionId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public CheckTicketAction create() {
            return new CheckTicketAction(this);
        }
    }
}
