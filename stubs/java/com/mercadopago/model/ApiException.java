// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

/**
 * The provider's error JSON: message, error, status.
 */
public class ApiException {

    private String message;
    private String error;
    private Integer status;

    public ApiException() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
