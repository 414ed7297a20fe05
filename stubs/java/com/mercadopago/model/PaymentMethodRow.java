// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

/**
 * A row of the SDK's payment method list; the app only holds a reference to one.
 */
public class PaymentMethodRow {
}
