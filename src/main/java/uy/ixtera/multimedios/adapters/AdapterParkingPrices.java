/*
 * Feeds a list view with PreciosParking entries, one row per entry showing its tipo and precio,
 * caching the row's two TextViews in a ViewHolder stored as the view tag.
 */
package uy.ixtera.multimedios.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.PreciosParking;

public class AdapterParkingPrices extends android.widget.BaseAdapter {

	private final Activity context;
	private final List<PreciosParking> parkingPrices;

	private final LayoutInflater mInflater;

	public AdapterParkingPrices(Activity contextMenuActivity,
			List<PreciosParking> products) {

		super();

		this.context = contextMenuActivity;
		this.parkingPrices = products;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return parkingPrices.size();
	}

	@Override
	public Object getItem(int position) {
		return parkingPrices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	/**
	 * Paired with getItemViewType returning the position, every row gets its own view type, so a
	 * recycled view is only reused for the same position; zero items falls back to the base count
	 * of 1, since a list view needs at least one type.
	 */
	@Override
	public int getViewTypeCount() {
		int count = getCount();
		return count > 0 ? count : super.getViewTypeCount();
	}

	@Override
	public View getView(final int posicion, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;

		// A fresh row is inflated and tagged with its holder, while a recycled one already carries
		// its holder in the tag.
		if (view == null) {

			view = mInflater.inflate(R.layout.m_item_list_parking_prices, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}



		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Texts are set on every call because a recycled row still shows whatever it last
		// displayed.
		holder.textview_name.setText(parkingPrices.get(posicion).getTipo());
		holder.textview_price.setText(parkingPrices.get(posicion).getPrecio());

		return view;

	}

	class ViewHolder{
		TextView textview_name;
		TextView textview_price;

		public ViewHolder(View workingView) {

			textview_name    = (TextView) workingView.findViewById(R.id.textview_name);
			textview_price     = (TextView) workingView.findViewById(R.id.textview_price);

		}


	}

}
