/*
 * Exercises the Flic button flow under Robolectric: pairing from the settings screens, choosing
 * the plate a gesture buys with, firing presses, removing buttons, and the receivers that start
 * the button service. State is built through HomeSetup (zone choice, signed-up phone, default
 * plate) and read back from SessionStore, the started-activity queue and the latest toast. Replies
 * arrive on other threads, so each wait goes through HomeSetup.idleUntil rather than one looper
 * pass. Intents already started are drained before a press, so later checks see only what the
 * press started.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import uy.ixtera.multimedios.adapters.MyFlicButtonAdapter;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.MyFlicButton;
import uy.ixtera.multimedios.services.Flic.PbfTestService;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class FlicButtonTest {

    /**
     * Saves a second plate, XYZ9876, beside HomeSetup's default plate, so a test can tell that a
     * gesture picked the non-default one.
     */
    private static void secondPlate() {
        Matricula other = new Matricula("XYZ9876", "Moto", false);
        other.setTipoVehiculo("AUTO");
        other.save();
    }

    @Test
    public void aPairedButtonsClickBuysWithItsPlate() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp("099123456", true);
        secondPlate();
        HomeSetup.home();
        Activity settings = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        settings.findViewById(R.id.vBtnLinkFlic).performClick();
        // The intent that ConfigActivity started on the link click is fed into the built
        // ConfigFlicActivity, so this also checks that the click targets that screen.
        Activity config = Robolectric.buildActivity(ConfigFlicActivity.class, HomeSetup.next(settings, ConfigFlicActivity.class)).setup().get();

        config.findViewById(R.id.vBtnLinkFlic).performClick();
        // Pairing finishes asynchronously, and the stored button appears in SessionStore only once
        // it is done.
        idleUntil(() -> SessionStore.getFlicButton(ctx()) != null);
        FlicButton button = FlicManager.getManager().getKnownButtons().get(0);
        assertEquals(button.getName(), ((TextView) config.findViewById(R.id.flic_actives_state)).getText().toString());
        Spinner plates = config.findViewById(R.id.vSpinnerPlates);
        // Selects the spinner row whose plate value is XYZ9876. If no row matches, the selection
        // stays unchanged and the wait below times out.
        for (int i = 0; i < plates.getCount(); i++) {
            if (((Matricula) plates.getItemAtPosition(i)).getVal().equals("XYZ9876")) {
                plates.setSelection(i);
            }
        }
        config.findViewById(R.id.clic_activo).performClick();
        // Waits until enabling the click has stored the chosen plate. The checks that follow
        // expect 60 minutes for it.
        idleUntil(() -> "XYZ9876".equals(SessionStore.getFlicButton(ctx()).getClickMatricula()));
        MyFlicButton stored = SessionStore.getFlicButton(ctx());
        assertTrue(stored.getClickActivo());
        assertEquals(60, (int) stored.getClickMins());

        Application app = (Application) ctx();
        // Drains every intent already started, so peekNextStartedActivity below sees only what the
        // press starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what home and settings started
        }
        // Fires an event with the first of its three flags set. The test treats it as the click,
        // and the pay toast is expected at once, before any reply.
        button.fireButtonEvent(true, false, false);
        assertEquals(ctx().getString(R.string.flic_msg_pay), ShadowToast.getTextOfLatestToast());
        // Waits for either outcome: a started activity when the purchase goes ahead, or a second
        // toast when it is refused.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > 1);
        // the stand-in answers with its real clock: Montevideo sells on weekdays from 10:00 to 18:00
        LocalDateTime server = LocalDateTime.now(ZoneId.of("America/Montevideo"));
        // The expected branch follows the America/Montevideo wall clock, because the server
        // answers by its own clock.
        boolean weekday = server.getDayOfWeek() != DayOfWeek.SATURDAY && server.getDayOfWeek() != DayOfWeek.SUNDAY;
        // For example, a Tuesday at 11:00 expects the buy intent, 09:00 expects the hours toast,
        // and a Saturday expects the not-available toast. A weekday between 17:30 and 18:00
        // matches no branch, so nothing is asserted then.
        if (weekday && server.getHour() >= 10 && server.toLocalTime().isBefore(LocalTime.of(17, 30))) {
            Intent buy = shadowOf(app).getNextStartedActivity();
            assertEquals(BuyProcessActivity.class.getName(), buy.getComponent().getClassName());
            assertEquals("XYZ9876", ((Matricula) buy.getSerializableExtra("plate")).getVal());
        } else if (weekday && (server.getHour() < 10 || server.getHour() >= 18)) {
            assertEquals("Horario tarifado: de 10:00 a 18:00", ShadowToast.getTextOfLatestToast());
        } else if (!weekday) {
            assertEquals(ctx().getString(R.string.m_not_available_days), ShadowToast.getTextOfLatestToast());
        }

        // removing the buttons forgets them and the stored settings
        config.findViewById(R.id.remove_flics).performClick();
        // Confirms removal with the dialog's aceptar button. The checks after it run without
        // idling, so removal has to complete within the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        assertTrue(FlicManager.getManager().getKnownButtons().isEmpty());
        assertNull(SessionStore.getFlicButton(ctx()));
        assertEquals(View.GONE, config.findViewById(R.id.remove_flics).getVisibility());
    }

    @Test
    public void aButtonPairedWithoutPlatesIsRemovedForGood() {
        // Built without HomeSetup.zone or signUp, so no plate is stored and the paired button has
        // no click plate.
        Activity config = Robolectric.buildActivity(ConfigFlicActivity.class).setup().get();
        config.findViewById(R.id.vBtnLinkFlic).performClick();
        idleUntil(() -> SessionStore.getFlicButton(ctx()) != null);
        assertNull(SessionStore.getFlicButton(ctx()).getClickMatricula());

        config.findViewById(R.id.remove_flics).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.aceptar).performClick();
        // After removal, pressing add and then the click toggle must not bring a stored button
        // back.
        config.findViewById(R.id.vBtnAdd).performClick();
        config.findViewById(R.id.clic_activo).performClick();
        assertNull(SessionStore.getFlicButton(ctx()));
    }

    /**
     * Returns the live Volley NetworkDispatcher threads. They are copied into a set, so removeIf
     * filters the copy.
     */
    private static Set<Thread> requestThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !(t instanceof NetworkDispatcher) || !t.isAlive());
        return threads;
    }

    @Test
    public void aPressLeavesNoRequestThreadsRunning() {
        HomeSetup.zone(1);
        HomeSetup.home();
        // Stores a button with three gestures on HomeSetup.plate for 30, 60 and 90 minutes.
        SessionStore.setFlicButton(ctx(), new MyFlicButton("b2", "Botón", true, HomeSetup.plate, 30, false, HomeSetup.plate, 60, false, HomeSetup.plate, 90));
        Application app = (Application) ctx();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what home started
        }
        // Snapshot taken before the press, so the final wait can require that no dispatcher thread
        // the press created is still alive.
        Set<Thread> before = requestThreads();
        // Calls the adapter's handler directly with a null button, instead of firing a paired
        // button.
        new MyFlicButtonAdapter(app).onButtonSingleOrDoubleClickOrHold(null, false, 0, true, false, false);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(BuyProcessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Passes once every live dispatcher thread was already present before the press.
        idleUntil(() -> before.containsAll(requestThreads()));
    }

    @Test
    public void aGestureBuysWithThatGesturesPlateAndMinutes() {
        HomeSetup.zone(1);
        secondPlate();
        MyFlicButton flic = new MyFlicButton("b1", "Botón", true, HomeSetup.plate, 30, true, "XYZ9876", 90, false, HomeSetup.plate, 120);
        // Noon and 18:00 of today are passed as PayFromFlic's two Calendar arguments, which fixes
        // its time inputs rather than reading the wall clock as the first test does.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        noon.set(Calendar.MINUTE, 0);
        Calendar close = (Calendar) noon.clone();
        close.set(Calendar.HOUR_OF_DAY, 18);

        // Flags (false, true, false) select the middle gesture, so the asserts expect XYZ9876 with
        // 90 minutes.
        Utils.PayFromFlic(ctx(), flic, false, true, false, noon, close);

        Intent buy = shadowOf((Application) ctx()).getNextStartedActivity();
        assertEquals(BuyProcessActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("XYZ9876", ((Matricula) buy.getSerializableExtra("plate")).getVal());
        assertEquals(90, buy.getIntExtra("mins", 0));

        // a gesture whose plate was never chosen (paired with no stored plates) asks for one
        MyFlicButton unset = new MyFlicButton("b3", "Botón", true, null, 30, false, null, 60, false, null, 90);
        // Clears the queue, so the null check below sees only what this second press starts.
        while (shadowOf((Application) ctx()).getNextStartedActivity() != null) {
            // what the zone's choice started
        }
        // Flags (true, false, false) select the first gesture, whose plate is null. The asserts
        // expect no activity and the empty-plate toast.
        Utils.PayFromFlic(ctx(), unset, true, false, false, noon, close);
        assertNull(shadowOf((Application) ctx()).getNextStartedActivity());
        assertEquals(ctx().getString(R.string.m_plate_new_msg_empty_plate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theButtonServiceRunsInTheForegroundAfterBootOrUpdate() {
        Application app = (Application) ctx();
        // Each receiver is called directly with its broadcast and is expected to start
        // PbfTestService, so two start intents are read back.
        new PbfTestService.BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        new PbfTestService.UpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        for (int i = 0; i < 2; i++) {
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(PbfTestService.class.getName(), start.getComponent().getClassName());
            // Creating the service from each start intent must post a foreground notification.
            ServiceController<PbfTestService> service = Robolectric.buildService(PbfTestService.class, start).create();
            assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        }
    }
}
