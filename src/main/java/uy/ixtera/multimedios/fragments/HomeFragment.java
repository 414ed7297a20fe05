/*
 * Drives the home tab of HomeActivity: it fills the default plate, minutes, payment and zone
 * views, lists today's tickets, shows the current month's subscription card, and routes each
 * button either to a HomeActivity navigation call or to a fast buy started here. Views are bound
 * in onCreateView and nulled in onDestroyView, so the methods that write to views test them for
 * null first and return, which lets the activity call them while no view exists. Tickets reach
 * TicketDao and then the list from purchase results in onActivityResult, from rows flagged
 * notUpdated that updateTicketsIfNeeded takes up, and from the local broadcast received only while
 * the fragment is resumed. Utils.isFastBuy and Utils.fastBuyPhoneNumber are static state shared
 * with the buy flow: doFastBuy sets them and a BUY_TICKET result clears the flag.
 */
package uy.ixtera.multimedios.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.uk.rushorm.core.RushSearch;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.dao.MonthlySubscriptionDao;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.kotlin.TaxiActivity;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.MonthlySubscription;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Logger;
import uy.ixtera.multimedios.utils.MsgUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

/**
 * First tab of HomeActivity: a fast buy with the default plate, minutes, payment and zone, today's
 * tickets, this month's subscription and the entries to the other purchases.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Tag given to Logger when TicketDao reports a ParseException or a ticket cost fails to parse.
     */
    private static final String TAG = "HomeFragment";

    /**
     * Each view field is set in onCreateView and cleared in onDestroyView; null means the fragment
     * has no view, which the refresh methods test before writing.
     */
    private PlateView vPlate;
    private TextView vMins;
    private TextView vPhone;
    private TextView vCity;
    private ImageView vFlag;
    private LinearLayout vListTickets;
    private TextView vEmptyView;
    private View vMonthlyCard;
    private TextView vMonth;
    private TextView vYear;
    private TextView vId;

    /**
     * AlarmTicketsReceiver sends this at a ticket's start and end, so the status icons change.
     */
    private final BroadcastReceiver mTicketsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Flagged tickets are stored first so that the list drawn on the next line includes
            // them.
            updateTicketsIfNeeded((HomeActivity) getActivity());
            loadTodayTickets();
        }
    };

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.m_fragment_home, container, false);
        vPlate = v.findViewById(R.id.vPlate);
        vMins = v.findViewById(R.id.vMins);
        vPhone = v.findViewById(R.id.vPhone);
        vCity = v.findViewById(R.id.vCity);
        vFlag = v.findViewById(R.id.vflag);
        vListTickets = v.findViewById(R.id.vListTickets);
        vEmptyView = v.findViewById(R.id.vEmptyView);
        vMonthlyCard = v.findViewById(R.id.vMonthlyCard);
        vMonth = v.findViewById(R.id.vMonth);
        vYear = v.findViewById(R.id.vYear);
        vId = v.findViewById(R.id.vID);

        // All seven buttons share this fragment as listener, and onClick tells them apart by view
        // id.
        v.findViewById(R.id.vBtnBuy).setOnClickListener(this);
        v.findViewById(R.id.vBtnBuyManual).setOnClickListener(this);
        v.findViewById(R.id.vBtnAirport).setOnClickListener(this);
        v.findViewById(R.id.vBtnMonthlySubscription).setOnClickListener(this);
        v.findViewById(R.id.vBtnSucive).setOnClickListener(this);
        v.findViewById(R.id.vBtnHistory).setOnClickListener(this);
        v.findViewById(R.id.vBtnTaxi).setOnClickListener(this);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host is cast to HomeActivity, so this fragment only works inside that activity.
        // refreshDefaultCity also makes the activity update its billing blocks.
        HomeActivity activity = (HomeActivity) getActivity();
        refreshPlates(activity);
        refreshDefaultTime();
        setupPhones();
        refreshDefaultCity(activity);
        loadCardMonthlySubscription(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and removed in onPause, so broadcasts are handled only
        // while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTicketsReceiver,
                new IntentFilter(Consts.IntentAction.BUY_TICKET_DAY_UPDATE));
        // Ticket changes made while paused, when no receiver was registered, are picked up here.
        updateTicketsIfNeeded((HomeActivity) getActivity());
        loadTodayTickets();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTicketsReceiver);
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the views be collected while the fragment instance
        // lives on, and the null checks then skip all view writes.
        super.onDestroyView();
        vPlate = null;
        vMins = null;
        vPhone = null;
        vCity = null;
        vFlag = null;
        vListTickets = null;
        vEmptyView = null;
        vMonthlyCard = null;
        vMonth = null;
        vYear = null;
        vId = null;
    }

    @Override
    public void onClick(View v) {
        HomeActivity activity = (HomeActivity) getActivity();
        int id = v.getId();
        // Only the fast buy is handled in this fragment; every other button hands over to
        // HomeActivity or starts an activity.
        if (id == R.id.vBtnBuy) {
            doFastBuy(activity);
        } else if (id == R.id.vBtnBuyManual) {
            activity.showBuyManual();
        } else if (id == R.id.vBtnAirport) {
            activity.goToAirportSelection();
        } else if (id == R.id.vBtnMonthlySubscription) {
            // This fragment is passed in, so the MONTHLY_SUBSCRIPTION result comes back to
            // onActivityResult here.
            activity.goToMonthlySubscription(this);
        } else if (id == R.id.vBtnSucive) {
            activity.goToSucive();
        } else if (id == R.id.vBtnHistory) {
            activity.goToHistory();
        } else if (id == R.id.vBtnTaxi) {
            // The taxi screen is started without a request code, so no result comes back here.
            startActivity(new Intent(activity, TaxiActivity.class));
        }
    }

    /**
     * 102 is the fast buy started here (HomeActivity.doBuyImpl starts it from this fragment), 111
     * the monthly subscription (goToMonthlySubscription).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Consts.Requests.BUY_TICKET) {
            // The flag set by doFastBuy is cleared on every BUY_TICKET result, whether the buy
            // succeeded or was cancelled.
            Utils.isFastBuy = false;
            // A cancelled buy, or a result without data, leaves today's list as it is.
            if (resultCode == Activity.RESULT_OK && data != null) {
                updateTodayTickets(data, (HomeActivity) getActivity());
            }
        } else if (requestCode == Consts.Requests.MONTHLY_SUBSCRIPTION) {
            // The card is redrawn only after a successful subscription purchase.
            if (resultCode == Activity.RESULT_OK) {
                loadCardMonthlySubscription((HomeActivity) getActivity());
            }
        }
    }

    /**
     * Buys now with the defaults shown here, paid by the default phone or card (fast buy).
     */
    private void doFastBuy(HomeActivity activity) {
        // The checks run in the order plate, payment, zone; the first missing one shows its
        // message and stops, so the shared fast-buy state changes only when all three exist.
        Matricula plate = Matricula.getDefault(activity);
        if (plate == null) {
            MsgUtils.showMsg(activity, "Agrega una matrícula para comprar");
            return;
        }
        Phone phone = getDefaultPayment(activity);
        if (phone == null) {
            MsgUtils.showMsg(activity, "Agrega un medio de pago para comprar");
            return;
        }
        City city = BuyFragment.loadSessionCity(activity);
        if (city == null) {
            MsgUtils.showMsg(activity, "Elige una zona en Configuración");
            return;
        }
        // These are set before startBuy so that the buy flow can read them; onActivityResult
        // resets isFastBuy afterwards.
        Utils.isFastBuy = true;
        Utils.fastBuyPhoneNumber = phone.getNumber();
        // The stored default minutes are passed through BuyFragment.fitMins with the zone, and the
        // buy starts at the current time.
        int mins = BuyFragment.fitMins(SessionStore.getDefaultMins(activity), city);
        // startBuy is given this fragment, so its result returns to onActivityResult with
        // BUY_TICKET.
        BuyFragment.startBuy(this, activity, plate, mins, Calendar.getInstance(), city);
    }

    /**
     * The selected Phone row, else the session's number; a phone account that Utils rejects (BR)
     * counts as none.
     */
    private static Phone getDefaultPayment(Context ctx) {
        // The session's number is looked up only when no Phone row is marked as default.
        Phone phone = Phone.getDefault();
        if (phone == null) {
            phone = Phone.find(SessionStore.getPhone(ctx), ctx);
        }
        // Card rows (is_phone false) are returned unchanged; only phone accounts go through
        // Utils.getDefaultPhone.
        if (phone != null && phone.is_phone()) {
            phone = Utils.getDefaultPhone(ctx, phone);
        }
        return phone;
    }

    public void setupPhones() {
        if (vPhone == null) {
            return;
        }
        Phone phone = getDefaultPayment(getActivity());
        // When getDefaultPayment finds nothing, the view shows "Sin medio de pago".
        vPhone.setText(phone != null ? phone.getNumber() : "Sin medio de pago");
    }

    /**
     * Loads the session zone's billing blocks for the price and lets the buy tab redraw with them.
     */
    public void refreshDefaultCity(HomeActivity activity) {
        City city = BuyFragment.loadSessionCity(activity);
        // The zone name and flag are written only when both the view and the session city exist.
        if (vCity != null && city != null) {
            vCity.setText(city.getNombreCompleto());
            Utils.setFlag(city.getCountry(), vFlag);
        }
        // This call runs even when there is no view or no session city.
        activity.updateCityPostBillingBlocks();
    }

    public void refreshDefaultTime() {
        if (vMins == null) {
            return;
        }
        // The stored default minutes are the only argument to the m_buy_confirm_mins format
        // string.
        vMins.setText(String.format(getString(R.string.m_buy_confirm_mins), SessionStore.getDefaultMins(getActivity())));
    }

    public void refreshPlates(HomeActivity activity) {
        if (vPlate == null) {
            return;
        }
        Matricula plate = Matricula.getDefault(activity);
        // With no default plate, the view gets an empty value and a null label.
        vPlate.setPlateVal(plate != null ? plate.getVal() : "");
        vPlate.getPlateLbl().setText(plate != null ? plate.lbl : null);
    }

    /**
     * A purchase result ("ticket", null for taxi and subscriptions) is stored if new, then today's
     * list is redrawn.
     */
    public void updateTodayTickets(Intent data, HomeActivity activity) {
        // The result carries the ticket under the key "ticket"; when it is absent, nothing is
        // stored but the list is still redrawn.
        Ticket ticket = (Ticket) data.getSerializableExtra("ticket");
        if (ticket != null) {
            try {
                // A ParseException from TicketDao is logged and does not stop the redraw.
                TicketDao.setTicket(activity, ticket);
            } catch (ParseException e) {
                Logger.e(TAG, "updateTodayTickets", e);
            }
        }
        loadTodayTickets();
    }

    /**
     * Shows this month's subscription, if one is stored.
     */
    public void loadCardMonthlySubscription(HomeActivity activity) {
        if (vMonthlyCard == null) {
            return;
        }
        Calendar now = Calendar.getInstance();
        MonthlySubscription current = null;
        // The first row whose year and month equal today's wins. In March, Calendar.MONTH gives 2,
        // so the row needs month 3 and the current year.
        for (MonthlySubscription m : MonthlySubscriptionDao.getAllMonthlySubscriptions(activity)) {
            // getMonth is 1-based
            if (m.getYear() == now.get(Calendar.YEAR) && m.getMonth() == now.get(Calendar.MONTH) + 1) {
                current = m;
                break;
            }
        }
        // When no row matches, the card is hidden, which also hides a card that was shown before.
        if (current == null) {
            vMonthlyCard.setVisibility(View.GONE);
            return;
        }
        // The month name comes from formatting today's date, not from the subscription row.
        String month = Consts.SDF_MONTH_FULL.format(now.getTime());
        // The first letter is upper-cased and the rest lower-cased, so a formatted "MARCH" becomes
        // "March".
        month = month.substring(0, 1).toUpperCase() + month.substring(1).toLowerCase();
        vId.setText(String.format(getString(R.string.m_home_tickets_id), current.getAbonoId()));
        vMonth.setText(String.format(getString(R.string.m_home_monthly_subscription_month), month));
        vYear.setText(String.format(getString(R.string.m_home_monthly_subscription_year), current.getYear()));
        vMonthlyCard.setVisibility(View.VISIBLE);
    }

    /**
     * Tickets flagged notUpdated are taken up: Flic purchases saved through RushORM
     * (Utils.doQueryTicketFlic) move into TicketDao, and the flags are cleared. Today's list is
     * redrawn when anything was flagged.
     */
    public void updateTicketsIfNeeded(HomeActivity activity) {
        boolean changed = false;
        // Flagged RushORM rows are copied into TicketDao with their flag cleared and then deleted
        // from RushORM; unflagged rows stay where they are.
        for (Ticket t : new RushSearch().find(Ticket.class)) {
            if (t.isNotUpdated()) {
                t.setNotUpdated(false);
                try {
                    TicketDao.setTicket(activity, t);
                } catch (ParseException e) {
                    Logger.e(TAG, "updateTicketsIfNeeded", e);
                }
                t.delete();
                changed = true;
            }
        }
        // This second pass clears the flag on tickets already in TicketDao and writes the whole
        // list back only once, and only if some flag was set.
        List<Ticket> stored = TicketDao.getAllTickets(activity);
        boolean flagged = false;
        for (Ticket t : stored) {
            if (t.isNotUpdated()) {
                t.setNotUpdated(false);
                flagged = true;
            }
        }
        if (flagged) {
            TicketDao.setTickets(activity, stored);
        }
        // The list is redrawn only when either pass changed something.
        if (changed || flagged) {
            loadTodayTickets();
        }
    }

    private void loadTodayTickets() {
        if (vListTickets == null) {
            return;
        }
        Context ctx = getActivity();
        try {
            // Old tickets are pruned on every redraw before today's are read; a ParseException is
            // logged and the list is still built.
            TicketDao.cleanOldTickets(ctx);
        } catch (ParseException e) {
            Logger.e(TAG, "cleanOldTickets", e);
        }
        List<Ticket> tickets = Ticket.getTodayTickets(ctx);
        // The rows are rebuilt from scratch each time, so repeated calls do not duplicate them.
        vListTickets.removeAllViews();
        for (Ticket t : tickets) {
            vListTickets.addView(newTicketRow(ctx, t));
        }
        // The empty-state text is visible only when there are no tickets for today.
        vEmptyView.setVisibility(tickets.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * One line per ticket: status icon (as HistoryAdapter), plate, start, end, id and amount.
     */
    private TextView newTicketRow(Context ctx, Ticket t) {
        TextView row = new TextView(ctx);
        int icon;
        // Status 0 picks ic_ticket_activos, -1 picks ic_ticket_vigentes, and every other value
        // picks ic_ticket_vencidos.
        switch (t.getStatusInt()) {
            case 0:
                icon = R.drawable.ic_ticket_activos;
                break;
            case -1:
                icon = R.drawable.ic_ticket_vigentes;
                break;
            default:
                icon = R.drawable.ic_ticket_vencidos;
                break;
        }
        row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        // The same 8dp value, converted to pixels, is used for the icon gap and for the padding on
        // all four sides.
        row.setCompoundDrawablePadding((int) Utils.dpToPx(8));
        int pad = (int) Utils.dpToPx(8);
        row.setPadding(pad, pad, pad, pad);
        row.setTextColor(getResources().getColor(R.color.black));

        StringBuilder text = new StringBuilder();
        // A null plate becomes empty text instead of the word "null". The lines that follow are
        // the plate, then start and end, then the id, with the cost appended last.
        text.append(t.getPlate() != null ? t.getPlate() : "");
        text.append('\n').append(String.format(getString(R.string.m_home_tickets_init), Consts.SDF_HOUR_OF_DAY_MIN.format(t.start)));
        text.append("   ").append(String.format(getString(R.string.m_home_tickets_fin), Consts.SDF_HOUR_OF_DAY_MIN.format(t.end)));
        text.append('\n').append(String.format(getString(R.string.m_home_tickets_id), t.getTicketId()));
        // The cost is appended only when the ticket has a non-empty cost string.
        if (t.getCosto() != null && !t.getCosto().isEmpty()) {
            try {
                // the ticket's country is that of its zone's City row
                List<City> zone = new RushSearch().whereEqual("idZona", t.getIdZona()).find(City.class);
                boolean brazil = !zone.isEmpty() && "BR".equals(zone.get(0).getCountry());
                String currency = getString(brazil ? R.string.mapp_currency_brasil : R.string.mapp_default_currency);
                // Double.parseDouble rejects a comma decimal such as "12,5"; the
                // NumberFormatException is logged as a warning, and the row still shows everything
                // except the cost.
                String amount = Utils.formatCost(Double.parseDouble(t.getCosto()));
                text.append("   ").append(String.format(getString(R.string.m_buy_confirm_cost), currency, amount));
            } catch (NumberFormatException e) {
                Logger.w(TAG, "cost " + t.getCosto());
            }
        }
        row.setText(text.toString());
        return row;
    }
}
