/*
 * Builds the request that checks the PIN a phone received. It supplies BaseAction with the base
 * URL, the operation name, the HTTP method and the form fields, and the answer is read into
 * ValidateCodeResult. The server is chosen from the phone number. When that lookup gives no URL,
 * the common server is used.
 */
package uy.ixtera.multimedios.services.actions;

import com.android.volley.Request;

import java.util.LinkedHashMap;
import java.util.Map;

import uy.ixtera.multimedios.utils.ServerConfig;

/**
 * Checks the PIN the phone received: POST validarPin {phone, deviceId, pin}, on the same server as
 * ValidateNumberAction.
 */
public class ValidateCodeAction extends BaseAction<ValidateCodeResult> {

    private final String phone;
    private final String deviceId;
    private final int pin;

    public ValidateCodeAction(String phone, String deviceId, int pin) {
        super(ValidateCodeResult.class);
        this.phone = phone;
        this.deviceId = deviceId;
        this.pin = pin;
    }

    @Override
    protected String getBaseUrl() {
        // A null URL means no carrier service matched this number, so the common server answers
        // instead.
        String url = ServerConfig.getServiceUrlByPhone(phone);
        return url != null ? url : ServerConfig.getServiceUrlCommon();
    }

    @Override
    protected String getOperation() {
        return "validarPin";
    }

    @Override
    protected int getMethod() {
        return Request.Method.POST;
    }

    @Override
    protected Map<String, String> getParams() {
        // A LinkedHashMap sends the fields in the order they are put: phone, deviceId, pin.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("phone", phone);
        params.put("deviceId", deviceId);
        // The PIN is held as an int, so it is sent as its decimal text; leading zeros are dropped,
        // and a typed "0123" goes out as "123".
        params.put("pin", String.valueOf(pin));
        return params;
    }
}
