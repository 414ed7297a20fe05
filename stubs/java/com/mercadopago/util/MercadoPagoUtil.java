// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.util;

import android.content.Context;

public class MercadoPagoUtil {

    /**
     * This stand-in carries no payment method icons: always 0, which leaves an ImageView empty.
     */
    public static int getPaymentMethodIcon(Context context, String paymentMethodId) {
        return 0;
    }
}
