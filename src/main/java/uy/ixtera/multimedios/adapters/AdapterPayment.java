/*
 * Feeds a list view with MercadoPago PaymentMethod entries, each row showing the method's name
 * with its icon on the left. Tapping a row opens CardActivity with a country-dependent public key
 * and that method as JSON, the same extras runStep in UserInfo sends, but via startActivity with
 * no request code.
 */
package uy.ixtera.multimedios.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.JsonUtil;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

public class AdapterPayment extends android.widget.BaseAdapter {

	private final Activity context;
	private final List<PaymentMethod> paymentMethods;
	private final LayoutInflater mInflater;
	/**
	 * Read once when the adapter is built; the click handler reads the country from SessionStore
	 * again instead of using this field.
	 */
	private final String country;

	public AdapterPayment(Activity contextMenuActivity,
						  List<PaymentMethod> products) {

		super();

		this.context = contextMenuActivity;
		this.paymentMethods = products;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		country = SessionStore.getCountry(contextMenuActivity.getApplicationContext());
	}

	@Override
	public int getCount() {
		return paymentMethods.size();
	}

	@Override
	public Object getItem(int position) {
		return paymentMethods.get(position);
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
	 * Each position is its own view type, so recycled rows only come back for the same position;
	 * with no items the base count of 1 is used.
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

		if (view == null) {
			view = mInflater.inflate(R.layout.m_item_list_payment_methods, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Set on every bind, capturing posicion, so a tap always opens the method currently shown
		// in that row.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(context, CardActivity.class);
				String merchantPublicKey;
				// "BR" selects the BR key; any other country gets the default key.
				if (SessionStore.getCountry(context.getApplicationContext()).equals("BR")) {
					merchantPublicKey = "YOUR_MERCADOPAGO_PUBLIC_KEY_BR";
				} else {
					merchantPublicKey = "YOUR_MERCADOPAGO_PUBLIC_KEY";
				}

				intent.putExtra("merchantPublicKey", merchantPublicKey);
				intent.putExtra("paymentMethod", JsonUtil.getInstance().toJson(paymentMethods.get(posicion)));
				context.startActivity(intent);

			}
		});

		holder.method_payment.setText(paymentMethods.get(posicion).getName());
		// The icon comes from Utils by method id and sits left of the name, with 10 pixels of
		// padding between them.
		holder.method_payment.setCompoundDrawablePadding(10);
		holder.method_payment.setCompoundDrawablesWithIntrinsicBounds(Utils.getPaymentMethodResourceIdIcon(paymentMethods.get(posicion).getId()),0,0,0);

		return view;

	}

	class ViewHolder{
		TextView method_payment;


		public ViewHolder(View workingView) {

			method_payment    = (TextView) workingView.findViewById(R.id.method_payment);

		}


	}


}
