// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

public class Cardholder {

    private String name;
    private Identification identification;

    Cardholder(String name, Identification identification) {
        this.name = name;
        this.identification = identification;
    }

    public String getName() {
        return name;
    }

    public Identification getIdentification() {
        return identification;
    }
}
