/*
 * Keeps the form's choices in fields (plate, paying entry, zone, minutes, optional start), and
 * showMinsAndPrice redraws minutes, start, end and price after every change. onViewCreated loads
 * plates, then the paying entry, then the zone, then the default minutes. The static
 * Consts.buyfragmentactivity holds this fragment from onCreate to onDestroy, longer than its view
 * lives. That is why the public refresh methods return early when their view is null. Choosing a
 * paying entry also writes it to Utils.selectBuyPhoneNumber and the session. buy checks the three
 * choices, and the static startBuy, shared with the fast buy, checks the zone and hours and hands
 * off to HomeActivity.
 */
package uy.ixtera.multimedios.fragments;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.uk.rushorm.core.RushSearch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.PhoneSpinnerAdapter;
import uy.ixtera.multimedios.adapters.PlateSpinnerAdapter;
import uy.ixtera.multimedios.model.BillingBlock;
import uy.ixtera.multimedios.model.Block;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.MsgUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Buy tab of HomeActivity: plate, paying phone or card, the session zone, minutes in steps, start
 * (now or a chosen time today) and the price; buying goes through HomeActivity.validateBuy and
 * doBuyWithoutPlaza.
 */
public class BuyFragment extends Fragment implements View.OnClickListener {

    /**
     * These view fields are nulled in onDestroyView. A null view is the "no view" signal that the
     * refresh methods and showMinsAndPrice check.
     */
    private Spinner vSpinnerPlates;
    private Spinner vSpinnerPhones;
    private TextView vCity;
    private ImageView vFlag;
    private TextView vMins;
    private TextView vInit;
    private TextView vEnd;
    private TextView vAmount;

    private PlateSpinnerAdapter platesAdapter;
    private PhoneSpinnerAdapter phonesAdapter;

    private Matricula plateSelection;
    private Phone phoneSelection;
    private City city;
    /**
     * Set only through fitMins or the add and subtract buttons, which keep it between the zone's
     * minimum and BUY_MAX_MINS.
     */
    private int mins;
    /**
     * null means "now", taken when buying.
     */
    private Calendar startSelection;

    public static BuyFragment newInstance() {
        return new BuyFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Consts.buyfragmentactivity = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance that registered itself after
        // this one is not wiped out.
        if (Consts.buyfragmentactivity == this) {
            Consts.buyfragmentactivity = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_buy, container, false);
        vSpinnerPlates = v.findViewById(R.id.vSpinnerPlates);
        vSpinnerPhones = v.findViewById(R.id.v_spinner_payment_method);
        vCity = v.findViewById(R.id.vCity);
        vFlag = v.findViewById(R.id.vflag);
        vMins = v.findViewById(R.id.vMins);
        vInit = v.findViewById(R.id.vInit);
        vEnd = v.findViewById(R.id.vEnd);
        vAmount = v.findViewById(R.id.vAmount);

        v.findViewById(R.id.vBtnSub).setOnClickListener(this);
        v.findViewById(R.id.vBtnAdd).setOnClickListener(this);
        v.findViewById(R.id.vBtnStartNow).setOnClickListener(this);
        v.findViewById(R.id.vBtnBuy).setOnClickListener(this);
        vInit.setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The zone must load before the default minutes, because refreshDefaultTime fits the
        // stored value to the zone's minimum through the city field.
        refreshPlates();
        setupDefaultPhone();
        refreshDefaultCity();
        refreshDefaultTime();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        vSpinnerPlates = null;
        vSpinnerPhones = null;
        vCity = null;
        vFlag = null;
        vMins = null;
        vInit = null;
        vEnd = null;
        vAmount = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vBtnAdd) {
            // Adds one zone step if the total stays within the maximum. For example, with a step
            // of 15 and a maximum of 120, 105 goes to 120, while 110 is refused with a message.
            if (mins + stepMins(city) <= Consts.BUY_MAX_MINS) {
                mins = mins + stepMins(city);
                showMinsAndPrice();
            } else {
                MsgUtils.showMsg(getActivity(), getString(R.string.m_max_time_selected) + Consts.BUY_MAX_MINS);
            }
        } else if (id == R.id.vBtnSub) {
            // The lower bound is the zone's minimum, not zero. With a minimum of 30 and a step of
            // 15, 45 goes to 30, while 40 is refused.
            if (mins - stepMins(city) >= minMins(city)) {
                mins = mins - stepMins(city);
                showMinsAndPrice();
            } else {
                MsgUtils.showMsg(getActivity(), getString(R.string.m_min_time_selected) + minMins(city));
            }
        } else if (id == R.id.vInit) {
            chooseStart();
        } else if (id == R.id.vBtnStartNow) {
            // Going back to null means the start is taken as the current time when the price is
            // shown and when buying.
            startSelection = null;
            showMinsAndPrice();
        } else if (id == R.id.vBtnBuy) {
            buy();
        }
    }

    /**
     * BuyProcessActivity's "next" returns the bought ticket (HomeActivity.doBuyImpl starts it from
     * this fragment).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a completed buy, the ticket goes to HomeActivity and the start goes back to now
        // for the next purchase.
        if (requestCode == Consts.Requests.BUY_TICKET && resultCode == Activity.RESULT_OK && data != null) {
            ((HomeActivity) getActivity()).updateTodayTickets(data);
            startSelection = null;
            showMinsAndPrice();
        }
    }

    public void refreshPlates() {
        if (vSpinnerPlates == null) {
            return;
        }
        final List<Matricula> plates = new RushSearch().find(Matricula.class);
        // indexOf gives -1 when there is no default plate or it is not in the list, and max turns
        // that into the first plate. An empty list leaves plateSelection null, which buy refuses.
        int pos = Math.max(plates.indexOf(Matricula.getDefault(getActivity())), 0);
        plateSelection = plates.isEmpty() ? null : plates.get(pos);
        platesAdapter = new PlateSpinnerAdapter(getActivity(), 0, plates);
        vSpinnerPlates.setAdapter(platesAdapter);
        vSpinnerPlates.setSelection(pos);
        // A Spinner also reports its initial selection through this listener after layout, so it
        // can run once without user action.
        vSpinnerPlates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                plateSelection = platesAdapter.getItem(position);
                showMinsAndPrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        showMinsAndPrice();
    }

    /**
     * Phone accounts, and cards too when MercadoPago is active, filtered by country as the other
     * payment spinners do. The choice is what ConfirmBuyDialogFragment shows
     * (Utils.selectBuyPhoneNumber) and what BuyProcessFragment pays with (SessionStore phone).
     */
    public void setupDefaultPhone() {
        if (vSpinnerPhones == null) {
            return;
        }
        List<Phone> phones;
        if (Consts.isMPActive) {
            // Grouping by number keeps one row per number. Cards are included only while
            // MercadoPago is active; otherwise only rows flagged is_phone are kept.
            phones = new RushSearch().groupBy("number").find(Phone.class);
        } else {
            phones = new RushSearch().whereEqual("is_phone", true).groupBy("number").find(Phone.class);
        }
        phones = Utils.setupCountryPhones(phones, getActivity());
        phonesAdapter = new PhoneSpinnerAdapter(getActivity(), 0, phones);
        vSpinnerPhones.setAdapter(phonesAdapter);
        // Reset first, so an empty list leaves no choice, and buy then asks for a payment method.
        phoneSelection = null;
        if (!phones.isEmpty()) {
            Phone defaultPhone = Phone.getDefault();
            // Falls back to the first entry when there is no default or it was filtered out by
            // country.
            int pos = defaultPhone != null ? Math.max(phones.indexOf(defaultPhone), 0) : 0;
            vSpinnerPhones.setSelection(pos);
            selectPhone(phones.get(pos));
        }
        vSpinnerPhones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectPhone(phonesAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void selectPhone(Phone phone) {
        phoneSelection = phone;
        // Every choice, including the spinner's initial callback, overwrites the session phone
        // that the purchase pays with.
        Utils.selectBuyPhoneNumber = phone.getNumber();
        SessionStore.setPhone(getActivity(), Utils.selectBuyPhoneNumber);
    }

    public void refreshDefaultCity() {
        if (vCity == null) {
            return;
        }
        // Can be null when neither the session zone nor a default city exists. The price then
        // stays blank and buy asks for a zone.
        city = loadSessionCity(getActivity());
        if (city != null) {
            vCity.setText(city.getNombreCompleto());
            Utils.setFlag(city.getCountry(), vFlag);
        } else {
            vCity.setText(null);
        }
        // The current minutes are refit to the new zone, since its minimum may be higher than the
        // value kept.
        mins = fitMins(mins, city);
        showMinsAndPrice();
    }

    public void refreshDefaultTime() {
        if (vMins == null) {
            return;
        }
        // For example, with a zone minimum of 30 and a maximum of 120, a stored default of 20
        // shows as 30 and 200 shows as 120.
        mins = fitMins(SessionStore.getDefaultMins(getActivity()), city);
        showMinsAndPrice();
    }

    private void chooseStart() {
        // The picker opens at the chosen start, or at the current time when none is set, in
        // 24-hour mode.
        Calendar shown = startSelection != null ? startSelection : Calendar.getInstance();
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // The chosen time is always today's date. At 18:40, picking 08:00 gives 08:00
                // today, which is refused; there is no roll-over to tomorrow.
                Calendar chosen = Calendar.getInstance();
                chosen.set(Calendar.HOUR_OF_DAY, hourOfDay);
                chosen.set(Calendar.MINUTE, minute);
                chosen.set(Calendar.SECOND, 0);
                chosen.set(Calendar.MILLISECOND, 0);
                if (chosen.before(Calendar.getInstance())) {
                    MsgUtils.showMsg(getActivity(), "La hora de inicio no puede ser anterior a la actual");
                    startSelection = null;
                } else {
                    startSelection = chosen;
                }
                showMinsAndPrice();
            }
        }, shown.get(Calendar.HOUR_OF_DAY), shown.get(Calendar.MINUTE), true).show();
    }

    /**
     * A chosen start that has already passed counts as now.
     */
    private Calendar currentStart() {
        Calendar now = Calendar.getInstance();
        // A copy is returned, so callers that shift it (showMinsAndPrice adds the minutes to its
        // own clone) never change the stored selection.
        if (startSelection == null || startSelection.before(now)) {
            return now;
        }
        return (Calendar) startSelection.clone();
    }

    private void showMinsAndPrice() {
        if (vMins == null) {
            return;
        }
        vMins.setText(String.format(getString(R.string.m_buy_confirm_mins), mins));

        Calendar start = currentStart();
        // "Ahora" shows only when no start is chosen. A chosen start that has since passed shows
        // the current clock time instead.
        String init = startSelection == null ? "Ahora" : Consts.SDF_HOUR_OF_DAY_MIN.format(start.getTime());
        vInit.setText(String.format(getString(R.string.m_buy_confirm_init), init));
        Calendar end = (Calendar) start.clone();
        // The end is the start plus the minutes, for example 14:50 plus 30 gives 15:20.
        end.add(Calendar.MINUTE, mins);
        vEnd.setText(String.format(getString(R.string.m_buy_confirm_end), Consts.SDF_HOUR_OF_DAY_MIN.format(end.getTime())));

        if (city != null && plateSelection != null) {
            // The price needs both the zone's billing blocks and the plate's vehicle type, so it
            // stays blank until both exist.
            float cost = Utils.getOverallPrice(0, mins, city, plateSelection.getTipoVehiculo());
            vAmount.setText(String.format(getString(R.string.m_buy_confirm_cost), currency(city), Utils.formatCost(cost)));
        } else {
            vAmount.setText(null);
        }
    }

    private void buy() {
        HomeActivity activity = (HomeActivity) getActivity();
        if (plateSelection == null) {
            MsgUtils.showMsg(activity, "Agrega una matrícula para comprar");
            return;
        }
        if (phoneSelection == null) {
            MsgUtils.showMsg(activity, "Agrega un medio de pago para comprar");
            return;
        }
        if (city == null) {
            MsgUtils.showMsg(activity, "Elige una zona en Configuración");
            return;
        }
        // Marks this purchase as a normal buy and not a fast buy.
        Utils.isFastBuy = false;
        // The session phone is written again right before buying, so it matches this tab's
        // spinner.
        selectPhone(phoneSelection);
        // The start is taken at tap time: with no start chosen, or one already passed, the
        // purchase begins now.
        startBuy(this, activity, plateSelection, mins, currentStart(), city);
    }

    /**
     * Shared by the buy tab and HomeFragment's fast buy: a disabled zone is refused, then
     * HomeActivity checks the zone hours, prices like Utils.getOverallPrice and goes on to the
     * flavour's plaza step and the confirmation. The result (102) comes back to currentFragment.
     */
    static void startBuy(Fragment currentFragment, HomeActivity activity, Matricula plate, int mins, Calendar start, City city) {
        // A disabled zone stops here, before the zone-hour check and before any pricing.
        if (!city.isHabilitado()) {
            Utils.showDisabledZone(activity);
            return;
        }
        if (activity.validateBuy(mins, start)) {
            float cost = Utils.getOverallPrice(0, mins, city, plate.getTipoVehiculo());
            // The per-minute rate is cost divided by mins, for example 45 over 30 minutes gives
            // 1.5.
            activity.doBuyWithoutPlaza(currentFragment, plate, start, mins, cost / mins, cost, city);
        }
    }

    /**
     * The session's zone (the one validateBuy and BuyProcessFragment use), its billing blocks put
     * in Consts.billingBlock for Utils.getOverallPrice, highest price first so that the last block
     * is the unit its fallback multiplies.
     */
    static City loadSessionCity(Context ctx) {
        City city = City.getCityZone(SessionStore.getCity(ctx), SessionStore.getZone(ctx), ctx);
        if (city == null) {
            // Falls back to the default city when the session's city and zone pair matches none.
            city = City.getDefault();
        }
        if (city != null) {
            List<Block> blocks = new ArrayList<>();
            // A zone without billing blocks gets an empty BillingBlock rather than a null one.
            if (city.getBillingblockList() != null) {
                blocks.addAll(city.getBillingblockList());
            }
            Consts.billingBlock = new BillingBlock(blocks);
            Consts.billingBlock.sortThemAll();
        }
        return city;
    }

    private static boolean isUbatuba(City city) {
        // The name is matched without regard to case and picks the special minimum and step
        // constants.
        return city != null && "Ubatuba".equalsIgnoreCase(city.getCity());
    }

    private static int minMins(City city) {
        return isUbatuba(city) ? Consts.BUY_MIN_MINS_UBATUBA : Consts.BUY_MIN_MINS;
    }

    private static int stepMins(City city) {
        return isUbatuba(city) ? Consts.BUY_STEP_MINS_UBATUBA : Consts.BUY_STEP_MINS;
    }

    /**
     * Keeps minutes within the zone's minimum and BUY_MAX_MINS.
     */
    static int fitMins(int mins, City city) {
        // Clamps low values up to the zone's minimum first, then high values down to the cap. For
        // example, with a minimum of 30 and a maximum of 120, 0 gives 30.
        return Math.min(Math.max(mins, minMins(city)), Consts.BUY_MAX_MINS);
    }

    private String currency(City city) {
        // A BR zone shows the Brazilian currency, and any other country the default one.
        return getString("BR".equals(city.getCountry()) ? R.string.mapp_currency_brasil : R.string.mapp_default_currency);
    }
}
