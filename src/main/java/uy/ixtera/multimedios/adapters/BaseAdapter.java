package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter whose subclasses only build a row (newView) and fill it (bindView). A recycled
 * row is filled again without being rebuilt.
 */
public abstract class BaseAdapter<T> extends ArrayAdapter<T> {

    protected LayoutInflater mInflater;
    protected List<T> items;

    public BaseAdapter(Context context, int resource, List<T> items) {
        super(context, resource, items);
        this.mInflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        T item = getItem(position);
        View view = convertView != null ? convertView : newView(position, parent, item);
        bindView(view, item, position);
        return view;
    }

    protected abstract View newView(int position, ViewGroup parent, T item);

    protected abstract void bindView(View view, T item, int position);
}
