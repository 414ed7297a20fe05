/*
 * Shows a confirmation dialog for a parking purchase, filling a shared layout with the plate,
 * duration, cost, start and end times, city, flag and the payment line's carrier or method icon.
 * One of two factories sets the fields directly on a new instance: the first carries a Calendar
 * start plus a date string and ticket id, the second a Date start and an action code. The caller
 * must call setCallback before the dialog is shown for the buttons to report anything, and the
 * accept button forwards the values to the listener method that matches the action.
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
import java.util.Date;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Telco;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.PlateView;

public class ConfirmBuyAirportDialogFragment extends DialogFragment {

    private Matricula plate;
    private int mins;
    private Calendar time;
    private Date initDate;
    private float cost;
    private City airport;
    private String dateTimeStr;
    private String ticketId;
    private ConfirmBuyAirportDialogListener callback;
    /**
     * Selects the flow: 0, the default, uses time, dateTimeStr and ticketId; 1 uses initDate,
     * shows the duration in hours and also reports a cancel.
     */
    private int action = 0;

    /**
     * Leaves action at 0, so onCreateDialog reads time and initDate stays null; the values live
     * only in fields, not in fragment arguments.
     */
    public static ConfirmBuyAirportDialogFragment newInstance(Matricula plate, int mins, Calendar c, float cost, City airport, String dateTimeStr, String ticketId){
        ConfirmBuyAirportDialogFragment f = new ConfirmBuyAirportDialogFragment();
        f.plate = plate;
        f.mins = mins;
        f.time = c;
        f.cost = cost;
        f.airport = airport;
        f.dateTimeStr = dateTimeStr;
        f.ticketId = ticketId;
        return f;
    }
    /**
     * Pass 1 as action to have the dialog use this Date; with any other value onCreateDialog reads
     * time, which this factory does not set.
     */
    public static ConfirmBuyAirportDialogFragment newInstance(Matricula plate, int mins, Date c, float cost, City airport, int action){
        ConfirmBuyAirportDialogFragment f = new ConfirmBuyAirportDialogFragment();
        f.plate = plate;
        f.mins = mins;
        f.initDate = c;
        f.cost = cost;
        f.airport = airport;
        f.action =  action;
        return f;
    }

    public void setCallback(ConfirmBuyAirportDialogListener callback) {
        this.callback = callback;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.m_dialog_buy_confirm_inner, null);
        Button aceptarButton = v.findViewById(R.id.aceptar);
        Button cancelarButton = v.findViewById(R.id.cancelar);

        // Without a plate (the system recreated the fragment without its values and listener), a
        // toast is shown and the fragment closes itself instead of showing a dialog.
        if (plate != null) {
            PlateView vPlate = v.findViewById(R.id.vPlate);
            vPlate.setPlateVal(plate.getVal());
            vPlate.getPlateLbl().setText("");

            //              Cantidad horas
            TextView vMins = v.findViewById(R.id.vMins);
            if (action == 1) {
                // Round partial hours up
                int wholeHours = mins / 60;
                // For example mins = 90 gives wholeHours 1 and a remainder of 30, so 2 hours are
                // shown, while mins = 120 shows exactly 2.
                int hours = (mins % 60 > 0) ? wholeHours + 1 : wholeHours;
                vMins.setText(String.format(getString(R.string.m_buy_confirm_hours), hours));
            }else{
                vMins.setText(String.format(getString(R.string.m_buy_confirm_mins), mins));
            }
            // Costo establecido
            TextView vCost = v.findViewById(R.id.vAmount);
            String currencyDefautSymbol = getString(R.string.mapp_default_currency);
            // The cast truncates the fraction, so a cost of 45.9 is shown as 45.
            String costDisplay = String.format("%d",(int)cost);
            vCost.setText(String.format(getString(R.string.m_buy_confirm_cost), currencyDefautSymbol, costDisplay));

            //              Hora inicial
            Date startTime;
            if (action ==1) {
                startTime = initDate;
            }else{
                startTime = time.getTime();
            }

            TextView vInit = v.findViewById(R.id.vInit);
            String initTime = Consts.SDF_HOUR_OF_DAY_MIN.format(startTime);
            vInit.setText(String.format(getString(R.string.m_buy_confirm_init), initTime));

            //              Hora fin preview
            Calendar calEndPreview = Calendar.getInstance();
            calEndPreview.setTime(startTime);
            // The end is start plus mins even in the hour flow, so 90 minutes from 10:00 shows
            // 11:30 while the label reads 2 hours.
            calEndPreview.add(Calendar.MINUTE, mins);
            TextView vEnd = v.findViewById(R.id.vEnd);
            String endTimePreview = Consts.SDF_HOUR_OF_DAY_MIN.format(calEndPreview.getTime());
            vEnd.setText(String.format(getString(R.string.m_buy_confirm_end), endTimePreview));

            //              Nombre ciudad
            TextView vCity = v.findViewById(R.id.vCity);
            String city1 = SessionStore.getCity(getActivity());
            vCity.setText(city1);
            vCity.setText(airport.getCity());
            //              Flag
            ImageView flag = v.findViewById(R.id.vflag);
            String cty = SessionStore.getCountry(getActivity());
            Utils.setFlag(cty, flag);
            flag.setBackgroundResource(R.drawable.flagar);

            ImageView imageViewCompanyC = v.findViewById(R.id.company_pic_main2);
            TextView textViewCompany = v.findViewById(R.id.textViewPhone2);
            // The number is read from a static field in Utils rather than passed to the factory,
            // so it reflects whatever value was last stored there.
            String phoneNumber = Utils.selectBuyPhoneNumber;
            textViewCompany.setText(phoneNumber);
            Phone phone = Phone.find(phoneNumber, getContext());
            // When no telco is resolved, the image keeps its layout default; MERCADOPAGO takes its
            // icon from the phone's payment method instead of a fixed drawable.
            Telco teclo = ServerConfig.getTecloBy(phone);
            if (teclo != null) {
                switch (teclo) {
                    case MOVISTAR:
                        imageViewCompanyC.setBackgroundResource(R.drawable.m_movistar);
                        break;
                    case CLARO:
                        imageViewCompanyC.setBackgroundResource(R.drawable.claro);
                        break;
                    case ANTEL:
                        imageViewCompanyC.setBackgroundResource(R.drawable.antel);
                        break;
                        case MERCADOPAGO:
                            imageViewCompanyC.setBackgroundResource(Utils.getPaymentMethodResourceId(phone.getPayment_method()));
                        break;
                }

            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.M_T2ParkingTheme_Dialog);

            builder.setTitle(null)
                    .setView(v);

            final AlertDialog dialog = builder.create();
            // Reports to the listener only if one was set, then always dismisses; action 1 goes to
            // onConfirmPurchase with the Date start, any other action to onConfirmBuy with the
            // Calendar, date string and ticket id.
            aceptarButton.setOnClickListener(view -> {
                if (callback != null) {
                    if (action  == 1) {
                        callback.onConfirmPurchase(plate, mins, initDate, cost, airport);
                    }else {
                        callback.onConfirmBuy(plate, mins, time, cost, airport, dateTimeStr, ticketId);
                    }
                }
                dialog.dismiss();
            });

            // Only the action 1 flow is told about a cancel; in the other flow cancelling just
            // closes the dialog.
            cancelarButton.setOnClickListener(view -> {
                if (callback != null) {
                    if(action == 1) {
                        callback.onCancelPurchase();
                    }
                }
                dialog.dismiss();
            });
            return dialog;
        } else {
            Toast.makeText(getContext(), "Matricula nula o valor nulo", Toast.LENGTH_SHORT).show();
            // Turning off showsDialog before dismissing keeps the fragment from trying to show the
            // null dialog returned below.
            setShowsDialog(false);
            dismiss();
            return null;
        }
    }

    /**
     * Implemented by the host to receive the outcome; each confirm method gets exactly the values
     * that were given to its matching factory.
     */
    public interface ConfirmBuyAirportDialogListener {
        void onConfirmBuy(Matricula plate, int mins, Calendar time, float cost, City city, String dateTimeStr, String ticketId);
        void onConfirmPurchase(Matricula plate, int mins, Date time, float cost, City city);
        void onCancelPurchase();
    }
}
