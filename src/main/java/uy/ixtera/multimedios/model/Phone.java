/*
 * Persists a phone number with its payment method, card token and payment type as a Rush ORM
 * record, and marks which stored phone is selected. Each static lookup scans every stored Phone:
 * getDefault picks one by the selected flag, and find matches by number ignoring case, setting
 * Rush up on demand when it is not ready. equals also compares numbers ignoring case, so it agrees
 * with find.
 */
package uy.ixtera.multimedios.model;

import android.content.Context;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.exceptions.RushCoreNotInitializedException;

import java.io.Serializable;
import java.util.List;

import uy.ixtera.multimedios.utils.Utils;

public class Phone extends RushObject implements Serializable {

    private boolean is_phone = true;
    private String number;
    private String payment_method;
    private String card_token;
    private String paymentTypeId;
    public boolean selected;

    public Phone() {

    }

    public Phone(String number, boolean selected) {
        this.number = number;
        this.selected = selected;
    }


    /**
     * Queries CardMP for the record whose card_phone_id equals the argument; it reads no field of
     * this phone, so the caller must pass the right id.
     */
    public CardMP getCardMP(String card_phone_id) {
        return new RushSearch()
                .whereEqual("card_phone_id", card_phone_id)
                .findSingle(CardMP.class);
    }

    public String getCard_token() {
        return card_token;
    }

    public void setCard_token(String card_token) {
        this.card_token = card_token;
    }

    public String getPayment_method() {
        return payment_method;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(String paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }


    public boolean is_phone() {
        return is_phone;
    }

    public void setIs_phone(boolean is_phone) {
        this.is_phone = is_phone;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Loads all phones without a filter; if several have selected set, the last one in query order
     * wins, and null is returned when none is selected.
     */
    public static Phone getDefault() {
        Phone phone = null;
        for (Phone ph : new RushSearch().find(Phone.class)) {
            if (ph.selected) {
                phone = ph;
            }
        }
        return phone;
    }


    /**
     * With a null number the table is still loaded, but null is returned without looping.
     */
    public static Phone find(String number, Context ctx) {


        List<Phone> phones = null;
        try {
            phones = new RushSearch().find(Phone.class);
        } catch (RushCoreNotInitializedException e) {
            Utils.rushInit(ctx);
            phones = new RushSearch().find(Phone.class);
        }

        if (number != null) {
            for (Phone phone : phones) {
                // Case is ignored, so "ABC" matches "abc"; the first match in query order is
                // returned.
                if (number.equalsIgnoreCase(phone.getNumber()))
                    return phone;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Phone phone = (Phone) o;

        // Numbers match ignoring case, and two phones whose numbers are both null are equal.
        return !(number != null ? !number.equalsIgnoreCase(phone.number) : phone.number != null);

    }

    @Override
    public String toString() {
        return "Phone{" +
                "is_phone=" + is_phone +
                ", card_token='" + card_token + '\'' +
                ", number='" + number + '\'' +
                ", payment_method='" + payment_method + '\'' +
                ", paymentTypeId='" + paymentTypeId + '\'' +
                ", selected=" + selected +
                '}';
    }

}
