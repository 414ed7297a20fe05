// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

import java.util.List;

/**
 * A payment method as the provider's payment_methods list gives it.
 */
public class PaymentMethod {

    private String id;
    private String name;
    private String paymentTypeId;
    private String status;
    private String thumbnail;
    private String secureThumbnail;
    private List<String> additionalInfoNeeded;
    private List<Setting> settings;

    public PaymentMethod(List<String> additionalInfoNeeded, String id, String name, String paymentTypeId,
                         List<Setting> settings) {
        this.additionalInfoNeeded = additionalInfoNeeded;
        this.id = id;
        this.name = name;
        this.paymentTypeId = paymentTypeId;
        this.settings = settings;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    public List<String> getAdditionalInfoNeeded() {
        return additionalInfoNeeded;
    }

    public List<Setting> getSettings() {
        return settings;
    }
}
