// Stand-in for the com.mercadopago payment provider Android SDK (not served by any registry): only what the app calls.
package com.mercadopago.model;

import android.content.Context;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Card data typed by the user, with the checks made before it is used. A two-digit year is
 * taken as 20xx. The validate* methods that throw use the message as the field's error text.
 */
public class CardToken {

    private static final String MSG_INVALID_NUMBER = "Número de tarjeta inválido";
    private static final String MSG_INVALID_SECURITY_CODE = "Código de seguridad inválido";
    private static final String MSG_NO_PAYMENT_METHOD = "Medio de pago desconocido";

    private String cardNumber;
    private Integer expirationMonth;
    private Integer expirationYear;
    private String securityCode;
    private Cardholder cardholder;

    public CardToken(String cardNumber, Integer expirationMonth, Integer expirationYear, String securityCode,
                     String cardholderName, String identificationType, String identificationNumber) {
        this.cardNumber = cardNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = (expirationYear != null && expirationYear >= 0 && expirationYear < 100)
                ? 2000 + expirationYear : expirationYear;
        this.securityCode = securityCode;
        this.cardholder = new Cardholder(cardholderName, new Identification(identificationType, identificationNumber));
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public Integer getExpirationMonth() {
        return expirationMonth;
    }

    public Integer getExpirationYear() {
        return expirationYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public Cardholder getCardholder() {
        return cardholder;
    }

    /**
     * Digits only; the number must fall in one of the method's settings (bin pattern and not its
     * exclusion pattern), have that setting's length (13 to 19 digits when it gives none) and,
     * unless its validation is "none", a valid Luhn check digit. The context is not used: the
     * messages are fixed.
     */
    public void validateCardNumber(Context context, PaymentMethod paymentMethod) throws Exception {
        if (paymentMethod == null) {
            throw new Exception(MSG_NO_PAYMENT_METHOD);
        }
        if (cardNumber == null || !cardNumber.matches("[0-9]+")) {
            throw new Exception(MSG_INVALID_NUMBER);
        }
        Setting setting = findSetting(paymentMethod, cardNumber);
        if (setting == null && paymentMethod.getSettings() != null && !paymentMethod.getSettings().isEmpty()) {
            throw new Exception("El número no corresponde a " + paymentMethod.getName());
        }
        Setting.CardNumber rules = setting != null ? setting.cardNumber : null;
        if (rules != null && rules.length != null && rules.length > 0) {
            if (cardNumber.length() != rules.length) {
                throw new Exception(MSG_INVALID_NUMBER);
            }
        } else if (cardNumber.length() < 13 || cardNumber.length() > 19) {
            throw new Exception(MSG_INVALID_NUMBER);
        }
        boolean luhn = rules == null || rules.validation == null || !"none".equalsIgnoreCase(rules.validation);
        if (luhn && !isLuhnValid(cardNumber)) {
            throw new Exception(MSG_INVALID_NUMBER);
        }
    }

    /**
     * Uses the setting that covers the card number (else the method's first): an empty code is
     * accepted when its mode is "optional"; otherwise digits only, of its length (3 or 4 when it
     * gives none).
     */
    public void validateSecurityCode(Context context, PaymentMethod paymentMethod) throws Exception {
        if (paymentMethod == null) {
            throw new Exception(MSG_NO_PAYMENT_METHOD);
        }
        Setting setting = cardNumber != null ? findSetting(paymentMethod, cardNumber) : null;
        if (setting == null && paymentMethod.getSettings() != null && !paymentMethod.getSettings().isEmpty()) {
            setting = paymentMethod.getSettings().get(0);
        }
        Setting.SecurityCode rules = setting != null ? setting.securityCode : null;
        String code = securityCode == null ? "" : securityCode.trim();
        if (code.isEmpty() && rules != null && "optional".equalsIgnoreCase(rules.mode)) {
            return;
        }
        if (!code.matches("[0-9]+")) {
            throw new Exception(MSG_INVALID_SECURITY_CODE);
        }
        if (rules != null && rules.length != null && rules.length > 0) {
            if (code.length() != rules.length) {
                throw new Exception(MSG_INVALID_SECURITY_CODE);
            }
        } else if (code.length() < 3 || code.length() > 4) {
            throw new Exception(MSG_INVALID_SECURITY_CODE);
        }
    }

    /**
     * Month 1 to 12 and a date not before the current month.
     */
    public boolean validateExpiryDate() {
        if (expirationMonth == null || expirationYear == null || expirationMonth < 1 || expirationMonth > 12) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expirationYear > year || (expirationYear == year && expirationMonth >= month);
    }

    public boolean validateCardholderName() {
        return cardholder != null && cardholder.getName() != null && !cardholder.getName().trim().isEmpty();
    }

    /**
     * The first setting whose bin pattern matches the first six digits and whose exclusion
     * pattern does not; null if none.
     */
    private static Setting findSetting(PaymentMethod paymentMethod, String number) {
        List<Setting> settings = paymentMethod.getSettings();
        if (settings == null) {
            return null;
        }
        String bin = number.length() > 6 ? number.substring(0, 6) : number;
        for (Setting setting : settings) {
            if (setting == null) {
                continue;
            }
            Setting.Bin rules = setting.bin;
            if (rules == null) {
                return setting;
            }
            boolean included = rules.pattern == null || rules.pattern.isEmpty()
                    || Pattern.compile(rules.pattern).matcher(bin).find();
            boolean excluded = rules.exclusionPattern != null && !rules.exclusionPattern.isEmpty()
                    && Pattern.compile(rules.exclusionPattern).matcher(bin).find();
            if (included && !excluded) {
                return setting;
            }
        }
        return null;
    }

    private static boolean isLuhnValid(String number) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
