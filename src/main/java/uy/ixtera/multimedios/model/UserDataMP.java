package uy.ixtera.multimedios.model;

/**
 * The user's MercadoPago payer data. SessionStore keeps it as Gson JSON, so the field names are
 * the stored keys.
 */
public class UserDataMP {

    private String name;
    private String surname;
    private String email;
    private String phone;
    /** Cédula de identidad, sent as the cardholder's "CI" identification. */
    private String ci;

    public UserDataMP(String name, String surname, String email, String phone, String ci) {
        this.name = name;
        this.surname = surname;
        this.email = email;
        this.phone = phone;
        this.ci = ci;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCi() {
        return ci;
    }
}
