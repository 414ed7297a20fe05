/*
 * Robolectric tests that drive the airport parking purchase end to end: a ticket code is read by
 * the camera scanner, the payment summary and confirmation are checked, the card is charged
 * against the local BackendServer, and the app then polls the ticket's state. setUp resets the
 * static card state and stores a payer and a Visa card chosen as the session's payment, and
 * tearDown puts back the doPayment handler. Without paying() the default doPayment does not
 * approve, so every test that needs a charge to succeed calls it first. Tests that swap another
 * route keep the handler that route returns and restore it in a finally block, so the next test
 * sees the default answers.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.Store;
import camera.TicketScanner;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.mercadopago.ExampleActivity;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.enums.TicketTypeEnum;
import uy.ixtera.multimedios.services.actions.CheckTicketResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.AirportActivity.VIEW_AIRPORT_BUY_PROCESS_FRAGMENT;
import static uy.ixtera.multimedios.AirportActivity.VIEW_AIRPORT_FRAGMENT;
import static uy.ixtera.multimedios.AirportActivity.VIEW_INFORMATION_DIALOG;
import static uy.ixtera.multimedios.AirportActivity.VIEW_PAYMENT_SUMARY;
import static uy.ixtera.multimedios.AirportActivity.VIEW_SCAN_INSTRUCTION_FRAGMENT;
import static uy.ixtera.multimedios.CardPayments.await;

/**
 * The Robolectric runner gives each test a fresh application and activities, but the backend
 * routes and the statics in Consts persist between tests, which is why setUp and tearDown reset
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class CarrascoAirportTest {

    /**
     * The card stored in setUp. Its number is the session phone, and anEnabledPinIsAskedFirst ties
     * its PIN to that number.
     */
    private Phone card;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        // reset must run first: it starts the backend and clears the static card state before the
        // payer and card are stored.
        CardPayments.reset(ctx);
        CardPayments.payer(ctx);
        // card also sets the session's phone, so every purchase in these tests is charged to this
        // Visa credit card.
        card = CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
    }

    @After
    public void tearDown() {
        // cleanUp restores doPayment only if paying() replaced it. It also switches cards off and
        // empties the payment methods.
        CardPayments.cleanUp();
    }

    /** The code printed on a ticket that entered minutesAgo minutes ago. */
    private static String ticket(String id, int minutesAgo, String plate) {
        // Entry time is now minus minutesAgo. A negative value puts the entry in the future, which
        // ticketsTheCameraCannotUseAreRefused uses for an invalid hour.
        Calendar entry = Calendar.getInstance();
        entry.add(Calendar.MINUTE, -minutesAgo);
        // The code is "id;yyyy-MM-dd HH:mm;plate". For example, ticket("MVD2001", 95, "ABC1234")
        // at 10:00 gives "MVD2001;<today> 08:25;ABC1234". An empty plate leaves the third field
        // empty.
        return id + ";" + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(entry.getTime()) + ";" + plate;
    }

    private static View view(AirportActivity a, String tag, int id) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        // This returns null when the fragment was never added or its view isn't created yet, so
        // tests can probe screens that may not be showing.
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    private static boolean shown(AirportActivity a, String tag, int id) {
        View v = view(a, tag, id);
        // isShown also needs every parent to be visible, so a view inside a hidden panel counts as
        // not shown.
        return v != null && v.isShown();
    }

    private static String text(AirportActivity a, String tag, int id) {
        // This assumes the view exists. A missing fragment ends in a NullPointerException rather
        // than a failed assertion.
        return ((TextView) view(a, tag, id)).getText().toString();
    }

    private static Dialog confirmDialog(AirportActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG");
        // The confirmation is a DialogFragment tagged CONFIRM_BUY_DIALOG. This returns null until
        // the app adds it.
        return f == null ? null : ((DialogFragment) f).getDialog();
    }

    /** Camera allowed, instructions read, the ticket held in front of the camera: the summary shows. */
    private static AirportActivity scanned(Intent intent, String code) {
        // Permissions are granted before the activity is built. Without them no instruction
        // fragment is added, as refusedPermissionsCloseTheScreen checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AirportActivity.REQUIRED_PERMISSIONS);
        AirportActivity a = Robolectric.buildActivity(AirportActivity.class, intent).setup().get();
        view(a, VIEW_SCAN_INSTRUCTION_FRAGMENT, R.id.vBtnNext).performClick();
        // Idling runs the fragment transaction, so the scan fragment's button exists when it is
        // looked up.
        ShadowLooper.idleMainLooper();
        // The code is set before the scan button is pressed, so that press reads it. A null code
        // stands for no ticket in view.
        TicketScanner.present(code);
        view(a, VIEW_AIRPORT_FRAGMENT, R.id.vBtnScan).performClick();
        ShadowLooper.idleMainLooper();
        // the summary greets with an information dialog
        Fragment info = a.getSupportFragmentManager().findFragmentByTag(VIEW_INFORMATION_DIALOG);
        // This is unconditional: if the summary did not open, info is null and the helper throws.
        info.getView().findViewById(R.id.btn_accept).performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private static AirportActivity scanned(String code) {
        // A plain intent with no extras, as when the screen is opened directly rather than from
        // the airport selection.
        return scanned(new Intent(RuntimeEnvironment.getApplication(), AirportActivity.class), code);
    }

    private static MaterialDialog materialDialog() {
        // This assumes the latest dialog is a MaterialDialog. Callers wait for that first.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void awaitNotBought() throws InterruptedException {
        // "TICKET NO COMPRADO" is the title the app shows for several failures after confirming,
        // so the failure tests wait on it.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "TICKET NO COMPRADO".equals(materialDialog().getTitleView().getText().toString()));
    }

    private static void confirmAndWait(AirportActivity a) throws InterruptedException {
        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        // The confirmation may be added after the click returns, so this waits for it before
        // pressing accept.
        await(() -> confirmDialog(a) != null);
        confirmDialog(a).findViewById(R.id.aceptar).performClick();
        // Idling lets the click start the purchase. The network answers are awaited by each
        // caller.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void paysACarrascoTicketFromHome() throws Exception {
        CardPayments.paying();
        // Home is built directly, with the card switch already on from reset, rather than through
        // CardPayments.home.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.vBtnAirport).performClick();
        ShadowActivity.IntentForResult toSelection = shadowOf(home).getNextStartedActivityForResult();
        // Home opens the airport selection with request code 106, and the selection opens the
        // airport screen with 107.
        assertEquals(106, toSelection.requestCode);
        AirportSelectionActivity selection = Robolectric.buildActivity(AirportSelectionActivity.class, toSelection.intent).setup().get();
        selection.findViewById(R.id.selection_carrasco_cv).performClick();
        ShadowActivity.IntentForResult toAirport = shadowOf(selection).getNextStartedActivityForResult();
        assertEquals(107, toAirport.requestCode);

        // Entered 95 minutes ago, so the summary shows 95 minutes and the plate read from the
        // code.
        AirportActivity a = scanned(toAirport.intent, ticket("MVD2001", 95, "ABC1234"));
        assertEquals("95", text(a, VIEW_PAYMENT_SUMARY, R.id.v_minutes));
        assertEquals("ABC1234", text(a, VIEW_PAYMENT_SUMARY, R.id.v_plate));

        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        await(() -> confirmDialog(a) != null);
        Dialog confirm = confirmDialog(a);
        // 95 minutes are two started hours at 180
        assertEquals("95 minutos", ((TextView) confirm.findViewById(R.id.vMins)).getText().toString());
        assertEquals("$ 360", ((TextView) confirm.findViewById(R.id.vAmount)).getText().toString());
        confirm.findViewById(R.id.aceptar).performClick();

        // paid, registered, then polled every 5 s until the barrier has it PROCESADO
        await(() -> shown(a, VIEW_AIRPORT_BUY_PROCESS_FRAGMENT, R.id.vBtnNext));
        // The approving handler from paying() stored this payment.
        assertEquals(Store.APPROVED, CardPayments.lastPayment().status);
        // Exactly one ticket is saved locally, with the scanned id and the airport type.
        List<Ticket> saved = TicketDao.getAllTickets(a);
        assertEquals(1, saved.size());
        assertEquals("MVD2001", saved.get(0).getTicketId());
        assertEquals(TicketTypeEnum.AIRPORT, saved.get(0).getTicketType());

        view(a, VIEW_AIRPORT_BUY_PROCESS_FRAGMENT, R.id.vBtnNext).performClick();
        assertTrue(a.isFinishing());
        // The next button ends the airport screen with RESULT_OK and the ticket as a serializable
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertNotNull(data.getSerializableExtra("ticket"));
        // Robolectric doesn't deliver results between activities, so each result is handed on by
        // hand: airport to selection, then selection to home.
        shadowOf(selection).receiveResult(toAirport.intent, Activity.RESULT_OK, data);
        assertTrue(selection.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        // home lists it among today's tickets
        shadowOf(home).receiveResult(toSelection.intent, Activity.RESULT_OK, shadowOf(selection).getResultIntent());
        ShadowLooper.idleMainLooper();
        // Home's ticket list has one row, the ticket just bought.
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.vListTickets)).getChildCount());
    }

    @Test
    public void refusedPermissionsCloseTheScreen() {
        AirportActivity a = Robolectric.buildActivity(AirportActivity.class).setup().get();
        // No permissions were granted, so the instruction screen is never added.
        assertNull(a.getSupportFragmentManager().findFragmentByTag(VIEW_SCAN_INSTRUCTION_FRAGMENT));
        a.onRequestPermissionsResult(AirportActivity.REQUEST_CODE_PERMISSIONS, AirportActivity.REQUIRED_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        MaterialDialog d = materialDialog();
        assertEquals("Debes acceptar los permisos para hacer uso de la aplicacion", d.getContentView().getText().toString());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting that dialog closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void ticketsTheCameraCannotUseAreRefused() {
        AirportActivity a = scanned(ticket("MVD2002", 30, "ABC1234"));
        // Popping the summary goes back to the live scan screen, so the next scans reuse the same
        // activity.
        a.getSupportFragmentManager().popBackStackImmediate();
        TicketScanner.present(null);
        view(a, VIEW_AIRPORT_FRAGMENT, R.id.vBtnScan).performClick();
        // Each refusal only updates the scan screen's message. The three cases are no code, a date
        // field that can't be read, and an entry 30 minutes in the future.
        assertEquals("No se detecta ningún ticket. Coloca el código del ticket frente a la cámara.", text(a, VIEW_AIRPORT_FRAGMENT, R.id.vMsg));
        TicketScanner.present("MVD2002;ayer;ABC1234");
        view(a, VIEW_AIRPORT_FRAGMENT, R.id.vBtnScan).performClick();
        assertEquals("No se pudo leer el código del ticket. Intenta nuevamente.", text(a, VIEW_AIRPORT_FRAGMENT, R.id.vMsg));
        TicketScanner.present(ticket("MVD2002", -30, "ABC1234"));
        view(a, VIEW_AIRPORT_FRAGMENT, R.id.vBtnScan).performClick();
        assertEquals("La hora elegida no es válida", text(a, VIEW_AIRPORT_FRAGMENT, R.id.vMsg));
        // None of the refused scans opened the payment summary.
        assertNull(a.getSupportFragmentManager().findFragmentByTag(VIEW_PAYMENT_SUMARY));
    }

    @Test
    public void aTicketWithoutPlateNeedsOneTyped() {
        AirportActivity a = scanned(ticket("MVD2003", 30, ""));
        // An empty plate field in the code leaves the plate box empty for the user to fill in.
        assertEquals("", text(a, VIEW_PAYMENT_SUMARY, R.id.v_plate));
        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        TextInputLayout layout = (TextInputLayout) view(a, VIEW_PAYMENT_SUMARY, R.id.text_input_layout_plate);
        // Buying with no plate marks the plate input with an error and stops before the
        // confirmation.
        assertEquals("Formato de matrícula incorrecto", String.valueOf(layout.getError()));
        assertNull(confirmDialog(a));
    }

    @Test
    public void unpaidPaymentIsToldAndNothingSaved() throws Exception {
        // paying() is not called here, so the default doPayment does not approve the charge.
        AirportActivity a = scanned(ticket("MVD2004", 30, "ABC1234"));
        confirmAndWait(a);
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog d = materialDialog();
        assertEquals("Error efectuando Pago", d.getTitleView().getText().toString());
        assertEquals("Pago rechazado: el servicio de cobro no autorizó el pago.", d.getContentView().getText().toString());
        // No ticket is saved for a rejected charge, and accepting the error closes the screen.
        assertTrue(TicketDao.getAllTickets(a).isEmpty());
        d.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void failuresAfterThePaymentAreTold() throws Exception {
        CardPayments.paying();
        // The count before buying tells this purchase's payment apart from earlier ones in the
        // store.
        int paid = BackendServer.store().payments.size();
        // registerRecognized answers status 1 with an error message, so the barrier refuses the
        // ticket after the card was charged.
        BackendServer.Handler register = BackendServer.route("registerRecognized",
                r -> Map.of("status", 1, "errors", "El ticket no figura en el estacionamiento."));
        try {
            // the barrier refuses the ticket: the payment is given back
            AirportActivity a = scanned(ticket("MVD2005", 30, "ABC1234"));
            confirmAndWait(a);
            // Waits until a new payment exists and the latest one is REFUNDED. The refusal text is
            // then shown to the user and nothing is saved.
            await(() -> BackendServer.store().payments.size() > paid && Store.REFUNDED.equals(CardPayments.lastPayment().status));
            assertEquals("El ticket no figura en el estacionamiento.", materialDialog().getContentView().getText().toString());
            assertTrue(TicketDao.getAllTickets(a).isEmpty());
        } finally {
            BackendServer.route("registerRecognized", register);
        }
        BackendServer.Handler state = BackendServer.route("getTicketstate",
                r -> Map.of("status", 0, "errors", "", "ticketState", "null"));
        try {
            // registered, but never processed
            AirportActivity a = scanned(ticket("MVD2006", 30, "ABC1234"));
            confirmAndWait(a);
            awaitNotBought();
            // The result panel stays invisible when the ticket is never processed.
            assertEquals(View.INVISIBLE, view(a, VIEW_AIRPORT_BUY_PROCESS_FRAGMENT, R.id.vResultPanel).getVisibility());
        } finally {
            BackendServer.route("getTicketstate", state);
        }
    }

    @Test
    public void aSlowPaymentIsNotPostedTwice() throws Exception {
        CardPayments.paying();
        // Counts how many times the app posts doPayment.
        AtomicInteger posts = new AtomicInteger();
        BackendServer.Handler[] pay = new BackendServer.Handler[1];
        // route returns the handler it replaces, the approving one from paying(). The wrapper
        // delays only the first post by 62 s and then delegates to that handler, which is also
        // what the finally block restores.
        pay[0] = BackendServer.route("doPayment", r -> {
            if (posts.incrementAndGet() == 1) {
                Thread.sleep(62000);
            }
            return pay[0].handle(r);
        });
        try {
            // the gateway answers after the app's 60 s timeout
            AirportActivity a = scanned(ticket("MVD2010", 30, "ABC1234"));
            confirmAndWait(a);
            // A manual loop with an 80 s limit, because await gives up after 20 s and the delayed
            // answer comes after 62.
            long end = System.currentTimeMillis() + 80000;
            while (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog) && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            // Extra time so that a second post, had the app retried, would be counted.
            Thread.sleep(3000);
            assertEquals(1, posts.get());
            // After the timeout the user is told the ticket wasn't bought, even though the single
            // post is later approved.
            assertEquals("TICKET NO COMPRADO", materialDialog().getTitleView().getText().toString());
        } finally {
            BackendServer.route("doPayment", pay[0]);
        }
    }

    @Test
    public void aFailedRefundIsTold() throws Exception {
        CardPayments.paying();
        BackendServer.Handler register = BackendServer.route("registerRecognized",
                r -> Map.of("status", 1, "errors", "El ticket no figura en el estacionamiento."));
        // The refund route answers HTTP 500, so the refund after the barrier's refusal fails and a
        // generic error is shown.
        BackendServer.Handler refund = BackendServer.route("refundPayment",
                r -> BackendServer.Reply.json(500, Map.of("status", 2, "errors", "caído")));
        try {
            AirportActivity a = scanned(ticket("MVD2011", 30, "ABC1234"));
            confirmAndWait(a);
            awaitNotBought();
            assertEquals("Ocurrió un error inesperado. Intenta nuevamente.", materialDialog().getContentView().getText().toString());
        } finally {
            BackendServer.route("registerRecognized", register);
            BackendServer.route("refundPayment", refund);
        }
    }

    @Test
    public void aTicketStateServerErrorIsTold() throws Exception {
        CardPayments.paying();
        // A 500 from the ticket-state call after payment ends the purchase as not bought.
        BackendServer.Handler state = BackendServer.route("getTicketstate",
                r -> BackendServer.Reply.json(500, Map.of("status", 2, "errors", "caído")));
        try {
            AirportActivity a = scanned(ticket("MVD2012", 30, "ABC1234"));
            confirmAndWait(a);
            awaitNotBought();
        } finally {
            BackendServer.route("getTicketstate", state);
        }
    }

    @Test
    public void leavingWhileTheTicketIsPolledStopsThePolling() throws Exception {
        CardPayments.paying();
        AtomicInteger polls = new AtomicInteger();
        // The state stays NUEVO, so the app keeps polling and each poll is counted.
        BackendServer.Handler state = BackendServer.route("getTicketstate", r -> {
            polls.incrementAndGet();
            return Map.of("status", 0, "errors", "", "ticketState", "NUEVO");
        });
        try {
            AirportActivity a = scanned(ticket("MVD2013", 30, "ABC1234"));
            confirmAndWait(a);
            await(() -> polls.get() >= 2);
            // Once polling has started, popping the back stack leaves the process screen.
            a.getSupportFragmentManager().popBackStackImmediate();
            int seen = polls.get();
            // Each round sleeps so network threads can run, then advances the looper past the 5 s
            // poll interval. Three rounds without a new poll show that polling stopped.
            for (int i = 0; i < 3; i++) {
                Thread.sleep(300);
                ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            }
            assertEquals(seen, polls.get());
        } finally {
            BackendServer.route("getTicketstate", state);
        }
    }

    @Test
    public void largeAmountsAskForAnExtraConfirmation() throws Exception {
        // 1740 minutes: one day (1100) and five started hours (900) = 2000
        AirportActivity a = scanned(ticket("MVD2007", 1740, "ABC1234"));
        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        // A large amount first shows a dialog with its own accept and refuse buttons, before any
        // confirmation.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.huge_amount_negative_btn) != null);
        Dialog huge = ShadowDialog.getLatestDialog();
        huge.findViewById(R.id.huge_amount_negative_btn).performClick();
        assertFalse(huge.isShowing());
        // Refusing closes that dialog and no confirmation is added.
        assertNull(confirmDialog(a));

        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        // The second press must open a new dialog, not find the dismissed one, before its accept
        // button is pressed.
        await(() -> ShadowDialog.getLatestDialog() != huge && ShadowDialog.getLatestDialog().findViewById(R.id.huge_amount_positive_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.huge_amount_positive_btn).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting leads on to the normal confirmation with the full amount.
        assertEquals("$ 2000", ((TextView) confirmDialog(a).findViewById(R.id.vAmount)).getText().toString());
    }

    @Test
    public void aTicketAlreadyPaidIsNotSoldAgain() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, -30);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 40);
        // A paid ticket with the same id, MVD2008, is saved locally before scanning. It started 30
        // minutes ago and ends 40 minutes from now.
        Ticket paid = new CheckTicketResult("ABC1234", start.getTime(), end.getTime(), "180.0", "MVD2008").getTicket();
        paid.setTicketType(TicketTypeEnum.AIRPORT);
        TicketDao.setTicket(RuntimeEnvironment.getApplication(), paid);

        AirportActivity a = scanned(ticket("MVD2008", 30, "ABC1234"));
        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        ShadowLooper.idleMainLooper();
        // Buying a ticket already stored as paid shows an information message and no confirmation.
        assertEquals("Este ticket ya fue pagado.", text(a, VIEW_INFORMATION_DIALOG, R.id.description));
        assertNull(confirmDialog(a));
    }

    @Test
    public void aRecreatedScreenKeepsOneInstructionsScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AirportActivity.REQUIRED_PERMISSIONS);
        ActivityController<AirportActivity> c = Robolectric.buildActivity(AirportActivity.class).setup();
        // Recreating the activity must not stack a second instruction screen on the restored one.
        c.recreate();
        // The back stack holds exactly one entry.
        assertEquals(1, c.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aRefusedDateLeavesTheStartAsItWas() throws Exception {
        // entered three days ago at an hour still ahead of today's, and already paid
        Calendar start = Calendar.getInstance();
        // 3 × 1440 − 60 = 4260 minutes is three days minus one hour, so the entry hour is one hour
        // after the current hour.
        start.add(Calendar.MINUTE, -(3 * 1440 - 60));
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MINUTE, 40);
        Ticket paid = new CheckTicketResult("ABC1234", start.getTime(), end.getTime(), "2200.0", "MVD2014").getTicket();
        paid.setTicketType(TicketTypeEnum.AIRPORT);
        TicketDao.setTicket(RuntimeEnvironment.getApplication(), paid);

        AirportActivity a = scanned(ticket("MVD2014", 3 * 1440 - 60, "ABC1234"));
        // Tapping the date field opens a DatePickerDialog.
        view(a, VIEW_PAYMENT_SUMARY, R.id.edit_ticket_date_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // today, with the kept hour still ahead: refused, the picker opens again and is cancelled
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The refused date reopens a new picker, which is then cancelled.
        assertTrue(ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        ShadowDialog.getLatestDialog().cancel();
        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        ShadowLooper.idleMainLooper();
        // Still reported as paid, so the refused date did not change the ticket's start.
        assertEquals("Este ticket ya fue pagado.", text(a, VIEW_INFORMATION_DIALOG, R.id.description));
    }

    @Test
    public void anEnabledPinIsAskedFirst() throws Exception {
        // An enabled PIN 4321 for the payer's email, linked to the session card's number, so
        // buying asks for it first.
        Pin pin = new Pin("ana@example.com", 4321, true);
        pin.setPhone(card.getNumber());
        pin.save();
        AirportActivity a = scanned(ticket("MVD2009", 30, "ABC1234"));
        view(a, VIEW_PAYMENT_SUMARY, R.id.vBtnBuy).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.vPin)).setText("1111");
        ask.findViewById(R.id.imageButtoncontinuar).performClick();
        // A wrong PIN marks the input with an error and keeps the dialog open.
        assertEquals("PIN incorrecto", String.valueOf(((TextInputLayout) ask.findViewById(R.id.vPinInput)).getError()));
        ((EditText) ask.findViewById(R.id.vPin)).setText("4321");
        ask.findViewById(R.id.imageButtoncontinuar).performClick();
        assertFalse(ask.isShowing());
        await(() -> confirmDialog(a) != null);
        // The right PIN closes the dialog and the confirmation follows. Thirty minutes is one
        // started hour at 180.
        assertEquals("$ 180", ((TextView) confirmDialog(a).findViewById(R.id.vAmount)).getText().toString());
    }

    @Test
    public void theExampleScreenCloses() {
        // The screen is taken through setup and then destroyed, and the test passes if neither
        // step throws.
        Robolectric.buildActivity(ExampleActivity.class).setup().destroy();
    }
}
