/*
 * Fetches the per-minute price for a device id with a GET to the common server; the id is fixed at
 * construction and is the only parameter.
 */
package uy.ixtera.multimedios.services.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Price per minute for the device: GET {common}getPrecio?deviceId=.
 */
public class GetPriceAction extends BaseAction<GetPriceResult> {

    private final String deviceId;

    public GetPriceAction(String deviceId) {
        super(GetPriceResult.class);
        this.deviceId = deviceId;
    }

    @Override
    protected String getBaseUrl() {
        return ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "getPrecio";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // A null deviceId gives the bare {common}getPrecio URL.
        params.put("deviceId", deviceId);
        return params;
    }
}
