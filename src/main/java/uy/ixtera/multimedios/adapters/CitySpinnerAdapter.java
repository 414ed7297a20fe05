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
 * SpinnerBaseAdapter implementation for City.
 * This adapter is used to bind a City list to a spinner showing each city with its country flag.
 */
public class CitySpinnerAdapter extends SpinnerBaseAdapter<City> {

	public CitySpinnerAdapter(Context context, int textViewResourceId, List<City> objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Create a new view using the row item as a model.
	 * The holder will be populated in the bindView() method.
	 */
	@Override
    protected View newView(int position, ViewGroup parent, City city) {

		// Both city layouts must contain textViewCity, textViewCountry and flag_pic.
		View view = mInflater.inflate(R.layout.m_row_city_spinner, parent, false);

		ViewHolder holder 	= new ViewHolder();

		holder.textCity = (TextView) view.findViewById(R.id.textViewCity);
		holder.textCountry = (TextView) view.findViewById(R.id.textViewCountry);
		holder.flag_pic = (ImageView) view.findViewById(R.id.flag_pic);

		view.setTag(holder);

		return view;
	}

	/**
	 * Bind the holder with the row item.
	 * This method will populate fields with content from the row item.
	 */
	@Override
    protected void bindView(View v, City city, int position) {

		ViewHolder holder = (ViewHolder) v.getTag();

		// Zone id 3 shows only the zone name. Otherwise the city name is shown when it equals the
		// zone name, else the full name. bindViewDropdown repeats this rule and must stay in step
		// with it.
		if(city.getIdZona() == 3){
			holder.textCity.setText(city.getNombreZona());
		}else {

		// getCity must not be null here, since equals is called on it.
		if(city.getCity().equals(city.getNombreZona())){
			holder.textCity.setText(city.getCity());
		}else{
			holder.textCity.setText(city.getNombreCompleto());
		}}

		// The closed spinner shows the flag but never sets the country text.
		setFlag(holder, city.getCountry());
	}

	/**
	 * Create a new view using the row item as a model.
	 * The holder will be populated in the bindViewDropdown() method.
	 */
	@Override
    protected View newViewDropdown(int position, ViewGroup parent, City city) {

		View view = mInflater.inflate(R.layout.m_row_city_spinner_drop_down, parent, false);

		ViewHolder holder 	= new ViewHolder();

		holder.textCity = (TextView) view.findViewById(R.id.textViewCity);
		holder.textCountry = (TextView) view.findViewById(R.id.textViewCountry);
		holder.flag_pic = (ImageView) view.findViewById(R.id.flag_pic);

		view.setTag(holder);

		return view;
	}

	/**
	 * Bind the holder with the row item.
	 * This method will populate fields with content from the row item.
	 */
	@Override
    protected void bindViewDropdown(View v, City city, int position) {

	ViewHolder holder = (ViewHolder) v.getTag();

		// Only the dropdown row fills the country text.
		holder.textCountry.setText(city.getCountry());

		if(city.getIdZona() == 3){
			holder.textCity.setText(city.getNombreZona());
		}else {

		if(city.getCity().equals(city.getNombreZona())){
			holder.textCity.setText(city.getCity());
		}else{
			holder.textCity.setText(city.getNombreCompleto());
		}}

		setFlag(holder, city.getCountry());

	}

	/**
	 * The flag is picked from the country string by Utils.setFlag.
	 */
	private void setFlag(ViewHolder holder, String country) {

		Utils.setFlag(country, holder.flag_pic);
	}

	/**
	 * Holder pattern for the row item.
	 */
	private static class ViewHolder {

		TextView textCity;
		TextView textCountry;
		ImageView flag_pic;

	}

}
