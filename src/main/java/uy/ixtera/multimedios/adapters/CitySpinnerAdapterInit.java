package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.utils.Utils;

/**
 * List of the zones to choose from when the app starts: each row shows the zone with its
 * country's name and flag. Disabled zones are dimmed; choosing one only shows a message.
 */
public class CitySpinnerAdapterInit extends BaseAdapter<City> {

    public CitySpinnerAdapterInit(Context context, int resource, List<City> objects) {
        super(context, resource, objects);
    }

    @Override
    protected View newView(int position, ViewGroup parent, City city) {
        View view = mInflater.inflate(R.layout.m_row_city_init, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.textCity = (TextView) view.findViewById(R.id.textViewCity);
        holder.textCountry = (TextView) view.findViewById(R.id.textViewCountry);
        holder.flag_pic = (ImageView) view.findViewById(R.id.flag_pic);

        view.setTag(holder);
        return view;
    }

    @Override
    protected void bindView(View v, City city, int position) {
        ViewHolder holder = (ViewHolder) v.getTag();

        // Same naming rule as CitySpinnerAdapter: zone 3 shows the zone name, otherwise the city
        // alone when it equals the zone name, else "city - zone".
        if (city.getIdZona() == 3) {
            holder.textCity.setText(city.getNombreZona());
        } else if (city.getCity().equals(city.getNombreZona())) {
            holder.textCity.setText(city.getCity());
        } else {
            holder.textCity.setText(city.getNombreCompleto());
        }

        holder.textCountry.setText(Utils.getCountryNameComplete(city.getCountry()));
        Utils.setFlag(city.getCountry(), holder.flag_pic);

        v.setAlpha(city.isHabilitado() ? 1f : 0.5f);
    }

    private static class ViewHolder {
        TextView textCity;
        TextView textCountry;
        ImageView flag_pic;
    }
}
