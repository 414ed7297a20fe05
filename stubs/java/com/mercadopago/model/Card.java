// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

/**
 * A customer's saved card; the app only keeps lists of them.
 */
public class Card {
}
