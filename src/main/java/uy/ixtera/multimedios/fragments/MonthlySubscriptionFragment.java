/*
 * Collects the choices for a monthly subscription purchase (month, plate, zone and payment phone),
 * fetches the matching price and hands everything to the host activity. onActivityCreated fills
 * four spinners from the calendar and the RushORM store. Their selection listeners write the
 * choices into monthSelection, plateSelection and city, and the phone number into the static
 * Utils.selectBuyPhoneNumber. The buy button goes through a PIN dialog when an enabled PIN exists,
 * then setPrice requests the price list, matches the chosen zone and month, stores the price in
 * cost and calls showConfirmDialog. If no payment entry is stored, a dialog closes the activity
 * instead.
 */
package uy.ixtera.multimedios.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputLayout;
import com.mautibla.utils.InputUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.MonthlySubscriptionActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.CitySpinnerAdapter;
import uy.ixtera.multimedios.adapters.MonthSpinnerAdapter;
import uy.ixtera.multimedios.adapters.PhoneSpinnerAdapter;
import uy.ixtera.multimedios.adapters.PlateSpinnerAdapter;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

public class MonthlySubscriptionFragment extends ToolbarFragment implements View.OnClickListener {

    //Adapters
    private PlateSpinnerAdapter platesAdapter;
    private MonthSpinnerAdapter monthsAdapter;
    private PhoneSpinnerAdapter phonesAdapter;
    private CitySpinnerAdapter cityAdapter;

    //Spinners
    private Spinner spinnerPlates;
    private Spinner spinnerPhones;
    private Spinner spinnerCity;
    private Spinner spinnerMonths;

    /**
     * plateSelection, monthSelection and city are assigned only by the spinner listeners and stay
     * null until a spinner reports a selection; setPrice and showConfirmDialog read them.
     */
    private Matricula plateSelection;
    private Date monthSelection;
    private City city;

    //CostMethod
    private float cost = 0;

    //Buttons
    private Button btnBuy;
    /**
     * This is held in a field so the Volley callbacks, which run after setPrice returns, hide the
     * same progress indicator that setPrice showed.
     */
    private CShowProgress cShowProgress;


    public static MonthlySubscriptionFragment newInstance() {
        return new MonthlySubscriptionFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_monthly_subscription, container, false);

        spinnerMonths = (Spinner) view.findViewById(R.id.v_spinner_months);
        spinnerPlates = (Spinner) view.findViewById(R.id.v_spinner_plates);
        spinnerPhones = (Spinner) view.findViewById(R.id.v_spinner_payment_method);
        spinnerCity = (Spinner) view.findViewById(R.id.v_spinner_city);
        btnBuy = (Button) view.findViewById(R.id.btn_buy);

        // The fragment is the button's listener, so onClick below dispatches on btn_buy.
        btnBuy.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These calls need the spinner fields set in onCreateView. selectDefaultPhone runs last
        // because, with no payment entry, it opens a dialog that finishes the activity.
        setMonths();
        setDefaultPlate();
        selectDefaultCity();
        selectDefaultPhone();


    }


    /**
     * Offers exactly two entries: the current moment and the same moment one month later. Only the
     * month of the chosen Date is used afterwards, as getMonth() + 1 in setPrice.
     */
    private void setMonths() {
        Date today = Calendar.getInstance().getTime();
        Calendar next = Calendar.getInstance();
        // Calendar.add keeps the day inside the next month. December + 1 becomes January of the
        // next year, and 31 January becomes 28 February, or 29 February in a leap year.
        next.add(Calendar.MONTH, 1);
        Date nextMonth = next.getTime();
        List list = new ArrayList<Date>();
        list.add(today);
        list.add(nextMonth);
        monthsAdapter = new MonthSpinnerAdapter(getActivity(), 0, list);
        spinnerMonths.setAdapter(monthsAdapter);
        spinnerMonths.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                monthSelection = monthsAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Loads every stored plate and preselects the default one. That plate is located with indexOf,
     * which depends on how Matricula implements equals.
     */
    private void setDefaultPlate() {
        List<Matricula> list = new RushSearch().find(Matricula.class);
        int pos = list.indexOf(Matricula.getDefault(getActivity()));

        platesAdapter = new PlateSpinnerAdapter(getActivity(), 0, list);
        spinnerPlates.setAdapter(platesAdapter);
        spinnerPlates.setSelection(pos);
        spinnerPlates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                plateSelection = platesAdapter.getItem(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }


    public void selectDefaultCity() {
        // Keeps only rows whose idZona equals 7, grouped by idZona. The spinner therefore lists
        // only what the store returns for that single zone value.
        List<City> cities = new RushSearch().whereEqual("idZona", 7)
                .groupBy("idZona").find(City.class);

        cityAdapter = new CitySpinnerAdapter(getActivity(), 0, cities);
        spinnerCity.setAdapter(cityAdapter);

        // The selection of index 0 is posted to the spinner's message queue. It runs after this
        // method returns, so the listener attached below is already in place.
        spinnerCity.post(new Runnable() {
            @Override
            public void run() {
                spinnerCity.setSelection(0);
            }
        });


        spinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // city supplies the idZona that setPrice matches against each price entry's
                // "zona".
                city = cityAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


    }


    private void selectDefaultPhone() {
        // Only Phone rows with is_phone false are offered as payment entries here, grouped by
        // number so that each number is listed once.
        List<Phone> list = new RushSearch().whereEqual("is_phone", false).groupBy("number").find(Phone.class);

        if (list.isEmpty()) {
            // In this branch the spinner gets no adapter and no listener, so
            // Utils.selectBuyPhoneNumber is not updated.
            alertdialogAddValidPayment();
        } else {
            int pos = 0;
            phonesAdapter = new PhoneSpinnerAdapter(getActivity(), 0, list);
            spinnerPhones.setAdapter(phonesAdapter);
            Phone phone = Phone.getDefault();
            if (phone != null) {
                // indexOf gives -1 when the default is not in the filtered list, for example a
                // default stored with is_phone true. pos then falls back to 0, the first entry.
                pos = list.indexOf(phone);

                if (pos < 0) {
                    pos = 0;
                }

                // The selection is set now and posted again, so it is reapplied after the current
                // call returns.
                spinnerPhones.setSelection(pos);

                final int finalPos = pos;
                spinnerPhones.post(new Runnable() {
                    @Override
                    public void run() {
                        spinnerPhones.setSelection(finalPos);
                    }
                });
            }

            // Attached with or without a default, so the number shown is always the one recorded.
            spinnerPhones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Phone phone = phonesAdapter.getItem(position);
                    // The number goes into a static field on Utils rather than into this fragment,
                    // so other code reads the chosen number from there.
                    Utils.selectBuyPhoneNumber = phone.getNumber();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    @Override
    protected void bindToolbar(final Toolbar toolbar) {
        // Subtitle, menu and logo are reset, so nothing set on this toolbar earlier carries over
        // alongside the title.
        toolbar.setTitle(R.string.title_scan_instructions);
        toolbar.setSubtitle(null);
        toolbar.getMenu().clear();
        toolbar.setLogo(null);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btn_buy:
                // The PIN is looked up by the session phone. An enabled PIN sends the user through
                // the verification dialog. A disabled PIN, or none at all, goes straight to
                // setPrice.
                Pin pin = Pin.pinByPhone(SessionStore.getPhone(getContext()));
                if (pin != null) {
                    if (pin.isEnable()) {
                        alertdialogVerifySecurityPIN();
                    } else {
                        setPrice();
                    }
                } else {
                    setPrice();
                }
                break;
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through the cancel button or a matching PIN.
     */
    private void alertdialogVerifySecurityPIN() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_mensajealerta, null);
        AlertDialog.Builder dialog1 = new AlertDialog.Builder(getContext());
        dialog1.setCancelable(false);
        dialog1.setView(dialoglayout);
        final AlertDialog dialog = dialog1.show();

        final EditText vPin = (EditText) dialoglayout.findViewById(R.id.vPin);
        vPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (vPin.getText().toString() != null) {
                    // The check or clear icon is only visual feedback on whether the text is an
                    // integer; it does not enable or disable the continue button.
                    if (InputUtils.isInteger(vPin)) {
                        vPin.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.drawable.ic_action_check), null);
                    } else {
                        vPin.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.drawable.ic_action_clear), null);
                    }
                }


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        final Button imageButtoncontinuar1 = (Button) dialoglayout.findViewById(R.id.imageButtoncontinuar);
        imageButtoncontinuar1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                final TextInputLayout vTextInputLayoutPin = (TextInputLayout) dialoglayout.findViewById(R.id.vPinInput);

                EditText vEditTextPin = (EditText) dialoglayout.findViewById(R.id.vPin);

                // An empty field shows m_empty_field on the input layout and nothing else happens.
                if (InputUtils.isEmpty(vEditTextPin)) {
                    vTextInputLayoutPin.setError(getString(R.string.m_empty_field));
                } else {
                    vTextInputLayoutPin.setError(null);

                    Integer pinValue = Integer.valueOf(InputUtils.getText(vEditTextPin));
                    // The PIN is read from the store again at click time and compared with
                    // Integer.compareTo. On a match the dialog is dismissed before setPrice starts
                    // the request. On a mismatch m_pinincorrecto is shown and the dialog stays
                    // open.
                    Pin pin = Pin.pinByPhone(SessionStore.getPhone(getContext()));
                    if (pin != null) {
                        if (pin.getPin().compareTo(pinValue) == 0) {
                            dialog.dismiss();
                            setPrice();
                        } else {
                            vTextInputLayoutPin.setError(null);
                            vTextInputLayoutPin.setError(getString(R.string.m_pinincorrecto));
                        }
                    }

                }
            }
        });

        final Button imageButtoncancelar = (Button) dialoglayout.findViewById(R.id.imageButtoncancelar);
        imageButtoncancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Tells the user to add a valid payment entry. Because the dialog cannot be cancelled, the
     * accept button is the only way out, and it also finishes the host activity.
     */
    private void alertdialogAddValidPayment() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.fragment_information_dialog, null);
        AlertDialog.Builder dialog1 = new AlertDialog.Builder(getContext());
        dialog1.setCancelable(false);
        dialog1.setView(dialoglayout);

        final AlertDialog dialog = dialog1.show();

        TextView title = (TextView) dialoglayout.findViewById(R.id.title);
        TextView description = (TextView) dialoglayout.findViewById(R.id.description);
        title.setText(R.string.title_add_valid_payment);
        description.setText(R.string.description_add_valid_payment);
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final Button btn_accept = (Button) dialoglayout.findViewById(R.id.btn_accept);
        btn_accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                getActivity().finish();

            }
        });
    }


    /**
     * Shows the progress indicator, then sends a GET for the whole price list. The matching on
     * zone and month is done on the client in the response listener.
     */
    private void setPrice() {

        //Dejo el girashow animado en pantalla
        cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress(getActivity());

        //Creo el request

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());
        // A new queue is built on every call; passing null as the stack lets Volley choose its
        // default HTTP stack.
        final RequestQueue queue = Volley.newRequestQueue(getActivity(), null);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                "https://parking.example/parking/operaciones/getPreciosAbonos",
                null,

                // The fourth parameter Listener overrides the method onResponse() and passes
                //JSONObject as a parameter

                new Response.Listener<JSONObject>() {

                    // Takes the response from the JSON request
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The status field chooses the branch: 0 carries the price list under
                            // "response", 1 carries a message under "errors", and 2 shows the
                            // generic unknown-error string.
                            Integer status = response.getInt("status");
                            if (status == 0) {
                                JSONArray _mensaje = response.getJSONArray("response");
                                // The first entry whose zona equals the chosen city's idZona and
                                // whose mesInt equals the month numbered 1 to 12 wins, and the
                                // return skips the rest. For a selection in March, getMonth() is
                                // 2, so the entry with mesInt 3 is matched.
                                for (int i = 0; i < _mensaje.length(); i++) {
                                    JSONObject obj = _mensaje.getJSONObject(i);
                                    int zona = (obj.getInt("zona"));
                                    int mes = (obj.getInt("mesInt"));
                                    if (zona == city.getIdZona() && (monthSelection.getMonth() + 1) == mes) {
                                        // precio is read as a double and narrowed to float for
                                        // cost.
                                        cost = (float) (obj.getDouble("precio"));
                                        cShowProgress.hideProgress();
                                        showConfirmDialog();
                                        return;
                                    }
                                }
                                // No price for the chosen zone and month.
                                Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
                                cShowProgress.hideProgress();
                            }//wrong
                            else if (status == 1) {
                                String error = response.getString("errors");
                                Utils.showError(error, getActivity());
                                cShowProgress.hideProgress();
                            } else if (status == 2) {
                                Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
                                cShowProgress.hideProgress();
                            }
                        } catch (JSONException e) {
                            // A malformed body only hides the progress indicator; no error message
                            // is shown.
                            cShowProgress.hideProgress();

                        }
                    }
                },
                // The final parameter overrides the method onErrorResponse() and passes
                // VolleyError as a parameter
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cShowProgress.hideProgress();
                        Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
                    }

                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both headers declare JSON; the GET itself sends no body.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Each attempt times out after 60000 ms, while the retry count and backoff multiplier stay
        // at Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);

    }

    /**
     * Wraps monthSelection in a Calendar and passes the plate, month, cost and city to the host.
     * getContext() must be a MonthlySubscriptionActivity for the cast to work.
     */
    private void showConfirmDialog() {


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(monthSelection);

        ((MonthlySubscriptionActivity) getContext()).doBuyConfirm(this, plateSelection, calendar, cost, city);

    }

}
