/*
 * Asks the common server how many prepaid minutes are left. It sends the device id given at
 * construction and the phone read from SessionStore. The phone is read when get builds the query,
 * not when the action is created.
 */
package uy.ixtera.multimedios.services.actions;

import com.fournova.appinstance.T2ParkingApp;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;

/**
 * Prepaid minutes left: GET {common}getMinutosBolsa?deviceId=&phone=<session phone>.
 */
public class GetMinutosBolsaAction extends BaseAction<GetMinutosBolsaResult> {

    private final String deviceId;

    public GetMinutosBolsaAction(String deviceId) {
        super(GetMinutosBolsaResult.class);
        this.deviceId = deviceId;
    }

    @Override
    protected String getBaseUrl() {
        return ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "getMinutosBolsa";
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("deviceId", deviceId);
        // Read through the app instance on each call; a null phone is left out of the query.
        params.put("phone", SessionStore.getPhone(T2ParkingApp.getInstance()));
        return params;
    }
}
