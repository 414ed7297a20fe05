package uy.ixtera.multimedios.services.LocationService;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import com.google.android.gms.maps.model.LatLng;

import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Follows the device's position while it runs: every fix is kept in Consts.find_my_car_location
 * and sent as the local broadcast Consts.IntentAction.LOCATION_FINDED with extra
 * Consts.Extras.location = "lat,lng". Fixes come from the fused location client and from the
 * platform's GPS and network providers, whichever answers; the providers' last known position is
 * sent at once.
 *
 * A purchase restarts it and then stores Consts.find_my_car_location as the car's place. When
 * no position was known yet at that moment (and the find-my-car setting is on), the first fix
 * after the start is stored instead, so the new parking is not lost.
 */
public class SocketLocationService1 extends Service {

    private static final long INTERVAL_MS = 10000;
    private static final long FASTEST_INTERVAL_MS = 5000;
    private static final float MIN_DISTANCE_M = 5f;

    private FusedLocationProviderClient fusedClient;
    private LocationManager locationManager;
    private boolean storeFirstFixAsCar;

    private final LocationCallback fusedCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                onNewLocation(locationResult.getLastLocation());
            }
        }
    };

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        storeFirstFixAsCar = SessionStore.getMyCarLocation(this) && Consts.find_my_car_location == null;
        startUpdates();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        super.onDestroy();
    }

    private void startUpdates() {
        stopUpdates();

        // Without Google Play services (or without permission) the fused client fails or never
        // answers; the platform providers below still work.
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
                throw new IllegalStateException("Google Play services unavailable");
            }
            fusedClient = LocationServices.getFusedLocationProviderClient(this);
            fusedClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        onNewLocation(location);
                    }
                }
            });
            LocationRequest request = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(INTERVAL_MS)
                    .setFastestInterval(FASTEST_INTERVAL_MS);
            fusedClient.requestLocationUpdates(request, fusedCallback, Looper.getMainLooper());
        } catch (RuntimeException e) {
            fusedClient = null;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        Location lastKnown = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (!locationManager.isProviderEnabled(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
                locationManager.requestLocationUpdates(provider, INTERVAL_MS, MIN_DISTANCE_M, platformListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No location permission, or the device lacks this provider.
            }
        }
        if (lastKnown != null) {
            onNewLocation(lastKnown);
        }
    }

    private void stopUpdates() {
        if (fusedClient != null) {
            try {
                fusedClient.removeLocationUpdates(fusedCallback);
            } catch (RuntimeException ignored) {
            }
            fusedClient = null;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(platformListener);
            locationManager = null;
        }
    }

    private void onNewLocation(Location location) {
        if (location == null) {
            return;
        }
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        Consts.find_my_car_location = latLng;

        if (storeFirstFixAsCar) {
            storeFirstFixAsCar = false;
            SessionStore.setCarLocationLatLng(this, latLng);
        }

        Intent intent = new Intent(Consts.IntentAction.LOCATION_FINDED);
        intent.putExtra(Consts.Extras.location, Utils.convertLocationToString(location));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
