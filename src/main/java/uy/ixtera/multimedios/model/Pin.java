/*
 * Stores a PIN tied to a mail address and optionally a phone, with an enable flag, as a Rush ORM
 * record; pinByPhone finds the PIN for a phone by scanning the whole table.
 */
package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.RushSearch;

import java.io.Serializable;

public class Pin extends RushObject implements Serializable {
    private String phone;
    private String mail;
    private Integer pin;
    private boolean enable;

    public Pin() {
    }

    /**
     * phone stays null here, so pinByPhone skips this Pin until setPhone is called.
     */
    public Pin(String mail, Integer pin, boolean enable) {

        this.mail = mail;
        this.pin = pin;
        this.enable = enable;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public Integer getPin() {
        return pin;
    }

    public void setPin(Integer pin) {
        this.pin = pin;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public static Pin pinByPhone(String phone) {

        for (Pin pin : new RushSearch().find(Pin.class)) {
            // Pins without a phone are skipped; case is ignored and the first match in query order
            // wins.
            if (pin.getPhone() != null && pin.getPhone().equalsIgnoreCase(phone))
                return pin;
        }
        return null;
    }
}
