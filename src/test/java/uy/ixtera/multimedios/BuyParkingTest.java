/*
 * Tests buying street parking end to end. HomeSetup prepares the zone, the signed-up phones and
 * the plates, and the in-process backend answers the app's requests. Some tests replace a backend
 * route and put the old handler back in a finally block, since the routes are shared by every
 * test. The tests cover the purchase flow from the buy tab to today's tickets, the confirmation
 * and map sheet after a rotation, a refused purchase, routing by carrier, a missing end time, the
 * polling window of a pending purchase, and the hours and prices of Uruguayan and Brazilian zones.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.fragments.BuyFragment;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Telco;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class BuyParkingTest {

    /**
     * Returns the first attached fragment of the type, and fails with the type's name instead of
     * returning null when the page is not shown.
     */
    private static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Buy tab with the default plate and phone, 60 min now: confirmed, then BuyProcessActivity runs to its end. */
    private static Activity buyOneHour(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        // The buy form is read from the fragment's view, since tab pages are fragments of Home.
        View buy = page(home, BuyFragment.class).getView();
        buy.findViewById(R.id.vBtnAdd).performClick();
        buy.findViewById(R.id.vBtnBuy).performClick();
        // The confirmation is a dialog fragment added later, so the test waits for its tag before
        // using it.
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG") != null);
        DialogFragment confirm = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG");
        // The accept button sits in the dialog's own window, so it is found through that window's
        // decor view, not through Home's views.
        confirm.getDialog().getWindow().getDecorView().findViewById(R.id.aceptar).performClick();
        // HomeSetup.next gives the intent Home started, and the test builds the purchase screen
        // from it itself.
        Activity buying = Robolectric.buildActivity(BuyProcessActivity.class, HomeSetup.next(home, BuyProcessActivity.class)).setup().get();
        // The wait ends either when the steps view is hidden or when a MaterialDialog appears, so
        // this helper serves both successful and refused purchases.
        idleUntil(() -> buying.findViewById(R.id.steps).getVisibility() == View.GONE || ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return buying;
    }

    @Test
    public void buyingByPhoneCreditEndsInTodaysTickets() throws Exception {
        // Minas (Lavalleja): a Uruguayan zone numbered above Brazil's
        HomeSetup.zone(7);
        // Zone 7 is set up and 099123456 is signed up, so the purchase below is charged to that
        // phone.
        HomeSetup.signUp("099123456", true);
        HomeActivity home = HomeSetup.home().get();

        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        View buy = page(home, BuyFragment.class).getView();
        // the zone's first block is an hour
        assertEquals("60 minutos", ((TextView) buy.findViewById(R.id.vMins)).getText().toString());
        assertEquals("$ 30", ((TextView) buy.findViewById(R.id.vAmount)).getText().toString());
        buy.findViewById(R.id.vBtnBuy).performClick();
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG") != null);
        View confirm = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG")).getDialog().getWindow().getDecorView();
        // The confirmation names the phone that will be charged.
        assertEquals("099123456", ((TextView) confirm.findViewById(R.id.textViewPhone2)).getText().toString());
        confirm.findViewById(R.id.aceptar).performClick();

        Intent process = HomeSetup.next(home, BuyProcessActivity.class);
        Activity buying = Robolectric.buildActivity(BuyProcessActivity.class, process).setup().get();
        // The steps view becomes hidden when the purchase has run to its end.
        idleUntil(() -> buying.findViewById(R.id.steps).getVisibility() == View.GONE);

        Ticket t = TicketDao.getAllTickets(ctx()).get(0);
        assertEquals(HomeSetup.plate, t.getPlate());
        Calendar now = Calendar.getInstance();
        assertTrue(Ticket.isSameDay(t.getStartDate(), now));
        // 60 * 60000 = 3,600,000 ms, so the stored ticket lasts exactly the hour bought.
        assertEquals(60 * 60000, t.end.getTime() - t.start.getTime());
        AlarmManager alarms = (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
        // An alarm was scheduled for the new ticket.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        assertEquals("$ 30", ((TextView) buying.findViewById(R.id.vAmount)).getText().toString());
        buying.findViewById(R.id.vBtnNext).performClick();
        assertTrue(buying.isFinishing());
        // The test itself hands the purchase screen's result back to Home, as Home started that
        // screen for a result.
        shadowOf(home).receiveResult(process, Activity.RESULT_OK, shadowOf(buying).getResultIntent());
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(0).select();
        idleUntil(() -> true);
        LinearLayout today = page(home, HomeFragment.class).getView().findViewById(R.id.vListTickets);
        // Today's list holds one row; its text starts with the plate and ends with three blanks
        // and the amount.
        assertEquals(1, today.getChildCount());
        String row = ((TextView) today.getChildAt(0)).getText().toString();
        assertTrue(row.startsWith(HomeSetup.plate));
        assertTrue(row, row.endsWith("   $ 30"));
    }

    @Test
    public void aPriceWithCentsIsConfirmedAsCharged() throws Exception {
        HomeSetup.zone("BR", 5);
        HomeSetup.signUp("099123456", true);
        HomeActivity home = HomeSetup.home().get();
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(1).select();
        View buy = page(home, BuyFragment.class).getView();
        // Centro, an hour by car: 4.50
        String cents = ctx().getString(R.string.mapp_currency_brasil) + " " + String.format("%.2f", 4.5f);
        assertEquals(cents, ((TextView) buy.findViewById(R.id.vAmount)).getText().toString());
        Matricula car = new Matricula(HomeSetup.plate, "Auto", true);
        car.setTipoVehiculo("AUTO");
        Utils.selectBuyPhoneNumber = "099123456";
        // The purchase is started directly with the price 4.5f, so the check is that the
        // confirmation shows the cents as charged, not a rounded amount.
        home.doBuyWithConfirm(null, car, Calendar.getInstance(), 60, 4.5f, sessionCity());
        idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG") != null);
        View confirm = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG")).getDialog().getWindow().getDecorView();
        assertEquals(cents, ((TextView) confirm.findViewById(R.id.vAmount)).getText().toString());
    }

    @Test
    public void theConfirmationOutlivesARotation() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp("099123456", true);
        org.robolectric.android.controller.ActivityController<HomeActivity> c = HomeSetup.home();
        Matricula car = new Matricula(HomeSetup.plate, "Auto", true);
        car.setTipoVehiculo("AUTO");
        Utils.selectBuyPhoneNumber = "099123456";
        // A price of 80 for 60 minutes is passed directly, so the values the confirmation shows
        // come from this call.
        c.get().doBuyWithConfirm(null, car, Calendar.getInstance(), 60, 80f, sessionCity());
        idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG") != null);
        // recreate destroys Home and builds a new one, so the confirmation found by its tag
        // afterwards is the restored fragment and must still show the same amount and minutes.
        c.recreate();
        idleUntil(() -> true);
        DialogFragment confirm = (DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG");
        View v = confirm.getDialog().getWindow().getDecorView();
        assertEquals("$ 80", ((TextView) v.findViewById(R.id.vAmount)).getText().toString());
        assertEquals("60 minutos", ((TextView) v.findViewById(R.id.vMins)).getText().toString());
    }

    @Test
    public void thePlazaSheetOutlivesARotation() {
        HomeSetup.zone(1);
        org.robolectric.android.controller.ActivityController<HomeActivity> c = HomeSetup.home();
        uy.ixtera.multimedios.model.Plaza plaza = new uy.ixtera.multimedios.model.Plaza(-34.9, -56.18, uy.ixtera.multimedios.model.ParkingState.values()[0], "P12");
        plaza.getPosition();
        uy.ixtera.multimedios.fragments.BuyMapDialogFragment.newInstance(new Matricula(HomeSetup.plate, "Auto", true), Calendar.getInstance(), 60, plaza)
                .show(c.get().getSupportFragmentManager(), "BUY_MAP");
        idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("BUY_MAP") != null);
        c.recreate();
        idleUntil(() -> true);
        Fragment sheet = c.get().getSupportFragmentManager().findFragmentByTag("BUY_MAP");
        assertEquals("Plaza: P12", ((TextView) sheet.getView().findViewById(R.id.vPlaza)).getText().toString());
        assertEquals("60 minutos", ((TextView) sheet.getView().findViewById(R.id.vMins)).getText().toString());
        // what the system writes out when the app goes to the background
        android.os.Parcel.obtain().writeBundle(sheet.getArguments());
    }

    @Test
    public void aRefusalShowsItsErrors() throws Exception {
        HomeSetup.zone(2);
        // stored as the app stores a verified phone, but never verified on the server
        new Phone("099555111", true).save();
        SessionStore.setPhone(ctx(), "099555111");
        Activity buying = buyOneHour(HomeSetup.home().get());
        MaterialDialog refusal = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The refusal text names the phone and says it is not verified on this device.
        assertEquals("El número 099555111 no está verificado en este dispositivo.", refusal.getContentView().getText().toString());
        // Accepting the refusal finishes the purchase screen, and no ticket is stored.
        refusal.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(buying.isFinishing());
        assertTrue(TicketDao.getAllTickets(ctx()).isEmpty());
    }

    @Test
    public void twoPhonesOfTwoCarriersBuyEachAtItsBase() throws Exception {
        HomeSetup.zone(2);
        // 094 and 099 belong to different carriers, as the prefix test below shows, so each
        // purchase must reach a different server.
        HomeSetup.signUp("094123456", true);
        HomeSetup.signUp("099123456", false);
        // A second plate is added so the second purchase uses another plate as well as another
        // phone.
        String second = HomeSetup.plate("Otro", false).getVal();
        HomeActivity home = HomeSetup.home().get();
        buyOneHour(home);
        View buy = page(home, BuyFragment.class).getView();
        Spinner phones = buy.findViewById(R.id.v_spinner_payment_method);
        for (int i = 0; i < phones.getCount(); i++) {
            if (((Phone) phones.getItemAtPosition(i)).getNumber().equals("099123456")) {
                phones.setSelection(i);
            }
        }
        Spinner plates = buy.findViewById(R.id.vSpinnerPlates);
        for (int i = 0; i < plates.getCount(); i++) {
            if (((Matricula) plates.getItemAtPosition(i)).getVal().equals(second)) {
                plates.setSelection(i);
            }
        }
        // Choosing a phone in the spinner changes the session phone; the second purchase waits for
        // that so it is charged to 099123456.
        idleUntil(() -> "099123456".equals(SessionStore.getPhone(ctx())));
        buyOneHour(home);
        // each base sells only to its own carrier's numbers, so two tickets mean two bases reached
        assertEquals(2, TicketDao.getAllTickets(ctx()).size());
        // The same city maps to a different base URL for each of the two carriers.
        assertEquals("https://api-one.example/json/", ServerConfig.getServiceUrl(Telco.MOVISTAR, "Canelones"));
        assertEquals("https://region-a.example/app/json/", ServerConfig.getServiceUrl(Telco.ANTEL, "Canelones"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aTicketAnsweredWithoutEndTimeIsKept() throws Exception {
        HomeSetup.zone(2);
        HomeSetup.signUp("099123456", true);
        // route returns the handler it replaces. The one-slot array lets the lambda call that
        // earlier handler, which is assigned only after the lambda is created.
        backend.BackendServer.Handler[] own = new backend.BackendServer.Handler[1];
        own[0] = backend.BackendServer.route("consultarEstacionamiento", r -> {
            // The normal answer is copied and only "fin" is removed, so the app gets a ticket with
            // no end time.
            java.util.Map<String, Object> answer = new java.util.LinkedHashMap<>((java.util.Map<String, Object>) own[0].handle(r));
            answer.remove("fin");
            return answer;
        });
        try {
            buyOneHour(HomeSetup.home().get());
            // The ticket is still stored with its plate.
            assertEquals(HomeSetup.plate, TicketDao.getAllTickets(ctx()).get(0).getPlate());
        } finally {
            backend.BackendServer.route("consultarEstacionamiento", own[0]);
        }
    }

    @Test
    public void aFlicPurchaseLeftPendingIsGivenUpFiftySecondsAfterTheRequest() throws Exception {
        HomeSetup.zone(2);
        HomeSetup.signUp("099123456", true);
        uy.ixtera.multimedios.model.MyFlicButton flic = new uy.ixtera.multimedios.model.MyFlicButton(
                "b9", "Botón", true, HomeSetup.plate, 30, false, null, 0, false, null, 0);
        java.util.concurrent.atomic.AtomicInteger polls = new java.util.concurrent.atomic.AtomicInteger();
        // Every poll is answered as pending, and the counter records how many polls arrived.
        backend.BackendServer.Handler own = backend.BackendServer.route("consultarEstacionamiento",
                r -> java.util.Map.of("status", 0, "transactionStatus", "PENDIENTE", "n", polls.incrementAndGet()));
        try {
            Utils.doSolicitarEstacionamientoFlic(ctx(), flic, Calendar.getInstance(), true, false, false);
            idleUntil(() -> polls.get() >= 2);
            // The start time is read after the second poll and must be the same after the third,
            // so pending answers do not restart the window.
            long window = Utils.startTime;
            idleUntil(() -> polls.get() >= 3);
            // the 50 s window runs from the purchase, not from the last pending answer
            assertEquals(window, Utils.startTime);
        } finally {
            // The pending poll is removed from the shared handler so it cannot run during later
            // tests; the earlier route is put back too.
            Utils.handler.removeCallbacks(Utils.runnable);
            backend.BackendServer.route("consultarEstacionamiento", own);
        }
    }

    @Test
    public void carrierComesFromTheNumbersPrefix() {
        // Each prefix is paired with the carrier name; the name is turned into the enum with
        // valueOf and compared with the lookup on a nine-digit number.
        String[][] prefixes = {{"093", "MOVISTAR"}, {"094", "MOVISTAR"}, {"095", "MOVISTAR"}, {"096", "CLARO"}, {"097", "CLARO"},
                {"091", "ANTEL"}, {"092", "ANTEL"}, {"098", "ANTEL"}, {"099", "ANTEL"}};
        for (String[] p : prefixes) {
            assertEquals(p[0], Telco.valueOf(p[1]), ServerConfig.getTecloBy(p[0] + "123456"));
        }
        // 090 belongs to no carrier, so the lookup gives null.
        assertNull(ServerConfig.getTecloBy("090123456"));
        // The base URL depends on both the carrier and the city.
        assertEquals("https://api-one.example/claro/", ServerConfig.getServiceUrl(Telco.CLARO, "Montevideo"));
        assertEquals("https://api-two.example/json/", ServerConfig.getServiceUrl(Telco.ANTEL, "Montevideo"));
    }

    /**
     * Returns today at the given hour and minute with seconds set to 0, as the start time of a
     * purchase.
     */
    private static Calendar at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        return c;
    }

    /**
     * Builds the City for the stored city and zone, as the price calls need it.
     */
    private static City sessionCity() {
        return City.getCityZone(SessionStore.getCity(ctx()), SessionStore.getZone(ctx()), ctx());
    }

    @Test
    public void uruguayZoneHoursAndPricesPerBlock() {
        HomeSetup.zone(1);
        HomeActivity home = HomeSetup.home().get();
        // 9:59 is before the 10:00 opening; 10:00 itself is accepted.
        assertFalse(home.validateBuy(30, at(9, 59)));
        assertEquals("El estacionamiento tarifado comienza a las 10:00", ShadowToast.getTextOfLatestToast());
        assertTrue(home.validateBuy(30, at(10, 0)));
        assertTrue(home.validateBuy(60, at(17, 30)));
        // Starting at 17:45, 60 minutes would end at 18:45, so the purchase is refused for ending
        // after 18:00.
        assertFalse(home.validateBuy(60, at(17, 45)));
        assertEquals("El ticket no puede terminar después de las 18:00", ShadowToast.getTextOfLatestToast());
        // A start at 18:01 is after closing, so the closing message is shown.
        assertFalse(home.validateBuy(30, at(18, 1)));
        assertEquals("El estacionamiento tarifado termina a las 18:00", ShadowToast.getTextOfLatestToast());

        // blocks 30 min 40 and 60 min 80; other lengths are counted in the last block
        assertEquals(40f, Utils.getOverallPrice(0, 30, sessionCity(), "AUTO"), 0);
        assertEquals(80f, Utils.getOverallPrice(0, 60, sessionCity(), "AUTO"), 0);
        // 90 minutes come to 120, one and a half times the 80 charged for 60 minutes.
        assertEquals(120f, Utils.getOverallPrice(0, 90, sessionCity(), "AUTO"), 0);
    }

    @Test
    public void aStoredZoneWithoutItsRowAsksForAZone() {
        HomeSetup.zone(1);
        HomeActivity home = HomeSetup.home().get();
        // Zone id 999 has no zone row, so the purchase is refused and the user is asked to choose
        // a zone.
        SessionStore.setIdZone(ctx(), 999);
        assertFalse(home.validateBuy(30, at(11, 0)));
        assertEquals("Elige una zona en Configuración", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brazilianZonesPriceByVehicleAndAllowAnHourPastClosing() {
        HomeSetup.zone("BR", 4);
        HomeActivity home = HomeSetup.home().get();
        // the beach: one day rate per vehicle type, whatever the minutes
        assertEquals(20f, Utils.getOverallPrice(0, 60, sessionCity(), "AUTO"), 0);
        assertEquals(20f, Utils.getOverallPrice(0, 240, sessionCity(), "AUTO"), 0);
        assertEquals(10f, Utils.getOverallPrice(0, 60, sessionCity(), "MOTOCICLETA"), 0);
        assertEquals(30f, Utils.getOverallPrice(0, 60, sessionCity(), "UTILITARIO"), 0);

        SessionStore.setZone(ctx(), "Centro");
        SessionStore.setIdZone(ctx(), 5);
        // Called after the stored zone changes and before any price is read for the new zone.
        home.updateCityPostBillingBlocks();
        assertEquals(4.5f, Utils.getOverallPrice(0, 60, sessionCity(), "AUTO"), 0);
        // Two hours in the center come to 8, less than twice the 4.50 charged for one hour.
        assertEquals(8f, Utils.getOverallPrice(0, 120, sessionCity(), "AUTO"), 0);
        assertEquals(2.5f, Utils.getOverallPrice(0, 60, sessionCity(), "MOTOCICLETA"), 0);
        assertEquals(7.5f, Utils.getOverallPrice(0, 60, sessionCity(), "UTILITARIO"), 0);
        // Centro closes at 20:00; a ticket may run until 21:00
        assertTrue(home.validateBuy(90, at(19, 30)));
        assertFalse(home.validateBuy(120, at(19, 30)));
    }
}
