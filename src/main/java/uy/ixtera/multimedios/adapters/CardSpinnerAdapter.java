package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mercadopago.model.PaymentMethod;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.Utils;

/**
 * SpinnerBaseAdapter implementation for PaymentMethod.
 * This adapter is used to bind a PaymentMethod list to a spinner showing each method's name and icon.
 */
public class CardSpinnerAdapter extends SpinnerBaseAdapter<PaymentMethod> {

	/**
	 * The arguments go straight to SpinnerBaseAdapter, and rows here are inflated with its
	 * mInflater.
	 */
	public CardSpinnerAdapter(Context context, int textViewResourceId, List<PaymentMethod> objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Create a new view using the row item as a model.
	 * The holder will be populated in the bindView() method.
	 */
	@Override
    protected View newView(int position, ViewGroup parent, PaymentMethod paymentMethod) {

		// The closed spinner row. The dropdown layout must use the same method_payment and
		// imageview_card_icon ids.
		View view = mInflater.inflate(R.layout.m_row_card_spinner, parent, false);

		ViewHolder holder 	= new ViewHolder();

		holder.method_payment = (TextView) view.findViewById(R.id.method_payment);
		holder.imageview_card_icon = (ImageView) view.findViewById(R.id.imageview_card_icon);

		view.setTag(holder);

		return view;
	}

	/**
	 * Bind the holder with the row item.
	 * This method will populate fields with content from the row item.
	 */
	@Override
    protected void bindView(View v, PaymentMethod paymentMethod, int position) {

		// Assumes v came from newView, which sets this ViewHolder tag.
		ViewHolder holder = (ViewHolder) v.getTag();

		holder.method_payment.setText(paymentMethod.getName());

		holder.imageview_card_icon.setImageResource(Utils.getPaymentMethodResourceIdIcon(paymentMethod.getId()));
	}

	/**
	 * Create a new dropdown view and fill it with content from the row item.
	 */
	@Override
    protected View newViewDropdown(int position, ViewGroup parent, PaymentMethod paymentMethod) {

		View view = mInflater.inflate(R.layout.m_row_card_spinner_drop_down, parent, false);

		ViewHolder holder 	= new ViewHolder();

		holder.method_payment = (TextView) view.findViewById(R.id.method_payment);
		// The row is filled here already, and bindViewDropdown fills the same views again.
		holder.method_payment.setText(paymentMethod.getName());

		holder.imageview_card_icon = (ImageView) view.findViewById(R.id.imageview_card_icon);
		holder.imageview_card_icon.setImageResource(Utils.getPaymentMethodResourceIdIcon(paymentMethod.getId()));

		view.setTag(holder);

		return view;
	}

	/**
	 * Bind the holder with the row item.
	 * This method will populate fields with content from the row item.
	 */
	@Override
    protected void bindViewDropdown(View v, PaymentMethod paymentMethod, int position) {

		ViewHolder holder = (ViewHolder) v.getTag();

		// The views are looked up again from v rather than trusting the tag, so the holder always
		// points at this row's views.
		holder.method_payment = (TextView) v.findViewById(R.id.method_payment);
		holder.method_payment.setText(paymentMethod.getName());

		holder.imageview_card_icon = (ImageView) v.findViewById(R.id.imageview_card_icon);
		holder.imageview_card_icon.setImageResource(Utils.getPaymentMethodResourceIdIcon(paymentMethod.getId()));


	}

	/**
	 * Holder pattern for the row item.
	 */
	private static class ViewHolder {

		TextView method_payment;
		ImageView imageview_card_icon;

	}

}
