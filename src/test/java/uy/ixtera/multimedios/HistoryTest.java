/*
 * Covers the ticket history screen. It checks that bought tickets show newest first, that changing
 * the range reloads every source, that a ticket without its end still renders, and that
 * subscription status depends on its month. Purchases go straight to the backend over HTTP through
 * buy and get. The screen is then opened and polled with idleUntil until its adapter holds the
 * expected rows. BackendServer.route installs wrapping handlers that record or rewrite replies and
 * then delegate to the previous handler. Each test restores the old handlers in finally, so later
 * tests see the original routes.
 */
package uy.ixtera.multimedios;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.robolectric.android.controller.ActivityController;
import uy.ixtera.multimedios.adapters.HistoryAdapter;
import uy.ixtera.multimedios.model.HistoryTicket;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Formats a date without zero padding, so 5 March 2027 gives "2027-3-5". Calendar months start
     * at 0, hence the +1. It must match the fechaInicio and fechaFin values in the recorded calls.
     */
    private static String day(Calendar c) {
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** A phone purchase on the Canelones stand-in (ANTEL), starting at hh:mm today. */
    private static void buy(String phone, String plate, Calendar start) throws Exception {
        get("https://region-a.example/app/json/solicitarEstacionamiento?phone=" + phone
                + "&appTransactionId=" + System.nanoTime() + "&deviceId=" + Installation.id(ctx()) + "&plate=" + plate
                + "&minutes=30&zona=2&hour=" + start.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", start.get(Calendar.MINUTE)));
    }

    /**
     * Reads the whole body, so the request has completed before returning. The body itself is
     * discarded.
     */
    private static void get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    @Test
    public void boughtTicketsShowNewestFirstAndStartNowCloses() throws Exception {
        HomeSetup.zone(2);
        HomeSetup.signUp("099111222", true);
        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.MINUTE, 40);
        // The later-starting purchase is made first, so the list order must come from start times,
        // not purchase order.
        buy("099111222", HomeSetup.plate, later);
        buy("099111222", HomeSetup.plate, now);
        // both settle on the stand-in (after backend.settleMillis of its clock)
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A real sleep as well, because looper time doesn't advance the backend's own clock.
        Thread.sleep(2000);

        HomeActivity home = HomeSetup.home().get();
        home.findViewById(R.id.vMenuOptTickets).performClick();
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                HomeSetup.next(home, HistoryActivity.class)).setup().get();
        ListView list = history.findViewById(R.id.vListTickets);
        // Polls until the adapter exists and holds both purchases, since the list fills from
        // replies on other threads.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        ListAdapter rows = list.getAdapter();
        HistoryTicket first = (HistoryTicket) rows.getItem(0);
        HistoryTicket second = (HistoryTicket) rows.getItem(1);
        // Newest first means the ticket starting 40 minutes later must sit at position 0.
        assertTrue(first.getStartDate().after(second.getStartDate()));
        assertEquals(HomeSetup.plate, first.getPlate());
        // Builds row 0 straight from the adapter to check the ID text it formats with
        // m_home_tickets_id.
        View row = rows.getView(0, null, list);
        assertEquals(history.getString(R.string.m_home_tickets_id, first.getTicketId()), ((TextView) row.findViewById(R.id.vID)).getText().toString());
        assertEquals(View.GONE, history.findViewById(R.id.vEmptyView).getVisibility());

        history.findViewById(R.id.vBtnStartNow).performClick();
        // Start now is expected to finish the history screen.
        assertTrue(history.isFinishing());
    }

    @Test
    public void anAirportTicketPaidAtNoonKeepsItsHour() throws Exception {
        Calendar paid = Calendar.getInstance();
        // Parses a 12:30 timestamp carrying a -0300 offset through the airport date format. It
        // expects the calendar, in the default time zone, to report hour 12.
        paid.setTime(Consts.SDF_AIRPORT_DATE_YEAR_SHORT_MONTH_DAY_FULL.parse("2027-03-03T12:30:00.000-0300"));
        assertEquals(12, paid.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void eachPhoneAndCardAsksTheBasesServingItsCitiesOverTheChosenDays() throws Exception {
        HomeSetup.zone(1);
        new Phone("099222333", true).save();
        new Phone("094222333", false).save();
        // A Phone marked as not a phone, with a masked number, acts as the card. None of the
        // expected calls carries its number.
        Phone card = new Phone("****3704", false);
        card.setIs_phone(false);
        card.save();
        // Stores a user through setEmailMercadopago. The expected calls below query by that email.
        SessionStore.setEmailMercadopago(ctx(), new UserDataMP("Ana", "Pérez", "historial@example.com", "099222333", "12345672"));
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Array slots let the lambdas reach the handlers that route returns after they are
        // created.
        BackendServer.Handler[] old = new BackendServer.Handler[2];
        // route installs the wrapper and returns the handler it replaced. Each wrapper records
        // host, path, phone or email and both dates, then delegates. For example, a tickets call
        // for 099222333 records "<host><path> 099222333 <start> <end>".
        old[0] = BackendServer.route("historicoTicketsFull", r -> {
            calls.add(r.host + r.path + " " + (r.param("phone") != null ? r.param("phone") : r.param("email"))
                    + " " + r.param("fechaInicio") + " " + r.param("fechaFin"));
            return old[0].handle(r);
        });
        old[1] = BackendServer.route("historicoAbonosFull", r -> {
            calls.add(r.host + r.path + " " + r.param("email") + " " + r.param("fechaInicio") + " " + r.param("fechaFin"));
            return old[1].handle(r);
        });
        try {
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
            Calendar today = Calendar.getInstance();
            Calendar weekAgo = (Calendar) today.clone();
            weekAgo.add(Calendar.DAY_OF_YEAR, -7);
            String days = " " + day(weekAgo) + " " + day(today);
            // Eleven calls: the first phone goes to three bases and the second to one. The email
            // goes to five ticket bases plus the subscriptions and airport endpoints. Each covers
            // a week ago to today.
            List<String> expected = Arrays.asList(
                    "api-two.example/json/operaciones/historicoTicketsFull 099222333" + days,
                    "region-a.example/app/operaciones/historicoTicketsFull 099222333" + days,
                    "region-b.example/app/operaciones/historicoTicketsFull 099222333" + days,
                    "api-one.example/operaciones/historicoTicketsFull 094222333" + days,
                    "api-one.example/operaciones/historicoTicketsFull historial@example.com" + days,
                    "region-a.example/app/operaciones/historicoTicketsFull historial@example.com" + days,
                    "region-b.example/app/operaciones/historicoTicketsFull historial@example.com" + days,
                    "region-d.example/app/operaciones/historicoTicketsFull historial@example.com" + days,
                    "region-c.example/app/operaciones/historicoTicketsFull historial@example.com" + days,
                    "subscriptions.example/parking/operaciones/historicoAbonosFull historial@example.com" + days,
                    "airport.example/parking-integration-0.1/recognition/tickets/historicoTicketsFull historial@example.com" + days);
            // Calls come from several threads in any order, so the test waits on the count and
            // then compares sorted copies.
            idleUntil(() -> calls.size() == expected.size());
            List<String> sorted = new ArrayList<>(calls);
            Collections.sort(sorted);
            List<String> want = new ArrayList<>(expected);
            Collections.sort(want);
            assertEquals(want, sorted);
            // nothing bought: the empty view
            ListView list = history.findViewById(R.id.vListTickets);
            idleUntil(() -> list.getAdapter() != null);
            assertEquals(0, list.getAdapter().getCount());
            assertEquals(View.VISIBLE, history.findViewById(R.id.vEmptyView).getVisibility());

            // a new end date reloads everything for the new range
            history.findViewById(R.id.rLDateEndBtn).performClick();
            // Clicking the end-date button is expected to leave a DatePickerDialog as the latest
            // dialog.
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar yesterday = (Calendar) today.clone();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The reload must repeat all eleven calls, each now ending on yesterday, with the
            // start unchanged.
            idleUntil(() -> calls.size() == 2 * expected.size());
            for (String call : calls.subList(expected.size(), calls.size())) {
                assertTrue(call, call.endsWith(" " + day(weekAgo) + " " + day(yesterday)));
            }
            // The day label may be zero padded, so a leading zero is stripped before comparing;
            // "05" becomes "5".
            assertEquals(String.valueOf(yesterday.get(Calendar.DAY_OF_MONTH)),
                    ((TextView) history.findViewById(R.id.tVDayEnd)).getText().toString().replaceFirst("^0", ""));
        } finally {
            BackendServer.route("historicoTicketsFull", old[0]);
            BackendServer.route("historicoAbonosFull", old[1]);
        }
    }

    @Test
    public void aTicketWithoutItsEndIsListedWithItsCostAndRecreatingKeepsOneList() throws Exception {
        HomeSetup.zone(2);
        HomeSetup.signUp("099111444", true);
        buy("099111444", HomeSetup.plate, Calendar.getInstance());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Thread.sleep(2000);
        BackendServer.Handler[] old = new BackendServer.Handler[1];
        // The wrapper turns the previous reply into a JSON tree and deletes fin from every ticket,
        // so each listed ticket lacks its end.
        old[0] = BackendServer.route("historicoTicketsFull", r -> {
            JsonObject reply = new Gson().toJsonTree(old[0].handle(r)).getAsJsonObject();
            for (JsonElement t : reply.getAsJsonArray("tickets")) {
                t.getAsJsonObject().remove("fin");
            }
            return reply;
        });
        try {
            ActivityController<HistoryActivity> c = Robolectric.buildActivity(HistoryActivity.class).setup();
            ListView list = c.get().findViewById(R.id.vListTickets);
            // One row means the ticket without fin is still listed.
            idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

            // a row without cost, then its view recycled for the row with one
            HistoryTicket free = new HistoryTicket();
            free.setPlate(HomeSetup.plate);
            HistoryAdapter rows = new HistoryAdapter(c.get(), Arrays.asList(free, (HistoryTicket) list.getAdapter().getItem(0)));
            // Row 0, which has no cost, is built first and passed as the convertView for row 1.
            // This checks that a recycled row still makes the amount visible.
            View row = rows.getView(1, rows.getView(0, null, list), list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.vAmount).getVisibility());

            c.recreate();
            // Exactly one fragment after recreate means restoring the activity didn't add a second
            // copy of the list fragment.
            assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        } finally {
            BackendServer.route("historicoTicketsFull", old[0]);
        }
    }

    @Test
    public void aSubscriptionIsValidFromItsMonthOnAndExpiredBefore() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        // The abono helper takes 1-based months, hence the +1.
        int month = now.get(Calendar.MONTH) + 1;
        // bought last month
        Calendar bought = (Calendar) now.clone();
        bought.add(Calendar.MONTH, -1);
        // A subscription for the current month or later is 0, and one for an earlier month is -1.
        // In June with a purchase in May: June gives 0, next January gives 0, May gives -1, and
        // last December gives -1.
        assertEquals(0, abono(year, month, bought).getStatusInt());
        assertEquals(0, abono(year + 1, 1, now).getStatusInt());
        assertEquals(-1, abono(bought.get(Calendar.YEAR), bought.get(Calendar.MONTH) + 1, bought).getStatusInt());
        assertEquals(-1, abono(year - 1, 12, bought).getStatusInt());
    }

    /**
     * Builds a subscription-style ticket: a non-null abonoId, the year and 1-based month it
     * covers, and the purchase date.
     */
    private static HistoryTicket abono(int year, int month, Calendar bought) {
        HistoryTicket t = new HistoryTicket();
        t.setAbonoId("1");
        t.setYear(year);
        t.setMonth(month);
        t.setDate(bought.getTime());
        return t;
    }
}
