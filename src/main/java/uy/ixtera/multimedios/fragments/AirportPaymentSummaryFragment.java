/*
 * Shows the airport parking payment summary (start time, parked minutes, plate and a payment phone
 * spinner) and drives the purchase from it. newInstance seeds the fragment's fields, onCreateView
 * wires plate validation and the buy button, and onActivityCreated fills the views and loads the
 * phone spinner. A buy click validates the plate and may ask for the security PIN. It then asks
 * the airport price service for a price and hands the result to AirportActivity.doBuyAirport. On
 * the path without a PIN prompt, it first checks the stored tickets for an airport purchase that
 * already covers the stay. For stays over two days the start date can be re-picked, which rewrites
 * initTime, minutes and timeDataStr, the same fields the duplicate check and the price request
 * read.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.mautibla.utils.InputUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.AirportActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.PhoneSpinnerAdapter;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.enums.TicketTypeEnum;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Patterns;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

public class AirportPaymentSummaryFragment extends ToolbarFragment {
    private CShowProgress cShowProgress;
    private Spinner vSpinnerPhones;
    private Button vBtnBuy;
    private PhoneSpinnerAdapter mPhonesAdapter;
    private TextInputLayout textInputLayoutPlate;
    /**
     * Total parked minutes shown to the user and sent as the price query; rewritten by
     * updateTicketDate when the start date is re-picked.
     */
    private int minutes;
    private TextView vTimeDate, vMinutes;
    private String timeDataStr;
    private LinearLayout editTicketDateLayout;
    private ImageView editTicketDateImg;
    /**
     * endDate is recreated each time the picker opens. initTime is the Calendar handed to
     * newInstance, not a copy, so updateTicketDate's setTime also changes the caller's object.
     */
    private Calendar endDate, initTime;
    /**
     * Both are matched against stored tickets in thereIsAPurchase to detect a purchase already
     * made for this stay.
     */
    private String plate, ticketId;  //para no duplicar tickets
    private boolean isTicketEditable;
    /**
     * Read only in updateTicketDate's parse-failure fallback, which backdates the start by
     * TOLERANCE + 1 = 11 minutes.
     */
    private static final int TOLERANCE = 10;
    private TextInputEditText vPlate;


    public static AirportPaymentSummaryFragment newInstance(Calendar begginTime, int minutes, String timeData, String plate, String ticketId) {
            AirportPaymentSummaryFragment f = new AirportPaymentSummaryFragment();
            f.plate = plate;
            f.minutes = minutes;
            f.timeDataStr = timeData;
            f.initTime = begginTime;
            f.ticketId = ticketId;
            // 2 * 1440 is 2880 minutes; 2880 gives a fixed date, 2881 makes the date editable. The
            // flag is not recomputed after a re-pick.
            f.isTicketEditable = (minutes > (2 * 1440)); //editable si supera los 2 días.
            return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cShowProgress = CShowProgress.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_airport_payment_summary, container, false);

        vSpinnerPhones = (Spinner) v.findViewById(R.id.v_spinner_payment_method);
        vTimeDate = (TextView) v.findViewById(R.id.v_time_date);
        vMinutes = (TextView) v.findViewById(R.id.v_minutes);
        vPlate = (TextInputEditText) v.findViewById(R.id.v_plate);
        editTicketDateImg = (ImageView) v.findViewById(R.id.edit_ticket_date_img);
        editTicketDateLayout = v.findViewById(R.id.edit_ticket_date_layout);
        textInputLayoutPlate = (TextInputLayout) v.findViewById(R.id.text_input_layout_plate);

        // A custom end icon lets the watcher below swap between check and clear drawables on every
        // edit.
        textInputLayoutPlate.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        textInputLayoutPlate.setHelperTextEnabled(false);
        vPlate.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_CLASS_TEXT);
        vPlate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-validates the whole plate after each change, so the icon always reflects the
                // current text.
                if (validatePlate())
                    textInputLayoutPlate.setEndIconDrawable(R.drawable.ic_action_check);
                else
                    textInputLayoutPlate.setEndIconDrawable(R.drawable.ic_action_clear);
            }
        });

        /** Buy */
        vBtnBuy = (Button) v.findViewById(R.id.vBtnBuy);
        vBtnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An invalid plate never reaches the PIN, duplicate or price steps.
                if(validatePlate()){
                    Pin mPin = Pin.pinByPhone(SessionStore.getPhone(getContext()));
                    // The dangling else binds to the null check: with no Pin stored, or a disabled
                    // one, the flow goes straight to the duplicate check.
                    if (mPin != null)
                        if (mPin.isEnable()) {
                            alertdialogVerifySecurityPIN();
                        }else
                            if (!thereIsAPurchase(getActivity())) {
                                getParkingPrice();
                            } else {
                                ((AirportActivity) getActivity()).showDialogTicketAlreadyPaid();
                            }
                    else
                        if (!thereIsAPurchase(getActivity())) {
                            getParkingPrice();
                        } else {
                            ((AirportActivity) getActivity()).showDialogTicketAlreadyPaid();
                        }
                }else{
                    textInputLayoutPlate.setErrorEnabled(true);
                    textInputLayoutPlate.setError(getString(R.string.m_plate_new_msg_incorrec_format));
                    // Shakes the field: 20 to -40 to 0 px, 30 ms per run; a repeat count of 6
                    // gives 7 runs, about 210 ms.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(vPlate, "translationX", 20, -40, 0);
                    animator.setRepeatCount(6);
                    animator.setDuration(30);
                    animator.start();
                }
            }
        });
        // Both helpers use editTicketDateLayout and editTicketDateImg, so they must run after the
        // findViewById calls above.
        onClick();
        initViews();
        return v;
    }


    /** Handle item's click */
    private void onClick() {
        editTicketDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Second guard besides setClickable(false) in initViews, so a non-editable ticket
                // never opens the picker.
                if (isTicketEditable)
                    setupDatePickerDialog();
            }
        });
    }

    /** Shows or hides the ticket date editing according to isTicketEditable. */
    private void initViews() {
        if (isTicketEditable) {
            editTicketDateImg.setVisibility(View.VISIBLE);
            editTicketDateLayout.setClickable(true);
        } else {
            editTicketDateImg.setVisibility(View.GONE);
            editTicketDateLayout.setClickable(false);
        }
    }


    /**
     * Opens a date picker starting at today with its maximum set to today, so future days cannot
     * be chosen. The hour and minute come from initTime, so only the day changes: initTime 14:30
     * and day 3 picked gives day 3 at 14:30.
     */
    private void setupDatePickerDialog() {
        this.endDate = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        // endDate was just created, so these are today's fields, used as the picker's initial
        // selection.
        int day = endDate.get(Calendar.DAY_OF_MONTH), month = endDate.get(Calendar.MONTH),
                year = endDate.get(Calendar.YEAR);
        int hour = initTime.get(Calendar.HOUR_OF_DAY);
        int minute = initTime.get(Calendar.MINUTE);
        DatePickerDialog datePickerDialog =
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // monthOfYear is zero-based, as Calendar.set expects, so it is passed
                        // through unchanged.
                        endDate.set(year, monthOfYear, dayOfMonth, hour, minute);
                        updateTicketDate(endDate);
                    }
                }, year, month, day);
        datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
        datePickerDialog.show();
    }

    private void updateTicketDate(Calendar dateSelected) {
        Date now = Calendar.getInstance().getTime();

        // Formatting and parsing back truncates to whole minutes: 14:30:45.500 becomes
        // 14:30:00.000. The same string is what the summary displays.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");
        String dateStr = df.format(dateSelected.getTime());
        //parse date
        Date inputDate;
        try {
            inputDate = df.parse(dateStr);
        } catch (ParseException pe) {
            // If parsing fails, the start falls back to 11 minutes before now, so minutes becomes
            // 11.
            Calendar minuso11min = Calendar.getInstance();
            minuso11min.add(Calendar.MINUTE, (TOLERANCE + 1) * -1);
            inputDate = minuso11min.getTime();
            pe.printStackTrace();
        }

        long different = now.getTime() - inputDate.getTime();
        // Integer division truncates: 125,500 ms gives 2 minutes. Picking two days ago at the
        // current hour and minute gives 2880 minus any sub-minute part.
        long diffMinutes = different / (60 * 1000);
        // A negative value means today was picked with initTime's hour still ahead of now; the
        // picker reopens instead of storing negative minutes, and the start is left as it was.
        if (diffMinutes < 0) {
            Toast.makeText(getContext(), getContext().getString(R.string.time_no_valid_error_msg), Toast.LENGTH_LONG).show();
            setupDatePickerDialog();
        } else {
            // Mutates the shared initTime in place; the duplicate check and doBuyAirport then use
            // the new start.
            initTime.setTime(inputDate);

            timeDataStr = dateStr;

            // Fits in int for any picked past date, since minutes are far below the int range.
            minutes = (int) diffMinutes;
            updateTicketDateView();
        }
    }

    private void updateTicketDateView() {
        vTimeDate.setText(timeDataStr);
        vMinutes.setText(String.valueOf(minutes));
    }

    /**
     * Returns TRUE when any stored AIRPORT ticket whose end covers initTime plus minutes either
     * has the same ticketId, or has the same start Calendar and plate. The Calendar equals
     * comparison also compares calendar settings such as time zone, not just the instant.
     */
    private Boolean thereIsAPurchase(Context c) {
        List<Ticket> tickets = TicketDao.getAllTickets(c);
        for (Ticket t : tickets) {

                // Tickets of other types are skipped regardless of id or plate.
                if (t.getTicketType() == TicketTypeEnum.AIRPORT) {
                    if(t.getTicketId().equals(ticketId)){
                        if (compareDates(t)){
                            return Boolean.TRUE;
                        }
                    }
                    if (t.getStartDate().equals(initTime) && t.getPlate().equals(plate)) {
                        if (compareDates(t)){
                            return Boolean.TRUE;
                        }
                    }
                }

            }
        return Boolean.FALSE;
    }

    /**
     * Compares the ticket end with the requested end, initTime plus minutes; the clone leaves
     * initTime untouched. Example: 10:00 plus 90 is 11:30; an end of 11:30 is not before it and
     * gives TRUE, while 11:29 gives FALSE.
     */
    private Boolean compareDates(Ticket t) {
        Calendar result = (Calendar) initTime.clone();
        result.add(Calendar.MINUTE, minutes);
        Calendar maxDate = t.getEndDate();
        if (maxDate.before(result)) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner adapter is set up before the fields from newInstance are copied into the
        // views.
        selectDefaultPhone();
        vMinutes.setText(String.valueOf(minutes));
        vTimeDate.setText(timeDataStr);
        vPlate.setText(plate);
        ((AirportActivity) getActivity()).showDialogInformation();
        // Hides the progress shown through the shared CShowProgress instance, if one is visible.
        cShowProgress.hideProgress();
    }

    @Override
    protected void bindToolbar(Toolbar toolbar) {
        toolbar.setTitle(R.string.m_home_airport_payment);
        toolbar.setSubtitle(null);
        toolbar.getMenu().clear();
        toolbar.setLogo(null);
    }

    /**
     * A plate is valid only when non-empty and fully matching Patterns.PLATE; partial matches are
     * rejected.
     */
    private boolean validatePlate() {
        if (InputUtils.isEmpty(vPlate)) {
            return false;
        } else if (!Patterns.PLATE.matcher(InputUtils.getText(vPlate)).matches()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Selects the default phone.
     *
     * @see #mPhonesAdapter
     */
    private void selectDefaultPhone() {
        // Loads Phone rows whose is_phone column is false as the spinner's choices.
        List<Phone> phones = new RushSearch()
                .whereEqual("is_phone", false)
                .find(Phone.class);

        mPhonesAdapter = new PhoneSpinnerAdapter(getActivity(), 0, phones);
        vSpinnerPhones.setAdapter(mPhonesAdapter);

        Phone defaultPhone = Phone.getDefault();
        if (defaultPhone != null) {
            Utils.fastBuyPhoneNumber = defaultPhone.getNumber();
            // indexOf gives -1 when the default is not among the loaded phones; Math.max clamps
            // that to the first item.
            final int index = Math.max(phones.indexOf(defaultPhone), 0);
            vSpinnerPhones.setSelection(index);
            // Selection is applied again in a posted Runnable, so it runs after the spinner's
            // pending view work.
            vSpinnerPhones.post(new Runnable() {
                @Override
                public void run() {
                    vSpinnerPhones.setSelection(index);
                }
            });
        }

        // Each selection also stores the number as the session phone, which changes which Pin the
        // buy button and the PIN dialog look up.
        vSpinnerPhones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final Phone phone = mPhonesAdapter.getItem(position);
                Utils.selectBuyPhoneNumber = phone.getNumber();
                SessionStore.setPhone(getActivity(), Utils.selectBuyPhoneNumber);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void getParkingPrice() {
        // The current minutes, including any re-picked value, are the only query parameter.
        String minutesUrl = "https://airport-api.example/t2parking-integration-0.1/t2Recognition/getAirportPrice?minutos=" + minutes;

        UrlStack urlStack = new UrlStack();
        urlStack.setContext(getActivity());
        // A new request queue is created for each price request.
        RequestQueue queue = Volley.newRequestQueue(getActivity(), null);


        // The progress stays up until a response or error branch hides it.
        cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress(getActivity());

        JsonObjectRequest jsonObject = new JsonObjectRequest(Request.Method.GET, minutesUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Status 0 carries precio and continues to the purchase; 1 shows the server's
                    // errors text; 2 shows a generic error.
                    Integer status = response.getInt("status");
                    if (status == 0) {
                        int precio = response.getInt("precio");
                        // Fills plate from the field when newInstance got an empty one;
                        // showDialogBuy still reads the field directly for the Matricula.
                        if (plate.isEmpty())
                            plate = vPlate.getText().toString();
                        showDialogBuy(precio);
                        cShowProgress.hideProgress();
                    } else if (status == 1) {
                        Utils.showError(response.getString("errors"), getActivity());
                        cShowProgress.hideProgress();
                    } else if (status == 2) {
                        Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
                        cShowProgress.hideProgress();
                    }
                } catch (JSONException e) {
                    // A missing status or precio only hides the progress, with no message shown.
                    cShowProgress.hideProgress();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cShowProgress.hideProgress();
                Utils.showError(getString(R.string.m_service_error_unknown), getActivity());
            }
        }) {
            // Every request sends these JSON Accept and Content-Type headers.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };


        // 60,000 ms timeout, one retry, backoff multiplier 1.0, so the retry also waits up to 60
        // seconds.
        jsonObject.setRetryPolicy(new DefaultRetryPolicy(
                1 * 60 * 1000,
                1,
                1.0f));

        queue.add(jsonObject);
    }

    /**
     * Passes the current initTime, minutes, timeDataStr and ticketId, plus the server price, to
     * the activity, which completes the purchase.
     */
    private void showDialogBuy(int precio) {
        ((AirportActivity) getActivity()).doBuyAirport(this,
                new Matricula(vPlate.getText().toString(), "", false),
                this.initTime,
                this.minutes,
                precio,
                new City("UY", "Aeropuerto MVD", false, 8, "Aeropuerto MVD", true, null),
                this.timeDataStr,
                this.ticketId
        );
    }


    /**
     * Método que muestro el dialogo para que ingrese el PIN de seguridad para realizar
     * la compra del ticket.
     */
    private void alertdialogVerifySecurityPIN() {
        /**Creo el laytout para el alertDialog**/
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null root because the AlertDialog supplies the parent.
        final View dialoglayout = inflater.inflate(R.layout.m_mensajealerta, null);
        /**Builder del alertDialog, donde asigno el layout y no dejo que el usuario lo cancele**/
        AlertDialog.Builder alerta = new AlertDialog.Builder(getContext());
        // Not cancelable, so only the cancel button or a correct PIN closes it.
        alerta.setCancelable(false);
        alerta.setView(dialoglayout);
        // show() returns the dialog instance that both buttons need in order to dismiss it.
        final AlertDialog ad = alerta.show(); //Muestro el alerta
        final EditText vPin = (EditText) dialoglayout.findViewById(R.id.vPin); //Obtengo el campo de texto del layout
        /**A medida que el usuario introduce datos validamos si son correctos o no**/
        vPin.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Shows a check icon while the text is an integer and a clear icon otherwise, as
                // feedback only.
                if (vPin.getText().toString() != null) {
                    if (InputUtils.isInteger(vPin))
                        vPin.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_check), null);
                    else
                        vPin.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_clear), null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        /**Botton Continuar, el cual valida la informacion**/
        Button botoncontinuar = (Button) dialoglayout.findViewById(R.id.imageButtoncontinuar);
        botoncontinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextInputLayout vTxtInputPin = (TextInputLayout) dialoglayout.findViewById(R.id.vPinInput);
                EditText vPin = (EditText) dialoglayout.findViewById(R.id.vPin);
                if (InputUtils.isEmpty(vPin))
                    vTxtInputPin.setError(getString(R.string.m_empty_field));
                else {
                    vTxtInputPin.setError(null);
                    Integer pinIngresado = Integer.valueOf(InputUtils.getText(vPin));
                    Pin mPin = Pin.pinByPhone(SessionStore.getPhone(getContext()));
                    // With no Pin for the session phone, the click leaves the dialog open and
                    // shows no message.
                    if (mPin != null) {
                        // compareTo is used so the Integer values are compared by value, not by
                        // reference.
                        if (mPin.getPin().compareTo(pinIngresado) == 0) {
                            ad.dismiss();
                            // This path goes straight to the price request, without the
                            // thereIsAPurchase check the non-PIN path makes.
                            getParkingPrice();
                        } else {
                            vTxtInputPin.setError(null);
                            vTxtInputPin.setError(getString(R.string.m_pinincorrecto));
                        }
                    }
                }
            }
        });
        // Cancel only dismisses; no request is made and the summary stays as it was.
        Button botoncancelar = (Button) dialoglayout.findViewById(R.id.imageButtoncancelar);
        botoncancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
    }

}
