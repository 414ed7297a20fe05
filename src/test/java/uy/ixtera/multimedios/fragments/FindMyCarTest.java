/*
 * Robolectric tests of the home screen's third pager page, which hosts FindMyCarFragment, run
 * against a local BackendServer. They check the car-park markers and their detail dialogs, storing
 * the car's place with a long press, the route and guide buttons, and the help screen. Static
 * helpers open the tab, fetch the fragment and its map, switch the bottom navigation to the
 * find-my-car item, and poll until a condition holds; LocationServiceTest reuses the public ones.
 * Tests that replace a backend route put the previous handler back in a finally block, so later
 * tests get the normal replies.
 */
package uy.ixtera.multimedios.fragments;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import org.robolectric.android.controller.ActivityController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import backend.BackendServer;
import uy.ixtera.multimedios.FindMyCarHelpActivity;
import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FindMyCarTest {

    /**
     * The car's place for the long-press, route and rebuild tests. It is compared with LatLng
     * equality, so the exact doubles matter.
     */
    private static final LatLng CAR = new LatLng(-34.9055, -56.1872);

    @Before
    public void setUp() {
        // Started before every test so the app's requests reach the local server.
        BackendServer.start();
        // A static field shared across tests; clearing it keeps a device place set by an earlier
        // test from leaking in.
        Consts.find_my_car_location = null;
    }

    /** HomeActivity on its third tab (FindMyCarFragment). */
    public static HomeActivity openMapTab() {
        // setup() takes the activity through create, start and resume before the pager is switched
        // to index 2.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.vPager)).setCurrentItem(2);
        // Idling runs the page switch and its fragment transactions, so fragment() can find the
        // new fragment right after.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    public static FindMyCarFragment fragment(HomeActivity home) {
        // Takes the first FindMyCarFragment the activity's manager holds; with none, it throws an
        // AssertionError so the test fails with a message instead of a NullPointerException.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof FindMyCarFragment) {
                return (FindMyCarFragment) f;
            }
        }
        throw new AssertionError("no FindMyCarFragment");
    }

    /** The map the tab's SupportMapFragment hands over. */
    public static GoogleMap map(HomeActivity home) {
        // A one-element array because the lambda cannot assign a local; the value stays null if
        // getMapAsync has not called back by the idle below.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment(home).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    public static void waitFor(BooleanSupplier done) {
        // Polls at most 300 times with 50 ms sleeps, about 15 seconds, and stops early once the
        // condition holds. Each round idles the main looper so that replies from background
        // threads, posted to the main thread, get delivered.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Re-checks after the loop, so a condition that never held fails here.
        assertTrue(done.getAsBoolean());
    }

    public static void findMyCarTab(HomeActivity home) {
        ((BottomNavigationView) fragment(home).getView().findViewById(R.id.bottom_navigation))
                .setSelectedItemId(R.id.action_find_my_car);
        // Idling lets the navigation listener switch the fragment's mode before the caller acts on
        // the map.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Marker marker(GoogleMap map, String title) {
        // Returns the first marker with that title; markers without a title never match, because
        // the call is title.equals(null).
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static String text(AlertDialog dialog, int id) {
        // The cast requires the id to name a TextView in the dialog's layout.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static GoogleMap loadedMap(HomeActivity home) {
        GoogleMap map = map(home);
        // Three markers matches the three car parks the tests expect, so the list has arrived and
        // been drawn before any marker is looked up.
        waitFor(() -> map.getMarkers().size() == 3);
        return map;
    }

    @Test
    public void privateCarParksShowAsMarkersAndOpenTheirDetails() {
        GoogleMap map = loadedMap(openMapTab());
        Marker centro = marker(map, "Parking Centro");
        assertEquals(new LatLng(-34.90537, -56.18720), centro.getPosition());
        // Whether the park is open depends on the current time, so the test reads it from the icon
        // and uses it to choose between "24" and "0" available places.
        boolean open = centro.getIcon().getResourceId() == R.drawable.marker_private_parking_open;

        map.performMarkerClick(centro);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Av. 18 de Julio 1450", text(details, R.id.textViewAddress));
        assertEquals(open ? "24" : "0", text(details, R.id.textViewAvailablePlaces));
        assertEquals("60", text(details, R.id.textview_billingBlock));
        assertEquals(View.VISIBLE, details.findViewById(R.id.smart_img).getVisibility());

        // the photo arrives, and opens full size (a landscape one turned upright)
        ImageView expand = details.findViewById(R.id.expand);
        // The photo loads asynchronously, and the expand button only becomes visible once it has
        // arrived.
        waitFor(() -> expand.getVisibility() == View.VISIBLE);
        expand.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog full = (AlertDialog) ShadowDialog.getLatestDialog();
        BitmapDrawable photo = (BitmapDrawable) ((ImageView) full.findViewById(R.id.image_parking)).getDrawable();
        // Width 120 under height 160 shows the full-size image came out portrait.
        assertEquals(120, photo.getBitmap().getWidth());
        assertEquals(160, photo.getBitmap().getHeight());
    }

    @Test
    public void carParksAreOpenOrClosedByWeekdayAndHourAndListTheirPrices() {
        GoogleMap map = loadedMap(openMapTab());
        // The current time in this zone decides which weekday row and which hours apply below.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("America/Montevideo"));
        // Rows run from Sunday to Saturday, each holding the start view, the end view and the
        // not-available view of one day.
        int[][] rows = {{R.id.vInitd, R.id.vFind, R.id.vNotAvailabled}, {R.id.vInitl, R.id.vFinl, R.id.vNotAvailablel},
                {R.id.vInitm, R.id.vFinm, R.id.vNotAvailablem}, {R.id.vInitmi, R.id.vFinmi, R.id.vNotAvailablemi},
                {R.id.vInitj, R.id.vFinj, R.id.vNotAvailablej}, {R.id.vInitv, R.id.vFinv, R.id.vNotAvailablev},
                {R.id.vInits, R.id.vFins, R.id.vNotAvailables}};
        // getValue() gives 1 for Monday through 7 for Sunday, so % 7 maps Sunday to 0 and leaves
        // the other days as they are. For example, Wednesday is 3 and gives rows[3].
        int[] today = rows[now.getDayOfWeek().getValue() % 7];
        // Each entry holds the title, the schedule summary text, then two pairs of price-row name
        // and price.
        String[][] expected = {
                {"Parking Centro", "Ver horarios", "Hora", "$ 90", "Día", "$ 450"},
                {"Garage Ciudad Vieja", "Ver horarios", "Media hora", "$ 50", "Hora", "$ 95"},
                {"Estacionamiento 24 horas Cordón", "Todos los días de 00:00 a 23:59", "Hora", "$ 80", "Noche", "$ 300"}};
        for (String[] park : expected) {
            Marker marker = marker(map, park[0]);
            map.performMarkerClick(marker);
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(park[1], text(details, R.id.textview_schedule));

            // open now when today's row holds the hour, otherwise closed
            boolean open = false;
            // A visible start view means the park has hours today; otherwise the not-available
            // view must be showing and the park counts as closed.
            if (details.findViewById(today[0]).getVisibility() == View.VISIBLE) {
                LocalTime t = now.toLocalTime();
                // Open means start ≤ now ≤ end:59; withSecond(59) keeps the whole last minute
                // open, so an end of 22:00 still counts 22:00:30 as open.
                open = !t.isBefore(LocalTime.parse(text(details, today[0])))
                        && !t.isAfter(LocalTime.parse(text(details, today[1])).withSecond(59));
            } else {
                assertEquals(View.VISIBLE, details.findViewById(today[2]).getVisibility());
            }
            // The park name is the assertion message, so a failure names the park.
            assertEquals(park[0], open ? R.drawable.marker_private_parking_open : R.drawable.marker_private_parking_close,
                    marker.getIcon().getResourceId());

            ListAdapter prices = ((ListView) details.findViewById(R.id.listviewPrecios)).getAdapter();
            assertEquals(2, prices.getCount());
            // Row i reads park[2 + 2i] and park[3 + 2i]: row 0 uses entries 2 and 3, row 1 uses
            // entries 4 and 5.
            for (int i = 0; i < 2; i++) {
                // A null convertView makes the adapter build a fresh row view to read.
                View row = prices.getView(i, null, null);
                assertEquals(park[2 + 2 * i], ((TextView) row.findViewById(R.id.textview_name)).getText().toString());
                assertEquals(park[3 + 2 * i], ((TextView) row.findViewById(R.id.textview_price)).getText().toString());
            }
            // Closes the dialog before the next park, so getLatestDialog reads the new one.
            details.findViewById(R.id.aceptar).performClick();
        }

        // Parking Centro: closed on Sundays, other hours on Saturdays, shown on tapping the summary
        map.performMarkerClick(marker(map, "Parking Centro"));
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the summary expands the weekly table and changes the summary's text.
        details.findViewById(R.id.textview_schedule).performClick();
        assertEquals("Ocultar horarios", text(details, R.id.textview_schedule));
        assertEquals(View.VISIBLE, details.findViewById(R.id.vNotAvailabled).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.vInitd).getVisibility());
        assertEquals("08:00", text(details, R.id.vInits));
        assertEquals("14:00", text(details, R.id.vFins));
        assertEquals("07:00", text(details, R.id.vInitl));
        assertEquals("22:00", text(details, R.id.vFinl));
    }

    @Test
    public void longPressStoresTheCarAndShowsItsButtons() {
        HomeActivity home = openMapTab();
        GoogleMap map = loadedMap(home);
        View tab = fragment(home).getView();
        // No car is stored yet, so the route button starts hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.rutaImageView).getVisibility());

        // on the car parks tab a long press stores nothing
        map.performLongClick(CAR);
        // The tab opens in car-parks mode, where a long press is ignored.
        assertNull(SessionStore.getCarLocationLatLng(home));

        findMyCarTab(home);
        map.performLongClick(CAR);
        assertEquals(CAR, SessionStore.getCarLocationLatLng(home));
        // Index 3: the car's marker is added after the three car-park markers.
        Marker car = map.getMarkers().get(3);
        assertEquals(CAR, car.getPosition());
        assertEquals(R.drawable.auto_pin_ok, car.getIcon().getResourceId());
        assertEquals(CAR, map.getCameraPosition().target);
        // In find-my-car mode the car-park markers are hidden.
        assertTrue(!marker(map, "Parking Centro").isVisible());
        for (int id : new int[]{R.id.guiaImageView, R.id.rutaImageView, R.id.marcadoresImageView}) {
            assertEquals(View.VISIBLE, tab.findViewById(id).getVisibility());
        }
    }

    @Test
    public void routeAndGuideLeadToTheCar() {
        // Stored before the tab opens, so the fragment finds the car from the start.
        SessionStore.setCarLocationLatLng(RuntimeEnvironment.getApplication(), CAR);
        HomeActivity home = openMapTab();
        GoogleMap map = loadedMap(home);
        findMyCarTab(home);
        // the device's place, as the location service sends it
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(Consts.IntentAction.LOCATION_FINDED)
                .putExtra(Consts.Extras.location, "-34.9011,-56.1645"));
        shadowOf(Looper.getMainLooper()).idle();
        View tab = fragment(home).getView();

        tab.findViewById(R.id.rutaImageView).performClick();
        // The route is one polyline from the device's place to the car.
        assertEquals(1, map.getPolylines().size());
        assertEquals(new LatLng(-34.9011, -56.1645), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(CAR, map.getPolylines().get(0).getPoints().get(1));
        tab.findViewById(R.id.marcadoresImageView).performClick();
        // The markers button takes the route off the map.
        assertEquals(0, map.getPolylines().size());

        tab.findViewById(R.id.guiaImageView).performClick();
        Intent geo = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The guide hands the car's coordinates to a geo URI as the query.
        assertEquals("geo:0,0?q=-34.9055,-56.1872", geo.getDataString());
    }

    @Test
    public void aCarParkWithBadCoordinatesLeavesTheOthersTheirOwnDetails() {
        // A holder array, because the replacement lambda must call the handler it replaces, and
        // route() returns that handler only after the lambda exists.
        BackendServer.Handler[] old = new BackendServer.Handler[1];
        old[0] = BackendServer.route("getParkingsPrivados", r -> {
            // Takes the normal reply and overwrites the first car park's latitude with non-numeric
            // text.
            JsonObject reply = new Gson().toJsonTree(old[0].handle(r)).getAsJsonObject();
            reply.getAsJsonArray("response").get(0).getAsJsonObject().addProperty("latitude", "sin dato");
            return reply;
        });
        try {
            GoogleMap map = map(openMapTab());
            // Two markers means the park with the bad coordinates is skipped while the rest are
            // still drawn.
            waitFor(() -> map.getMarkers().size() == 2);
            map.performMarkerClick(marker(map, "Garage Ciudad Vieja"));
            assertEquals("Garage Ciudad Vieja", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.textViewName));
        } finally {
            BackendServer.route("getParkingsPrivados", old[0]);
        }
    }

    @Test
    public void aCarParksFailureAfterLeavingTheScreenIsDropped() throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        // A slow failing reply: after 500 ms it answers with HTTP 500. By then the activity has
        // been destroyed.
        BackendServer.Handler old = BackendServer.route("getParkingsPrivados", r -> {
            Thread.sleep(500);
            answered.set(true);
            return BackendServer.Reply.json(500, java.util.Map.of("status", 2));
        });
        try {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            ((ViewPager) home.get().findViewById(R.id.vPager)).setCurrentItem(2);
            shadowOf(Looper.getMainLooper()).idle();
            home.pause().stop().destroy();
            // After the late reply, a further 300 ms and an idle give any callback posted for it
            // time to run; the test passes if nothing throws.
            waitFor(answered::get);
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BackendServer.route("getParkingsPrivados", old);
        }
    }

    /** Away to the first page, so the map tab's view is destroyed, and back. */
    private static void rebuildTab(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.vPager);
        pager.setCurrentItem(0);
        // Each page switch is idled separately, so the old view is torn down before the tab is
        // shown again.
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTabsViewRebuiltOpensOnTheCarParksAgain() {
        HomeActivity home = openMapTab();
        loadedMap(home);
        findMyCarTab(home);
        rebuildTab(home);
        // The rebuilt view is in car-parks mode, so the three park markers are loaded again.
        GoogleMap map = loadedMap(home);
        map.performMarkerClick(marker(map, "Parking Centro"));
        assertEquals("Parking Centro", text((AlertDialog) ShadowDialog.getLatestDialog(), R.id.textViewName));
    }

    @Test
    public void theCarIsOnTheMapAgainWhenTheTabsViewIsRebuilt() {
        SessionStore.setCarLocationLatLng(RuntimeEnvironment.getApplication(), CAR);
        HomeActivity home = openMapTab();
        loadedMap(home);
        findMyCarTab(home);
        rebuildTab(home);
        // The rebuilt view has a new map, and the tab has to be switched to find-my-car mode
        // again.
        GoogleMap map = map(home);
        findMyCarTab(home);
        boolean shown = false;
        for (Marker m : map.getMarkers()) {
            // Passes if any marker sits at the car, is visible and has the car's icon.
            shown |= CAR.equals(m.getPosition()) && m.isVisible() && m.getIcon().getResourceId() == R.drawable.auto_pin_ok;
        }
        assertTrue(shown);
    }

    @Test
    public void helpExplainsTheMap() {
        HomeActivity home = openMapTab();
        fragment(home).getView().findViewById(R.id.helpImageView).performClick();
        Intent help = shadowOf(home).getNextStartedActivity();
        assertEquals(FindMyCarHelpActivity.class.getName(), help.getComponent().getClassName());
        // Builds the started activity from the same intent to check the text it shows.
        FindMyCarHelpActivity activity = Robolectric.buildActivity(FindMyCarHelpActivity.class, help).setup().get();
        assertEquals(activity.getString(R.string.m_find_my_car_help_text),
                ((TextView) activity.findViewById(R.id.vMsg1)).getText().toString());
    }
}
