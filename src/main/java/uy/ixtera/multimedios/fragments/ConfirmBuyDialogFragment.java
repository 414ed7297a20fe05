/*
 * Shows a purchase confirmation dialog for a parking ticket, an airport ticket or a monthly
 * subscription, chosen by dialogType. newInstance packs every value into the fragment arguments
 * and onCreateDialog unpacks them, so the content survives the fragment being recreated, while the
 * listener from setCallback is held only in a field. The dialog fills a shared layout with the
 * duration, start and a closing-time-clamped end for tickets, or a month name for subscriptions,
 * plus the plate, a vehicle icon for Brazil, the area name, flag, cost and the payment line's
 * icon. Accepting calls onConfirmBuy with the same values whatever the dialogType.
 */
package uy.ixtera.multimedios.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.Telco;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

public class ConfirmBuyDialogFragment extends DialogFragment {

    private Matricula plate;
    private int mins;
    private Calendar time;
    private float cost;
    private City city;
    private ConfirmBuyDialogListener callback;

    /**
     * Values for dialogType; the two ticket types are displayed identically, and only
     * DIALOG_MONTHLY_SUBSCRIPTION changes which views appear.
     */
    public static final int DIALOG_PARKING_TICKET = 0;
    public static final int DIALOG_AIRPORT_PARKING_TICKET = 1;
    public static final int DIALOG_MONTHLY_SUBSCRIPTION = 2;

    private int dialogType;

    /**
     * Defaults the type to a regular parking ticket.
     */
    public static ConfirmBuyDialogFragment newInstance(Matricula plate, int mins, Calendar c, float cost, City city){
        return newInstance(plate, mins, c, cost, city, DIALOG_PARKING_TICKET);
    }

    public static ConfirmBuyDialogFragment newInstance(Matricula plate, int mins, Calendar c, float cost, City city, int dialogType){
        ConfirmBuyDialogFragment f = new ConfirmBuyDialogFragment();
        Bundle args = new Bundle();
        // Matricula, Calendar and City go in as Serializable and are read back by these same keys
        // in onCreateDialog; a key renamed in only one place would come back as null or 0.
        args.putSerializable("plate", plate);
        args.putInt("mins", mins);
        args.putSerializable("time", c);
        args.putFloat("cost", cost);
        args.putSerializable("city", city);
        args.putInt("dialogType", dialogType);
        f.setArguments(args);
        return f;
    }

    public void setCallback(ConfirmBuyDialogListener callback) {
        this.callback = callback;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept in the arguments, so a dialog the system rebuilds has them too
        plate = (Matricula) requireArguments().getSerializable("plate");
        mins = requireArguments().getInt("mins");
        time = (Calendar) requireArguments().getSerializable("time");
        cost = requireArguments().getFloat("cost");
        city = (City) requireArguments().getSerializable("city");
        dialogType = requireArguments().getInt("dialogType");
        View v = requireActivity().getLayoutInflater().inflate(R.layout.m_dialog_buy_confirm_inner, null);
        Button aceptarButton = v.findViewById(R.id.aceptar);
        Button cancelarButton = v.findViewById(R.id.cancelar);

        ImageView imageViewVehicle = v.findViewById(R.id.iVTypeVehicle);
        PlateView vPlate = v.findViewById(R.id.vPlate);

        String currencyDefautSymbol = requireActivity().getString(R.string.mapp_default_currency);
        TextView vMins = v.findViewById(R.id.vMins);
        TextView vAmount = v.findViewById(R.id.vAmount);
        TextView vInit = v.findViewById(R.id.vInit);
        TextView vEnd = v.findViewById(R.id.vEnd);
        TextView vCity = v.findViewById(R.id.vCity);
        ImageView flag = v.findViewById(R.id.vflag);

        ImageView vTicketMethodImageView = v.findViewById(R.id.company_pic_main2);
        TextView vTicketMethodLabelTextView = v.findViewById(R.id.textViewPhone2);

        TextView vMonthLabelTextView = v.findViewById(R.id.vMonth);

        // Both the plate and its value must be present; otherwise a toast is shown and null is
        // returned instead of a dialog.
        if (plate != null && plate.getVal() != null) {

            vPlate.setPlateVal(plate.getVal());
            vPlate.getPlateLbl().setText(plate.lbl);

            // Brazilian cities switch the currency symbol and show a vehicle icon; for a vehicle
            // type not listed, the view still becomes visible with whatever image the layout gives
            // it.
            if (city.getCountry().equals("BR")) {
                currencyDefautSymbol = requireActivity().getString(R.string.mapp_currency_brasil);

                switch (plate.getTipoVehiculo()) {
                    case "UTILITARIO":
                        imageViewVehicle.setImageResource(R.drawable.utilitario);
                        break;
                    case "AUTO":
                        imageViewVehicle.setImageResource(R.drawable.auto);
                        break;
                    case "MOTOCICLETA":
                        imageViewVehicle.setImageResource(R.drawable.moto);
                        break;
                }
                imageViewVehicle.setVisibility(View.VISIBLE);

            } else {
                imageViewVehicle.setVisibility(View.GONE);
            }

            switch (dialogType) {
                case DIALOG_PARKING_TICKET:
                case DIALOG_AIRPORT_PARKING_TICKET:

//              Cantidad Minutos
                    vMins.setText(String.format(requireActivity().getString(R.string.m_buy_confirm_mins), mins));
//              Hora inicial
                    String initTime = Consts.SDF_HOUR_OF_DAY_MIN.format(time.getTime());
                    vInit.setText(String.format(requireActivity().getString(R.string.m_buy_confirm_init), initTime));

                    // Cloning keeps the time field itself unchanged, since that same Calendar is
                    // later passed to the listener.
                    Calendar calEndPreview = (Calendar) time.clone();
                    calEndPreview.add(Calendar.MINUTE, mins);

                    Calendar calEndOfDay = (Calendar) time.clone();
                    calEndOfDay.set(Calendar.HOUR_OF_DAY, city.getHoraFin().getHours());
                    calEndOfDay.set(Calendar.MINUTE, city.getHoraFin().getMinutes());

                    // Clamps the end to the city's closing time on the same day: a 17:30 start for
                    // 60 minutes with closing at 18:00 gives 18:30, which is after 18:00, so 18:00
                    // is shown.
                    if (calEndPreview.after(calEndOfDay)) {
                        calEndPreview = (Calendar) calEndOfDay.clone();
                    }

                    //              Hora fin preview
                    String endTimePreview = Consts.SDF_HOUR_OF_DAY_MIN.format(calEndPreview.getTime());
                    vEnd.setText(String.format(requireActivity().getString(R.string.m_buy_confirm_end), endTimePreview));
                    break;

                case DIALOG_MONTHLY_SUBSCRIPTION:
                    vMins.setVisibility(View.GONE);
                    vInit.setVisibility(View.GONE);
                    vEnd.setVisibility(View.GONE);

                    vMonthLabelTextView.setVisibility(View.VISIBLE);

                    // Formats the month twice and joins the upper-cased first character to the
                    // lower-cased rest, so a name such as "march" becomes "March".
                    String monthLabel = Consts.SDF_MONTH_FULL.format(time.getTime()).substring(0, 1).toUpperCase() + Consts.SDF_MONTH_FULL.format(time.getTime()).substring(1).toLowerCase();
                    vMonthLabelTextView.setText(String.format(requireActivity().getString(R.string.m_buy_confirm_month), monthLabel));
                    break;

                default:
                    break;
            }

            // Zone id 3 shows only the zone name; otherwise the city name is used when it equals
            // the zone name, and the full name when the two differ.
            if (city.getIdZona() == 3) {
                vCity.setText(city.getNombreZona());
            } else if (city.getNombreZona().equals(city.getCity())) {
                vCity.setText(city.getCity());
            } else {
                vCity.setText(city.getNombreCompleto());
            }

            //              Flag
            Utils.setFlag(city.getCountry(), flag);

            // Cost goes through Utils.formatCost here instead of an integer cast, so its display
            // can differ from the airport dialog.
            String costDisplay = Utils.formatCost(cost);
            vAmount.setText(String.format(requireActivity().getString(R.string.m_buy_confirm_cost), currencyDefautSymbol, costDisplay));


            String phoneNumber;
            // Fast-buy mode reads its own static phone number, otherwise the selected purchase
            // number is used; either one is then looked up to pick the carrier or payment icon.
            if (Utils.isFastBuy == true) {
                phoneNumber = Utils.fastBuyPhoneNumber;
            } else {
                phoneNumber = Utils.selectBuyPhoneNumber;
            }
            vTicketMethodLabelTextView.setText(phoneNumber);
            Phone phone = Phone.find(phoneNumber, requireActivity());
            Telco teclo = ServerConfig.getTecloBy(phone);
            if (teclo != null) {
                switch (teclo) {
                    case MOVISTAR:
                        vTicketMethodImageView.setBackgroundResource(R.drawable.m_movistar);
                        break;
                    case CLARO:
                        vTicketMethodImageView.setBackgroundResource(R.drawable.claro);
                        break;
                    case ANTEL:
                        vTicketMethodImageView.setBackgroundResource(R.drawable.antel);
                        break;
                    case MERCADOPAGO:
                        vTicketMethodImageView.setBackgroundResource(Utils.getPaymentMethodResourceId(phone.getPayment_method()));
                        break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.M_T2ParkingTheme_Dialog);

            builder.setTitle(null)
                    .setView(v);

            final AlertDialog dialog = builder.create();
            // The listener is notified only if setCallback was called after creation or
            // recreation, because it is not saved in the arguments; the dialog closes either way.
            aceptarButton.setOnClickListener(view -> {
                if (callback != null) {
                    callback.onConfirmBuy(plate, mins, time, cost, city);
                }
                dialog.dismiss();
            });

            cancelarButton.setOnClickListener(view -> {
                // Cancelling notifies nobody.
                dialog.dismiss();
            });
            return dialog;
        } else {
            Toast.makeText(requireActivity(), "Matricula nula o valor nulo", Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * One method serves all three dialog types, so the receiver cannot tell them apart from the
     * arguments it gets.
     */
    public interface ConfirmBuyDialogListener {
        void onConfirmBuy(Matricula plate, int mins, Calendar time, float cost, City city);
    }
}
