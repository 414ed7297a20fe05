/*
 * Renders each HistoryTicket as a history row: newView inflates m_row_history and stores its child
 * views in a ViewHolder set as the row's tag, and bindView reads that tag back to fill in the
 * plate, vehicle type icon, dates, ID, city, status icon and cost. A row takes one of two forms. A
 * ticket with a non-empty ticketId shows start and end times, while one with a non-null abonoId
 * shows month, year and purchase day instead. Both methods catch any exception, which stops that
 * row's setup and shows a Toast instead of propagating.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mautibla.utils.ViewUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.HistoryTicket;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.widgets.PlateView;

public class HistoryAdapter extends BaseAdapter<HistoryTicket> {
    private Resources mResources;

    /**
     * Caches the row's child views when the row is inflated, so bindView reads them from the tag
     * instead of calling findViewById on every bind.
     */
    private class ViewHolder {
        public ImageView iViewTypeVehicle;
        public PlateView vPlate;
        public TextView vInit;
        public TextView vEnd;
        public ImageView vIco;
        public TextView vCity;
        public TextView vId;
        public TextView vState;
        public TextView vAmount;
        public TextView vMonth;
        public TextView vYear;
        public TextView vDayOfPurchase;
    }

    public HistoryAdapter(Context context, List<HistoryTicket> items) {
        super(context, 0, items);
        mResources = this.getContext().getResources();
        notifyDataSetChanged();
    }

    @Override
    protected View newView(int position, ViewGroup parent, HistoryTicket item) {
        try {
            // attachToRoot is false, so the parent only supplies layout params and the caller
            // receives the unattached row.
            View v = mInflater.inflate(R.layout.m_row_history, parent, false);
            ViewHolder tag = new ViewHolder();
            tag.iViewTypeVehicle = v.findViewById(R.id.iViewTypeVehicle);
            tag.vPlate = v.findViewById(R.id.vPlate);
            tag.vInit = v.findViewById(R.id.vInit);
            tag.vEnd = v.findViewById(R.id.vEnd);
            tag.vIco = v.findViewById(R.id.vIco);
            tag.vCity = v.findViewById(R.id.vCity);
            tag.vId = v.findViewById(R.id.vID);
            tag.vState = v.findViewById(R.id.vState);
            tag.vAmount = v.findViewById(R.id.vAmount);
            tag.vMonth = v.findViewById(R.id.vMonth);
            tag.vYear = v.findViewById(R.id.vYear);
            tag.vDayOfPurchase = v.findViewById(R.id.vDayOfPurchase);
            v.setTag(tag);
            notifyDataSetChanged();
            return v;
        }catch (Exception e){
            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return null;
    }

    @Override
    protected void bindView(View v, HistoryTicket item, int position) {
        try {
            ViewHolder tag = (ViewHolder) v.getTag();
            tag.vPlate.setPlateVal(item.plate);

            // The plate's label text is shown only when Matricula.find returns a match for this
            // plate string, otherwise the label view is hidden.
            Matricula matriculaDescription = Matricula.find(item.plate);
            if (matriculaDescription != null) {
                tag.vPlate.getPlateLbl().setText(matriculaDescription.lbl);
                ViewUtils.visible(tag.vPlate.getPlateLbl());
            } else {
                ViewUtils.gone(tag.vPlate.getPlateLbl());
            }
            // A type of 0 hides the icon, and 1, 2 and 3 select the auto, moto and utilitario
            // drawables. Any other nonzero value makes the view visible without setting a new
            // background.
            if (item.getTipoVehiculo() != 0) {
                switch (item.getTipoVehiculo()) {
                    case 1:
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.auto);
                        break;
                    case 2:
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.moto);
                        break;
                    case 3:
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.utilitario);
                        break;
                }
                tag.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }else {
                tag.iViewTypeVehicle.setVisibility(View.GONE);
            }

            if (item.getStart() != null) {
                tag.vInit.setText(String.format(getContext().getString(R.string.m_home_tickets_init), Consts.SDF_DATE_HH_MM.format(item.getStartDate().getTime())));
            }
            if (item.getEnd() != null) {
                tag.vEnd.setText(String.format(getContext().getString(R.string.m_home_tickets_fin), Consts.SDF_DATE_HH_MM.format(item.getEndDate().getTime())));
            }

            // A non-empty ticketId switches the row to ticket form: the ID, start and end views
            // are shown and the monthly subscription views are hidden.
            if (item.ticketId!=null && !item.ticketId.isEmpty()){
                tag.vId.setText(String.format(getContext().getString(R.string.m_home_tickets_id), item.getTicketId()));
                tag.vInit.setVisibility(View.VISIBLE);
                tag.vEnd.setVisibility(View.VISIBLE);

                if (item.getStart() != null) {
                    tag.vInit.setText(String.format(getContext().getString(R.string.m_home_tickets_init), Consts.SDF_DATE_HH_MM.format(item.getStartDate().getTime())));
                }
                if (item.getEnd() != null) {
                    tag.vEnd.setText(String.format(getContext().getString(R.string.m_home_tickets_fin), Consts.SDF_DATE_HH_MM.format(item.getEndDate().getTime())));
                }
                ViewUtils.gone(tag.vMonth);
                ViewUtils.gone(tag.vYear);
                ViewUtils.gone(tag.vDayOfPurchase);
            }

            // Runs after the ticketId block, so a ticket with both IDs ends up in subscription
            // form. Here vId is overwritten with the abonoId and the start and end views are
            // hidden again.
            if (item.getAbonoId() != null) {
                ViewUtils.gone(tag.vInit);
                ViewUtils.gone(tag.vEnd);
                ViewUtils.visible(tag.vMonth);
                ViewUtils.visible(tag.vYear);
                ViewUtils.visible(tag.vDayOfPurchase);

                tag.vId.setText(String.format(getContext().getString(R.string.m_home_tickets_id), item.getAbonoId()));
                // The purchase day comes from getDate, formatted with SDF_TICKETS_DAY.
                tag.vDayOfPurchase.setText(String.format(getContext().getString(R.string.m_home_monthly_subscription_day_of_purchase), Consts.SDF_TICKETS_DAY.format(item.getDate())));
                // Only the month name is taken from d, since the year is displayed from getYear; d
                // supplies the current year and serves just as a Date to format.
                Date d = Calendar.getInstance().getTime();
                // Move to the first day so the month change can't roll over into the next month
                d.setDate(1);
                // item.getMonth() is 1-based while Date months are 0-based, so a stored 3 becomes
                // setMonth(2), the third month.
                d.setMonth(item.getMonth() - 1);
                // Upper-cases the first letter of the formatted month and lower-cases the rest,
                // e.g. "march" becomes "March".
                String month = Consts.SDF_MONTH_FULL.format(d).substring(0, 1).toUpperCase() + Consts.SDF_MONTH_FULL.format(d).substring(1).toLowerCase();
                tag.vMonth.setText(String.format(getContext().getString(R.string.m_home_monthly_subscription_month), month));
                tag.vYear.setText(String.format(getContext().getString(R.string.m_home_monthly_subscription_year), item.getYear()));
            }

            if (item.getNameCity() != null) {
                // When the name contains "T", only the text after its last space is shown, e.g.
                // "Zona T Centro" gives "Centro". With no space, lastIndexOf gives -1, the start
                // index becomes 0, and the whole name is kept.
                if (item.getNameCity().contains("T")){
                    String word = item.getNameCity().substring(item.getNameCity().lastIndexOf(" ") + 1);
                    tag.vCity.setText(word);
                }else {
                    tag.vCity.setText(item.getNameCity());
                }
            }
            // Status 1, 0 and -1 pick the ic_ticket_vencidos, ic_ticket_activos and
            // ic_ticket_vigentes icons. Other values leave the icon as it was.
            switch (item.getStatusInt()) {
                case 1:
                    tag.vIco.setImageResource(R.drawable.ic_ticket_vencidos);
                    break;
                case 0:
                    tag.vIco.setImageResource(R.drawable.ic_ticket_activos);
                    break;
                case -1:
                    tag.vIco.setImageResource(R.drawable.ic_ticket_vigentes);
                    break;
            }

            if (item.getCost() != null && !item.getCost().isEmpty()) {
                // The cost string is parsed as a double and cast to int, which truncates toward
                // zero, so "125.90" shows as 125. A non-numeric string throws
                // NumberFormatException, which ends up in the catch below.
                int cost = (int) Double.valueOf(item.getCost()).doubleValue();
                ViewUtils.visible(tag.vAmount);
                // The format string receives the currency sign "$" and the whole-number cost as
                // its two arguments.
                tag.vAmount.setText(String.format(getContext().getString(R.string.m_buy_confirm_cost), "$", String.valueOf(cost)));
            } else {
                ViewUtils.gone(tag.vAmount);
            }

            notifyDataSetChanged();

        }catch (Exception e){
            // Unlike newView, the exception message is dropped here and a fixed text is shown.
            Toast.makeText(getContext(), "ERROR!", Toast.LENGTH_LONG).show();
        }
    }
}
