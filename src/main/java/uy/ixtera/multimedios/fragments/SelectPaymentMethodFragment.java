/*
 * Lets the user choose between paying by phone and paying by credit card. The phone card always
 * opens number entry. The credit-card card opens user info when no Mercado Pago data is stored in
 * SessionStore, otherwise it goes straight to adding a card. The phone description text depends on
 * the city saved in the session.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.SessionStore;

public class SelectPaymentMethodFragment extends Fragment implements View.OnClickListener {
    private CardView cVCreditCard;
    private CardView cVPhone;
    private TextView tVDescMPhone;

    public static SelectPaymentMethodFragment newInstance() {
        return new SelectPaymentMethodFragment();
    }

    public SelectPaymentMethodFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.fragment_select_payment_method, container, false);
        cVCreditCard = (CardView)v.findViewById(R.id.cVCreditCard);
        cVCreditCard.setOnClickListener(this);
        cVPhone = (CardView)v.findViewById(R.id.cVPhone);
        cVPhone.setOnClickListener(this);
        tVDescMPhone = (TextView) v.findViewById(R.id.tVDescMPhone);
        // The city match is exact and case-sensitive: only "Montevideo" gets the plain phone text,
        // and every other city gets the antel variant.
        if (SessionStore.getCity(getContext()).equals("Montevideo")){
            tVDescMPhone.setText(R.string.m_select_method_payment_desc_phone);
        } else {
            tVDescMPhone.setText(R.string.m_select_method_payment_desc_phone_antel);
        }
        return v;
    }

    @Override
    public void onClick(View v) {
        // Read on every click but only used by the credit-card branch.
        UserDataMP userDataMP = SessionStore.getEmailMercadopago(requireContext());
        if(v.getId() == R.id.cVPhone){
            ((AuthActivity) requireActivity()).goToEnterNum();
        }
        
        // The two checks are independent, but the ids differ, so a click runs at most one branch.
        if(v.getId() == R.id.cVCreditCard){
            if (userDataMP == null){
                ((AuthActivity) requireActivity()).goToUserInfo();
            } else {
                ((AuthActivity) requireActivity()).goToAddCard();
            }
        }
        
    }
}
