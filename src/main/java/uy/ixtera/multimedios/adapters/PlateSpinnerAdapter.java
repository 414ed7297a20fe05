/*
 * Renders Matricula entries in a spinner. Each row shows a plate in a PlateView and, only when the
 * session country is "BR", an icon for the vehicle type. The country is read once in the
 * constructor and used by all four view methods. newView and newViewDropdown inflate separate
 * layouts and store a ViewHolder in the view's tag. bindView and bindViewDropdown read that holder
 * back and fill in the plate value and label.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.widgets.PlateView;

public class PlateSpinnerAdapter extends SpinnerBaseAdapter<Matricula> {
    /**
     * Read from SessionStore only in the constructor and never reassigned, so it stays fixed for
     * this adapter instance. It is compared with "BR" on every view build and bind.
     */
    String country;

    public PlateSpinnerAdapter(Context context, int resource, List<Matricula> values) {
        super(context, resource, values);
        country = SessionStore.getCountry(context);
    }

    @Override
    protected View newView(int position, ViewGroup parent, Matricula item) {


        // The plate value and label are not set here; only the bind methods fill them in.
        final View view = mInflater.inflate(R.layout.m_row_matriculas_spinner, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.vPlate             = view.findViewById(R.id.vPlate);
        holder.iViewTypeVehicle   = view.findViewById(R.id.iViewTypeVehicle);

        // Only Brazil shows the type icon, and outside BR the icon is removed with GONE. For BR
        // with a null or empty type, neither the background nor the visibility is touched, so the
        // layout's own setting applies.
        if (country.equals("BR")) {
            if (item.getTipoVehiculo() != null && !item.getTipoVehiculo().isEmpty()) {
                // Matching is exact and case-sensitive. A type outside the three cases still
                // reaches setVisibility(VISIBLE) with no background chosen here: for example,
                // "CAMION" gives a visible image view with whatever background it already had.
                switch (item.getTipoVehiculo()) {
                    case "AUTO":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.auto);
                        break;
                    case "MOTOCICLETA":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.moto);
                        break;
                    case "UTILITARIO":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.utilitario);
                        break;
                }
                holder.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }
        } else {
            holder.iViewTypeVehicle.setVisibility(View.GONE);
        }

        // The holder travels in the tag so the bind methods can reach both child views without
        // calling findViewById again.
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View v, Matricula item, int position) {
        // Expects a view built by newView or newViewDropdown; a view tagged with anything else
        // fails this cast with ClassCastException.
        ViewHolder tag = (ViewHolder) v.getTag();

        // The plate value comes from getVal() and the label from the public lbl field.
        tag.vPlate.setPlateVal(item.getVal());
        tag.vPlate.getPlateLbl().setText( item.lbl );

        // Same icon rules as newView. On a reused row whose new item is BR with an empty type, the
        // icon keeps the background and visibility the row already had.
        if (country.equals("BR")) {
            if (item.getTipoVehiculo() != null && !item.getTipoVehiculo().isEmpty()) {
                switch (item.getTipoVehiculo()) {
                    case "AUTO":
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.auto);
                        break;
                    case "MOTOCICLETA":
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.moto);
                        break;
                    case "UTILITARIO":
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.utilitario);
                        break;
                }
                tag.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }
        } else {
            tag.iViewTypeVehicle.setVisibility(View.GONE);
        }
    }

    @Override
    protected View newViewDropdown(int position, ViewGroup parent, Matricula item) {
        // Dropdown rows use their own layout. That layout must still contain the ids vPlate and
        // iViewTypeVehicle, because the holder and the bind code below expect both.
        final View view = mInflater.inflate(R.layout.m_row_matriculas_spinner_drop_down, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.vPlate             = view.findViewById(R.id.vPlate);
        holder.iViewTypeVehicle   = view.findViewById(R.id.iViewTypeVehicle);

        if (country.equals("BR")) {
            if (item.getTipoVehiculo() != null && !item.getTipoVehiculo().isEmpty()) {
                switch (item.getTipoVehiculo()) {
                    case "AUTO":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.auto);
                        break;
                    case "MOTOCICLETA":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.moto);
                        break;
                    case "UTILITARIO":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.utilitario);
                        break;
                }
                holder.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }
        } else {
            holder.iViewTypeVehicle.setVisibility(View.GONE);
        }

        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindViewDropdown(View v, Matricula item, int position) {
        // Same body as bindView, applied to rows built by newViewDropdown.
        ViewHolder tag = (ViewHolder) v.getTag();

        tag.vPlate.setPlateVal(item.getVal());
        tag.vPlate.getPlateLbl().setText( item.lbl );

        if (country.equals("BR")) {
            if (item.getTipoVehiculo() != null && !item.getTipoVehiculo().isEmpty()) {
                switch (item.getTipoVehiculo()) {
                    case "AUTO":
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.auto);
                        break;
                    case "MOTOCICLETA":
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.moto);
                        break;
                    case "UTILITARIO":
                        tag.iViewTypeVehicle.setBackgroundResource(R.drawable.utilitario);
                        break;
                }
                tag.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }
        } else {
            tag.iViewTypeVehicle.setVisibility(View.GONE);
        }
    }

    /**
     * Static, so a holder keeps no reference to the adapter; one instance is made per inflated
     * row.
     */
    private static class ViewHolder 
    {
        PlateView vPlate;
        ImageView iViewTypeVehicle;
    }
}
