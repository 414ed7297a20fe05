/*
 * Base for fragments that set up the host's toolbar. Once the activity is created, a
 * ToolbarActivity host's toolbar is passed to bindToolbar. With any other host, bindToolbar is not
 * called.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import uy.ixtera.multimedios.ToolbarActivity;

public abstract class ToolbarFragment extends Fragment {

    protected abstract void bindToolbar(Toolbar toolbar);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (ToolbarActivity.class.isInstance(getActivity())) {
            ToolbarActivity activity = (ToolbarActivity) getActivity();
            Toolbar toolbar = activity.getToolbar();
            bindToolbar(toolbar);
        }
    }
}
