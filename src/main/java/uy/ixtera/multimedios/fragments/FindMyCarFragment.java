/*
 * Shows a Google map with two tabs chosen from a bottom navigation bar. One tab shows private
 * parkings fetched over HTTP as markers; the other helps the user get back to a saved car
 * position. The map arrives asynchronously, so several entry points repeat the same marker and
 * camera steps, each guarded by a null check on mMap: onCreateView, onResume, the location
 * receiver and onMapReady. Parkings are fetched with Volley, parsed with Gson and kept in a list
 * whose order matches the marker list, so tapping a marker opens a details dialog for the matching
 * parking. On the car tab, a long press stores the car position through SessionStore, and the
 * button bar can draw or clear a route, open an external map, or center on the user. Boolean
 * fields shared by the callbacks track the active tab, a running fetch and whether the camera has
 * already been centered on the user.
 */
package uy.ixtera.multimedios.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.FindMyCarHelpActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.AdapterParkingPrices;
import uy.ixtera.multimedios.model.PrivateParking;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Route;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.utils.ViewAnimationUtils;

/**
 * Acts as the click listener for the five image buttons, which onClick tells apart by view id, and
 * as the callback that receives the map from the SupportMapFragment.
 */
public class FindMyCarFragment extends Fragment implements View.OnClickListener, OnMapReadyCallback {


    /**
     * Log tag used when inflating the layout fails.
     */
    public static final String TAG = "FindMyCarFragment";
    private View v;
    /**
     * Route currently drawn, if any. It is kept so cleanRoute can erase it on tab switches, long
     * presses, resumes and the markers button.
     */
    private Route rt;
    private MapView mMapView;
    private GoogleMap mMap;
    private CShowProgress cShowProgress;
    /**
     * myPosition is set from the location broadcast or from Consts.find_my_car_location.
     * carPosition comes from SessionStore or a long press, and decides whether the route buttons
     * are shown.
     */
    private LatLng myPosition, carPosition = null;
    /**
     * Both markers belong to the current map; onMapReady resets them to null when a new map
     * arrives.
     */
    private Marker myPositionMarker = null, carPositionMarker = null;
    /**
     * Parking markers in the same order as privateParkingList, so index i in one list matches
     * index i in the other; searchMyPrivateMarker depends on that.
     */
    private List<Marker> privateParkingsMarkers = null;
    private List<PrivateParking> privateParkingList = null;
    /**
     * Parking whose marker was tapped last. All the details dialog helpers read from it, so it
     * must be set before showDetailsPrivateParking runs.
     */
    private PrivateParking privateParkingSelected = null;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    /**
     * Filter and receiver for the location broadcast. They are created in onCreateView, registered
     * in onResume, and unregistered in onPause and onDestroyView.
     */
    private IntentFilter mFilterMyCarLocation;
    private BroadcastReceiver mReceiverMyCarLocation;

    private ImageView helpImageView, guiaImageView, myPositionImageView, rutaImageView, marcadoresImageView;
    /**
     * Bar holding the find-my-car buttons; it is visible only on the find-my-car tab.
     */
    private RelativeLayout relativeBotton;
    private ProgressBar progress;

    /**
     * isOpenSchedule and foldUnfold are per-dialog state that showDetailsPrivateParking resets.
     * isOnFindMyCar marks the active tab. firstTimeSendToMyLocation turns true once the camera has
     * centered on the user. isSearching is true while a parkings request is in flight.
     */
    private Boolean isOpenSchedule = false, isOnFindMyCar = false, foldUnfold = false,
            firstTimeSendToMyLocation = false, isSearching = false, firstTimeGPSDialog = false;


    /**
     * The framework needs a public no-argument constructor to recreate a fragment; instances are
     * otherwise made through newInstance.
     */
    public FindMyCarFragment() {

    }

    public static FindMyCarFragment newInstance() {

        return new FindMyCarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //Consulta y muestra los parkings privados...
    private void getPrivateParkins() {

        // Set before the request and cleared in both callbacks, so the tab listener and onMapReady
        // do not start a second fetch while this one runs.
        isSearching = true;

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());
        // A new queue is built on each call and stopped in each callback once its one request
        // finishes, so no queue outlives its request.
        final RequestQueue requestQueue = Volley.newRequestQueue(getActivity(), urlStack);
        String url = "https://parking.example/operaciones/getParkingsPrivados";

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        requestQueue.stop();

                        try {
                            isSearching = false;
                            // A screen left meanwhile has no resources or activity to show this on.
                            if (!isAdded()) {
                                return;
                            }
                            // The body carries a status code: 0 means "response" holds an array of
                            // parkings, 1 means "errors" holds a message to show, and 2 gets a
                            // generic error text. Any other code changes nothing. A body that
                            // fails to parse ends in the empty catch with isSearching already
                            // false, so a later tab tap can fetch again.
                            Integer status = response.getInt("status");

                            if (status == 0) {

                                JSONArray data = response.getJSONArray("response");
                                // The list is replaced rather than appended to, so a repeat fetch
                                // never doubles entries. Gson fills each PrivateParking from one
                                // JSON object at a time.
                                privateParkingList = new ArrayList<PrivateParking>();
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject pp = data.getJSONObject(i);
                                    PrivateParking privateParking = new Gson().fromJson(pp.toString(), PrivateParking.class);
                                    privateParkingList.add(privateParking);
                                }
                                // With no map yet, the list is kept but no markers are made. Once
                                // the map is ready, onMapReady starts another fetch while the
                                // parkings tab is active, and that fetch draws them.
                                if (privateParkingList.size() > 0 && mMap != null) {

                                    showParkingMarkers();
                                }
                            } else if (status == 1) {
                                Utils.showError(response.getString("errors"), getActivity());
                            } else if (status == 2) {
                                Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
                            }
                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Cleared before the isAdded check so the flag never stays stuck after the
                        // screen is left.
                        requestQueue.stop();
                        isSearching = false;
                        if (!isAdded()) {
                            return;
                        }
                        Utils.showError(getString(R.string.m_service_error_unknown),
                                getActivity());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");

                return headers;
            }
        };
        // Each attempt waits up to 60000 ms before timing out; after that, Volley's default retry
        // count and backoff multiplier apply.
        int socketTimeout = 60000;//60 segundos
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);

        requestQueue.add(jsObjRequest);
    }

    //Crea el marcador de los parkings privados en el mapa y los mantiene en un Array para luego borrarlos...
    private void showParkingMarkers() {

        // On a repeat fetch the earlier markers are taken off the map first, so each parking
        // appears once.
        if (privateParkingsMarkers != null) {
            cleanParkingsOnMap();
        }

        privateParkingsMarkers = new ArrayList<Marker>();

        for (int i = 0; i < privateParkingList.size(); i++) {

            try {

                // Coordinates arrive as text and are parsed here. An entry that fails to parse or
                // lacks a field gets no marker and is dropped from the list, so that marker i stays
                // parking i.
                LatLng position = new LatLng(
                        Double.valueOf(privateParkingList.get(i).getLatitude()),
                        Double.valueOf(privateParkingList.get(i).getLongitude()));

                MarkerOptions marker = new MarkerOptions()
                        .title(privateParkingList.get(i).getNombre())
                        .position(position);

                // Estado picks the icon regardless of case: "abierto" gets the open pin, "cerrado"
                // the closed pin, and any other value the plain pin.
                if (privateParkingList.get(i).getEstado().equalsIgnoreCase("ABIERTO")) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_private_parking_open));
                } else if (privateParkingList.get(i).getEstado().equalsIgnoreCase("CERRADO")) {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_private_parking_close));
                } else {
                    marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_private_parking));
                }

                Marker m = mMap.addMarker(marker);
                privateParkingsMarkers.add(m);

            } catch (Exception e) {
                // Removing entry i and stepping i back means the loop's i++ lands on the entry
                // that slid into slot i. For example, with three entries and entry 1 unparsable,
                // entry 1 is dropped, i goes to 0 and then 1, and the former entry 2 is examined
                // at index 1.
                privateParkingList.remove(i--);
            }
        }
    }

    //Metodo para agregar usando un scroll (onda fluida) el marcador a la posicion nueva...
    private void changePosition(final LatLng target, final Marker marker){

        Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();

        Projection proj = mMap.getProjection();

        Point startPoint = proj.toScreenLocation(target);
        startPoint.y = 0;
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / 400);
                double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {

                    handler.postDelayed(this, 10);

                }
            }
        });
    }

    //Limpia los marcadores de los parkings privados...
    private void cleanParkingsOnMap() {

        // Takes the markers off the map but keeps the list object; showParkingMarkers replaces the
        // list right after calling this.
        for (int i = 0; i < privateParkingsMarkers.size(); i++) {
            privateParkingsMarkers.get(i).remove();
        }
    }

    /**
     * Each call inflates a new layout, wires the buttons, requests the map, builds the location
     * receiver and opens on the parkings tab. A view kept from an earlier call is first detached
     * from its old parent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (v != null) {
            ViewGroup parent = (ViewGroup) v.getParent();
            if (parent != null) {
                parent.removeView(v);
            }
        }
        try {
            // Inflate the layout for this fragment:
            v = inflater.inflate(R.layout.m_fragment_find_my_car, container, false);
            relativeBotton = v.findViewById(R.id.relativeBotton);
            helpImageView = v.findViewById(R.id.helpImageView);
            guiaImageView = v.findViewById(R.id.guiaImageView);
            myPositionImageView = v.findViewById(R.id.myPositionImageView);
            rutaImageView = v.findViewById(R.id.rutaImageView);
            marcadoresImageView = v.findViewById(R.id.marcadoresImageView);

            helpImageView.setOnClickListener(this);
            guiaImageView.setOnClickListener(this);
            myPositionImageView.setOnClickListener(this);
            rutaImageView.setOnClickListener(this);
            marcadoresImageView.setOnClickListener(this);

            SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            // The map arrives later in onMapReady, so mMap may still be null for the rest of this
            // method; the map-dependent steps below check for it.
            mapFragment.getMapAsync(this);

        } catch (InflateException e) {
            Log.e(TAG, e.getMessage());
        }

        //Inicializo el BroadcastReceiver..
        mFilterMyCarLocation = new IntentFilter("tpc.mobile.t2parking.buscapark.LOCATION_FINDED");
        mReceiverMyCarLocation = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The broadcast carries the position as a string extra converted by Utils.
                // myPosition takes the result even when it is null, and only a non-null value with
                // a ready map creates the user marker once and moves it afterwards.
                String location = intent.getStringExtra("location");

                myPosition = Utils.convertStringToLatLng(location);
                //Validar si mapa ya inicializo!
                if (mMap != null && myPosition != null) {
                    if (myPositionMarker == null) {
                        myPositionMarker = mMap.addMarker(new MarkerOptions().position(myPosition)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin_ok)));
                    } else {
                        myPositionMarker.setPosition(myPosition);
                    }

                    //Si aun no me fui a mi ubicacion, me voy ahora...
                    if (!firstTimeSendToMyLocation) {

                        gotoMyLocation(false);
                    }
                }
            }
        };

        //Recuperamos la pos del coche...
        carPosition = SessionStore.getCarLocationLatLng(getContext());
        //Oculto los botones si no hay ubicacion del coche...
        if (carPosition == null) {
            // Without a saved car, the guide, route and markers buttons are hidden.
            // setMarkersPosition and a long press show them again once a position exists.
            guiaImageView.setVisibility(View.GONE);
            rutaImageView.setVisibility(View.GONE);
            marcadoresImageView.setVisibility(View.GONE);
        }

        BottomNavigationView navigation = v.findViewById(R.id.bottom_navigation);
        //Click listener...
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Returning true keeps the tapped item shown as selected. isOnFindMyCar is the
                // flag later read by setMarkersPosition and by the map's long-press and marker-tap
                // listeners.
                int itemId = item.getItemId();
                if (itemId == R.id.action_parking_private) {
                    isOnFindMyCar = false;
                    //Muestra los parkings privados y oculta el buscar mi coche...
                    showPrivateParkings();

                    // Every switch to the parkings tab fetches the list again, unless a fetch is
                    // already running and will draw its markers when it returns.
                    if (!isSearching) {
                        getPrivateParkins();
                    }
                } else if (itemId == R.id.action_find_my_car) {
                    showFindMyCar();
                    isOnFindMyCar = true;
                }
                return true;
            }
        });

        // The screen opens on the private parkings tab, so isOnFindMyCar is false again here even
        // when the view is created anew after the find-my-car tab was left on.
        isOnFindMyCar = false;
        showPrivateParkings();

        //Si aun no me fui a mi ubicacion lo intento (puede que todavia no haya ubicacion)
        if (!firstTimeSendToMyLocation) {
            gotoMyLocation(false);
        }

        return v;
    }

    private void showPrivateParkings() {

        // INVISIBLE hides the button bar but keeps its space. The car marker is hidden and any
        // route is cleared, while the user marker stays.
        relativeBotton.setVisibility(View.INVISIBLE);//Oculto los botones
        //Si se tiene cargado los parkings privados vuelven a aparecer...
        if (privateParkingsMarkers != null && privateParkingsMarkers.size() > 0 && mMap != null) {
            showHiddenParkingMarkers();
        }

        //Oculto el marcador de mi coche...
        if (carPositionMarker != null) {
            carPositionMarker.setVisible(false);
        }

        cleanRoute();
    }

    /**
     * Makes every parking marker visible again without recreating it, so switching tabs needs no
     * refetch.
     */
    private void showHiddenParkingMarkers() {

        for (int i = 0; i < privateParkingsMarkers.size(); i++) {

            privateParkingsMarkers.get(i).setVisible(true);
        }
    }

    /**
     * Hides the parking markers and shows the car marker, creating it on first use when both a car
     * position and the map exist. The camera is not moved here.
     */
    private void showFindMyCar() {

        relativeBotton.setVisibility(View.VISIBLE);//Muestro los botones
        //Si se tienen cargados los parkings privados los oculto porq solo muestro mi coche...
        if (privateParkingsMarkers != null && privateParkingsMarkers.size() > 0 && mMap != null) {
            hideParkingsMarkers();
        }

        //Si tiene marcador lo muestro, de lo contrario si tiene una posicion del coche lo creo...
        if (carPositionMarker != null) {
            carPositionMarker.setVisible(true);
        } else {
            if (carPosition != null && mMap != null) {
                carPositionMarker = mMap.addMarker(new MarkerOptions().position(carPosition)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.auto_pin_ok)));
            }
        }
    }

    /**
     * Hides the parking markers but keeps them on the map, ready for showHiddenParkingMarkers.
     */
    private void hideParkingsMarkers() {

        for (int i = 0; i < privateParkingsMarkers.size(); i++) {

            privateParkingsMarkers.get(i).setVisible(false);
        }
    }

    //Desregistrar BroadcastReceiver...
    private void unRegisterReceiverIfNeeded() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiverMyCarLocation);
    }

    @Override
    public void onPause() {
        super.onPause();

        unRegisterReceiverIfNeeded();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means broadcast positions reach the map
        // only while the screen is in front. setMarkersPosition then reloads the car position,
        // which may have been changed elsewhere while paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiverMyCarLocation,
                mFilterMyCarLocation);

        setMarkersPosition();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        unRegisterReceiverIfNeeded();
    }


    //"Saluda" muestra un cartel con un mensaje y un boton para activar el GPS...
    public void gpsDialog() {

        // Offers to open the location settings: the positive button calls turnGPSOn, the negative
        // one only closes the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle("T2Parking necesita activar GPS.");

        dialog.setPositiveButton("Activar ahora", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Lanzo el activar gps
                turnGPSOn();
            }
        });

        dialog.setNegativeButton("Activar luego", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        dialog.show();

    }

    //Abre la configuracion de ubicacion
    public void turnGPSOn() {
        // Opens the system location-source settings screen. No result is read back; the GPS state
        // is checked again on the next tap of the position button.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    //Ubiquemos los marcadores posicion & auto, segun sea posible y si estoy en buscar mi auto o no...
    public void setMarkersPosition() {

        //Recuperamos la pos del coche...
        carPosition = SessionStore.getCarLocationLatLng(getContext());
        // A place stored meanwhile (e.g. by a purchase) brings back the buttons hidden without one.
        if (carPosition != null) {
            guiaImageView.setVisibility(View.VISIBLE);
            rutaImageView.setVisibility(View.VISIBLE);
            marcadoresImageView.setVisibility(View.VISIBLE);
        }

        // On the find-my-car tab, Consts.find_my_car_location, when set, replaces the user
        // position. The camera then centers on the car at zoom 16, or on the user when no car is
        // saved. On the parkings tab, the parking markers reappear and the camera centers on the
        // user. In every case any drawn route is cleared at the end.
        if (mMap != null) {
            //Estoy en la pestana find my car?
            if (isOnFindMyCar) {

                if (Consts.find_my_car_location != null) {

                    if (myPositionMarker == null) {
                        myPositionMarker = mMap.addMarker(new MarkerOptions().position(Consts.find_my_car_location)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.user_pin_ok)));
                    } else {
                        myPositionMarker.setPosition(Consts.find_my_car_location);
                    }

                    myPosition = Consts.find_my_car_location;
                }

                //Estoy en auto guardado?...
                if (carPosition != null) {

                    //Si no hay marker crealo, sino actualiza su posicion y centramos el mapa en el marcador...
                    if (carPositionMarker == null) {

                        carPositionMarker = mMap.addMarker(new MarkerOptions().position(carPosition)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.auto_pin_ok)));
                    } else {

                        carPositionMarker.setPosition(carPosition);
                    }

                    // Two camera moves: the first recenters on the point, the second sets zoom
                    // level 16 around that new center.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(carPosition));
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                }

                //Si no tenes posicion de auto se hace zoom a tu ubicacion...
                if (carPosition == null) {

                    if (myPosition != null) {

                        mMap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                    }
                }

            } else {//No estoy en find my car...
                //Si tengo parkings privados cargados los muestra...
                if (privateParkingsMarkers != null && privateParkingsMarkers.size() > 0 && mMap != null) {
                    showHiddenParkingMarkers();
                }

                if (myPosition != null) {

                    mMap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(16));
                }
            }
        }

        cleanRoute();
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The map is kept for all later steps, and the toolbar the map shows when a marker is
        // tapped is turned off.
        mMap = googleMap;
        // Markers of an earlier map (a view destroyed and created again) are gone with it.
        myPositionMarker = null;
        carPositionMarker = null;
        mMap.getUiSettings().setMapToolbarEnabled(false);//Desactiva que aparezca la flecha...

        //Set de marcadores...
        setMarkersPosition();

        //Seteamos las coordenadas del coche con un long click en el mapa...
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {

                // Long presses count only on the find-my-car tab. The pressed point becomes the
                // car position and is saved through SessionStore, so setMarkersPosition reads it
                // back later. The route buttons are revealed, the camera recenters at zoom 16, and
                // any route to the old spot is cleared.
                if (isOnFindMyCar) {
                    if (carPositionMarker == null) {
                        carPositionMarker = mMap.addMarker(new MarkerOptions().position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.auto_pin_ok)));
                    } else {
                        carPositionMarker.setPosition(latLng);
                    }

                    carPosition = latLng;

                    SessionStore.setCarLocationLatLng(getContext(), latLng);
                    guiaImageView.setVisibility(View.VISIBLE);
                    rutaImageView.setVisibility(View.VISIBLE);
                    marcadoresImageView.setVisibility(View.VISIBLE);
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    mMap.moveCamera(CameraUpdateFactory.zoomTo(16));

                    cleanRoute();
                }
            }
        });

        //Seteamos el click en marcadores en caso de que sea de parking privados...
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                // Only off the find-my-car tab can a tap open a parking's details.
                if (!isOnFindMyCar) {
                    searchMyPrivateMarker(marker);
                }

                return false;// con true no se ejecutan los metodos por defecto: centrar marcador e informacion.
            }
        });

        //Si es la primera vez que me voy a mi ubicacion...
        if (!firstTimeSendToMyLocation) {

            gotoMyLocation(false);
        }

        //Si no estoy en buscar mi auto y no estoy iniciando el proceso de buscar entonces quiere decir que es la primera vez
        // que busco los parkings privados
        if (!isOnFindMyCar && !isSearching) {
            // A response that came back before the map existed drew no markers. So when the map is
            // ready on the parkings tab and no fetch is running, a new one starts and can draw
            // them.
            getPrivateParkins();
        }
    }


    /**
     * Compares the tapped marker's id with each parking marker and takes the parking at the
     * matching index in privateParkingList. The user and car markers match none of them, so
     * tapping those opens nothing.
     */
    private void searchMyPrivateMarker(Marker marker) {

        //Busco mi marcador y cuando lo encuentro guardo su posicion
        if (privateParkingsMarkers != null) {

            for (int i = 0; i < privateParkingsMarkers.size(); i++) {

                if (marker.getId().equalsIgnoreCase(privateParkingsMarkers.get(i).getId())) {

                    privateParkingSelected = privateParkingList.get(i);

                    showDetailsPrivateParking();
                }
            }
        }
    }

    /**
     * Opens a non-cancelable dialog for privateParkingSelected; it closes only through its accept
     * button.
     */
    private void showDetailsPrivateParking() {
        //Text change ------------------------------------
        isOpenSchedule = false;
        foldUnfold = false;

        //Layout Inflated dialog message
        final View viewAll = getActivity().getLayoutInflater().inflate(R.layout.m_dialog_private_parking_details, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setView(viewAll);

        // The dialog's views are looked up only after show(), once its content has been set up.
        final AlertDialog ad = builder.show();

        RelativeLayout weekdays = ad.findViewById(R.id.weekdays);

        final TextView textview_schedule = ad.findViewById(R.id.textview_schedule);
        textview_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the schedule text folds or unfolds the per-day rows and flips the arrow.
                // The text itself changes only when setScheduleData set foldUnfold, that is, when
                // the days do not share one set of hours.
                if (isOpenSchedule) {
                    ViewAnimationUtils.collapse(weekdays);
                    isOpenSchedule = false;
                    textview_schedule.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_drop_down);
                    if (foldUnfold) {
                        textview_schedule.setText(getActivity().getString(R.string.m_unfold_schedule));
                    }
                } else {
                    ViewAnimationUtils.expand(weekdays);
                    isOpenSchedule = true;
                    textview_schedule.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_drop_up);
                    if (foldUnfold) {
                        textview_schedule.setText(getActivity().getString(R.string.m_hide_schedule));
                    }
                }
            }
        });


        //Busco TextView IDs y asigno valores...
        TextView textView_address = ad.findViewById(R.id.textViewAddress);
        TextView textview_billingBlock = ad.findViewById(R.id.textview_billingBlock);
        ImageView smart_img = ad.findViewById(R.id.smart_img);
        TextView textViewName = ad.findViewById(R.id.textViewName);
        TextView textview_available_places = ad.findViewById(R.id.textViewAvailablePlaces);
        // The billing block is written only when present, so a null leaves the layout's own text.
        if (privateParkingSelected.getBillingBlock() != null) {
            textview_billingBlock.setText(String.valueOf(privateParkingSelected.getBillingBlock()));
        }
        textViewName.setText(privateParkingSelected.getNombre());
        textView_address.setText(privateParkingSelected.getDireccion());
        textview_available_places.setText(String.valueOf(privateParkingSelected.getLugaresDisponibles()));

        if (privateParkingSelected.getSmart()) {
            smart_img.setVisibility(View.VISIBLE);
        } else {
            smart_img.setVisibility(View.INVISIBLE);
        }

        setScheduleData(ad, textview_schedule);

        setupParkingPrices(ad);

        Button aceptar = ad.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

        // A picture is requested only for a non-null, non-empty URL; otherwise the dialog keeps
        // its no-picture image.
        if (privateParkingSelected.getUrlFoto() != null && !privateParkingSelected.getUrlFoto().equalsIgnoreCase("")) {

            loadParkingPict(ad);
        }
    }

    private void loadParkingPict(final AlertDialog ad) {

        // Spaces are percent-encoded so URLs containing them still form a valid request; for
        // example, "a b.jpg" becomes "a%20b.jpg".
        String url = privateParkingSelected.getUrlFoto().replace(" ", "%20");

        final ProgressBar vLoading = ad.findViewById(R.id.vLoading);
        IndeterminateHorizontalProgressDrawable vDrawable = new IndeterminateHorizontalProgressDrawable(getActivity());
        vDrawable.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(vDrawable, getResources().getColor(R.color.m_progressbar_indeterminate));
        vLoading.setIndeterminateDrawable(vDrawable);
        final ImageView image = ad.findViewById(R.id.imageviewPict);
        final ImageView expand = ad.findViewById(R.id.expand);

        // The expand button stays hidden until a bitmap arrives, since it opens that bitmap full
        // screen.
        expand.setVisibility(View.GONE);

        final RequestQueue requestQueue = Volley.newRequestQueue(getContext());

        // Width is capped at 1024 pixels and a height of 0 leaves height free, so Volley keeps the
        // aspect ratio; a 2048x1536 photo arrives as 1024x768.
        ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(final Bitmap response) {
                requestQueue.stop();

                vLoading.setVisibility(View.INVISIBLE);
                expand.setVisibility(View.VISIBLE);
                ImageView image = ad.findViewById(R.id.imageviewPict);
                ImageView vNoPict = ad.findViewById(R.id.imageviewNoPict);
                vNoPict.setVisibility(View.INVISIBLE);
                image.setImageBitmap(response);

                expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showParkingImageFullScreen(response);
                    }
                });
            }
        }, 1024, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the loader hides; the no-picture image and the hidden expand
                // button stay as they were.
                requestQueue.stop();

                vLoading.setVisibility(View.INVISIBLE);
            }
        });

        requestQueue.add(imageRequest);
    }

    private void showParkingImageFullScreen(Bitmap bitmap) {

        View viewFull = getActivity().getLayoutInflater().inflate(R.layout.m_dialog_full_parking_image, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true);
        builder.setView(viewFull);

        final AlertDialog ad = builder.show();

        ImageView image = ad.findViewById(R.id.image_parking);
        ImageView close = ad.findViewById(R.id.close);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

        // A wider-than-tall bitmap goes through Utils.RotateBitmap with 90 before display, while
        // square or tall ones are shown unchanged. For example, 1024x768 takes the first branch
        // and 768x1024 the second.
        if (bitmap.getHeight() < bitmap.getWidth()) {
            image.setImageBitmap(Utils.RotateBitmap(bitmap, 90));
        } else {
            image.setImageBitmap(bitmap);
        }
    }

    private Animation selectanimation(Context cont) {
        return new AnimationUtils().loadAnimation(cont, R.anim.slide_up_dialog);
    }

    private void setupParkingPrices(AlertDialog ad) {

        AdapterParkingPrices adapterParkingPrices = new AdapterParkingPrices(getActivity(),
                privateParkingSelected.getPrecios());

        // The prices of the selected parking fill a list without dividers, and
        // Utils.setListViewHeightBasedOnChildren runs after the adapter is attached.
        ListView listviewPrecios = ad.findViewById(R.id.listviewPrecios);
        listviewPrecios.setDividerHeight(0);
        listviewPrecios.setAdapter(adapterParkingPrices);

        Utils.setListViewHeightBasedOnChildren(listviewPrecios);
    }

    private void setScheduleData(AlertDialog ad, TextView textview_schedule) {

        LinearLayout relatived, relativel, relativem, relativemi, relativej, relativev, relatives;
        Button d, l, m, mi, j, v, s;
        TextView vNotAvailabled, vNotAvailablel, vNotAvailablem, vNotAvailablemi, vNotAvailablej, vNotAvailablev, vNotAvailables;
        TextView vInitd, vFind, vInitl, vFinl, vInitm, vFinm, vInitmi, vFinmi, vInitj, vFinj, vInitv, vFinv, vInits, vFins;

        relatived = ad.findViewById(R.id.relatived);
        relativel = ad.findViewById(R.id.relativel);
        relativem = ad.findViewById(R.id.relativem);
        relativemi = ad.findViewById(R.id.relativemi);
        relativej = ad.findViewById(R.id.relativej);
        relativev = ad.findViewById(R.id.relativev);
        relatives = ad.findViewById(R.id.relatives);

        d = ad.findViewById(R.id.d);
        l = ad.findViewById(R.id.l);
        m = ad.findViewById(R.id.m);
        mi = ad.findViewById(R.id.mi);
        j = ad.findViewById(R.id.j);
        v = ad.findViewById(R.id.v);
        s = ad.findViewById(R.id.s);

        vNotAvailabled = ad.findViewById(R.id.vNotAvailabled);
        vNotAvailablel = ad.findViewById(R.id.vNotAvailablel);
        vNotAvailablem = ad.findViewById(R.id.vNotAvailablem);
        vNotAvailablemi = ad.findViewById(R.id.vNotAvailablemi);
        vNotAvailablej = ad.findViewById(R.id.vNotAvailablej);
        vNotAvailablev = ad.findViewById(R.id.vNotAvailablev);
        vNotAvailables = ad.findViewById(R.id.vNotAvailables);

        vInitd = ad.findViewById(R.id.vInitd);
        vFind = ad.findViewById(R.id.vFind);
        vInitl = ad.findViewById(R.id.vInitl);
        vFinl = ad.findViewById(R.id.vFinl);
        vInitm = ad.findViewById(R.id.vInitm);
        vFinm = ad.findViewById(R.id.vFinm);
        vInitmi = ad.findViewById(R.id.vInitmi);
        vFinmi = ad.findViewById(R.id.vFinmi);
        vInitj = ad.findViewById(R.id.vInitj);
        vFinj = ad.findViewById(R.id.vFinj);
        vInitv = ad.findViewById(R.id.vInitv);
        vFinv = ad.findViewById(R.id.vFinv);
        vInits = ad.findViewById(R.id.vInits);
        vFins = ad.findViewById(R.id.vFins);

        // Each enabled-day entry is matched against the Spanish day names, ignoring case. The
        // matching day's button turns green, its row gets the active background, and its start and
        // end times replace the not-available label. Days without an entry keep the layout's
        // defaults, and an entry matching no name is skipped here but still counted below.
        for (int i = 0; i < privateParkingSelected.getDiasHabilitado().size(); i++) {

            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("Domingo")) {
                changeBackground(d, true);
                setWeekState(true, relatived);

                vInitd.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFind.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInitd.setVisibility(View.VISIBLE);
                vFind.setVisibility(View.VISIBLE);
                vNotAvailabled.setVisibility(View.INVISIBLE);

            }
            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("Lunes")) {

                changeBackground(l, true);
                setWeekState(true, relativel);

                vInitl.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFinl.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInitl.setVisibility(View.VISIBLE);
                vFinl.setVisibility(View.VISIBLE);
                vNotAvailablel.setVisibility(View.INVISIBLE);
            }
            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("Martes")) {

                changeBackground(m, true);
                setWeekState(true, relativem);

                vInitm.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFinm.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInitm.setVisibility(View.VISIBLE);
                vFinm.setVisibility(View.VISIBLE);
                vNotAvailablem.setVisibility(View.INVISIBLE);
            }
            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("Mi\u00e9rcoles")) {

                changeBackground(mi, true);
                setWeekState(true, relativemi);

                vInitmi.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFinmi.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInitmi.setVisibility(View.VISIBLE);
                vFinmi.setVisibility(View.VISIBLE);
                vNotAvailablemi.setVisibility(View.INVISIBLE);
            }
            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("Jueves")) {

                changeBackground(j, true);
                setWeekState(true, relativej);

                vInitj.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFinj.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInitj.setVisibility(View.VISIBLE);
                vFinj.setVisibility(View.VISIBLE);
                vNotAvailablej.setVisibility(View.INVISIBLE);
            }
            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("Viernes")) {

                changeBackground(v, true);
                setWeekState(true, relativev);

                vInitv.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFinv.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInitv.setVisibility(View.VISIBLE);
                vFinv.setVisibility(View.VISIBLE);
                vNotAvailablev.setVisibility(View.INVISIBLE);
            }
            if (privateParkingSelected.getDiasHabilitado().get(i).getNombre().equalsIgnoreCase("S\u00e1bado")) {

                changeBackground(s, true);
                setWeekState(true, relatives);

                vInits.setText(privateParkingSelected.getDiasHabilitado().get(i).getInicio());
                vFins.setText(privateParkingSelected.getDiasHabilitado().get(i).getFin());
                vInits.setVisibility(View.VISIBLE);
                vFins.setVisibility(View.VISIBLE);
                vNotAvailables.setVisibility(View.INVISIBLE);
            }
        }
        String firstIni = null, firstFin = null;
        //Si tiene los siete dias iguales...
        Integer count = privateParkingSelected.getDiasHabilitado().size();
        Boolean diffHours = false;

        // The summary counts entries, not distinct days. Seven entries with equal start and end
        // give the every-day text, for example one line for 08:00 to 20:00. Seven entries where
        // one differs, or any other nonzero count, set foldUnfold and show the unfold prompt. Zero
        // entries show not available.
        if (count == 7) {
            firstIni = privateParkingSelected.getDiasHabilitado().get(0).getInicio();
            firstFin = privateParkingSelected.getDiasHabilitado().get(0).getFin();

            for (int i = 1; i < privateParkingSelected.getDiasHabilitado().size(); i++) {
                String ini = privateParkingSelected.getDiasHabilitado().get(i).getInicio();
                String fin = privateParkingSelected.getDiasHabilitado().get(i).getFin();

                // Times are compared as text, ignoring case, so "8:00" and "08:00" count as
                // different hours.
                if (!firstIni.equalsIgnoreCase(ini) || !firstFin.equalsIgnoreCase(fin)) {
                    diffHours = true;
                }
            }
        } else {
            diffHours = true;
        }

        if (!diffHours) {
            textview_schedule.setText(getActivity().getString(R.string.m_every_day, firstIni, firstFin));//Aca asigna el horario general...
        } else if (diffHours && count == 0) {
            textview_schedule.setText(getActivity().getString(R.string.m_not_available));
        } else {
            foldUnfold = true;
            textview_schedule.setText(getActivity().getString(R.string.m_unfold_schedule));
        }
    }

    /**
     * Active days get the green button with white text; inactive ones get the white button with
     * black text.
     */
    private void changeBackground(Button day, boolean isActive) {

        if (!isActive) {

            day.setBackgroundResource(R.drawable.rounded_button_white);
            day.setTextColor(Color.parseColor("#000000"));

        } else {
            day.setBackgroundResource(R.drawable.rounded_button_green);
            day.setTextColor(Color.parseColor("#ffffff"));
        }
    }

    /**
     * The row background follows the same active flag, using the two color resources.
     */
    private void setWeekState(boolean isActive, LinearLayout day) {

        if (isActive) {

            day.setBackgroundResource(R.color.m_colorLinearLayout);

        } else {

            day.setBackgroundResource(R.color.line_time);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.helpImageView) {
            startActivity(new Intent(getContext(), FindMyCarHelpActivity.class));
        } else if (id == R.id.guiaImageView) {
            openRouteOnExternalApp();
        } else if (id == R.id.myPositionImageView) {

            // GPS is checked on every tap; with the GPS provider off, the settings dialog opens
            // instead of the camera moving.
            final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                gpsDialog();
            } else {
                // Passing true makes gotoMyLocation show a toast when no position is known yet.
                gotoMyLocation(true);
            }

        } else if (id == R.id.rutaImageView) {
            drawRouteToMyCar();
        } else if (id == R.id.marcadoresImageView) {
            cleanRoute();
        }
    }

    /**
     * Does nothing when no route has been drawn; otherwise asks the kept Route to remove its
     * drawing.
     */
    private void cleanRoute() {

        if (rt != null) {
            rt.clearRoute();
        }
    }

    private void drawRouteToMyCar() {
        // A route needs both ends. Without a user position nothing happens and no message shows;
        // without a car position a toast says so.
        if (myPosition != null) {
            if (carPosition != null) {
                // The old route is cleared before rt is replaced, because after the assignment
                // nothing here refers to it any more and it could not be erased.
                if (rt != null) {
                    rt.clearRoute();
                }

                rt = new Route();
                rt.drawRoute(mMap, getActivity(), myPosition, carPosition, false, "es");

            } else {
                Toast.makeText(getContext(), getString(R.string.m_no_car_location), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void openRouteOnExternalApp() {
        if (carPosition != null) {
            // The geo URI searches for the car's coordinates, and an app that handles ACTION_VIEW
            // for it opens. For example, a car at 10.5, -20.25 gives "geo:0,0?q=10.5,-20.25".
            String uri = "geo:0,0?q=" + carPosition.latitude + "," + carPosition.longitude;
            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
        } else {
            Toast.makeText(getContext(), getString(R.string.m_no_car_location), Toast.LENGTH_SHORT).show();
        }
    }

    private void gotoMyLocation(boolean showMsg) {
        // firstTimeSendToMyLocation turns true only when the camera actually moved. Until then,
        // onCreateView, the location receiver and onMapReady keep calling this whenever the map or
        // a position arrives.
        if (mMap != null && myPosition != null) {

            mMap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
            mMap.moveCamera(CameraUpdateFactory.zoomTo(16));

            //Como se me fue a mi posicion entonces guardo esta info...
            firstTimeSendToMyLocation = true;

        } else if(showMsg){
            // The toast appears only when asked for, so the automatic attempts fail silently while
            // no map or position exists.
            Toast.makeText(getContext(), getString(R.string.m_no_my_location), Toast.LENGTH_SHORT).show();
        }
    }
}
