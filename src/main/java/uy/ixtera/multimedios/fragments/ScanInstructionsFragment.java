/*
 * Shows the first airport screen: a layout with scanning instructions and a button that asks the
 * hosting AirportActivity to open its next fragment. The toolbar is set to this screen's title
 * with no subtitle or logo.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import uy.ixtera.multimedios.AirportActivity;
import uy.ixtera.multimedios.R;

/**
 * First airport screen: how to hold the parking ticket for the camera. Its button opens the
 * reader (AirportActivity.startAirportFragment).
 */
public class ScanInstructionsFragment extends ToolbarFragment {

    public static ScanInstructionsFragment newInstance() {
        return new ScanInstructionsFragment();
    }

    public ScanInstructionsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_scan_instructions, container, false);
        Button vBtnNext = (Button) v.findViewById(R.id.vBtnNext);
        // The click casts the host to AirportActivity, so the button works only when this fragment
        // is shown inside that activity.
        vBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AirportActivity) getActivity()).startAirportFragment();
            }
        });
        return v;
    }

    @Override
    protected void bindToolbar(Toolbar toolbar) {
        toolbar.setTitle(R.string.title_scan_instructions);
        // The subtitle and logo are set to null so that this screen shows only its title.
        toolbar.setSubtitle(null);
        toolbar.setLogo(null);
    }
}
