/*
 * Robolectric tests of SocketLocationService1 and the helpers that carry places as "lat,lng"
 * strings. A fix is stored in the static Consts.find_my_car_location, broadcast locally and shown
 * as the user's marker on the map. A street-parking purchase with the find-my-car setting on
 * starts the service again to store the car's place. Helpers simulate a GPS fix through the shadow
 * LocationManager, pick the service's start intent out of the started services, run that start,
 * begin a purchase, and flip the setting's switch in ConfigActivity.
 */
package uy.ixtera.multimedios.services.LocationService;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;
import uy.ixtera.multimedios.BuyProcessActivity;
import uy.ixtera.multimedios.ConfigActivity;
import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.fragments.FindMyCarTest;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private static final LatLng PLACE = new LatLng(-34.9055, -56.1872);

    private Application app;

    @Before
    public void setUp() {
        BackendServer.start();
        // Clears the static place shared with the service and the fragment, so each test starts
        // without a fix.
        Consts.find_my_car_location = null;
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted so the app's permission checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device reports a fix (Robolectric's location manager stands for it). */
    private void deviceIsAt(LatLng place) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place.latitude);
        fix.setLongitude(place.longitude);
        fix.setTime(System.currentTimeMillis());
        // Hands the fix to the location manager's listeners; the idle runs the main-thread work
        // this triggers.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The location service's start among the services started since the last call, or null. */
    private Intent locationServiceStart() {
        Intent found = null;
        // Drains the whole queue of started services and keeps the last start of the location
        // service. This empties the queue for later calls, and returns null when there was no such
        // start.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (SocketLocationService1.class.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        return found;
    }

    /** Runs the service the way the app's startService intent asks for. */
    private void runStartedService() {
        // Uses the recorded intent, so the service sees exactly the extras the app sent.
        Robolectric.buildService(SocketLocationService1.class, locationServiceStart()).create().startCommand(0, 1);
    }

    /** A purchase of street parking, started as HomeActivity starts it. */
    private void buy() {
        // Plate, minutes, start time and cost extras form the purchase that BuyProcessActivity
        // carries out.
        Intent intent = new Intent(app, BuyProcessActivity.class)
                .putExtra("plate", new Matricula("SBA1234", "", true))
                .putExtra("mins", 60)
                .putExtra("time", Calendar.getInstance())
                .putExtra("cost", 50f);
        Robolectric.buildActivity(BuyProcessActivity.class, intent).setup();
    }

    private void findMyCarSetting(boolean on) {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ((SwitchCompat) config.findViewById(R.id.vSwitchMyCar)).setChecked(on);
    }

    @Test
    public void theDevicesPlaceReachesTheMap() {
        HomeActivity home = FindMyCarTest.openMapTab();
        GoogleMap map = FindMyCarTest.map(home);
        FindMyCarTest.findMyCarTab(home);
        final List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra(Consts.Extras.location));
            }
        }, new IntentFilter(Consts.IntentAction.LOCATION_FINDED));

        // Started directly, with no start intent, as a plain running service.
        Robolectric.buildService(SocketLocationService1.class).create().startCommand(0, 1);
        deviceIsAt(PLACE);

        assertEquals(PLACE, Consts.find_my_car_location);
        assertEquals("-34.9055,-56.1872", sent.get(0));
        Marker me = null;
        for (Marker m : map.getMarkers()) {
            // The user's marker is found by its icon; if several match, the last one wins.
            if (m.getIcon().getResourceId() == R.drawable.user_pin_ok) {
                me = m;
            }
        }
        assertEquals(PLACE, me.getPosition());
        assertEquals(PLACE, map.getCameraPosition().target);
    }

    @Test
    public void aPurchaseWithTheSettingOnStoresTheCarsPlace() {
        findMyCarSetting(true);
        // A place already known before the purchase is what gets stored.
        Consts.find_my_car_location = PLACE;
        buy();
        runStartedService();
        assertEquals(PLACE, SessionStore.getCarLocationLatLng(app));
    }

    @Test
    public void theCarIsStoredOnlyWithTheSettingOnAndWithoutAFixAtTheFirstOne() {
        // setting off: the service is not restarted and no place is stored
        Consts.find_my_car_location = PLACE;
        buy();
        // With the setting off, the purchase starts no location service and stores nothing.
        assertNull(locationServiceStart());
        assertNull(SessionStore.getCarLocationLatLng(app));

        // setting on, no place known yet: the restarted service stores its first fix only
        findMyCarSetting(true);
        Consts.find_my_car_location = null;
        buy();
        // With no fix known, the purchase alone stores nothing.
        assertNull(SessionStore.getCarLocationLatLng(app));
        runStartedService();
        deviceIsAt(PLACE);
        assertEquals(PLACE, SessionStore.getCarLocationLatLng(app));
        deviceIsAt(new LatLng(-34.9011, -56.1645));
        // A second fix leaves the first stored place unchanged.
        assertEquals(PLACE, SessionStore.getCarLocationLatLng(app));
    }

    @Test
    public void placesTravelAsLatCommaLng() {
        SessionStore.setCarLocationLatLng(app, PLACE);
        assertEquals(PLACE, SessionStore.getCarLocationLatLng(app));
        // The String overload parses "lat,lng".
        SessionStore.setCarLocationLatLng(app, "-34.9011,-56.1645");
        assertEquals(new LatLng(-34.9011, -56.1645), SessionStore.getCarLocationLatLng(app));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(-34.9);
        location.setLongitude(-56.16);
        // Doubles are joined with a comma and no space, so -34.9 and -56.16 give "-34.9,-56.16".
        assertEquals("-34.9,-56.16", Utils.convertLocationToString(location));
        assertEquals(new LatLng(-34.9, -56.16), Utils.convertStringToLatLng("-34.9,-56.16"));
    }
}
