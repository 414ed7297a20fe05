// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

public class IdentificationType {

    private String id;

    public String getId() {
        return id;
    }
}
