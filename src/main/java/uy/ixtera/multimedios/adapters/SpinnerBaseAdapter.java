package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * BaseAdapter for spinners: the open list's rows are built and filled apart from the closed
 * spinner's view, by newViewDropdown and bindViewDropdown.
 */
public abstract class SpinnerBaseAdapter<T> extends BaseAdapter<T> {

    public SpinnerBaseAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View view = convertView != null ? convertView : newViewDropdown(position, parent, item);
        bindViewDropdown(view, item, position);
        return view;
    }

    protected abstract View newViewDropdown(int position, ViewGroup parent, T item);

    protected abstract void bindViewDropdown(View view, T item, int position);
}
