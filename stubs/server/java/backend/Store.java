// Backend stand-in: the one in-memory store and the business rules shared by every stand-in host (zones, tickets, phones, users, payments, subscriptions, airports, taxis).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * State lives here for the life of the JVM; the catalogues come from data/zones.json and
 * data/catalog.json. Callers hold the store's lock (the server runs every handler under it).
 */
public final class Store {

    /**
     * Wall clock used for the stays' entry times and the outbox timestamps; each zone computes its
     * own time with its own tz.
     */
    public static final ZoneId UY = ZoneId.of("America/Montevideo");
    public static final String PENDING = "PENDIENTE";
    public static final String OK = "OK";
    public static final String ERROR = "ERROR";
    public static final String APPROVED = "approved";
    public static final String REJECTED = "rejected";
    public static final String REFUNDED = "refunded";
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter HOUR = DateTimeFormatter.ofPattern("HH:mm");
    /** How long a purchase stays pending before it settles. */
    static final long SETTLE_MS = Long.getLong("backend.settleMillis", 1500L);

    /**
     * One entry per department ({pais, departamento, zonas}). It holds the same zonas array
     * objects that the zones read, so the nombreDepartamento added to each block later in the
     * constructor also shows up here.
     */
    final JsonArray catalogue = new JsonArray();
    final JsonObject catalog;
    public final List<Zone> zones = new ArrayList<>();
    public final List<Message> outbox = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    /**
     * Last id handed out; the first nextId() returns 1001. Stays and payments draw from this same
     * sequence.
     */
    private long seq = 1000;
    boolean mercadoPagoActivo;

    final Map<String, Pin> pins = new HashMap<>();
    final Set<String> verified = new HashSet<>();
    final Map<String, User> users = new HashMap<>();
    public final Map<String, Card> cards = new HashMap<>();
    public final Map<String, Payment> payments = new LinkedHashMap<>();
    final List<JsonObject> cardLog = new ArrayList<>();
    final Map<String, Ticket> tickets = new LinkedHashMap<>();
    final Map<String, Abono> abonos = new LinkedHashMap<>();
    final Map<Long, AirTicket> airTickets = new LinkedHashMap<>();
    final Map<String, Stay> stays = new LinkedHashMap<>();
    final Map<String, TaxiRide> rides = new HashMap<>();

    /**
     * Any key the constructor reads that is missing from zones.json or catalog.json ends in an
     * exception, so the store (and the server) cannot start on incomplete data.
     */
    Store(File dataDir) throws IOException {
        JsonObject z = read(new File(dataDir, "zones.json"));
        catalog = read(new File(dataDir, "catalog.json"));
        for (JsonElement p : z.getAsJsonArray("paises")) {
            JsonObject pais = p.getAsJsonObject();
            for (JsonElement d : pais.getAsJsonArray("departamentos")) {
                JsonObject dep = d.getAsJsonObject();
                String depName = dep.get("departamento").getAsString();
                JsonObject out = new JsonObject();
                out.addProperty("pais", pais.get("pais").getAsString());
                out.addProperty("departamento", depName);
                out.add("zonas", dep.getAsJsonArray("zonas"));
                catalogue.add(out);
                for (JsonElement e : dep.getAsJsonArray("zonas")) {
                    JsonObject zj = e.getAsJsonObject();
                    for (JsonElement b : zj.getAsJsonArray("billingblockList")) {
                        b.getAsJsonObject().addProperty("nombreDepartamento", depName);
                    }
                    // The zone takes its country code and time zone from its country entry, not
                    // from the zone's own JSON.
                    zones.add(new Zone(zj, pais.get("codigo").getAsString(), depName, ZoneId.of(pais.get("zonaHoraria").getAsString())));
                }
            }
        }
        mercadoPagoActivo = catalog.get("mercadoPagoActivo").getAsBoolean();
        JsonObject laguna = catalog.getAsJsonObject("laguna");
        // Entry times are set relative to the moment the store is built, so a stay's elapsed time
        // keeps growing for the life of the JVM.
        LocalDateTime now = LocalDateTime.now(UY).withNano(0);
        for (JsonElement e : laguna.getAsJsonArray("estadias")) {
            JsonObject s = e.getAsJsonObject();
            Stay stay = new Stay();
            stay.id = nextId();
            // Codes are kept in upper case, so a lookup in stays must upper-case its key too. A
            // repeated code replaces the earlier stay.
            stay.code = s.get("codigo").getAsString().toUpperCase(Locale.ROOT);
            stay.plate = s.get("matricula").getAsString();
            // The id is padded to ten digits after the 779 prefix, e.g. id 1001 gives
            // 7790000001001.
            stay.barCode = String.format("779%010d", stay.id);
            stay.joined = now.minusMinutes(s.get("minutosDesdeIngreso").getAsInt());
            stays.put(stay.code, stay);
        }
    }

    private static JsonObject read(File f) throws IOException {
        try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            // The file must hold a single JSON object at the top level; an array or a plain value
            // throws.
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    /**
     * Has no lock of its own; it relies on the caller holding the store's lock, as every handler
     * does.
     */
    long nextId() {
        return ++seq;
    }

    // ---- zones, prices and hours ----

    public Zone zone(int id) {
        // Linear search; an unknown id gives null, and when two departments share an id the first
        // one loaded wins.
        for (Zone z : zones) {
            if (z.id == id) {
                return z;
            }
        }
        return null;
    }

    /** The app's price rule (Utils.getOverallPrice) on the zone's blocks. */
    public static double price(Zone z, int minutes, String vehicle) {
        if (z.blocks.isEmpty()) {
            return 0;
        }
        boolean br = z.country.equals("BR");
        // Brazilian zone 4 is flat rate: the first block for the vehicle type is the price
        // whatever the minutes, and 0 when no block matches the type.
        if (br && z.id == 4) {
            for (Block b : z.blocks) {
                if (b.vehicle.equals(vehicle)) {
                    return b.price;
                }
            }
            return 0;
        }
        for (Block b : z.blocks) {
            // An exact block length wins. In Uruguay the vehicle type is ignored, so the first
            // block of that length is used.
            if (b.minutes == minutes && (!br || b.vehicle.equals(vehicle))) {
                return b.price;
            }
        }
        // Otherwise whole multiples of the last block are charged, and any remainder is dropped.
        // With a last block of 60 minutes at 40, 150 minutes cost 2 × 40 = 80, and 30 minutes cost
        // 0.
        Block last = z.blocks.get(z.blocks.size() - 1);
        return (minutes / last.minutes) * last.price;
    }

    /** Why minutes from start cannot be sold in the zone, or null. */
    static String hoursProblem(Zone z, LocalDateTime start, int minutes) {
        // The shortest block sets the step that sales must be multiples of. With no blocks the
        // step stays at Integer.MAX_VALUE, so every non-flat amount fails.
        int step = Integer.MAX_VALUE;
        for (Block b : z.blocks) {
            step = Math.min(step, b.minutes);
        }
        boolean flat = z.country.equals("BR") && z.id == 4;
        // With a 30-minute step, 90 minutes passes, while 45 fails (45 % 30 = 15) and so does 20.
        // A flat zone only needs a positive count.
        if (minutes <= 0 || (!flat && (minutes < step || minutes % step != 0))) {
            return "La cantidad de minutos (" + minutes + ") no es válida en " + z.label() + ".";
        }
        // Opening and closing hours are taken on the start's own date.
        LocalDateTime open = start.toLocalDate().atTime(z.open);
        LocalDateTime close = start.toLocalDate().atTime(z.close);
        // A sale may run past closing by 30 minutes, or by 60 in zones with an id above 3. With a
        // closing time of 18:00 in zone 2, a 17:00 start may buy up to 90 minutes (ending at
        // 18:30); 120 minutes is refused.
        LocalDateTime maxEnd = close.plusMinutes(z.id > 3 ? 60 : 30);
        if (start.isBefore(open) || start.isAfter(close) || start.plusMinutes(minutes).isAfter(maxEnd)) {
            return "El estacionamiento tarifado en " + z.label() + " es de " + HOUR.format(z.open) + " a "
                    + HOUR.format(z.close) + " hs.";
        }
        return null;
    }

    /** The free-day message for the country on that date, or "". */
    String freeDay(String country, LocalDate day) {
        JsonArray list = catalog.getAsJsonObject("diasGratis").getAsJsonArray(country);
        // Free days are matched on month and day only ("05-01" for 1 May), so they repeat every
        // year. A country with no list gets "".
        String md = String.format("%02d-%02d", day.getMonthValue(), day.getDayOfMonth());
        for (JsonElement e : list == null ? new JsonArray() : list) {
            if (e.getAsJsonObject().get("fecha").getAsString().equals(md)) {
                return e.getAsJsonObject().get("mensaje").getAsString();
            }
        }
        return "";
    }

    static String money(double amount) {
        // Whole amounts print without decimals (40.0 gives "40") and others with two (40.5 gives
        // "40.50"). Locale.ROOT keeps the decimal point a dot.
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.format(Locale.ROOT, "%.2f", amount);
    }

    static String plateKey(String plate) {
        // "abc-1234" and "ABC 1234" both become "ABC1234". A null plate gives "", so two null
        // plates count as the same plate.
        return plate == null ? "" : plate.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }

    // ---- outbox ----

    Message send(String channel, String to, String text, String code) {
        // Kept in outbox for the life of the JVM; BackendServer.outbox() reads copies of it under
        // the store's lock.
        Message m = new Message(channel, to, text, code, LocalDateTime.now(UY).withNano(0));
        outbox.add(m);
        BackendServer.log("OUTBOX " + m);
        return m;
    }

    // ---- payments ----

    /** Records a payment (giving it an id when it has none). */
    public Payment addPayment(Payment p) {
        if (p.id == null) {
            // A new payment gets an id such as 1300001001 (1300000000 plus the sequence value
            // 1001). A caller-supplied id that is already present replaces the earlier payment.
            p.id = String.valueOf(1300000000L + nextId());
        }
        payments.put(p.id, p);
        return p;
    }

    public Payment paymentForToken(String token) {
        // Returns the earliest recorded payment carrying the token, since payments keeps insertion
        // order. A null token matches nothing.
        for (Payment p : payments.values()) {
            if (p.cardToken != null && p.cardToken.equals(token)) {
                return p;
            }
        }
        return null;
    }

    /** Why the payment cannot pay for the product (amount null: any), or null when it can. */
    public String paymentProblem(String id, Double amount, int product) {
        // The checks run in a fixed order and the first failure is the answer: missing, refunded,
        // not approved, already used, other product, then amount. Nothing is changed here; the
        // caller must set usedBy itself.
        Payment p = id == null ? null : payments.get(id);
        if (p == null) {
            return "No existe el pago " + id + ".";
        }
        if (REFUNDED.equals(p.status)) {
            return "El pago " + id + " fue devuelto.";
        }
        if (!APPROVED.equals(p.status)) {
            return "El pago " + id + " no fue aprobado.";
        }
        if (p.usedBy != null) {
            return "El pago " + id + " ya fue utilizado.";
        }
        // A product of 0, on either the payment or the request, skips this check.
        if (p.product != 0 && product != 0 && p.product != product) {
            return "El pago " + id + " corresponde a otro producto.";
        }
        // Differences up to one cent are tolerated, so a payment of 40.00 covers a price of
        // 40.005.
        if (amount != null && Math.abs(p.amount - amount) > 0.01) {
            return "El monto pagado (" + money(p.amount) + ") no coincide con el precio (" + money(amount) + ").";
        }
        return null;
    }

    // ---- settling (a pending purchase settles SETTLE_MS after it was taken) ----

    void settle(Ticket t) {
        // Does nothing before settleAt or once the ticket has left PENDING, so pollers may call it
        // repeatedly and the result stays fixed after the first decision.
        if (!PENDING.equals(t.status) || System.currentTimeMillis() < t.settleAt) {
            return;
        }
        for (Ticket o : tickets.values()) {
            // Only tickets already OK block a sale. Of two pending tickets for the same plate, the
            // first to settle wins and the second then sees it. The intervals are half-open:
            // 10:00–11:00 and 11:00–12:00 do not clash.
            if (o != t && OK.equals(o.status) && o.zone == t.zone && plateKey(o.plate).equals(plateKey(t.plate))
                    && o.start.isBefore(t.end) && t.start.isBefore(o.end)) {
                t.status = ERROR;
                t.error = "La matrícula " + t.plate + " ya tiene un ticket vigente hasta las " + HOUR.format(o.end) + ".";
                return;
            }
            // Unlike the plate check, the plaza check does not compare zones, so the same plaza
            // label clashes across zones.
            if (o != t && OK.equals(o.status) && t.plaza != null && t.plaza.equals(o.plaza)
                    && o.start.isBefore(t.end) && t.start.isBefore(o.end)) {
                t.status = ERROR;
                t.error = "La plaza " + t.plaza + " está ocupada.";
                return;
            }
        }
        t.status = OK;
    }

    void settle(Abono a) {
        // Like the ticket rule, but a clash is the same zone id, year, month and normalized plate,
        // with no time overlap involved.
        if (!PENDING.equals(a.status) || System.currentTimeMillis() < a.settleAt) {
            return;
        }
        for (Abono o : abonos.values()) {
            if (o != a && OK.equals(o.status) && o.zone == a.zone && o.year == a.year && o.month == a.month
                    && plateKey(o.plate).equals(plateKey(a.plate))) {
                a.status = ERROR;
                a.error = "Ya existe un abono para la matrícula " + a.plate + " en ese mes.";
                return;
            }
        }
        a.status = OK;
    }

    // ---- records ----

    public static final class Zone {
        public final int id;
        public final String name;
        /** As the app names the city: "Montevideo", "Tacuarembo"... */
        public final String city;
        /** "UY" or "BR". */
        public final String country;
        public final ZoneId tz;
        public final boolean enabled;
        public final LocalTime open;
        public final LocalTime close;
        public final List<Block> blocks = new ArrayList<>();
        /**
         * The zone's billingblockList exactly as read, including the nombreDepartamento the
         * constructor added to each block.
         */
        final JsonArray blocksJson;

        Zone(JsonObject j, String country, String department, ZoneId tz) {
            id = j.get("zona").getAsInt();
            name = j.get("nombreZona").getAsString();
            String d = department.toLowerCase(Locale.ROOT);
            // The department name is lower-cased with a capital first letter: "MONTEVIDEO" gives
            // "Montevideo".
            city = d.substring(0, 1).toUpperCase(Locale.ROOT) + d.substring(1);
            this.country = country;
            this.tz = tz;
            enabled = j.get("habilitado").getAsBoolean();
            // The hours must be ISO local times such as "08:00" or "08:00:30", or parsing throws.
            open = LocalTime.parse(j.get("horaInicio").getAsString());
            close = LocalTime.parse(j.get("horaFin").getAsString());
            blocksJson = j.getAsJsonArray("billingblockList");
            for (JsonElement e : j.getAsJsonArray("billingblockList")) {
                JsonObject b = e.getAsJsonObject();
                // The blocks keep the JSON order. price() falls back to the last one, so the order
                // of the list matters.
                blocks.add(new Block(b.get("billingBlock").getAsInt(), b.get("precio").getAsDouble(), b.get("tipoVehiculo").getAsString()));
            }
        }

        public String label() {
            // The name is left out when it is exactly the city, e.g. "Montevideo" rather than
            // "Montevideo - Montevideo".
            return city.equals(name) ? city : city + " - " + name;
        }

        /**
         * Uses the zone's own time zone, truncated to whole seconds.
         */
        public LocalDateTime now() {
            return LocalDateTime.now(tz).withNano(0);
        }
    }

    public static final class Block {
        public final int minutes;
        public final double price;
        public final String vehicle;

        Block(int minutes, double price, String vehicle) {
            this.minutes = minutes;
            this.price = price;
            this.vehicle = vehicle;
        }
    }

    /** An SMS or mail the stand-in "sent". */
    public static final class Message {
        /** "SMS" or "EMAIL". */
        public final String channel;
        public final String to;
        public final String text;
        /** The code it carries (phone PIN or password-reset code). */
        public final String code;
        public final LocalDateTime time;

        Message(String channel, String to, String text, String code, LocalDateTime time) {
            this.channel = channel;
            this.to = to;
            this.text = text;
            this.code = code;
            this.time = time;
        }

        @Override
        public String toString() {
            return channel + " to " + to + ": " + text;
        }
    }

    static final class Pin {
        String code;
        long expiresAt;
        int attempts;
    }

    static final class User {
        String passwordHash;
        boolean registered;
        String resetCode;
        long resetExpiresAt;
    }

    /** A card token of the payment provider. */
    public static final class Card {
        public String token;
        public String number;
        public String holder;
        public String idNumber;
        public String country;
        /** The payment method its BIN belongs to (visa, master...). */
        public String methodId;
        public int month;
        public int year;
        public boolean used;
    }

    /** A card payment: approved, rejected or refunded; usedBy names what consumed it. */
    public static final class Payment {
        public String id;
        public String cardToken;
        public String status;
        public double amount;
        /** 1 parking, 2 subscription, 3 Carrasco airport, 5 taxi, 6 Laguna airport (0: not checked). */
        public int product;
        public String email;
        public String description;
        public String country;
        public String methodId;
        public String usedBy;
        /** What doPayment answered for it (its "response"). */
        public String message;
    }

    static final class Ticket {
        String id;
        String appTransactionId;
        String deviceId;
        /** The phone (phone purchase) or the email (card purchase). */
        String payer;
        boolean byPhone;
        Zone zone;
        String plate;
        String vehicle;
        LocalDateTime start;
        LocalDateTime end;
        double cost;
        String paymentId;
        String plaza;
        /**
         * A new ticket starts pending with no error; settle() later moves it to OK or ERROR once
         * settleAt has passed.
         */
        String status = PENDING;
        String error = "";
        /**
         * Epoch milliseconds, compared with System.currentTimeMillis() in settle().
         */
        long settleAt;
    }

    static final class Abono {
        String id;
        String appTransactionId;
        String deviceId;
        String email;
        String plate;
        String paymentId;
        int zone;
        int year;
        int month;
        double price;
        LocalDateTime created;
        /**
         * Starts pending, like a ticket, until settle(Abono) decides it.
         */
        String status = PENDING;
        String error = "";
        long settleAt;
    }

    static final class AirTicket {
        long id;
        String identifier;
        String parking;
        String plate;
        String email;
        String paymentId;
        LocalDateTime ticketTime;
        LocalDateTime paidAt;
        int minutes;
        double price;
        long processAt;
    }

    static final class Stay {
        long id;
        String code;
        String plate;
        String barCode;
        LocalDateTime joined;
        /**
         * A stay starts active and with no amount paid.
         */
        boolean active = true;
        double lastAmount;
        String paymentId;
    }

    static final class TaxiRide {
        long id;
        String movil;
        String email;
        String paymentId;
        int amount;
    }
}
