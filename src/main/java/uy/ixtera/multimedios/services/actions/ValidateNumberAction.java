package uy.ixtera.multimedios.services.actions;

import com.android.volley.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Asks the server to send a PIN to the phone: POST validarNumero {phone, deviceId}. Verification is
 * not tied to a city, so a phone with no carrier service in the session city goes to the common
 * server, which answers for unknown prefixes.
 */
public class ValidateNumberAction extends BaseAction<ValidateNumberResult> {

    private final String phone;
    private final String deviceId;

    public ValidateNumberAction(String phone, String deviceId) {
        super(ValidateNumberResult.class);
        this.phone = phone;
        this.deviceId = deviceId;
    }

    @Override
    protected String getBaseUrl() {
        String url = ServerConfig.getServiceUrlByPhone(phone);
        return url != null ? url : ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "validarNumero";
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected Map<String, String> getParams() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("deviceId", deviceId);
        return params;
    }
}
