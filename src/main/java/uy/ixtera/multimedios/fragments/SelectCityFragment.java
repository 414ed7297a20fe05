/*
 * Lists the cities and zones the user can pick, then sends the user to the next sign-up screen for
 * the chosen city. For UY and BR, onCreateView fetches zone data with a Volley GET and turns each
 * zone into a City entry. It stores the entries through Utils.addCities and then calls ejecutar.
 * Other countries call ejecutar at once. ejecutar binds the list and installs the click handler. A
 * tap saves the city and zone in SessionStore, and goToAddCard picks the next screen.
 */
package uy.ixtera.multimedios.fragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.CitySpinnerAdapterInit;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.ParkingCity;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.model.Zona;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

public class SelectCityFragment extends Fragment {

    /**
     * Bound in onCreateView; ejecutar dereferences it, so ejecutar must only run after the view is
     * inflated.
     */
    private ListView lv;
    /**
     * Built up from the network response, then replaced in ejecutar. The click handler indexes
     * this field, so it must stay the same list the adapter was given.
     */
    private List<City> listaCiudades;
    public static SelectCityFragment newInstance() {
        return new SelectCityFragment();
    }

    public SelectCityFragment() {
        // Required empty public constructor
    }

    /**
     * Shows what Utils.getCities returns for the country rather than the freshly parsed list, so
     * entries only appear if Utils.addCities stored them beforehand.
     */
    public void ejecutar(String country) {
        listaCiudades = Utils.getCities(country);
        CitySpinnerAdapterInit chArrayAdapter = new CitySpinnerAdapterInit(getContext(), 0, listaCiudades);
        lv.setAdapter(chArrayAdapter);
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                        // position is an index into the adapter's data, which is listaCiudades, so
                        // the two stay in step.
                        City item = listaCiudades.get(position);
                        SessionStore.setCity(getContext(), item.getCity());
                        SessionStore.setZone(getContext(), item.getNombreZona());
                        goToAddCard(item);
                    }
                });
    }

    /**
     * Enabled Ubatuba and Tacuarembo go straight to the card flow: user info first when no Mercado
     * Pago data is stored, otherwise adding a card. Every other enabled city goes to the
     * payment-method choice. Disabled entries only show the disabled-zone message.
     */
    private void goToAddCard(City selectedCity) {
        UserDataMP userDataMP = SessionStore.getEmailMercadopago(requireContext());
        if (selectedCity.isHabilitado()){
            String city = selectedCity.getCity();
            switch (city){
                // The match is exact and case-sensitive, so it relies on the capitalisation done
                // when parsing, e.g. "TACUAREMBO" becomes "Tacuarembo".
                case "Ubatuba":
                case "Tacuarembo":
                    if (userDataMP == null){
                        ((AuthActivity) requireActivity()).goToUserInfo();
                    } else {
                        ((AuthActivity) requireActivity()).goToAddCard();
                    }
                    break;
                default:
                    ((AuthActivity) requireActivity()).goToSelectMethodPayment();
                    break;
            }
        } else{
            Utils.showDisabledZone(requireActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_select_city, container, false);
        lv = (ListView)v.findViewById(R.id.listView);
        // Starts empty on each view creation, so a response only appends to this screen's list.
        listaCiudades = new ArrayList<City>();
        String country = SessionStore.getCountry(getContext());
        if (country.equals("UY") || country.equals("BR")){
            ConnectivityManager connMgr = (ConnectivityManager) getActivity()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // Without a connection only an error is shown; no adapter is set and the list stays
            // blank.
            if (networkInfo != null && networkInfo.isConnected()) {
                UrlStack stack = new UrlStack();
                stack.setContext(getContext());
                RequestQueue queue = Volley.newRequestQueue(getContext(),null);
                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                        "https://parking.example/t2parking/operaciones/getFullBillingBlockDay",
                        null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // A screen left meanwhile has no list or context to fill.
                                if (!isAdded()) {
                                    return;
                                }
                                try {
                                    // Only status 0 fills the list; any other status is dropped
                                    // silently and nothing is shown.
                                    Integer status = response.getInt("status");

                                    if (status == 0) {
                                        JSONArray jsonArray = response.getJSONArray("response");
                                        for (int i = 0; i < jsonArray.length(); i++){
                                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                                            Gson gson = new Gson();
                                            ParkingCity parking = gson.fromJson(jsonObj.toString(), ParkingCity.class);
                                            List<Zona> zonas = parking.getZonas();
                                            for (Zona z : zonas){
                                                // Normalises the department name to a capital first
                                                // letter, e.g. "MONTEVIDEO" becomes "Montevideo". It
                                                // needs a non-empty name, since substring(0, 1)
                                                // requires one character.
                                                String ciudad = parking.getDepartamento().toLowerCase();
                                                ciudad = ciudad.substring(0, 1).toUpperCase() + ciudad.substring(1);
                                                // One City per zone, so a department with three
                                                // zones yields three entries sharing the same city
                                                // name.
                                                City c = new City(parking.getCodeCountry(),ciudad,false,z.getIdZona(),z.getNombreZona(), z.isHabilitado(), z.getBillingblockList());
                                                Date myHoraIni = Utils.convertStringToDateHHmm(z.getHoraInicio());
                                                Date myHoraFin = Utils.convertStringToDateHHmm(z.getHoraFin());
                                                c.setHoraInicio(myHoraIni);
                                                c.setHoraFin(myHoraFin);
                                                listaCiudades.add(c);
                                            }
                                        }
                                        // Store the parsed list first, because ejecutar reads the
                                        // cities back through Utils.getCities rather than from
                                        // this list.
                                        Utils.addCities(listaCiudades, getActivity());
                                        ejecutar(country);
                                    }
                                } catch (JSONException e) {
                                }

                            }
                        },new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // getString needs an attached fragment, so errors arriving after the
                        // screen is left are dropped.
                        if (isAdded()) {
                            Utils.showError(getString(R.string.m_service_error_unknown), getContext());
                        }
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        return headers;
                    }
                };
                // 60 s timeout with one retry. Volley grows the timeout by timeout × multiplier,
                // so the retry waits 60000 + 60000 × 1.0 = 120000 ms.
                jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
                queue.add(jsonObjReq);
            } else {
                Utils.showError(getString(R.string.m_service_error_no_connection), getContext());
            }
        }
        else {
            ejecutar(country);
        }
        return v;
    }
}
