/*
 * Shows Matricula entries as plate rows, each with a PlateView for the value and label and, for
 * Brazil only, an icon for the vehicle type. The country is read from SessionStore once, when the
 * adapter is built, and every later bind uses that value.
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

public class PlateDialogAdapter extends BaseAdapter<Matricula> {


    private String country;

    // Constructor
    public PlateDialogAdapter(Context context, int resource, List<Matricula> tokens) {
        super(context, resource, tokens);
        country = SessionStore.getCountry(context);
    }


    @Override
    protected View newView(int position, ViewGroup parent, Matricula item) {
        // bindView casts the holder stored in this tag back, so it expects rows made here.
        View row = mInflater.inflate(R.layout.m_row_matriculas_spinner, parent, false);
        PlateDialogAdapter.ViewHolder holder = new PlateDialogAdapter.ViewHolder();
        holder.vPlate = (PlateView) row.findViewById(R.id.vPlate);
        holder.iViewTypeVehicle =  (ImageView) row.findViewById(R.id.iViewTypeVehicle);
        row.setTag(holder);
        return row;
    }

    @Override
    protected void bindView(View v, Matricula item, int position) {
        PlateDialogAdapter.ViewHolder holder = (PlateDialogAdapter.ViewHolder) v.getTag();
        holder.vPlate.setPlateVal(item.getVal());
        holder.vPlate.getPlateLbl().setText(item.lbl);
        // For BR, MOTOCICLETA, AUTO and UTILITARIO get their drawables and the icon is made
        // visible. Any other non-empty type is also made visible with its background unchanged,
        // and a null or empty type leaves visibility as it was.
        if (country.equals("BR")){
            if (item.getTipoVehiculo()!=null && !item.getTipoVehiculo().isEmpty()) {
                switch (item.getTipoVehiculo()) {
                    case "MOTOCICLETA":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.moto);
                        break;
                    case "AUTO":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.auto);
                        break;
                    case "UTILITARIO":
                        holder.iViewTypeVehicle.setBackgroundResource(R.drawable.utilitario);
                        break;
                }
                holder.iViewTypeVehicle.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside BR the icon is always hidden.
            holder.iViewTypeVehicle.setVisibility(View.GONE);
        }
    }

    private static class ViewHolder{
        PlateView vPlate;
        ImageView iViewTypeVehicle;
    }
}
