/*
 * Robolectric tests of the SUCIVE debt lookup: reaching it from the home screen with a saved plate
 * and padrón, querying a padrón, and how refusals appear. Before each test, setUp starts the
 * backend server and stores a session phone. openSucive saves a Matricula, clicks the home button
 * and builds SuciveActivity from the intent HomeActivity tried to start. query types a padrón,
 * clicks the query button and drains the main looper. Server answers arrive off the main thread,
 * so tests poll with FindMyCarTest.waitFor before asserting, and the one test that swaps the
 * consultarPatenteSucive route puts the old handler back in finally.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import uy.ixtera.multimedios.fragments.FindMyCarTest;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SuciveTest {

    @Before
    public void setUp() {
        BackendServer.start();
        // The phone is stored before any activity is built, so every screen created in the tests
        // already finds it in the session.
        SessionStore.setPhone(RuntimeEnvironment.getApplication(), "099123456");
    }

    /** HomeFragment's SUCIVE button, with the given stored plate and padrón. */
    private SuciveActivity openSucive(String plate, String padron) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The padrón saved with this plate is what the first test expects to find already filled
        // in the vPadron field of the SUCIVE form.
        Matricula matricula = new Matricula(plate, "", true);
        matricula.setPadron(padron);
        matricula.save();
        // HomeFragment is found by type among the attached fragments. If none is found, nothing is
        // clicked, getNextStartedActivity returns null and the next assertion throws a
        // NullPointerException.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment) {
                f.getView().findViewById(R.id.vBtnSucive).performClick();
            }
        }
        // Robolectric records the intent instead of launching it, so the activity is built by hand
        // from that intent, with its extras.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SuciveActivity.class.getName(), intent.getComponent().getClassName());
        SuciveActivity sucive = Robolectric.buildActivity(SuciveActivity.class, intent).setup().get();
        // Runs work the activity posted during setup, so the form is in place before the test
        // touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return sucive;
    }

    private static void query(SuciveActivity sucive, String padron) {
        EditText field = sucive.findViewById(R.id.vPadron);
        field.requestFocus();
        // Focus is set before the text and the click so the activity has a focused field when the
        // query runs.
        shadowOf(sucive).setCurrentFocus(field); // Robolectric's activity does not follow the focus
        field.setText(padron);
        sucive.findViewById(R.id.vBtnConsultar).performClick();
        // Drains the main looper so UI work posted by the click runs. A server reply can still
        // arrive later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView of the most recent dialog. It throws if no dialog has been shown or if the
     * view is missing or of another type.
     */
    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void plateAndPadronShowTheVehiclesDebts() {
        SuciveActivity sucive = openSucive("SBA1234", "903412");
        assertEquals("903412", ((EditText) sucive.findViewById(R.id.vPadron)).getText().toString());
        sucive.findViewById(R.id.vBtnConsultar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView result = sucive.findViewById(R.id.vResult);
        // The result view only becomes visible once the server's answer has been handled, so the
        // test polls for it.
        FindMyCarTest.waitFor(() -> result.getVisibility() == View.VISIBLE);
        assertEquals("Consulta realizada", ((TextView) sucive.findViewById(R.id.vSubTitle)).getText().toString());
        String text = result.getText().toString();
        // The full text is passed as the assertion message, so a failure prints what was actually
        // shown.
        assertTrue(text, text.startsWith("Deudas pendientes del vehículo SBA1234 (padrón 903412):\n- Patente de rodados - cuota 3"));
        assertTrue(text, text.contains("Total: $ "));
    }

    @Test
    public void aPadronWithoutStoredPlatesAsksForAPlate() {
        // HomeActivity is set up and dropped. SuciveActivity is then built directly, without the
        // intent the home button would give it.
        Robolectric.buildActivity(HomeActivity.class).setup();
        SuciveActivity sucive = Robolectric.buildActivity(SuciveActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        query(sucive, "903412");
        // With no plate to go with the padrón, the query stops at a toast and the form fragment
        // stays in the container.
        assertEquals(sucive.getString(R.string.m_plate_new_msg_empty_plate), ShadowToast.getTextOfLatestToast());
        assertTrue(sucive.getSupportFragmentManager().findFragmentById(R.id.vContainer) instanceof SuciveActivity.SuciveFragment);
    }

    @Test
    public void leavingBeforeTheRefusalArrivesShowsNothing() throws Exception {
        // The latch holds the server's reply back until after the back press, so the refusal
        // arrives only once the screen has been left.
        CountDownLatch left = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        // route returns the handler it replaced, and the finally block puts that handler back so
        // later tests get the default reply.
        BackendServer.Handler refuse = BackendServer.route("consultarPatenteSucive", r -> {
            // The wait is bounded at 10 seconds, so the handler cannot block forever if the test
            // fails before counting down.
            left.await(10, TimeUnit.SECONDS);
            answered.set(true);
            return Map.of("status", 1);
        });
        try {
            SuciveActivity sucive = openSucive("SBA1234", "903412");
            query(sucive, "112233");
            sucive.onBackPressed();
            left.countDown();
            // Waiting on answered only shows that the handler has returned. The reply may still be
            // in transit, so the loop below sleeps and drains the looper ten times, about half a
            // second in all.
            FindMyCarTest.waitFor(answered::get);
            for (int i = 0; i < 10; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(sucive.getSupportFragmentManager().findFragmentById(R.id.vContainer) instanceof SuciveActivity.SuciveFragment);
            // No dialog at all may appear, so a late refusal delivered to the departed screen must
            // not show anything.
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            BackendServer.route("consultarPatenteSucive", refuse);
        }
    }

    @Test
    public void emptyBadOrUnknownPadronIsRefused() {
        // The three cases run in order on one activity. Each dialog is closed through cerrar
        // before the next query, because dialogText reads only the latest dialog.
        SuciveActivity sucive = openSucive("SBA1234", "903412");

        // An empty padrón is refused locally with the error dialog, and the form stays.
        query(sucive, "");
        assertEquals(sucive.getString(R.string.sucive_error_message_dialog_title), dialogText(R.id.textviewHead));
        assertTrue(sucive.getSupportFragmentManager().findFragmentById(R.id.vContainer) instanceof SuciveActivity.SuciveFragment);
        ShadowDialog.getLatestDialog().findViewById(R.id.cerrar).performClick();

        query(sucive, "90341a");
        // A padrón with a letter in it also gets a dialog, and the field is cleared.
        assertEquals("", ((EditText) sucive.findViewById(R.id.vPadron)).getText().toString());
        assertTrue(sucive.getSupportFragmentManager().findFragmentById(R.id.vContainer) instanceof SuciveActivity.SuciveFragment);
        ShadowDialog.getLatestDialog().findViewById(R.id.cerrar).performClick();

        // a padrón of another vehicle: the server's refusal, then back to the form
        query(sucive, "112233");
        // Earlier dialogs were closed, so isShowing turns true only when a new dialog appears. The
        // view check makes sure it is the dialog that carries the server's message.
        FindMyCarTest.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.textViewPhone2) != null);
        assertEquals("Verifica el padrón: solo números, hasta 10 dígitos.", dialogText(R.id.textViewPhone2));
        ShadowDialog.getLatestDialog().findViewById(R.id.cerrar).performClick();
        // Closing posts its follow-up work, which must run before the container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sucive.getSupportFragmentManager().findFragmentById(R.id.vContainer) instanceof SuciveActivity.SuciveFragment);
    }
}
