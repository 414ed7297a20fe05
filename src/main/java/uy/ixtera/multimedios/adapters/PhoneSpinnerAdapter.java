/*
 * Shows a list of Phone entries in a spinner, each with its number and an icon. Both the
 * closed-spinner view and the dropdown rows cache their widgets in a ViewHolder stored as the
 * row's tag. The icon depends on the Telco that ServerConfig.getTecloBy returns for the phone: the
 * three carriers get a fixed drawable, and MERCADOPAGO gets the icon of the phone's payment
 * method.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.ServerConfig;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Telco;
import uy.ixtera.multimedios.utils.Utils;

public class PhoneSpinnerAdapter extends SpinnerBaseAdapter<Phone> {


    // Constructor
    public PhoneSpinnerAdapter(Context context, int resource, List<Phone> phones) {
        super(context, resource, phones);
    }


    //newView(**):
    //View creado:
    //  - Dentro del Spinner.
    //  - Equivalente a uno desplegado en el Dropdown.
    @Override
    protected View newView(int position, ViewGroup parent, Phone item) {
        // Row for the closed spinner; bindView casts the holder in its tag back, so bindView
        // expects a view made by this method.
        View row = mInflater.inflate(R.layout.m_row_phones_spinner, parent, false);

        PhoneSpinnerAdapter.ViewHolder holder = new PhoneSpinnerAdapter.ViewHolder();
        // The number view is forced visible in this layout.
        holder.textViewPhone = (TextView) row.findViewById(R.id.textViewPhone2); holder.textViewPhone.setVisibility(View.VISIBLE);
        holder.company_pic_main = (ImageView) row.findViewById(R.id.company_pic_main2);

        row.setTag(holder);
        return row;
    }

    @Override
    protected void bindView(View v, Phone item, int position) {
        PhoneSpinnerAdapter.ViewHolder holder = (PhoneSpinnerAdapter.ViewHolder) v.getTag();
        holder.textViewPhone.setText(item.getNumber());
        Telco telco = ServerConfig.getTecloBy(item);
        // A Telco without a case here leaves the icon background unchanged.
        switch (telco){
            case MOVISTAR:
                holder.company_pic_main.setBackgroundResource(R.drawable.m_movistar);
                break;
            case CLARO:
                holder.company_pic_main.setBackgroundResource(R.drawable.claro);
                break;
            case ANTEL:
                holder.company_pic_main.setBackgroundResource(R.drawable.antel);
                break;
            case MERCADOPAGO:
                holder.company_pic_main.setBackgroundResource(Utils.getPaymentMethodResourceId(item.getPayment_method()));
                String email = SessionStore.getEmailMercadopago(getContext()).getEmail();
                break;
        }
    }

    // newViewDropdown():
    // View inflado:
    // - Solamente para el Dropdown.
    @Override
    protected View newViewDropdown(int position, ViewGroup parent, Phone item) {
        // Dropdown row: the icon is set here from the item and set again in bindViewDropdown,
        // while the number is set only on binding.
        View row = mInflater.inflate(R.layout.m_row_phones_spinner_drop_down, parent, false);

        PhoneSpinnerAdapter.ViewHolder holder = new PhoneSpinnerAdapter.ViewHolder();
        holder.textViewPhone = (TextView) row.findViewById(R.id.textViewPhone2);
        holder.company_pic_main = (ImageView) row.findViewById(R.id.company_pic_main2);
        Telco telco = ServerConfig.getTecloBy(item);
        switch (telco){
            case MOVISTAR:
                holder.company_pic_main.setBackgroundResource(R.drawable.m_movistar);
                break;
            case CLARO:
                holder.company_pic_main.setBackgroundResource(R.drawable.claro);
                break;
            case ANTEL:
                holder.company_pic_main.setBackgroundResource(R.drawable.antel);
                break;
            case MERCADOPAGO:
                holder.company_pic_main.setBackgroundResource(Utils.getPaymentMethodResourceId(item.getPayment_method()));
                break;
        }
        row.setTag(holder);
        return row;
    }

    @Override
    protected void bindViewDropdown(View v, Phone item, int position) {
        // Reads back the holder made in newViewDropdown, so the view must come from that method.
        PhoneSpinnerAdapter.ViewHolder holder = (PhoneSpinnerAdapter.ViewHolder) v.getTag();
        holder.textViewPhone.setText(item.getNumber());
        Telco telco = ServerConfig.getTecloBy(item);
        switch (telco){
            case MOVISTAR:
                holder.company_pic_main.setBackgroundResource(R.drawable.m_movistar);
                break;
            case CLARO:
                holder.company_pic_main.setBackgroundResource(R.drawable.claro);
                break;
            case ANTEL:
                holder.company_pic_main.setBackgroundResource(R.drawable.antel);
                break;
            case MERCADOPAGO:
                holder.company_pic_main.setBackgroundResource(Utils.getPaymentMethodResourceId(item.getPayment_method()));
                break;
        }
    }


    /**
     * Caches the two child views so binding does not search the layout again.
     */
    private static class ViewHolder{
        TextView textViewPhone;
        ImageView company_pic_main;
    }

}
