// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

/**
 * One card setting of a payment method: which numbers it covers (bin) and their rules.
 */
public class Setting {

    CardNumber cardNumber;
    Bin bin;
    SecurityCode securityCode;

    public static class CardNumber {
        /** Digits of the card number. */
        Integer length;
        /** "standard" (Luhn check digit) or "none". */
        String validation;
    }

    public static class Bin {
        /** Regular expression the first six digits must match. */
        String pattern;
        /** Regular expression the first six digits must not match. */
        String exclusionPattern;
    }

    public static class SecurityCode {
        Integer length;
        /** "back" or "front". */
        String cardLocation;
        /** "mandatory" or "optional". */
        String mode;
    }
}
