/*
 * Drives the airport payment flow through Robolectric: airport selection, code entry, stay
 * summary, confirm dialog and buy process. These screens run against the in-process BackendServer,
 * whose routes a test may replace for its duration. Each hop is simulated by reading the
 * started-for-result intent from one activity's shadow and building the next activity from it.
 * Results are then passed back up the chain by hand with receiveResult. CardPayments seeds a payer
 * and a card before each test and removes them afterwards, and its await waits on conditions that
 * asynchronous backend calls bring about. Other tests cover an unavailable airport, bad codes, a
 * missing card, hour rounding, teardown during a request, recreation and a refund.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;
import backend.Store;
import co.uk.rushorm.core.RushSearch;
import uy.ixtera.multimedios.kotlin.model.IParkingStatusResponse;
import uy.ixtera.multimedios.model.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.CardPayments.await;

@RunWith(RobolectricTestRunner.class)
public class LagunaAirportTest {

    @Before
    public void setUp() {
        // Resets first so that payers, cards or payments from an earlier test are gone. Then it
        // adds one payer and one Visa credit card for the flows that reach payment.
        Context ctx = RuntimeEnvironment.getApplication();
        CardPayments.reset(ctx);
        CardPayments.payer(ctx);
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
    }

    @After
    public void tearDown() {
        CardPayments.cleanUp();
    }

    /**
     * Reads a view's text by id. It throws ClassCastException when the view is not a TextView and
     * NullPointerException when the id is not in the layout.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh code-entry screen, types the code and presses next, then returns at once.
     * Callers must wait for the started intent or the dialog themselves, because the code check
     * answers asynchronously.
     */
    private static LagunaAirportActivity codeTyped(String code) {
        LagunaAirportActivity a = Robolectric.buildActivity(LagunaAirportActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.laguna_enter_code_et)).setText(code);
        a.findViewById(R.id.laguna_next_tv).performClick();
        return a;
    }

    /**
     * Finds the confirm dialog by its fragment tag. It returns null when no such fragment is
     * attached, for example after the activity was recreated. The cast limits it to summary
     * screens.
     */
    private static Dialog confirmDialog(Activity a) {
        DialogFragment f = (DialogFragment) ((LagunaSummaryActivity) a).getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG");
        return f == null ? null : f.getDialog();
    }

    /** A stay as checkStay answers it, entered minutesAgo minutes ago. */
    private static Intent summaryOf(int minutesAgo) {
        // The entry time is moved back by minutesAgo. For 61 it lies one hour and one minute
        // before now, formatted as yyyy-MM-dd HH:mm:ss with the default locale and time zone.
        Calendar join = Calendar.getInstance();
        join.add(Calendar.MINUTE, -minutesAgo);
        IParkingStatusResponse stay = new IParkingStatusResponse(0, "", 77L, "779", "LS9", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(join.getTime()),
                "$ 150 por hora", "Aeropuerto Laguna del Sauce", 300f, true, "ABC1234");
        // The stay is attached under the iParkingStatus key, and the summary screen is built
        // directly from this intent without any backend call.
        return new Intent(RuntimeEnvironment.getApplication(), LagunaSummaryActivity.class).putExtra("iParkingStatus", stay);
    }

    @Test
    public void paysALagunaStay() throws Exception {
        CardPayments.paying();
        AirportSelectionActivity selection = Robolectric.buildActivity(AirportSelectionActivity.class).setup().get();
        selection.findViewById(R.id.selection_laguna_cv).performClick();
        // Tapping the Laguna card first asks the backend whether payment is available, so the
        // start is awaited instead of read immediately.
        await(() -> shadowOf(selection).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toLaguna = shadowOf(selection).getNextStartedActivityForResult();
        // Each hop's request code is pinned (108, 110, 109), so a change in how the screens are
        // chained fails here.
        assertEquals(108, toLaguna.requestCode);

        LagunaAirportActivity laguna = Robolectric.buildActivity(LagunaAirportActivity.class, toLaguna.intent).setup().get();
        ((EditText) laguna.findViewById(R.id.laguna_enter_code_et)).setText("LS1001");
        laguna.findViewById(R.id.laguna_next_tv).performClick();
        await(() -> shadowOf(laguna).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toSummary = shadowOf(laguna).getNextStartedActivityForResult();
        assertEquals(110, toSummary.requestCode);

        // LS1001 entered 150 minutes ago: three started hours at 150
        LagunaSummaryActivity summary = Robolectric.buildActivity(LagunaSummaryActivity.class, toSummary.intent).setup().get();
        // Idling runs the work posted during setup so that the summary fields are filled before
        // they are read.
        ShadowLooper.idleMainLooper();
        assertEquals("LS1001", text(summary, R.id.lgn_sum_code_tv));
        assertEquals("ABC1234", text(summary, R.id.lgn_sum_plate_tv));
        // 150 per hour × 3 started hours = 450. The summary writes the amount before the currency,
        // while the buy screen writes "$ 450".
        assertEquals("450 $", text(summary, R.id.lgn_sum_cost_tv));
        assertEquals("3 hrs.", text(summary, R.id.lgn_sum_time_tv));
        summary.findViewById(R.id.lgn_sum_accept_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog spells out the same duration as "3 horas", where the summary abbreviates it
        // as "3 hrs.".
        assertEquals("3 horas", ((TextView) confirmDialog(summary).findViewById(R.id.vMins)).getText().toString());
        confirmDialog(summary).findViewById(R.id.aceptar).performClick();
        // The dialog's accept starts the buy screen synchronously, so nothing is awaited here.
        ShadowActivity.IntentForResult toBuy = shadowOf(summary).getNextStartedActivityForResult();
        assertEquals(109, toBuy.requestCode);

        BuyProcessActivity buy = Robolectric.buildActivity(BuyProcessActivity.class, toBuy.intent).setup().get();
        // Payment runs off the main thread, and the result panel becoming visible marks its end.
        await(() -> buy.findViewById(R.id.vResultPanel).isShown());
        assertEquals("3 horas", text(buy, R.id.vMins));
        assertEquals("$ 450", text(buy, R.id.vAmount));
        assertEquals(6, CardPayments.lastPayment().product);
        // usedBy ties the payment to the stay: code LS1001 is recorded as "laguna 1001".
        assertEquals("laguna 1001", CardPayments.lastPayment().usedBy);

        // Next finishes the buy screen, and its result intent must carry the ticket as a
        // serializable extra.
        buy.findViewById(R.id.vBtnNext).performClick();
        assertTrue(buy.isFinishing());
        Intent data = shadowOf(buy).getResultIntent();
        assertNotNull(data.getSerializableExtra("ticket"));
        // Results go back innermost first, as each screen would receive them when its child
        // finishes. The selection screen then ends with RESULT_OK as well.
        shadowOf(summary).receiveResult(toBuy.intent, Activity.RESULT_OK, data);
        shadowOf(laguna).receiveResult(toSummary.intent, Activity.RESULT_OK, data);
        shadowOf(selection).receiveResult(toLaguna.intent, Activity.RESULT_OK, data);
        assertEquals(Activity.RESULT_OK, shadowOf(selection).getResultCode());
        assertTrue(selection.isFinishing());
    }

    @Test
    public void lagunaClosedIsTold() throws Exception {
        // route returns the handler it replaces, and finally puts that handler back so later tests
        // get the default isAvailable answer.
        BackendServer.Handler available = BackendServer.route("isAvailable", r -> Map.of("status", 0, "errors", "", "available", false));
        try {
            AirportSelectionActivity selection = Robolectric.buildActivity(AirportSelectionActivity.class).setup().get();
            selection.findViewById(R.id.selection_laguna_cv).performClick();
            // The refusal comes as a Material dialog, and no activity is started.
            await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertEquals("El pago en este aeropuerto no está disponible",
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
            assertNull(shadowOf(selection).getNextStartedActivity());
        } finally {
            BackendServer.route("isAvailable", available);
        }
    }

    @Test
    public void theTicketCodeIsChecked() throws Exception {
        // An empty code is refused with a toast, and no screen is started.
        LagunaAirportActivity empty = codeTyped("");
        assertEquals("Ingresa el código del ticket", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(empty).getNextStartedActivity());

        // An unknown code is reported in a dialog titled as not found, which is awaited because it
        // depends on the backend's answer.
        LagunaAirportActivity unknown = codeTyped("XX0000");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Ticket no encontrado", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }

    @Test
    public void withoutACardTheScreenCloses() {
        // Deletes every stored Phone row so that no card is available when the screen starts.
        for (Phone p : new RushSearch().find(Phone.class)) {
            p.delete();
        }
        LagunaAirportActivity a = Robolectric.buildActivity(LagunaAirportActivity.class).setup().get();
        // The notice appears while the screen is set up, so it is already the latest dialog.
        // Accepting it closes the dialog and finishes the activity.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.btn_accept).performClick();
        assertFalse(d.isShowing());
        assertTrue(a.isFinishing());
    }

    @Test
    public void startedHoursAreRoundedUp() {
        // Started hours round up: 61 minutes gives 2 hours, 120 minutes gives exactly 2, and 121
        // minutes gives 3.
        assertEquals("2 hrs.", text(Robolectric.buildActivity(LagunaSummaryActivity.class, summaryOf(61)).setup().get(), R.id.lgn_sum_time_tv));
        assertEquals("2 hrs.", text(Robolectric.buildActivity(LagunaSummaryActivity.class, summaryOf(120)).setup().get(), R.id.lgn_sum_time_tv));
        LagunaSummaryActivity s = Robolectric.buildActivity(LagunaSummaryActivity.class, summaryOf(121)).setup().get();
        assertEquals("3 hrs.", text(s, R.id.lgn_sum_time_tv));
        s.findViewById(R.id.lgn_sum_accept_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The confirm dialog must agree with the rounded summary, so 121 minutes shows "3 horas"
        // there too.
        assertEquals("3 horas", ((TextView) confirmDialog(s).findViewById(R.id.vMins)).getText().toString());
    }

    @Test
    public void closingWhileTheCodeIsCheckedLeavesNoDialog() throws Exception {
        // The latch holds the checkStay answer until the screen is destroyed, so the response
        // arrives after teardown. The handler sets answered when it is about to return.
        CountDownLatch closed = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        BackendServer.Handler check = BackendServer.route("checkStay", r -> {
            closed.await(10, TimeUnit.SECONDS);
            answered.set(true);
            return Map.of("status", 1, "errors", "No existe.");
        });
        try {
            ActivityController<LagunaAirportActivity> c = Robolectric.buildActivity(LagunaAirportActivity.class).setup();
            ((EditText) c.get().findViewById(R.id.laguna_enter_code_et)).setText("LS1004");
            c.get().findViewById(R.id.laguna_next_tv).performClick();
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(loading.isShowing());
            // Destroying the activity must dismiss the loading dialog that is still showing.
            c.pause().stop().destroy();
            assertFalse(loading.isShowing());
            closed.countDown();
            await(answered::get);
            // The sleep and the idle give the late response time to reach the main looper and run.
            // If the loading dialog is still the latest dialog, no new dialog was opened for the
            // destroyed screen.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper();
            assertEquals(loading, ShadowDialog.getLatestDialog());
        } finally {
            BackendServer.route("checkStay", check);
        }
    }

    @Test
    public void aConfirmationRecreatedByTheSystemCloses() {
        // 61 minutes, so the summary and the dialog round to 2 hours.
        ActivityController<LagunaSummaryActivity> c = Robolectric.buildActivity(LagunaSummaryActivity.class, summaryOf(61)).setup();
        c.get().findViewById(R.id.lgn_sum_accept_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(confirmDialog(c.get()));
        // Recreation would let the fragment manager restore the confirm dialog, and the assertion
        // below requires that the dialog is gone instead.
        c.recreate();
        ShadowLooper.idleMainLooper();
        assertNull(confirmDialog(c.get()));
        // the buyer confirms again
        c.get().findViewById(R.id.lgn_sum_accept_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The new dialog still shows "2 horas", so the stay data survives recreation.
        assertEquals("2 horas", ((TextView) confirmDialog(c.get()).findViewById(R.id.vMins)).getText().toString());
    }

    @Test
    public void aStayWithoutErrorsTextReachesTheSummary() throws Exception {
        // The one-element array lets the lambda reach the handler that route returns, which is the
        // previous checkStay. The lambda delegates to it and then removes "errors" from a copy of
        // its answer.
        BackendServer.Handler[] check = new BackendServer.Handler[1];
        check[0] = BackendServer.route("checkStay", r -> {
            Map<?, ?> stay = new HashMap<>((Map<?, ?>) check[0].handle(r));
            stay.remove("errors");
            return stay;
        });
        try {
            LagunaAirportActivity laguna = codeTyped("LS1004");
            await(() -> shadowOf(laguna).peekNextStartedActivityForResult() != null);
            // on a device the intent is parcelled on its way to the next screen
            Parcel p = Parcel.obtain();
            // The intent is written and read back so that the summary is built from an
            // unmarshalled intent, not from the original object.
            shadowOf(laguna).getNextStartedActivityForResult().intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            Intent sent = Intent.CREATOR.createFromParcel(p);
            // The extras class loader must be set before the extras are read, or the
            // IParkingStatusResponse parcelable cannot be unmarshalled.
            sent.setExtrasClassLoader(IParkingStatusResponse.class.getClassLoader());
            LagunaSummaryActivity summary = Robolectric.buildActivity(LagunaSummaryActivity.class, sent).setup().get();
            assertEquals("LS1004", text(summary, R.id.lgn_sum_code_tv));
        } finally {
            BackendServer.route("checkStay", check[0]);
        }
    }

    @Test
    public void anUnconfirmedPaymentIsRefunded() throws Exception {
        CardPayments.paying();
        // Counted before paying, so the await below waits for a payment made in this test and not
        // for an earlier one's status.
        int paid = BackendServer.store().payments.size();
        // confirmPayment fails after the card has been charged, and that charge is expected to end
        // refunded.
        BackendServer.Handler confirm = BackendServer.route("confirmPayment", r -> Map.of("status", 1, "errors", "Estadía cerrada."));
        try {
            LagunaAirportActivity laguna = codeTyped("LS1002");
            await(() -> shadowOf(laguna).peekNextStartedActivityForResult() != null);
            LagunaSummaryActivity summary = Robolectric.buildActivity(LagunaSummaryActivity.class,
                    shadowOf(laguna).getNextStartedActivityForResult().intent).setup().get();
            ShadowLooper.idleMainLooper();
            summary.findViewById(R.id.lgn_sum_accept_btn).performClick();
            ShadowLooper.idleMainLooper();
            confirmDialog(summary).findViewById(R.id.aceptar).performClick();
            BuyProcessActivity buy = Robolectric.buildActivity(BuyProcessActivity.class,
                    shadowOf(summary).getNextStartedActivityForResult().intent).setup().get();
            // Both conditions must hold together: a new payment exists and the latest payment's
            // status is REFUNDED.
            await(() -> BackendServer.store().payments.size() > paid && Store.REFUNDED.equals(CardPayments.lastPayment().status));
            assertEquals("No se pudo confirmar el pago. Se devolverá el importe.",
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
            // The result panel stays invisible, so the screen never shows a completed purchase.
            assertEquals(View.INVISIBLE, buy.findViewById(R.id.vResultPanel).getVisibility());
        } finally {
            BackendServer.route("confirmPayment", confirm);
        }
    }
}
