package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Sign-up step offering to add a card. The card flow (payment methods, then CardActivity with
 * request 105) runs from AuthActivity; once CardActivity stores the card it marks the session
 * VALIDATED, and AuthActivity.onResume routes on from that state.
 */
public class AddCardFragment extends Fragment {

    public static AddCardFragment newInstance() {
        return new AddCardFragment();
    }

    public AddCardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_add_card, container, false);

        Button vBtnNext = (Button) v.findViewById(R.id.vBtnNext);
        vBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At sign-up the stored card becomes the session's payment (CardActivity.onSaveCard),
                // not an extra one for the payment-methods list.
                Consts.newCardMP = false;
                Utils.runStep2(requireActivity());
            }
        });

        // Skip leaves the card for later, as the user-data step does.
        Button vSkipBtn = (Button) v.findViewById(R.id.user_info_skip_btn);
        vSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity) requireActivity()).goToNewPlate();
            }
        });
        return v;
    }
}
