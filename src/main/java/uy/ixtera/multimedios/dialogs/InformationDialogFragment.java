/*
 * Builds a dialog fragment showing a title and a description. newInstance stores both strings in
 * the arguments bundle, and onCreateView reads them back into the layout's two text views. Because
 * the strings live in the arguments, a fragment recreated by the system shows the same text again.
 * The accept button dismisses the dialog.
 */
package uy.ixtera.multimedios.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import uy.ixtera.multimedios.R;

/**
 * A title, a text and an accept button that closes it.
 */
public class InformationDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";

    public static InformationDialogFragment newInstance(String title, String description) {
        InformationDialogFragment fragment = new InformationDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor; callers go through
     * newInstance so that the arguments bundle is set.
     */
    public InformationDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_information_dialog, container, false);
        ((TextView) v.findViewById(R.id.title)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) v.findViewById(R.id.description)).setText(getArguments().getString(ARG_DESCRIPTION));
        Button btnAccept = (Button) v.findViewById(R.id.btn_accept);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return v;
    }
}
