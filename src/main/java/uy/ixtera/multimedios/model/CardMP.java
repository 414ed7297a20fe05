package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushObject;

/**
 * A card saved for MercadoPago payments, stored through RushORM. It belongs to the Phone row
 * (is_phone false) whose RushORM id is kept in card_phone_id; Phone.getCardMP queries that column
 * by name.
 */
public class CardMP extends RushObject {

    private String name;
    private String number;
    private String type;
    private String cardNumber;
    private Integer expirationMonth;
    /** Four digits, e.g. 2027. */
    private Integer expirationYear;
    private String securityCode;
    private String card_phone_id;

    public CardMP() {

    }

    /**
     * name is the cardholder's name; number and type are the cardholder's identification
     * document.
     */
    public CardMP(String name, String number, String type, String cardNumber, Integer expirationMonth,
                  Integer expirationYear, String securityCode) {
        this.name = name;
        this.number = number;
        this.type = type;
        this.cardNumber = cardNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.securityCode = securityCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public Integer getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(Integer expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public Integer getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(Integer expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    public String getCard_phone_id() {
        return card_phone_id;
    }

    public void setCard_phone_id(String card_phone_id) {
        this.card_phone_id = card_phone_id;
    }
}
