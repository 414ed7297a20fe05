/*
 * Shows Date items in a spinner as capitalised full month names. The closed spinner and its
 * dropdown use separate row layouts (m_row_moths_spinner and m_row_moths_spinner_drop_down), each
 * with its own newView/bindView pair, and both cache the month TextView in a ViewHolder tag. Both
 * bind methods use the same formatting.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.Consts;

public class MonthSpinnerAdapter extends SpinnerBaseAdapter<Date> {
    private static class ViewHolder {
        TextView vMonth;
    }

    public MonthSpinnerAdapter(Context context, int resource, List<Date> items) {
        super(context, resource, items);
    }

    @Override
    protected View newView(int position, ViewGroup parent, Date item) {
        View v = mInflater.inflate(R.layout.m_row_moths_spinner, parent, false);
        ViewHolder tag = new ViewHolder();
        tag.vMonth = v.findViewById(R.id.month);
        v.setTag(tag);
        return v;
    }

    @Override
    protected void bindView(View v, Date item, int position) {
        ViewHolder tag = (ViewHolder) v.getTag();
        tag.vMonth = v.findViewById(R.id.month);
        // Upper-cases the first letter of the SDF_MONTH_FULL output and lower-cases the rest, e.g.
        // "enero" becomes "Enero".
        String month = Consts.SDF_MONTH_FULL.format(item).substring(0, 1).toUpperCase() + Consts.SDF_MONTH_FULL.format(item).substring(1).toLowerCase();
        tag.vMonth.setText(month);
    }

    @Override
    protected View newViewDropdown(int position, ViewGroup parent, Date item) {
        // The dropdown rows inflate a different layout from the closed view but still expect a
        // TextView with id month.
        View v = mInflater.inflate(R.layout.m_row_moths_spinner_drop_down, parent, false);
        ViewHolder tag = new ViewHolder();
        tag.vMonth = v.findViewById(R.id.month);
        v.setTag(tag);
        return v;
    }

    @Override
    protected void bindViewDropdown(View v, Date item, int position) {
        ViewHolder tag = (ViewHolder) v.getTag();
        String month = Consts.SDF_MONTH_FULL.format(item).substring(0, 1).toUpperCase() + Consts.SDF_MONTH_FULL.format(item).substring(1).toLowerCase();
        tag.vMonth.setText(month);
    }
}
