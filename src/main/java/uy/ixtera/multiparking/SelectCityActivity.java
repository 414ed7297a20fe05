/*
 * City picker driven by the country stored in SessionStore. For UY and BR it checks the connection
 * and, when online, fetches billing-block data with Volley. Each zone of each returned parking
 * city becomes a City; these are saved through Utils.addCities and then listed by ejecutar. Other
 * countries list the stored cities at once. A tap saves the chosen city, zone, zone id and default
 * minutes, then opens T2ParkingActivity when the zone is enabled. Back clears and reseeds the
 * stored cities and returns to MainActivity.
 */
package uy.ixtera.multiparking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.T2ParkingActivity;
import uy.ixtera.multimedios.adapters.CitySpinnerAdapterInit;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.ParkingCity;
import uy.ixtera.multimedios.model.Zona;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

public class SelectCityActivity extends AppCompatActivity {

    /**
     * Cities currently shown. The click handler looks them up by list position, so this must stay
     * the same list the adapter holds.
     */
    private List<City> listaCiudades;
    /**
     * Collects one City per zone from the server response before the list is passed to
     * Utils.addCities.
     */
    private List<City> listaCiudadesBillingBlocks;
    private List<ParkingCity> parkings;
    private CShowProgress cShowProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);

        Toolbar appBar = (Toolbar) findViewById(R.id.vAppBar);
        appBar.setLogo(R.drawable.logo_actionbar_multiparking);
        appBar.setTitle(null);
        appBar.setSubtitle(null);

        parkings = new ArrayList<>();
        listaCiudadesBillingBlocks = new ArrayList<>();
        // Read once here and captured by the response handlers and ejecutar, so a later change to
        // the stored country does not affect this screen.
        final String country = SessionStore.getCountry(getApplicationContext());
        if (country.equals("UY")) {

            ConnectivityManager cm =
                    (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            // getActiveNetworkInfo returns null when there is no active network, hence the null
            // check.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            // When offline, the error is shown and the overridden onBackPressed reseeds the cities
            // and returns to MainActivity.
            if (!isConnected) {
                Utils.showError(getString(R.string.m_service_error_no_connection), SelectCityActivity.this);
                onBackPressed();
            }else {

                new UrlStack().setContext(getApplicationContext());
                // A new request queue is made each time this screen is created. Passing null as
                // the stack lets Volley pick its default HTTP stack.
                RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext(), null);

                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://billing.example/parking/operaciones/getFullBillingBlockDay", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status;
                            status = response.getInt("status");
                            // Only status 0 fills the list. Status 1, any other status or a JSON
                            // error leaves the list without an adapter; a network error says so.
                            switch (status) {
                                case 0:
                                    JSONArray jsonArray = response.getJSONArray("response");
                                    JSONObject jsonObj = null;
                                    // Gson parses each array element into a ParkingCity, and each
                                    // of its zones yields one City. A parking city with three
                                    // zones adds three entries.
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        jsonObj = jsonArray.getJSONObject(j);
                                        Gson gson = new Gson();
                                        ParkingCity parkingCity = gson.fromJson(jsonObj.toString(), ParkingCity.class);
                                        List<Zona> zonas = parkingCity.getZonas();
                                        for (Zona zona : zonas) {
                                            String depa = parkingCity.getDepartamento().toLowerCase();
                                            // Capitalises only the first letter of the department
                                            // name: "MONTEVIDEO" becomes "Montevideo".
                                            depa = depa.substring(0, 1).toUpperCase() + depa.substring(1);
                                            City city;
                                            // New cities are created unselected. They carry the
                                            // zone id, name, enabled flag and billing blocks, and
                                            // take the country code straight from the response.
                                            city = new City(parkingCity.getCodeCountry(), depa, false, zona.getIdZona(), zona.getNombreZona(), zona.isHabilitado(),
                                                    zona.getBillingblockList());
                                            // Start and end hours come from the zone strings
                                            // through Utils.convertStringToDateHHmm.
                                            city.setHoraInicio(Utils.convertStringToDateHHmm(zona.getHoraInicio()));
                                            city.setHoraFin(Utils.convertStringToDateHHmm(zona.getHoraFin()));
                                            listaCiudadesBillingBlocks.add(city);
                                        }
                                    }

                                    // Cities are saved before ejecutar reads them back with
                                    // Utils.getCities, so this order matters. The list appears
                                    // only after a successful response.
                                    Utils.addCities(listaCiudadesBillingBlocks, SelectCityActivity.this);
                                    ejecutar(country);

                                    break;
                                case 1:
                                    break;
                            }


                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shows the error only while the activity is not finishing.
                        if (!isFinishing()) {
                            Utils.showError(getString(R.string.m_service_error_unknown), SelectCityActivity.this);
                        }
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Both headers declare JSON for the request and for the expected response.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Accept", "application/json");
                        params.put("Content-Type", "application/json");

                        return params;
                    }
                };
                // 60-second timeout per attempt, with Volley's default retry count and backoff
                // multiplier.
                int socketTimeout = 60000;// 60 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                request.setRetryPolicy(policy);
                // The request is queued asynchronously, so onCreate returns first and the list
                // stays empty until the response handler calls ejecutar.
                mRequestQueue.add(request);
            }
        }else  if (country.equals("BR")) {

            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnected();

            if (!isConnected) {
                Utils.showError(getString(R.string.m_service_error_no_connection), SelectCityActivity.this);
                onBackPressed();
            }else {

                new UrlStack().setContext(getApplicationContext());
                RequestQueue mRequestQueue = Volley.newRequestQueue(getApplicationContext(), null);

                // Same request as the UY branch; the only difference is how each City gets its
                // country.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://billing.example/parking/operaciones/getFullBillingBlockDay", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Integer status;
                            status = response.getInt("status");
                            switch (status) {
                                case 0:
                                    JSONArray jsonArray = response.getJSONArray("response");
                                    JSONObject jsonObj = null;
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        jsonObj = jsonArray.getJSONObject(j);
                                        Gson gson = new Gson();
                                        ParkingCity parkingCity = gson.fromJson(jsonObj.toString(), ParkingCity.class);
                                        List<Zona> zonas = parkingCity.getZonas();
                                        for (Zona zona : zonas) {
                                            String depa = parkingCity.getDepartamento().toLowerCase();
                                            depa = depa.substring(0, 1).toUpperCase() + depa.substring(1);
                                            City city;
                                            // Unlike the UY branch, the City is built with an
                                            // empty country and gets its code afterwards through
                                            // setCountry.
                                            city = new City("", depa, false, zona.getIdZona(), zona.getNombreZona(), zona.isHabilitado(),
                                                    zona.getBillingblockList());
                                            city.setHoraInicio(Utils.convertStringToDateHHmm(zona.getHoraInicio()));
                                            city.setHoraFin(Utils.convertStringToDateHHmm(zona.getHoraFin()));
                                            city.setCountry(parkingCity.getCodeCountry());
                                            listaCiudadesBillingBlocks.add(city);
                                        }
                                    }

                                    Utils.addCities(listaCiudadesBillingBlocks, SelectCityActivity.this);
                                    ejecutar(country);

                                    break;
                                case 1:
                                    break;
                            }


                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!isFinishing()) {
                            Utils.showError(getString(R.string.m_service_error_unknown), SelectCityActivity.this);
                        }
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("Accept", "application/json");
                        params.put("Content-Type", "application/json");

                        return params;
                    }
                };
                int socketTimeout = 60000;// 60 seconds
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                request.setRetryPolicy(policy);
                mRequestQueue.add(request);
            }
        }else {
            // Countries other than UY and BR skip the network and list the cities already stored.
            ejecutar(country);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        },2000);
    }

    /**
     * Every enabled city opens T2ParkingActivity and closes this screen, whatever the country. A
     * disabled zone only shows the disabled-zone message and keeps the screen open.
     */
    private void pasarA_Multimedios(String country, City s) {

        if (s.isHabilitado()) {
            if (country.equals("UY")) {
                Intent intent = new Intent(SelectCityActivity.this, T2ParkingActivity.class);
                startActivity(intent);
                finish();
            } else if (country.equals("AR")) {
                Intent intent = new Intent(SelectCityActivity.this, T2ParkingActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(SelectCityActivity.this, T2ParkingActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            {
                Utils.showDisabledZone(SelectCityActivity.this);
            }
        }
    }

    /**
     * Each call rebuilds the adapter from the stored cities of the given country and replaces the
     * click listener, which keeps listaCiudades and the adapter in step.
     */
    public void ejecutar(final String country) {
        listaCiudades = Utils.getCities(country);
        CitySpinnerAdapterInit citiesAdapter = new CitySpinnerAdapterInit(this, 0, listaCiudades);
        ListView cities = (ListView) findViewById(R.id.listView);
        cities.setAdapter(citiesAdapter);
        cities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                City s = listaCiudades.get(position);
                // The selection is saved before the enabled check, so it is saved even when the
                // zone turns out to be disabled.
                SessionStore.setCity(SelectCityActivity.this.getApplicationContext(), s.getCity());
                SessionStore.setZone(SelectCityActivity.this.getApplicationContext(), s.getNombreZona());
                SessionStore.setIdZone(SelectCityActivity.this.getApplicationContext(), s.getIdZona());

                // Zone id 4 or more saves 60 default minutes; 3 or less saves 30, the same rule
                // InitSplashActivity uses.
                if (s.getIdZona() > 3) {
                    SessionStore.setDefaultMins(SelectCityActivity.this.getApplicationContext(), 60);
                }else{
                    SessionStore.setDefaultMins(SelectCityActivity.this.getApplicationContext(), 30);
                }
                pasarA_Multimedios(country, s);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // All stored cities are deleted first and then reseeded, so the cities added from the
        // server response are not kept.
        Utils.deleteAllCities();
        Utils.setAllCities(SelectCityActivity.this);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }
}
