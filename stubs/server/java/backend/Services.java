// Backend stand-in: one handler per backend call of the app (parking, phones, accounts, card billing, subscriptions, airports, taxi).
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.Store.Abono;
import backend.Store.AirTicket;
import backend.Store.Card;
import backend.Store.Payment;
import backend.Store.Pin;
import backend.Store.Stay;
import backend.Store.TaxiRide;
import backend.Store.Ticket;
import backend.Store.User;
import backend.Store.Zone;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Answers the app's backend calls from the shared Store. register() binds one handler per route
 * name in BackendServer. Each handler reads the request's merged parameters, checks them, may
 * change the Store, and returns a map that BackendServer writes as JSON, a plain string, or a
 * Reply with its own status. Most replies go through ok() (status 0, empty errors) or fail()
 * (non-zero status with a Spanish message). Parking and subscription purchases are keyed by
 * appTransactionId and deviceId, so a repeated request answers ok without adding a second record;
 * taxi rides, keyed the same way, return the first ride's id. Card purchases need a payment that
 * Store.paymentProblem accepts, which usedBy then marks.
 */
final class Services {

    private static final ZoneId BR = ZoneId.of("America/Sao_Paulo");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");
    private static final DateTimeFormatter HOUR_IN = DateTimeFormatter.ofPattern("H:mm");
    private static final DateTimeFormatter TICKET_TIME = DateTimeFormatter.ofPattern("dd/MM/yy HH:mm");
    private static final DateTimeFormatter AIRPORT_PAID = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    private static final Locale ES = new Locale("es", "UY");
    private static final long PIN_MS = 10 * 60 * 1000L;
    private static final long RESET_MS = 30 * 60 * 1000L;

    private final Store s;

    private Services(Store s) {
        this.s = s;
    }

    static void register(Store store) {
        Services v = new Services(store);
        BackendServer.put("getFullBillingBlockDay", v::catalogue);
        BackendServer.put("getFullBillingBlock", v::catalogue);
        BackendServer.put("getDepartamentoBillingBlock", v::getDepartamentoBillingBlock);
        BackendServer.put("getParkingsPrivados", v::getParkingsPrivados);
        BackendServer.put("*.png", v::image);
        BackendServer.put("checkServerTime", v::checkServerTime);
        BackendServer.put("getHoraInicio", r -> v.zoneHour(r, true));
        BackendServer.put("getHoraFin", r -> v.zoneHour(r, false));
        BackendServer.put("checkDiaGratis", v::checkDiaGratis);
        BackendServer.put("validarNumero", v::validarNumero);
        BackendServer.put("validarPin", v::validarPin);
        BackendServer.put("solicitarEstacionamiento", v::solicitarEstacionamiento);
        BackendServer.put("solicitarEstacionamiento3", v::solicitarEstacionamiento);
        BackendServer.put("consultarEstacionamiento", v::consultarEstacionamiento);
        BackendServer.put("getPlazas", v::getPlazas);
        BackendServer.put("historicoTicketsFull", v::historicoTicketsFull);
        BackendServer.put("historicoAbonosFull", v::historicoAbonosFull);
        BackendServer.put("getMercadoPagoActivo", r -> ok("mercadoPagoActivo", store.mercadoPagoActivo));
        BackendServer.put("card_tokens", v::cardTokens);
        BackendServer.put("payment_methods", r -> paymentMethods(country(r.param("public_key"))));
        BackendServer.put("logTraceCardToken", v::logCardToken);
        BackendServer.put("logErrorCardToken", v::logCardToken);
        BackendServer.put("doPayment", v::doPayment);
        BackendServer.put("refundPayment", v::refundPayment);
        for (String op : Arrays.asList("registrarUsuarioPin", "autenticarUsuarioPin", "desregistrarUsuarioPin", "olvidePassword", "reiniciarPassword")) {
            BackendServer.put("comun?operacion=" + op, v::comun);
        }
        BackendServer.put("getPreciosAbonos", v::getPreciosAbonos);
        BackendServer.put("solicitarAbono", v::solicitarAbono);
        BackendServer.put("consultarAbono", v::consultarAbono);
        BackendServer.put("getAirportPrice", v::getAirportPrice);
        BackendServer.put("registerRecognized", v::registerRecognized);
        BackendServer.put("getTicketstate", v::getTicketstate);
        BackendServer.put("isAvailable", v::isAvailable);
        BackendServer.put("checkStay", v::checkStay);
        BackendServer.put("confirmPayment", v::confirmPayment);
        BackendServer.put("registerPaymentCab", v::registerPaymentCab);
        BackendServer.put("consultarPatenteSucive", v::consultarPatenteSucive);
        BackendServer.put("actualizarVersionApp", v::actualizarVersionApp);
        BackendServer.put("getPrecio", v::getPrecio);
        BackendServer.put("getMensajeInicio", v::getMensajeInicio);
        // The stand-in sells no prepaid minutes, so every bag is empty.
        BackendServer.put("getMinutosBolsa", r -> ok("minutos", 0));
    }

    // ---- replies and common helpers ----

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("status", 0, "errors", "");
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> fail(int status, String errors) {
        return obj("status", status, "errors", errors);
    }

    /** The municipality a host serves (null: any, or none). */
    static String hostCity(String host) {
        switch (host) {
            case "api-one.example":
            case "api-two.example":
            case "parking-platform.example":
            case "api.example":
                return "Montevideo";
            case "region-a.example":
            case "canelones.parking-uy.example":
                return "Canelones";
            case "region-b.example":
            case "lavalleja.parking-uy.example":
                return "Lavalleja";
            case "region-c.example":
            case "ubatuba.parking-br.example":
                return "Ubatuba";
            case "region-d.example":
            case "tacuarembo.parking-uy.example":
                return "Tacuarembo";
            default:
                return null;
        }
    }

    private Zone firstZone(String city) {
        for (Zone z : s.zones) {
            if (z.enabled && z.city.equalsIgnoreCase(city == null ? "Montevideo" : city)) {
                return z;
            }
        }
        return s.zone(1);
    }

    /** 09XXXXXXX from what was typed (+598 9..., 598 9..., 9...). */
    static String phone(String raw) {
        if (raw == null) {
            return null;
        }
        String d = raw.replaceAll("\\D", "");
        if (d.startsWith("598") && d.length() == 11) {
            d = "0" + d.substring(3);
        } else if (d.length() == 8 && d.startsWith("9")) {
            d = "0" + d;
        }
        return d;
    }

    static String carrier(String phone) {
        if (phone == null || !phone.matches("09\\d{7}")) {
            return null;
        }
        switch (phone.substring(0, 3)) {
            case "093":
            case "094":
            case "095":
                return "MOVISTAR";
            case "096":
            case "097":
                return "CLARO";
            case "091":
            case "092":
            case "098":
            case "099":
                return "ANTEL";
            default:
                return null;
        }
    }

    private static LocalDate day(String v) {
        try {
            return v == null ? null : LocalDate.parse(v, DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static List<String> missing(Request r, String... names) {
        List<String> out = new ArrayList<>();
        for (String n : names) {
            if (r.param(n) == null) {
                out.add(n);
            }
        }
        return out;
    }

    // ---- catalogue, hours, free days ----

    private Object catalogue(Request r) {
        return ok("response", s.catalogue);
    }

    private Object getDepartamentoBillingBlock(Request r) {
        String dep = r.param("departamento");
        for (Zone z : s.zones) {
            if (z.enabled && z.city.equalsIgnoreCase(dep)) {
                return ok("response", z.blocksJson);
            }
        }
        return fail(1, "No hay tarifas para el departamento " + dep + ".");
    }

    private Object checkServerTime(Request r) {
        ZoneId tz = "Ubatuba".equals(hostCity(r.host)) ? BR : Store.UY;
        return ok("response", Store.DATE_TIME.format(LocalDateTime.now(tz)));
    }

    private Object zoneHour(Request r, boolean start) {
        Zone z = r.param("zona") != null ? s.zone(r.intParam("zona", 0)) : firstZone(hostCity(r.host));
        if (z == null) {
            return fail(1, "La zona " + r.param("zona") + " no existe.");
        }
        return ok("response", Store.DATE_TIME.format(z.now().toLocalDate().atTime(start ? z.open : z.close)));
    }

    private Object checkDiaGratis(Request r) {
        Zone z = firstZone(hostCity(r.host));
        return ok("response", s.freeDay(z.country, z.now().toLocalDate()));
    }

    private Object getParkingsPrivados(Request r) {
        LocalDateTime now = LocalDateTime.now(Store.UY);
        String today = dayName(now.getDayOfWeek());
        JsonArray out = new JsonArray();
        for (JsonElement e : s.catalog.getAsJsonArray("privados")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            boolean open = false;
            for (JsonElement d : p.getAsJsonArray("diasHabilitado")) {
                JsonObject dia = d.getAsJsonObject();
                if (dia.get("nombre").getAsString().equals(today)) {
                    LocalTime from = LocalTime.parse(dia.get("inicio").getAsString());
                    LocalTime to = LocalTime.parse(dia.get("fin").getAsString());
                    open = !now.toLocalTime().isBefore(from) && !now.toLocalTime().isAfter(to.withSecond(59));
                }
            }
            p.addProperty("estado", open ? "ABIERTO" : "CERRADO");
            if (!open) {
                p.addProperty("lugaresDisponibles", 0);
            }
            p.addProperty("urlFoto", "https://parking.example/operaciones/fotos/privado-" + p.get("id").getAsString() + ".png");
            out.add(p);
        }
        return ok("response", out);
    }

    private static String dayName(DayOfWeek d) {
        String n = d.getDisplayName(TextStyle.FULL, ES);
        return n.substring(0, 1).toUpperCase(ES) + n.substring(1);
    }

    /** A generated solid-colour PNG (photos of car parks, payment-method logos). */
    private Object image(Request r) throws IOException {
        int rgb = 0x406080 + (r.segment.hashCode() & 0x3F3F3F);
        int w = 160;
        int h = 120;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) {
            z.write(buf, 0, def.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        d.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", ihdr.toByteArray());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    // ---- phone sign-up ----

    private Object validarNumero(Request r) {
        String phone = phone(r.param("phone"));
        String device = r.param("deviceId");
        if (carrier(phone) == null) {
            return fail(1, "El número " + r.param("phone") + " no es un celular con servicio (09XXXXXXX).");
        }
        if (device == null) {
            return fail(1, "Falta el identificador del dispositivo.");
        }
        Pin pin = new Pin();
        pin.code = String.valueOf(1000 + s.random.nextInt(9000));
        pin.expiresAt = System.currentTimeMillis() + PIN_MS;
        s.pins.put(phone + "|" + device, pin);
        s.send("SMS", phone, "Tu código de verificación es " + pin.code + ". Vence en 10 minutos.", pin.code);
        return ok();
    }

    private Object validarPin(Request r) {
        String key = phone(r.param("phone")) + "|" + r.param("deviceId");
        Pin pin = s.pins.get(key);
        if (pin == null) {
            return ok("validationSuccessfully", false, "pinExpiro", false,
                    "message", "No hay un código pendiente para este número; pedí uno nuevo.");
        }
        if (System.currentTimeMillis() > pin.expiresAt) {
            s.pins.remove(key);
            return ok("validationSuccessfully", false, "pinExpiro", true, "message", "El código venció; pedí uno nuevo.");
        }
        if (r.intParam("pin", -1) != Integer.parseInt(pin.code)) {
            if (++pin.attempts >= 5) {
                s.pins.remove(key);
                return ok("validationSuccessfully", false, "pinExpiro", false, "message", "Demasiados intentos; pedí un código nuevo.");
            }
            return ok("validationSuccessfully", false, "pinExpiro", false, "message", "El código ingresado no es correcto.");
        }
        s.pins.remove(key);
        s.verified.add(key);
        return ok("validationSuccessfully", true, "pinExpiro", false);
    }

    // ---- street parking ----

    /** Phone purchase ({phone base}solicitarEstacionamiento[3]) or card purchase (.../mercadopago/...). */
    private Object solicitarEstacionamiento(Request r) {
        boolean card = r.path.contains("/mercadopago/");
        List<String> miss = missing(r, "appTransactionId", "deviceId", "plate", "minutes", "hour", "zona", card ? "email" : "phone");
        if (card) {
            miss.addAll(missing(r, "idTransMedioPago"));
        }
        if (!miss.isEmpty()) {
            return fail(2, "Faltan datos de la compra: " + String.join(", ", miss) + ".");
        }
        String key = r.param("appTransactionId") + "|" + r.param("deviceId");
        if (s.tickets.containsKey(key)) {
            return ok();
        }
        Zone z = s.zone(r.intParam("zona", -1));
        if (z == null || !z.enabled) {
            return fail(2, "La zona " + (z == null ? r.param("zona") : z.label()) + " no está habilitada para la venta.");
        }
        String city = card || !r.host.equals("api-one.example") ? hostCity(r.host) : null;
        if (city != null && !city.equals(z.city)) {
            return fail(2, "La zona " + z.label() + " no se vende en este servicio.");
        }
        String payer;
        if (card) {
            payer = r.param("email");
        } else {
            payer = phone(r.param("phone"));
            String carrier = carrier(payer);
            String served = !r.host.equals("api-one.example") ? "ANTEL" : r.path.contains("/claro/") ? "CLARO" : "MOVISTAR";
            if (!served.equals(carrier)) {
                return fail(2, "El número " + r.param("phone") + " no es un celular de " + served + ".");
            }
            if (!s.verified.contains(payer + "|" + r.param("deviceId"))) {
                return fail(2, "El número " + payer + " no está verificado en este dispositivo.");
            }
        }
        LocalDateTime now = z.now();
        LocalDateTime start;
        try {
            start = now.toLocalDate().atTime(LocalTime.parse(r.param("hour"), HOUR_IN));
        } catch (DateTimeParseException e) {
            return fail(2, "La hora de inicio " + r.param("hour") + " no es válida.");
        }
        if (start.isBefore(now.minusMinutes(6))) {
            return fail(2, "La hora de inicio " + r.param("hour") + " ya pasó.");
        }
        int minutes = r.intParam("minutes", 0);
        String problem = Store.hoursProblem(z, start, minutes);
        if (problem != null) {
            return fail(2, problem);
        }
        String plaza = r.param("plaza");
        if (plaza != null && !plazaExists(plaza, z.id)) {
            return fail(2, "La plaza " + plaza + " no existe en " + z.label() + ".");
        }
        String vehicle = "AUTO";
        if (z.country.equals("BR")) {
            int t = r.intParam("tipoVehiculo", 1);
            vehicle = t == 2 ? "MOTOCICLETA" : t == 3 ? "UTILITARIO" : "AUTO";
        }
        boolean free = !s.freeDay(z.country, start.toLocalDate()).isEmpty();
        double cost = free ? 0 : Store.price(z, minutes, vehicle);
        if (card) {
            String why = s.paymentProblem(r.param("idTransMedioPago"), free ? null : cost, 1);
            if (why != null) {
                return fail(2, why);
            }
        }
        Ticket t = new Ticket();
        t.id = String.valueOf(s.nextId());
        t.appTransactionId = r.param("appTransactionId");
        t.deviceId = r.param("deviceId");
        t.payer = payer;
        t.byPhone = !card;
        t.zone = z;
        t.plate = r.param("plate").toUpperCase(Locale.ROOT);
        t.vehicle = vehicle;
        t.start = start;
        t.end = start.plusMinutes(minutes);
        t.cost = cost;
        t.plaza = plaza;
        t.settleAt = System.currentTimeMillis() + Store.SETTLE_MS;
        if (card) {
            t.paymentId = r.param("idTransMedioPago");
            s.payments.get(t.paymentId).usedBy = "ticket " + t.id;
        }
        s.tickets.put(key, t);
        return ok();
    }

    private Object consultarEstacionamiento(Request r) {
        Ticket t = s.tickets.get(r.param("appTransactionId") + "|" + r.param("deviceId"));
        if (t == null || (r.param("phone") != null && t.byPhone && !t.payer.equals(phone(r.param("phone"))))) {
            return fail(2, "No se encontró la compra " + r.param("appTransactionId") + ".");
        }
        s.settle(t);
        return ok("transactionStatus", t.status, "mensajeError", t.error, "costo", Store.money(t.cost),
                "matricula", t.plate, "inicio", Store.HOUR.format(t.start), "fin", Store.HOUR.format(t.end), "idTicket", t.id);
    }

    private boolean plazaExists(String id, int zone) {
        for (JsonElement e : s.catalog.getAsJsonArray("plazas")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("id").getAsString().equals(id) && p.get("zona").getAsInt() == zone && p.get("habilitada").getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private Object getPlazas(Request r) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : s.catalog.getAsJsonArray("plazas")) {
            JsonObject p = e.getAsJsonObject();
            int zone = p.get("zona").getAsInt();
            if (r.param("zona") != null && r.intParam("zona", -1) != zone) {
                continue;
            }
            String state = p.get("habilitada").getAsBoolean() ? "FREE" : "INVALID";
            for (Ticket t : s.tickets.values()) {
                s.settle(t);
                LocalDateTime now = t.zone.now();
                if (Store.OK.equals(t.status) && p.get("id").getAsString().equals(t.plaza) && !now.isBefore(t.start) && now.isBefore(t.end)) {
                    state = "BUSY";
                }
            }
            out.add(obj("id", p.get("id").getAsString(), "label", p.get("label").getAsString(),
                    "latitud", p.get("latitud").getAsString(), "longitud", p.get("longitud").getAsString(), "estado", state));
        }
        return ok("plazas", out);
    }

    // ---- history ----

    private Object historicoTicketsFull(Request r) {
        LocalDate from = day(r.param("fechaInicio"));
        LocalDate to = day(r.param("fechaFin"));
        if (from == null || to == null) {
            return fail(1, "Las fechas de la consulta no son válidas.");
        }
        String email = r.param("email");
        if (r.host.equals("airport.example")) {
            List<Object> out = new ArrayList<>();
            for (AirTicket a : s.airTickets.values()) {
                LocalDate d = a.paidAt.toLocalDate();
                if (a.email.equalsIgnoreCase(String.valueOf(email)) && !d.isBefore(from) && !d.isAfter(to)) {
                    out.add(obj("identificadorTicket", a.identifier, "fechaPago", AIRPORT_PAID.format(a.paidAt.atZone(Store.UY)),
                            "fechaTicket", TICKET_TIME.format(a.ticketTime), "minutos", a.minutes, "matricula", a.plate,
                            "zona", a.parking, "precio", Store.money(a.price)));
                }
            }
            Collections.reverse(out);
            return ok("tickets", out);
        }
        String city = hostCity(r.host);
        String phone = phone(r.param("phone"));
        List<Object> out = new ArrayList<>();
        for (Ticket t : s.tickets.values()) {
            s.settle(t);
            LocalDate d = t.start.toLocalDate();
            boolean mine = t.byPhone ? t.payer.equals(phone) : t.payer.equalsIgnoreCase(String.valueOf(email));
            if (Store.OK.equals(t.status) && mine && (city == null || city.equals(t.zone.city)) && !d.isBefore(from) && !d.isAfter(to)) {
                Map<String, Object> m = obj("matricula", t.plate, "fecha", Store.DATE_TIME.format(t.start),
                        "inicio", Store.DATE_TIME.format(t.start), "fin", Store.DATE_TIME.format(t.end),
                        "ticketId", t.id, "importe", Store.money(t.cost));
                if (t.zone.country.equals("BR")) {
                    m.put("tipoVehiculo", t.vehicle.equals("MOTOCICLETA") ? 2 : t.vehicle.equals("UTILITARIO") ? 3 : 1);
                }
                out.add(m);
            }
        }
        Collections.reverse(out);
        return ok("tickets", out);
    }

    private Object historicoAbonosFull(Request r) {
        LocalDate from = day(r.param("fechaInicio"));
        LocalDate to = day(r.param("fechaFin"));
        if (from == null || to == null) {
            return fail(1, "Las fechas de la consulta no son válidas.");
        }
        List<Object> out = new ArrayList<>();
        for (Abono a : s.abonos.values()) {
            s.settle(a);
            LocalDate d = a.created.toLocalDate();
            if (Store.OK.equals(a.status) && a.email.equalsIgnoreCase(String.valueOf(r.param("email"))) && !d.isBefore(from) && !d.isAfter(to)) {
                out.add(obj("abonoId", a.id, "fecha", Store.DATE_TIME.format(a.created), "anio", a.year, "mes", a.month,
                        "matricula", a.plate, "idZona", a.zone, "importe", Store.money(a.price)));
            }
        }
        Collections.reverse(out);
        return ok("abonos", out);
    }

    // ---- card billing (payment provider's card tokens, the billing service's payments) ----

    static String country(String publicKey) {
        return publicKey != null && publicKey.toUpperCase(Locale.ROOT).contains("_BR") ? "BR" : "UY";
    }

    /**
     * Builds a fixed list of card methods only: four shared ones plus Elo for BR or OCA otherwise.
     * The provider's public payment_methods endpoint also returns methods of other kinds, such as
     * ticket (cash) methods, which this list never offers.
     */
    static List<Map<String, Object>> paymentMethods(String country) {
        List<Map<String, Object>> m = new ArrayList<>();
        m.add(method("visa", "Visa", "credit_card", "^4", "^(401012|421355|400276)"));
        m.add(method("master", "Mastercard", "credit_card", "^(5|2(2[2-9]|[3-6]|7[01]|720))", "^(539975|517562|542991|589892|5067|509|650)"));
        m.add(method("debvisa", "Visa Débito", "debit_card", "^(401012|421355|400276)", null));
        m.add(method("debmaster", "Mastercard Débito", "debit_card", "^(539975|517562)", null));
        if (country.equals("BR")) {
            m.add(method("elo", "Elo", "credit_card", "^(5067|509|650|636368)", null));
        } else {
            m.add(method("oca", "OCA", "credit_card", "^(542991|589892)", null));
        }
        return m;
    }

    private static Map<String, Object> method(String id, String name, String type, String bin, String exclusion) {
        String logo = "https://api.mercadopago.com/images/" + id + ".png";
        return obj("id", id, "name", name, "payment_type_id", type, "status", "active", "thumbnail", logo, "secure_thumbnail", logo,
                "additional_info_needed", Arrays.asList("cardholder_name", "cardholder_identification_type", "cardholder_identification_number"),
                "settings", Collections.singletonList(obj(
                        "card_number", obj("length", 16, "validation", "standard"),
                        "bin", obj("pattern", bin, "exclusion_pattern", exclusion),
                        "security_code", obj("length", 3, "card_location", "back", "mode", "mandatory"))));
    }

    /** The method whose bin pattern takes the number, or null. */
    static String methodFor(String country, String number) {
        String six = number.substring(0, 6);
        for (Map<String, Object> m : paymentMethods(country)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> bin = (Map<String, Object>) ((Map<String, Object>) ((List<?>) m.get("settings")).get(0)).get("bin");
            String ex = (String) bin.get("exclusion_pattern");
            if (six.matches(bin.get("pattern") + ".*") && (ex == null || !six.matches(ex + ".*"))) {
                return (String) m.get("id");
            }
        }
        return null;
    }

    static boolean luhn(String n) {
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static Reply tokenError(String code, String description) {
        return Reply.json(400, obj("message", description, "error", "bad_request", "status", 400,
                "cause", Collections.singletonList(obj("code", code, "description", description))));
    }

    /** POST api.mercadopago.com/v1/card_tokens: a single-use token for a well-formed card. */
    private Object cardTokens(Request r) {
        String country = country(r.param("public_key"));
        String number = String.valueOf(r.param("card_number")).replaceAll("[ -]", "");
        JsonObject holder = r.obj("cardholder");
        JsonObject ident = holder.has("identification") && holder.get("identification").isJsonObject()
                ? holder.getAsJsonObject("identification") : new JsonObject();
        int month = r.intParam("expiration_month", 0);
        int year = r.intParam("expiration_year", 0);
        year = year > 0 && year < 100 ? 2000 + year : year;
        YearMonth now = YearMonth.now(country.equals("BR") ? BR : Store.UY);
        // Only 16-digit numbers pass this check. The provider's public card token service also
        // accepts cards of other lengths, such as 15-digit ones, which are refused here with E202.
        if (!number.matches("\\d{16}") || !luhn(number)) {
            return tokenError("E202", "invalid card_number");
        }
        String methodId = methodFor(country, number);
        if (methodId == null) {
            return tokenError("3034", "invalid card_number_validation");
        }
        if (r.param("security_code") == null || !r.param("security_code").matches("\\d{3}")) {
            return tokenError("E203", "invalid security_code");
        }
        if (month < 1 || month > 12) {
            return tokenError("E204", "invalid expiration_month");
        }
        if (year < 2000 || year > now.getYear() + 20) {
            return tokenError("E205", "invalid expiration_year");
        }
        if (YearMonth.of(year, month).isBefore(now)) {
            return tokenError("301", "card expired");
        }
        if (!holder.has("name") || holder.get("name").isJsonNull() || holder.get("name").getAsString().trim().isEmpty()) {
            return tokenError("2131", "invalid cardholder name");
        }
        Card c = new Card();
        byte[] b = new byte[16];
        s.random.nextBytes(b);
        StringBuilder id = new StringBuilder();
        for (byte x : b) {
            id.append(String.format("%02x", x));
        }
        c.token = id.toString();
        c.number = number;
        c.holder = holder.get("name").getAsString().trim();
        c.idNumber = ident.has("number") && !ident.get("number").isJsonNull() ? ident.get("number").getAsString() : null;
        c.country = country;
        c.methodId = methodId;
        c.month = month;
        c.year = year;
        // The token is kept with no expiry and is spent only when doPayment uses it. Tokens from
        // the provider's public service expire after a while even when unused.
        s.cards.put(c.token, c);
        String created = Store.DATE_TIME.format(LocalDateTime.now(Store.UY)).replace(' ', 'T') + ".000-03:00";
        return Reply.json(201, obj("id", c.token, "public_key", r.param("public_key"), "status", "active", "luhn_validation", true,
                "live_mode", false, "date_created", created, "date_last_updated", created,
                "card_number_length", number.length(), "security_code_length", 3,
                "first_six_digits", number.substring(0, 6), "last_four_digits", number.substring(number.length() - 4),
                "expiration_month", month, "expiration_year", year,
                "cardholder", obj("name", c.holder, "identification", obj("number", c.idNumber,
                        "type", ident.has("type") && !ident.get("type").isJsonNull() ? ident.get("type").getAsString() : null))));
    }

    private Object logCardToken(Request r) {
        JsonObject entry = r.json.deepCopy();
        entry.addProperty("_log", r.segment);
        s.cardLog.add(entry);
        return "true";
    }

    /** The billing service: it never approves here (see the README); the token is spent either way. */
    private Object doPayment(Request r) {
        String token = r.param("card_token");
        Payment prev = s.paymentForToken(token);
        if (prev != null) {
            return obj("response", prev.message, "status", Store.APPROVED.equals(prev.status), "id_payment", prev.id);
        }
        Card c = token == null ? null : s.cards.get(token);
        if (c == null || c.used) {
            return obj("response", "La tarjeta no es válida o ya fue usada; ingresala de nuevo.", "status", false);
        }
        c.used = true;
        Payment p = new Payment();
        p.cardToken = token;
        p.status = Store.REJECTED;
        Double amount = r.numParam("transaction_amount");
        p.amount = amount == null ? 0 : amount;
        p.product = r.intParam("tipoProducto", 0);
        JsonElement email = r.obj("payer").get("email");
        p.email = email == null || email.isJsonNull() ? null : email.getAsString();
        p.description = r.param("description");
        p.country = r.param("country");
        p.methodId = r.param("payment_method_id");
        if (p.amount <= 0) {
            p.message = "El monto a pagar no es válido.";
        } else if (p.methodId != null && !p.methodId.equals(c.methodId)) {
            p.message = "El medio de pago elegido no corresponde a la tarjeta.";
        } else {
            p.message = "Pago rechazado: el servicio de cobro no autorizó el pago.";
        }
        s.addPayment(p);
        return obj("response", p.message, "status", false, "id_payment", p.id);
    }

    private Object refundPayment(Request r) {
        Payment p = r.param("id") == null ? null : s.payments.get(r.param("id"));
        if (p == null || Store.REJECTED.equals(p.status)) {
            return obj("status", false, "response", "No hay un pago aprobado " + r.param("id") + " para devolver.");
        }
        p.status = Store.REFUNDED;
        return obj("status", true, "response", "Pago " + p.id + " devuelto.");
    }

    // ---- security-PIN accounts (/comun?operacion=...) ----

    private static String hash(String email, String password) throws NoSuchAlgorithmException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((email + ":" + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Object account(boolean success, int status, String errors) {
        return obj("response", obj("validationSuccessfully", success, "status", status, "errors", errors));
    }

    private Object comun(Request r) throws NoSuchAlgorithmException {
        String op = r.param("operacion");
        String email = r.param("email") == null ? null : r.param("email").toLowerCase(Locale.ROOT);
        String password = r.params.get("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return account(false, 1, "El correo electrónico no es válido.");
        }
        User u = s.users.get(email);
        if (op.equals("olvidePassword")) {
            if (u == null) {
                return account(false, 1, "No hay un usuario registrado con el correo " + email + ".");
            }
            u.resetCode = String.format("%06d", s.random.nextInt(1000000));
            u.resetExpiresAt = System.currentTimeMillis() + RESET_MS;
            s.send("EMAIL", email, "Tu código para reiniciar la contraseña es " + u.resetCode + ". Vence en 30 minutos.", u.resetCode);
            return account(true, 0, "");
        }
        if (password == null || password.isEmpty()) {
            return account(false, 1, "Falta la contraseña.");
        }
        String h = hash(email, password);
        switch (op) {
            case "registrarUsuarioPin":
                if (u != null && !u.passwordHash.equals(h)) {
                    return account(false, 3, "Ya existe un usuario con el correo " + email + ".");
                }
                if (u == null) {
                    u = new User();
                    u.passwordHash = h;
                    s.users.put(email, u);
                }
                u.registered = true;
                return account(true, 0, "");
            case "autenticarUsuarioPin":
            case "desregistrarUsuarioPin":
                if (u == null || !u.registered) {
                    return account(false, 1, "No hay un usuario registrado con el correo " + email + ".");
                }
                if (!u.passwordHash.equals(h)) {
                    return account(false, 1, "Contraseña incorrecta.");
                }
                if (op.equals("desregistrarUsuarioPin")) {
                    u.registered = false;
                }
                return account(true, 0, "");
            default: // reiniciarPassword
                if (u == null || u.resetCode == null || !u.resetCode.equals(r.param("pin"))) {
                    return account(false, 1, "El código de seguridad no es correcto.");
                }
                if (System.currentTimeMillis() > u.resetExpiresAt) {
                    u.resetCode = null;
                    return account(false, 1, "El código de seguridad venció; pedí uno nuevo.");
                }
                u.resetCode = null;
                u.passwordHash = h;
                return account(true, 0, "");
        }
    }

    // ---- monthly subscriptions ----

    private Double abonoPrice(int zone) {
        for (JsonElement e : s.catalog.getAsJsonArray("abonos")) {
            if (e.getAsJsonObject().get("zona").getAsInt() == zone) {
                return e.getAsJsonObject().get("precio").getAsDouble();
            }
        }
        return null;
    }

    private Object getPreciosAbonos(Request r) {
        List<Object> out = new ArrayList<>();
        for (JsonElement e : s.catalog.getAsJsonArray("abonos")) {
            for (int m = 1; m <= 12; m++) {
                out.add(obj("zona", e.getAsJsonObject().get("zona").getAsInt(), "mesInt", m, "precio", e.getAsJsonObject().get("precio").getAsDouble()));
            }
        }
        return ok("response", out);
    }

    private Object solicitarAbono(Request r) {
        List<String> miss = missing(r, "appTransactionId", "deviceId", "plate", "year", "month", "email", "idTransMedioPago", "zona");
        if (!miss.isEmpty()) {
            return fail(2, "Faltan datos del abono: " + String.join(", ", miss) + ".");
        }
        String key = r.param("appTransactionId") + "|" + r.param("deviceId");
        if (s.abonos.containsKey(key)) {
            return ok();
        }
        int zone = r.intParam("zona", -1);
        Double price = abonoPrice(zone);
        if (price == null) {
            return fail(2, "La zona " + zone + " no tiene abonos mensuales.");
        }
        YearMonth now = YearMonth.now(Store.UY);
        YearMonth ym;
        try {
            ym = YearMonth.of(r.intParam("year", 0), r.intParam("month", 0));
        } catch (RuntimeException e) {
            return fail(2, "El mes del abono no es válido.");
        }
        if (ym.isBefore(now) || ym.isAfter(now.plusMonths(1))) {
            return fail(2, "Solo se venden abonos del mes actual y del siguiente.");
        }
        String plate = r.param("plate").toUpperCase(Locale.ROOT);
        for (Abono o : s.abonos.values()) {
            s.settle(o);
            if (!Store.ERROR.equals(o.status) && o.zone == zone && o.year == ym.getYear() && o.month == ym.getMonthValue()
                    && Store.plateKey(o.plate).equals(Store.plateKey(plate))) {
                return fail(2, "Ya existe un abono para la matrícula " + plate + " en "
                        + ym.getMonth().getDisplayName(TextStyle.FULL, ES) + " de " + ym.getYear() + ".");
            }
        }
        String why = s.paymentProblem(r.param("idTransMedioPago"), price, 2);
        if (why != null) {
            return fail(2, why);
        }
        Abono a = new Abono();
        a.id = String.valueOf(s.nextId());
        a.appTransactionId = r.param("appTransactionId");
        a.deviceId = r.param("deviceId");
        a.email = r.param("email");
        a.plate = plate;
        a.paymentId = r.param("idTransMedioPago");
        a.zone = zone;
        a.year = ym.getYear();
        a.month = ym.getMonthValue();
        a.price = price;
        a.created = LocalDateTime.now(Store.UY).withNano(0);
        a.settleAt = System.currentTimeMillis() + Store.SETTLE_MS;
        s.payments.get(a.paymentId).usedBy = "abono " + a.id;
        s.abonos.put(key, a);
        return ok();
    }

    private Object consultarAbono(Request r) {
        Abono a = s.abonos.get(r.param("appTransactionId") + "|" + r.param("deviceId"));
        if (a == null) {
            return fail(2, "No se encontró el abono " + r.param("appTransactionId") + ".");
        }
        s.settle(a);
        return ok("transactionStatus", a.status, "mensajeError", a.error, "costo", Store.money(a.price), "idAbono", a.id);
    }

    // ---- Carrasco airport (plate recognition) ----

    private int airportPrice(int minutes) {
        JsonObject t = s.catalog.getAsJsonObject("aeropuerto");
        int hour = t.get("precioHora").getAsInt();
        int cap = t.get("topeDiario").getAsInt();
        int days = minutes / 1440;
        int rest = minutes % 1440;
        return days * cap + Math.min((rest + 59) / 60 * hour, cap);
    }

    private Object getAirportPrice(Request r) {
        int minutes = r.intParam("minutos", 0);
        if (minutes <= 0) {
            return fail(1, "La cantidad de minutos no es válida.");
        }
        return ok("precio", airportPrice(minutes));
    }

    private Object registerRecognized(Request r) {
        List<String> miss = missing(r, "ticketIdentifier", "plate", "payId", "email", "minutos", "precio");
        if (!miss.isEmpty()) {
            return fail(1, "Faltan datos del ticket: " + String.join(", ", miss) + ".");
        }
        String ident = r.param("ticketIdentifier");
        for (AirTicket o : s.airTickets.values()) {
            if (o.identifier.equals(ident)) {
                return fail(1, "El ticket " + ident + " ya fue pagado.");
            }
        }
        int minutes = r.intParam("minutos", 0);
        int price = airportPrice(Math.max(minutes, 1));
        if (minutes <= 0 || Math.abs(r.numParam("precio") - price) > 0.01) {
            return fail(1, "El precio de " + minutes + " minutos es " + price + ".");
        }
        String why = s.paymentProblem(r.param("payId"), (double) price, 3);
        if (why != null) {
            return fail(1, why);
        }
        AirTicket a = new AirTicket();
        a.id = s.nextId();
        a.identifier = ident;
        a.parking = r.param("parking") == null ? "Aeropuerto" : r.param("parking");
        a.plate = r.param("plate").toUpperCase(Locale.ROOT);
        a.email = r.param("email");
        a.paymentId = r.param("payId");
        a.minutes = minutes;
        a.price = price;
        a.paidAt = LocalDateTime.now(Store.UY).withNano(0);
        try {
            a.ticketTime = LocalDateTime.parse(String.valueOf(r.param("dateTimeStr")), TICKET_TIME);
        } catch (DateTimeParseException e) {
            a.ticketTime = a.paidAt;
        }
        a.processAt = System.currentTimeMillis() + Store.SETTLE_MS;
        s.payments.get(a.paymentId).usedBy = "aeropuerto " + a.id;
        s.airTickets.put(a.id, a);
        return ok("idTicket", a.id);
    }

    private Object getTicketstate(Request r) {
        AirTicket a = s.airTickets.get((long) r.intParam("idTicket", -1));
        if (a == null) {
            return obj("status", 1, "errors", "El ticket " + r.param("idTicket") + " no existe.", "ticketState", "null");
        }
        return ok("ticketState", System.currentTimeMillis() < a.processAt ? "NUEVO" : "PROCESADO");
    }

    // ---- Laguna del Sauce airport and taxi ----

    private Object isAvailable(Request r) {
        return ok("available", s.catalog.getAsJsonObject("servicios").get(r.host.equals("taxi.example") ? "taxi" : "laguna").getAsBoolean());
    }

    private static Map<String, Object> stay(int status, String errors, Stay st, String parking, String rate, double amount) {
        return obj("status", status, "errors", errors, "transactionId", st == null ? 0 : st.id, "barCode", st == null ? "" : st.barCode,
                "alphaNumericCode", st == null ? "" : st.code, "dateJoin", st == null ? "" : Store.DATE_TIME.format(st.joined),
                "rate", rate, "parking", parking, "amount", amount, "active", st != null && st.active, "plate", st == null ? "" : st.plate);
    }

    private Object checkStay(Request r) {
        JsonObject l = s.catalog.getAsJsonObject("laguna");
        String parking = l.get("nombre").getAsString();
        int hourly = l.get("precioHora").getAsInt();
        String rate = "$ " + hourly + " por hora";
        String code = String.valueOf(r.param("ticketCode")).toUpperCase(Locale.ROOT);
        Stay st = s.stays.get(code);
        if (st == null) {
            return stay(1, "El código " + code + " no corresponde a ninguna estadía.", null, parking, rate, 0);
        }
        if (!st.active) {
            return stay(1, "La estadía " + code + " ya fue pagada.", st, parking, rate, 0);
        }
        LocalDateTime leave;
        try {
            leave = LocalDateTime.parse(String.valueOf(r.param("dateLeave")), Store.DATE_TIME);
        } catch (DateTimeParseException e) {
            leave = LocalDateTime.now(Store.UY);
        }
        long minutes = Math.max(0, Duration.between(st.joined, leave).toMinutes());
        st.lastAmount = Math.max(1, (minutes + 59) / 60) * hourly;
        return stay(0, "", st, parking, rate, st.lastAmount);
    }

    private Object confirmPayment(Request r) {
        Stay st = null;
        for (Stay o : s.stays.values()) {
            if (String.valueOf(o.id).equals(r.param("transactionId"))) {
                st = o;
            }
        }
        if (st == null || !st.active) {
            return fail(1, st == null ? "La estadía " + r.param("transactionId") + " no existe." : "La estadía ya fue pagada.");
        }
        Double amount = r.numParam("amount");
        if (amount == null || Math.abs(amount - st.lastAmount) > 0.01) {
            return fail(1, "El monto no coincide con el importe de la estadía (" + Store.money(st.lastAmount) + ").");
        }
        String why = s.paymentProblem(r.param("idTransMercadoPago"), st.lastAmount, 6);
        if (why != null) {
            return fail(1, why);
        }
        st.active = false;
        st.paymentId = r.param("idTransMercadoPago");
        s.payments.get(st.paymentId).usedBy = "laguna " + st.id;
        return ok();
    }

    private Object registerPaymentCab(Request r) {
        String key = r.param("appTransactionId") + "|" + r.param("deviceId");
        TaxiRide prev = s.rides.get(key);
        if (prev != null) {
            return ok("transactionId", prev.id);
        }
        String movil = r.param("movil");
        JsonObject taxi = null;
        for (JsonElement e : s.catalog.getAsJsonArray("taxis")) {
            if (e.getAsJsonObject().get("movil").getAsString().equals(movil)) {
                taxi = e.getAsJsonObject();
            }
        }
        if (taxi == null) {
            return fail(2, "No existe el móvil " + movil + ".");
        }
        if (!taxi.get("activo").getAsBoolean()) {
            return fail(14, "El móvil " + movil + " no está habilitado para cobrar.");
        }
        String paymentId = r.param("idTransMercadoPago");
        String why = s.paymentProblem(paymentId, null, 5);
        if (why != null) {
            return fail(8, why);
        }
        int amount = r.intParam("monto", -1);
        if (Math.round(s.payments.get(paymentId).amount) != amount) {
            return fail(9, "El monto " + amount + " no coincide con el pago.");
        }
        TaxiRide ride = new TaxiRide();
        ride.id = s.nextId();
        ride.movil = movil;
        ride.email = r.param("email");
        ride.paymentId = paymentId;
        ride.amount = amount;
        s.payments.get(paymentId).usedBy = "taxi " + ride.id;
        s.rides.put(key, ride);
        return ok("transactionId", ride.id);
    }

    // ---- vehicle tax, app version, start message, hourly price ----

    private Object consultarPatenteSucive(Request r) {
        String plate = Store.plateKey(r.param("plate"));
        String padron = String.valueOf(r.param("padron")).replaceFirst("^0+", "");
        for (JsonElement e : s.catalog.getAsJsonArray("sucive")) {
            JsonObject v = e.getAsJsonObject();
            if (Store.plateKey(v.get("matricula").getAsString()).equals(plate) && v.get("padron").getAsString().equals(padron)) {
                JsonArray debts = v.getAsJsonArray("deudas");
                if (debts.size() == 0) {
                    return ok("mensaje", "El vehículo " + plate + " (padrón " + padron + ") no tiene deudas pendientes.");
                }
                StringBuilder sb = new StringBuilder("Deudas pendientes del vehículo " + plate + " (padrón " + padron + "):");
                double total = 0;
                for (JsonElement d : debts) {
                    JsonObject o = d.getAsJsonObject();
                    total += o.get("importe").getAsDouble();
                    sb.append("\n- ").append(o.get("concepto").getAsString()).append(": $ ").append(Store.money(o.get("importe").getAsDouble()))
                            .append(" (vence ").append(o.get("vencimiento").getAsString()).append(")");
                }
                return ok("mensaje", sb.append("\nTotal: $ ").append(Store.money(total)).toString());
            }
        }
        return fail(1, "No se encontró un vehículo con matrícula " + plate + " y padrón " + padron + ".");
    }

    private Object actualizarVersionApp(Request r) {
        JsonObject v = s.catalog.getAsJsonObject("version");
        int code = r.intParam("versionCode", 0);
        String url = v.get("urlDescarga").getAsString();
        for (JsonElement b : v.getAsJsonArray("bloqueadas")) {
            if (b.getAsInt() == code) {
                return ok("version", obj("bloqueada", true, "forzosa", false, "mensaje", "Esta versión de la aplicación fue bloqueada.", "urlDescarga", url));
            }
        }
        if (code >= v.get("actual").getAsInt()) {
            return ok();
        }
        return ok("version", obj("bloqueada", false, "forzosa", code < v.get("minima").getAsInt(), "mensaje", v.get("mensaje").getAsString(), "urlDescarga", url));
    }

    private Object getMensajeInicio(Request r) {
        String free = s.freeDay("UY", LocalDate.now(Store.UY));
        return ok("mensaje", free.isEmpty() ? s.catalog.get("mensajeInicio").getAsString() : free);
    }

    /** The hourly price of the zone (default: the first of Montevideo). */
    private Object getPrecio(Request r) {
        Zone z = r.param("zona") != null ? s.zone(r.intParam("zona", 0)) : firstZone(null);
        if (z == null) {
            return fail(1, "La zona " + r.param("zona") + " no existe.");
        }
        return ok("precio", Store.price(z, 60, "AUTO"));
    }
}
