/*
 * Picks backend base URLs from the session's phone number and city. A number's three-digit prefix
 * maps to a Telco value. Each URL method then switches on that telco and, for Telco.ANTEL, on the
 * city name, returning a fixed base URL or null for any unmatched combination. Non-phone entries
 * map to Telco.MERCADOPAGO and, for history and today's tickets, fall back to per-city URLs.
 * Switching on a null city String throws NullPointerException, so callers must pass a non-null
 * city wherever a city switch is reached.
 */
package uy.ixtera.multimedios.utils;

import com.fournova.appinstance.T2ParkingApp;

import uy.ixtera.multimedios.model.Phone;

public class ServerConfig {

    public static final String getServiceUrl() {
        // Reads the phone and city stored in the session, maps the phone to a telco, and delegates
        // to getServiceUrl(telco, city).
        T2ParkingApp app = T2ParkingApp.getInstance();

        String phone = SessionStore.getPhone(app);
        String city = SessionStore.getCity(app);
        Telco telco = ServerConfig.getTecloBy(phone);

        return getServiceUrl(telco, city);

    }

    /**
     * Same as getServiceUrl() but takes the phone number from the caller; the city still comes
     * from the session.
     */
    public static final String getServiceUrlByPhone(String phone) {
        T2ParkingApp app = T2ParkingApp.getInstance();
        String city = SessionStore.getCity(app);
        Telco telco = ServerConfig.getTecloBy(phone);
        return getServiceUrl(telco, city);
    }

    public static final String getServiceUrl(Telco telco, String city) {
        if (telco == null) {
            return null;
        }


        // Telco.MERCADOPAGO has no case here, so it falls through to the final return null.
        switch (telco) {
            case MOVISTAR:
                return "https://api-one.example/json/";
            case CLARO:
                return "https://api-one.example/claro/";
            case ANTEL:
                // Only Telco.ANTEL depends on the city; any city outside these three gives null.
                switch (city) {
                    case "Montevideo":
                        return "https://api-two.example/json/";
                    case "Lavalleja":
                        return "https://region-b.example/app/json/";
                    case "Canelones":
                        return "https://region-a.example/app/json/";
                    default:
                        return null;
                }
        }

        return null;
    }

    public static final String getServiceUrlHistory(String city, Phone phone) {
        // phone is dereferenced here, so it must be non-null.
        if (phone.is_phone()) {
            switch (city) {

                // Montevideo defers to the telco-based lookup. Lavalleja and Canelones return a
                // URL only for Telco.ANTEL numbers.
                case "Montevideo":
                    return getServiceUrlHistoryByPhone(getTecloBy(phone), city);
                case "Lavalleja":
                    if (Telco.ANTEL.equals(getTecloBy(phone))) {
                        return "https://region-b.example/app/";
                    }
                    return null;
                case "Canelones":
                    if (Telco.ANTEL.equals(getTecloBy(phone))) {
                        return "https://region-a.example/app/";
                    }
                    return null;
                default:
                    return null;
            }
        } else {
            // Non-phone entries use the per-city base URL.
            return getServiceUrlCity(city);
        }
    }

    public static final String getServiceUrlHistoryByPhone(Telco telco, String city) {
        if (telco == null) {
            return null;
        }

        switch (telco) {
            // Telco.MOVISTAR and Telco.CLARO share one URL.
            case MOVISTAR:
            case CLARO:
                return "https://api-one.example/";
            case ANTEL:
                switch (city) {
                    case "Montevideo":
                        return "https://api-two.example/json/";
                    case "Lavalleja":
                        return "https://region-b.example/app/json/";
                    case "Canelones":
                        return "https://region-a.example/app/json/";
                    default:
                        return null;
                }
        }

        return null;
    }

    public static final Telco getTecloBy(Phone phone) {
        if (phone != null) {
            boolean isPhone = phone.is_phone();

            // Non-phone entries always map to Telco.MERCADOPAGO, without looking at the number. A
            // phone whose number matches no prefix gives null.
            if (isPhone) {
                String phoneNumber = phone.getNumber();

                if (phoneNumber.startsWith("094") || phoneNumber.startsWith("095") || phoneNumber.startsWith("093")) {
                    return Telco.MOVISTAR;
                } else if (phoneNumber.startsWith("096") || phoneNumber.startsWith("097")) {
                    return Telco.CLARO;
                } else if (phoneNumber.startsWith("091") || phoneNumber.startsWith("092") || phoneNumber.startsWith("098") || phoneNumber.startsWith("099")) {
                    return Telco.ANTEL;
                }
            } else {
                return Telco.MERCADOPAGO;
            }
        }

        return null;
    }

    public static final Telco getTecloBy(String phone) {
        if (phone != null) {
            // The prefix table maps 093, 094 and 095 to MOVISTAR; 096 and 097 to CLARO; and 091,
            // 092, 098 and 099 to ANTEL. For example, "099123456" gives ANTEL and "090123456"
            // gives null.
            if (phone.startsWith("094") || phone.startsWith("095") || phone.startsWith("093")) {
                return Telco.MOVISTAR;
            } else if (phone.startsWith("096") || phone.startsWith("097")) {
                return Telco.CLARO;
            } else if (phone.startsWith("091") || phone.startsWith("092") || phone.startsWith("098") || phone.startsWith("099")) {
                return Telco.ANTEL;
            }
        }

        return null;
    }

    public static final String getServiceUrlCity(String city) {
        // Covers five cities; any other name returns null.
        switch (city) {
            case "Montevideo":
                return "https://api-one.example/";
            case "Ubatuba":
                return "https://region-c.example/app/";
            case "Tacuarembo":
                return "https://region-d.example/app/";
            case "Lavalleja":
                return "https://region-b.example/app/";
            case "Canelones":
                return "https://region-a.example/app/";
            default:
                return null;
        }
    }

    public static final String getServiceUrlTodayTicketByPhone(Telco telco, String city) {
        if (telco == null) {
            return null;
        }

        // Same shape as getServiceUrlHistoryByPhone, with different base URLs.
        switch (telco) {
            case MOVISTAR:
            case CLARO:
                return "https://api-one.example/operaciones/";
            case ANTEL:
                switch (city) {
                    case "Montevideo":
                        return "https://api-two.example/json/operaciones/";
                    case "Lavalleja":
                        return "https://region-b.example/app/json/";
                    case "Canelones":
                        return "https://region-a.example/app/json/json/";
                    default:
                        return null;
                }
        }

        return null;
    }

    public static final String getServiceUrlTodayTicket(String city, Phone phone) {
        // Mirrors getServiceUrlHistory. It needs a non-null phone, and non-phone entries fall back
        // to the per-city base URL.
        if (phone.is_phone()) {
            switch (city) {
                case "Montevideo":
                    return getServiceUrlTodayTicketByPhone(getTecloBy(phone), city);
                case "Lavalleja":
                    if (Telco.ANTEL.equals(getTecloBy(phone))) {
                        return "https://region-b.example/app/json/";
                    }
                    return null;
                case "Canelones":
                    if (Telco.ANTEL.equals(getTecloBy(phone))) {
                        return "https://region-a.example/app/json/";
                    }
                    return null;
                default:
                    return null;
            }
        } else {
            return getServiceUrlCity(city);
        }
    }

    public static final String getServiceUrlCommon() {
        // A fixed URL that depends on neither the telco nor the city.
        return "https://api-one.example/json/";
    }

}
