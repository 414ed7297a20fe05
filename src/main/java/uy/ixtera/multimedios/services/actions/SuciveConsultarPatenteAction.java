/*
 * Queries the vehicle-tax debts of a plate and padrón on the common server. The Builder collects
 * plate, padrón and phone, create wraps that Builder, and get sends all three as a GET query.
 * Unlike in the purchase actions, the phone here is only a parameter and does not choose the
 * server.
 */
package uy.ixtera.multimedios.services.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Vehicle-tax debts of a plate and padrón: GET {common}consultarPatenteSucive?plate=&padron=&phone=.
 */
public class SuciveConsultarPatenteAction extends BaseAction<SuciveConsultarPatenteResult> {

    private final Builder b;

    private SuciveConsultarPatenteAction(Builder builder) {
        super(SuciveConsultarPatenteResult.class);
        this.b = builder;
    }

    @Override
    protected String getBaseUrl() {
        return ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "consultarPatenteSucive";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // The LinkedHashMap keeps this order; any field left unset is dropped from the URL.
        params.put("plate", b.plate);
        params.put("padron", b.padron);
        params.put("phone", b.phone);
        return params;
    }

    public static class Builder {
        private String plate;
        private String padron;
        private String phone;

        public Builder plate(String plate) {
            this.plate = plate;
            return this;
        }

        public Builder padron(String padron) {
            this.padron = padron;
            return this;
        }

        public Builder phone(String phone) {
            this.phone = phone;
            return this;
        }

        public SuciveConsultarPatenteAction create() {
            return new SuciveConsultarPatenteAction(this);
        }
    }
}
