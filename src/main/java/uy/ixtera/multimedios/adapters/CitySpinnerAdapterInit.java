package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import uy.ixtera.multimedios.model.City;

/**
 * List of the zones to choose from when the app starts: each row is the zone spinner's open row,
 * with the country and its flag.
 */
public class CitySpinnerAdapterInit extends CitySpinnerAdapter {

    public CitySpinnerAdapterInit(Context context, int resource, List<City> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getDropDownView(position, convertView, parent);
    }
}
