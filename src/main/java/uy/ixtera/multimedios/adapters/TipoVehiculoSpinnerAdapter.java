/*
 * Shows vehicle type codes in a spinner as a localized name in black with a matching icon. The
 * closed view and the dropdown rows inflate the same layout and share one mapping: "AUTO",
 * "MOTOCICLETA" and "UTILITARIO" each get a string resource and a drawable. Any other code gets
 * the empty-type string, and its icon is hidden. The new-view methods fill in the content and tag
 * the view with a ViewHolder. The bind methods then rewrite the text, colour and icon visibility
 * for the current item.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uy.ixtera.multimedios.R;

/**
 * Adapter del spinner de tipos de vehiculo: muestra el nombre y el icono de cada tipo
 */
public class TipoVehiculoSpinnerAdapter extends SpinnerBaseAdapter<String> {

    /**
     * resource is passed on to SpinnerBaseAdapter, but rows here always inflate
     * R.layout.tipo_vehiculo.
     */
    public TipoVehiculoSpinnerAdapter(Context context, int resource, List<String> values) {
        super(context, resource, values);
    }

    @Override
    protected View newView(int position, ViewGroup parent, String item) {

        final View view = mInflater.inflate(R.layout.tipo_vehiculo, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.textViewTipoVehiculo  = (TextView) view.findViewById(R.id.textViewTipoVehiculo);
        holder.imageViewTipoVehiculo = (ImageView) view.findViewById(R.id.imageViewTipoVehiculo);

        // A switch on a String needs a non-null item; a null entry throws NullPointerException
        // here. Matching is exact and case-sensitive, so "auto" falls through to default.
        switch (item) {
            case "AUTO":
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_auto));
                // Context.getColor(int) is only available from API level 23.
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setImageResource(R.drawable.auto);
                holder.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "MOTOCICLETA":
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_moto));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setImageResource(R.drawable.moto);
                holder.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "UTILITARIO":
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_utilitario));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setImageResource(R.drawable.utilitario);
                holder.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            // Covers the empty string and any unknown code. The text becomes the empty-type label
            // and the icon is set to GONE; its image is left unchanged, but it takes no space.
            default:
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_vacio));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setVisibility(View.GONE);
                break;
        }

        // The holder is stored only after the content is set, so a freshly built row is already
        // complete before any bind.
        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View v, String item, int position) {
        // The cast needs a view from newView or newViewDropdown, whose tag is this ViewHolder.
        ViewHolder tag = (ViewHolder) v.getTag();
        // Both children are looked up again and the holder's fields are overwritten, so the bind
        // does not depend on the references stored at creation.
        tag.textViewTipoVehiculo  = (TextView) v.findViewById(R.id.textViewTipoVehiculo);
        tag.imageViewTipoVehiculo = (ImageView) v.findViewById(R.id.imageViewTipoVehiculo);

        // Every branch sets the text, colour and icon visibility. A recycled row that showed an
        // icon therefore hides it when rebound to an unknown code.
        switch (item) {
            case "AUTO":
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_auto));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setImageResource(R.drawable.auto);
                tag.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "MOTOCICLETA":
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_moto));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setImageResource(R.drawable.moto);
                tag.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "UTILITARIO":
                // setText with a resource id resolves the same string that getString gives in the
                // other branches.
                tag.textViewTipoVehiculo.setText(R.string.m_tipo_vehiculo_utilitario);
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setImageResource(R.drawable.utilitario);
                tag.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            default:
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_vacio));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected View newViewDropdown(int position, ViewGroup parent, String item) {
        // The dropdown rows use the same layout as the closed view, so both are filled by
        // identical code.
        final View view = mInflater.inflate(R.layout.tipo_vehiculo, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.textViewTipoVehiculo  = (TextView) view.findViewById(R.id.textViewTipoVehiculo);
        holder.imageViewTipoVehiculo = (ImageView) view.findViewById(R.id.imageViewTipoVehiculo);

        // This mapping is repeated in all four view methods; adding or renaming a type code means
        // editing each switch.
        switch (item) {
            case "AUTO":
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_auto));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setImageResource(R.drawable.auto);
                holder.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "MOTOCICLETA":
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_moto));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setImageResource(R.drawable.moto);
                holder.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "UTILITARIO":
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_utilitario));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setImageResource(R.drawable.utilitario);
                holder.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            default:
                holder.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_vacio));
                holder.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                holder.imageViewTipoVehiculo.setVisibility(View.GONE);
                break;
        }

        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindViewDropdown(View v, String item, int position) {
        ViewHolder tag = (ViewHolder) v.getTag();
        // Same re-lookup of both children as in bindView.
        tag.textViewTipoVehiculo  = (TextView) v.findViewById(R.id.textViewTipoVehiculo);
        tag.imageViewTipoVehiculo = (ImageView) v.findViewById(R.id.imageViewTipoVehiculo);

        switch (item) {
            case "AUTO":
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_auto));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setImageResource(R.drawable.auto);
                tag.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "MOTOCICLETA":
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_moto));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setImageResource(R.drawable.moto);
                tag.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            case "UTILITARIO":
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_utilitario));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setImageResource(R.drawable.utilitario);
                tag.imageViewTipoVehiculo.setVisibility(View.VISIBLE);
                break;
            default:
                tag.textViewTipoVehiculo.setText(getContext().getString(R.string.m_tipo_vehiculo_vacio));
                tag.textViewTipoVehiculo.setTextColor(getContext().getColor(R.color.black));
                tag.imageViewTipoVehiculo.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Static nested holder with package-private fields, one per inflated row.
     */
    private static class ViewHolder {
        TextView textViewTipoVehiculo;
        ImageView imageViewTipoVehiculo;
    }
}
