/*
 * Tests of card payment for a parking ticket in BuyProcessActivity, run against the local backend
 * and its Store of payments. setUp resets the card-payment helpers, sets UY and Canelones as
 * country, city and zone, stores a payer and a VISA card, and clears saved tickets. buying starts
 * the purchase from an intent that carries plate, minutes, start time, price and city, and tests
 * then wait with CardPayments.await or awaitDialog while the purchase runs in the background.
 * Without CardPayments.paying() the payment is rejected, as the first test shows. Tests that swap
 * a backend route or add a free day to the Store catalog undo it in finally.
 */
package uy.ixtera.multimedios.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.Store;
import uy.ixtera.multimedios.BuyProcessActivity;
import uy.ixtera.multimedios.CardPayments;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyParkingCardTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CardPayments.reset(ctx);
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Canelones");
        SessionStore.setZone(ctx, "Canelones");
        CardPayments.payer(ctx);
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
        TicketDao.setTickets(ctx, new ArrayList<Ticket>());
    }

    @After
    public void tearDown() {
        CardPayments.cleanUp();
    }

    /** The purchase as HomeActivity.doBuyImpl starts it: Canelones, plate, minutes, start, price. */
    private static Activity buy(String plate, int mins, int minutesAgo, float cost) {
        return buying(plate, mins, minutesAgo, cost).get();
    }

    private static ActivityController<BuyProcessActivity> buying(String plate, int mins, int minutesAgo, float cost) {
        // minutesAgo moves the start back from now. For example 10 puts the start ten minutes in
        // the past, and 0 starts it now.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -minutesAgo);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BuyProcessActivity.class)
                .putExtra("plate", new Matricula(plate, "Auto", true))
                .putExtra("mins", mins)
                .putExtra("time", start)
                .putExtra("cost", cost)
                .putExtra("city", new City("UY", "Canelones", true, 2, "Canelones", true, null));
        // setup takes the activity through create, start and resume, which starts the purchase. No
        // further call is needed.
        return Robolectric.buildActivity(BuyProcessActivity.class, intent).setup();
    }

    private static void awaitBought(Activity a) {
        TextView title = a.findViewById(R.id.vTitle);
        // The purchase counts as done when the title shows the bought-ticket string.
        CardPayments.await(() -> a.getString(R.string.m_buy_ticket_title_buyed).equals(title.getText().toString()));
    }

    @Test
    public void unpaidCardPurchaseIsRefusedAndNothingBought() {
        Activity a = buy("SBA1001", 60, 0, 60f);
        // Without paying(), the Store rejects the payment and the dialog shows the Store's own
        // message. Confirming it closes the activity, and no ticket is saved.
        MaterialDialog dialog = CardPayments.awaitDialog();
        assertEquals("Error efectuando Pago", dialog.getTitleView().getText().toString());
        assertEquals(CardPayments.lastPayment().message, dialog.getContentView().getText().toString());
        assertEquals(Store.REJECTED, CardPayments.lastPayment().status);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
        assertTrue(TicketDao.getAllTickets(ctx).isEmpty());
    }

    @Test
    public void paidCardPurchaseGivesTheTicket() {
        CardPayments.paying();
        Activity a = buy("SBC1234", 60, 0, 60f);
        awaitBought(a);
        Store.Payment paid = CardPayments.lastPayment();
        // The description is built from city and minutes, giving "Parking Canelones 60 minutos"
        // for a 60-minute ticket.
        assertEquals(1, paid.product);
        assertEquals("Parking Canelones 60 minutos", paid.description);
        assertEquals("ana@example.com", paid.email);
        assertNotNull(paid.usedBy);
        Ticket ticket = TicketDao.getAllTickets(ctx).get(0);
        assertEquals("SBC1234", ticket.getPlate());
        // A successful purchase schedules at least one alarm with AlarmManager.
        assertFalse(shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
        a.findViewById(R.id.vBtnNext).performClick();
        // Next ends the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void failuresAfterPaymentAreRefunded() {
        CardPayments.paying();
        // start more than 6 minutes ago: refused by the server-time check
        Activity late = buy("SBA1002", 60, 10, 60f);
        MaterialDialog dialog = CardPayments.awaitDialog();
        assertEquals(ctx.getString(R.string.m_hour_invalid_to_buy), dialog.getContentView().getText().toString());
        // The payment is held in a local variable because its status turns to refunded only after
        // the dialog is shown, and lastPayment will point at a later payment once the second
        // purchase starts.
        Store.Payment first = CardPayments.lastPayment();
        CardPayments.await(() -> Store.REFUNDED.equals(first.status));
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(late.isFinishing());

        // paid less than the zone's price: the city refuses, the payment goes back
        buy("SBA1003", 60, 0, 40f);
        dialog = CardPayments.awaitDialog();
        assertTrue(dialog.getContentView().getText().toString().contains("no coincide"));
        Store.Payment second = CardPayments.lastPayment();
        CardPayments.await(() -> Store.REFUNDED.equals(second.status));
        assertTrue(TicketDao.getAllTickets(ctx).isEmpty());
    }

    @Test
    public void providerRefusesAnExpiredCardBeforeAnyPayment() {
        Phone phone = Phone.find(SessionStore.getPhone(ctx), ctx);
        CardMP card = phone.getCardMP(phone.getId());
        // Setting an expiry year that is already past makes the card provider refuse the token.
        // The payment count must stay the same, so no payment was created.
        card.setExpirationYear(2020);
        card.save();
        int payments = BackendServer.store().payments.size();
        buy("SBA1005", 60, 0, 60f);
        MaterialDialog dialog = CardPayments.awaitDialog();
        assertEquals(ctx.getString(R.string.token_error_msg_case_301), dialog.getContentView().getText().toString());
        assertEquals(payments, BackendServer.store().payments.size());
    }

    /** Today made a free day in the stand-in's catalogue; the array to remove it from. */
    private static JsonArray freeToday(JsonObject today) throws Exception {
        Field f = Store.class.getDeclaredField("catalog");
        f.setAccessible(true);
        JsonArray freeDays = ((JsonObject) f.get(BackendServer.store())).getAsJsonObject("diasGratis").getAsJsonArray("UY");
        LocalDate day = LocalDate.now(Store.UY);
        today.addProperty("fecha", String.format("%02d-%02d", day.getMonthValue(), day.getDayOfMonth()));
        today.addProperty("mensaje", "Hoy es feriado.");
        freeDays.add(today);
        return freeDays;
    }

    @Test
    public void freeDayTicketIsRefundedAndShown() throws Exception {
        CardPayments.paying();
        JsonObject today = new JsonObject();
        JsonArray freeDays = freeToday(today);
        try {
            Activity a = buy("SBA1004", 60, 0, 60f);
            awaitBought(a);
            // On a free day the purchase still completes, but the payment is refunded. The screen
            // then shows 180 minutes instead of the 60 bought.
            assertEquals(Store.REFUNDED, CardPayments.lastPayment().status);
            assertEquals(String.format(ctx.getString(R.string.m_buy_confirm_mins), 180),
                    ((TextView) a.findViewById(R.id.vMins)).getText().toString());
        } finally {
            freeDays.remove(today);
        }
    }

    @Test
    public void aFreeDayRefundLostOnTheNetworkIsSentAgain() throws Exception {
        CardPayments.paying();
        JsonObject today = new JsonObject();
        JsonArray freeDays = freeToday(today);
        AtomicInteger refunds = new AtomicInteger();
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        // route returns the default handler, which is kept in the one-element array so the lambda
        // can reach it. The first refund call gets an HTTP 500 and later calls are passed on, so
        // the refund only succeeds if the app sends it again.
        own[0] = BackendServer.route("refundPayment", r -> refunds.getAndIncrement() == 0
                ? BackendServer.Reply.json(500, Map.of()) : own[0].handle(r));
        try {
            awaitBought(buy("SBA1006", 60, 0, 60f));
            assertEquals(Store.REFUNDED, CardPayments.lastPayment().status);
        } finally {
            freeDays.remove(today);
            BackendServer.route("refundPayment", own[0]);
        }
    }

    @Test
    public void aConfirmationRefusedByTheCityIsRefunded() {
        CardPayments.paying();
        // A status 2 reply with an errors text makes the app show that text as is and refund the
        // payment.
        BackendServer.Handler own = BackendServer.route("consultarEstacionamiento", r -> Map.of("status", 2, "errors", "Compra rechazada."));
        try {
            buy("SBA1007", 60, 0, 60f);
            MaterialDialog dialog = CardPayments.awaitDialog();
            assertEquals("Compra rechazada.", dialog.getContentView().getText().toString());
            Store.Payment paid = CardPayments.lastPayment();
            CardPayments.await(() -> Store.REFUNDED.equals(paid.status));
        } finally {
            BackendServer.route("consultarEstacionamiento", own);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aConfirmationWithoutEndTimeKeepsTheTicket() {
        CardPayments.paying();
        BackendServer.Handler[] own = new BackendServer.Handler[1];
        own[0] = BackendServer.route("consultarEstacionamiento", r -> {
            // The default reply is copied into a LinkedHashMap before "fin" is removed, because
            // the map a handler returns may not allow changes.
            Map<String, Object> answer = new LinkedHashMap<>((Map<String, Object>) own[0].handle(r));
            answer.remove("fin");
            return answer;
        });
        try {
            awaitBought(buy("SBA1008", 60, 0, 60f));
            assertEquals(Store.APPROVED, CardPayments.lastPayment().status);
            assertEquals("SBA1008", TicketDao.getAllTickets(ctx).get(0).getPlate());
        } finally {
            BackendServer.route("consultarEstacionamiento", own[0]);
        }
    }

    @Test
    public void leavingWhileTheTicketIsPendingStopsAsking() throws Exception {
        CardPayments.paying();
        // Every check now answers PENDIENTE, so the fragment never stops asking on its own.
        BackendServer.Handler own = BackendServer.route("consultarEstacionamiento", r -> Map.of("status", 0, "transactionStatus", "PENDIENTE"));
        try {
            ActivityController<BuyProcessActivity> c = buying("SBA1009", 60, 0, 60f);
            Object f = c.get().getSupportFragmentManager().findFragmentByTag(BuyProcessActivity.TAG_BUY_LOADING);
            // Reflection reads BuyProcessFragment's private runnable field. The test waits until
            // it is set, which it treats as a next check having been queued.
            Field next = BuyProcessFragment.class.getDeclaredField("runnable");
            next.setAccessible(true);
            CardPayments.await(() -> {
                try {
                    return next.get(f) != null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            // The lifecycle is taken down in order while a check is queued. The test then passes
            // only if idling the looper for 5 seconds raises no error.
            c.pause().stop().destroy();
            // the next check would have run on a fragment no longer attached
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        } finally {
            BackendServer.route("consultarEstacionamiento", own);
        }
    }
}
