/*
 * Fetches the start message from the common server with a GET that has no parameters, so get
 * builds the bare {common}getMensajeInicio URL.
 */
package uy.ixtera.multimedios.services.actions;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Message shown at start: GET {common}getMensajeInicio.
 */
public class GetInitAction extends BaseAction<GetInitResult> {

    public GetInitAction() {
        super(GetInitResult.class);
    }

    @Override
    protected String getBaseUrl() {
        return ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "getMensajeInicio";
    }

    @Override
    protected Map<String, String> getParams() {
        // Empty, not null, because get iterates the map.
        return new LinkedHashMap<>();
    }
}
