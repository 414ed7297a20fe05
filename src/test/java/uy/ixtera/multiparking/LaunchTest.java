/*
 * Walks the app's launch screens under Robolectric against a local backend started before each
 * test. Each step builds the next activity from the intent the previous one started, obtained
 * through Screens.next given the expected class. The tests cover several paths: first run from
 * splash through terms, country chooser and zone list to sign-up, and a later launch. They also
 * cover the terms rules, a disabled zone, a missing connection, failed zone downloads, and a
 * sign-up screen destroyed before its zones arrive. The Brazil and Argentina choices are covered
 * too. State passes between screens through SessionStore and the static Consts.isMPActive flag.
 */
package uy.ixtera.multiparking;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fournova.appinstance.SessionStoreAppInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.T2ParkingActivity;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.utils.Consts;
import backend.BackendServer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.Screens.next;
import static uy.ixtera.multimedios.Screens.rowOfZone;
import static uy.ixtera.multimedios.Screens.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() {
        // Runs before every test, so any screen that calls the server finds the backend running.
        backend.BackendServer.start();
    }

    /** The zone list of the stand-in, loaded; returns the row of the zone with that id. */
    private static void click(ListView list, int row) {
        // Builds the row's view through the adapter and fires performItemClick with that view,
        // position and id, as a tap would. It then idles the main looper so the listener's work
        // and any activity start are recorded before the caller asserts.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstRunGoesThroughTermsCountryAndZoneToSignUp() {
        Activity splash = Robolectric.buildActivity(InitSplashActivity.class).setup().get();
        // Runs three seconds of main-looper time so the splash's delayed step fires and starts the
        // terms screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent toTerms = next(splash, TermsActivity.class);

        Activity terms = Robolectric.buildActivity(TermsActivity.class, toTerms).setup().get();
        ((CheckBox) terms.findViewById(R.id.checkbox_accept_service)).setChecked(true);
        // Accept only proceeds because the box was ticked just before.
        terms.findViewById(R.id.terms_accept_button).performClick();
        Intent toCountry = next(terms, MainActivity.class);

        Activity country = Robolectric.buildActivity(MainActivity.class, toCountry).setup().get();
        country.findViewById(R.id.go_mmp).performClick();
        Intent toModule = next(country, T2ParkingActivity.class);
        // The go_mmp button stores UY as the session country.
        assertEquals("UY", SessionStore.getCountry(country));

        // no zone chosen yet for the country: the zone list comes first
        Activity module = Robolectric.buildActivity(T2ParkingActivity.class, toModule).setup().get();
        // With no zone stored for UY, the module hands off to the zone list first.
        Intent toZones = next(module, SelectCityActivity.class);

        Activity zones = Robolectric.buildActivity(SelectCityActivity.class, toZones).setup().get();
        ListView list = zones.findViewById(R.id.listView);
        // rowOfZone finds the row showing zone id 1. Clicking it must store Montevideo, zone id 1
        // and a default of 30 minutes.
        click(list, rowOfZone(list, 1));
        assertEquals("Montevideo", SessionStore.getCity(ctx));
        assertEquals(1, SessionStore.getIdZone(ctx));
        assertEquals(30, SessionStore.getDefaultMins(ctx));
        Intent back = next(zones, T2ParkingActivity.class);

        Activity moduleAgain = Robolectric.buildActivity(T2ParkingActivity.class, back).setup().get();
        // The second module start continues asynchronously, so this polls until an activity start
        // is recorded. That start must be AuthActivity, since no one has signed up.
        waitUntil(() -> shadowOf(moduleAgain).peekNextStartedActivity() != null);
        next(moduleAgain, AuthActivity.class);
    }

    @Test
    public void laterLaunchGoesFromSplashStraightHome() throws Exception {
        // A fresh application state counts as the first run.
        assertTrue(SessionStoreAppInstance.getFirstRun(ctx));
        // reaching home ends the first run and records the app mode
        uy.ixtera.multimedios.Screens.signedUp("099123456");
        assertFalse(SessionStoreAppInstance.getFirstRun(ctx));
        // Null means no tap intent: an ordinary launch that must still reach home.
        uy.ixtera.multimedios.Screens.launchToHome(null);
    }

    @Test
    public void termsMustBeTickedAndTheLinkOpensTheBrowser() {
        Activity terms = Robolectric.buildActivity(TermsActivity.class).setup().get();
        // Without the tick, the click must only show a toast. No activity starts and terms stay
        // unaccepted.
        terms.findViewById(R.id.terms_accept_button).performClick();
        assertEquals(terms.getString(R.string.m_no_accepted_terms), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertFalse(SessionStore.getTermsAccepted(ctx));

        terms.findViewById(R.id.showpolicy).performClick();
        Intent browser = shadowOf(terms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the http prefix is checked, so both http and https links pass.
        assertTrue(browser.getDataString().startsWith("http"));
    }

    @Test
    public void disabledZoneShowsItsDialogAndBackReturnsToTheChooser() {
        SessionStore.setCountry(ctx, "UY");
        Activity zones = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        ListView list = zones.findViewById(R.id.listView);
        // Zone id 10 is expected to be disabled. Its click shows a dialog with an aceptar button
        // and starts nothing.
        click(list, rowOfZone(list, 10));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.aceptar));
        assertNull(shadowOf(zones).getNextStartedActivity());

        // Back from the zone list must return to the country chooser and finish this screen.
        zones.onBackPressed();
        next(zones, MainActivity.class);
        assertTrue(zones.isFinishing());
    }

    @Test
    public void withoutConnectionTheZoneListShowsTheErrorAndGoesBack() {
        SessionStore.setCountry(ctx, "UY");
        // A null active network makes the app see no connection. The error dialog is read right
        // after setup, with no wait for the server.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity zones = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        MaterialDialog error = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(zones.getString(R.string.m_service_error_no_connection), error.getContentView().getText().toString());
        next(zones, MainActivity.class);
    }

    @Test
    public void aFailedZoneDownloadIsTold() {
        // Every zone download now answers HTTP 500 with status 2. route returns the previous
        // handler, which finally puts back so later tests get normal zone data.
        BackendServer.Handler old = BackendServer.route("getFullBillingBlockDay", r -> BackendServer.Reply.json(500, Map.of("status", 2)));
        try {
            // Both countries must show the same unknown-error text. The country is passed as the
            // assertion message to identify which one failed.
            for (String country : new String[]{"UY", "BR"}) {
                SessionStore.setCountry(ctx, country);
                Robolectric.buildActivity(SelectCityActivity.class).setup();
                waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
                assertEquals(country, ctx.getString(R.string.m_service_error_unknown),
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
                // Clears the recorded dialog so the next round's waitUntil cannot match the
                // previous error.
                ShadowDialog.reset();
            }
            // the sign-up's zone step alike
            Consts.isMPActive = true;
            // With isMPActive set, the sign-up screen downloads zones as it starts and must show
            // the same error.
            Robolectric.buildActivity(AuthActivity.class).setup();
            waitUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertEquals(ctx.getString(R.string.m_service_error_unknown),
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        } finally {
            BackendServer.route("getFullBillingBlockDay", old);
        }
    }

    @Test
    public void theSignUpsZonesArrivingAfterLeavingAreDropped() throws Exception {
        SessionStore.setCountry(ctx, "UY");
        Consts.isMPActive = true;
        AtomicBoolean answered = new AtomicBoolean();
        // A one-element array lets the lambda call the previous handler that is assigned only
        // after the lambda is created.
        BackendServer.Handler[] old = new BackendServer.Handler[1];
        old[0] = BackendServer.route("getFullBillingBlockDay", r -> {
            // Keeps the reply in flight for half a second while the activity is torn down.
            Thread.sleep(500);
            answered.set(true);
            return old[0].handle(r);
        });
        try {
            // Setup is followed at once by pause, stop and destroy, before the delayed reply can
            // arrive.
            Robolectric.buildActivity(AuthActivity.class).setup().pause().stop().destroy();
            waitUntil(answered::get);
            // After the server has answered, waits 300 ms more for the reply to reach the app,
            // then runs the main-looper work it posted. The test passes if none of that throws.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
        } finally {
            BackendServer.route("getFullBillingBlockDay", old[0]);
        }
    }

    @Test
    public void chooserStoresBrazilAndArgentinaListsItsZonesWithoutTheServer() {
        Activity country = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The go_buscapark button stores BR as the country.
        country.findViewById(R.id.go_buscapark).performClick();
        assertEquals("BR", SessionStore.getCountry(ctx));
        next(country, T2ParkingActivity.class);

        country = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The go_mp_argentina button stores AR as the country.
        country.findViewById(R.id.go_mp_argentina).performClick();
        assertEquals("AR", SessionStore.getCountry(ctx));
        next(country, T2ParkingActivity.class);

        // the splash's first-run path stored the fixed Argentine zones: listed without the server
        uy.ixtera.multimedios.utils.Utils.setAllCities(ctx);
        Activity zones = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        ListView list = zones.findViewById(R.id.listView);
        // With AR stored, the list must hold exactly three zones, and the first must belong to AR.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("AR", ((City) list.getAdapter().getItem(0)).getCountry());
    }
}
