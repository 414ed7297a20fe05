// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.adapters;

import android.content.Context;

public class CustomerCardsAdapter {

    /**
     * For example "Visa terminada en 3704".
     */
    public static String getPaymentMethodLabel(Context context, String paymentMethodName, String lastFourDigits) {
        return paymentMethodName + " terminada en " + lastFourDigits;
    }
}
