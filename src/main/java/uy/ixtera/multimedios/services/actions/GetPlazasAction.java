/*
 * Lists the on-street spots of the zone saved in SessionStore with a GET to the common server; the
 * zone is read when get builds the query.
 */
package uy.ixtera.multimedios.services.actions;

import com.fournova.appinstance.T2ParkingApp;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;

/**
 * On-street spots of the session zone: GET {common}getPlazas?zona=.
 */
public class GetPlazasAction extends BaseAction<GetPlazasResult> {

    public GetPlazasAction() {
        super(GetPlazasResult.class);
    }

    @Override
    protected String getBaseUrl() {
        return ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "getPlazas";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf renders the stored zone, 12 as "12", and never returns null, so zona is
        // never left out.
        params.put("zona", String.valueOf(SessionStore.getIdZone(T2ParkingApp.getInstance())));
        return params;
    }
}
