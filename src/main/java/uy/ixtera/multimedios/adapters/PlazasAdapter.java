/*
 * Lists Plaza items, each row showing the item's label after the prefix "Plaza: ". newView
 * inflates the row and tags it with a ViewHolder, and bindView fills that holder in.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Plaza;

public class PlazasAdapter extends BaseAdapter<Plaza> 
{
    public PlazasAdapter(Context context, List<Plaza> items) 
    {
        // Passes 0 as the resource id; the row layout is chosen in newView instead.
        super(context, 0, items);
    }

    @Override
    protected View newView(int position, ViewGroup parent, Plaza item) 
    {
        final View view = mInflater.inflate(R.layout.m_row_plazas, parent, false);

        ViewHolder holder 			= new ViewHolder();
        holder.vPlazaName     = (TextView) view.findViewById(R.id.vPlazaName);

        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindView(View v, Plaza item, int position) 
    {
        ViewHolder tag = (ViewHolder) v.getTag();

        // For example, a label of "Centro" is shown as "Plaza: Centro".
        tag.vPlazaName.setText("Plaza: " + item.label);
        // The Plaza itself goes on the TextView's tag, separate from the ViewHolder on the row's
        // tag, so code holding the text view can read the item back.
        tag.vPlazaName.setTag(item);
    }

    /**
     * A non-static inner class, so each holder carries a reference to its adapter.
     */
    public class ViewHolder 
    {
        public  TextView vPlazaName;
    }
}
