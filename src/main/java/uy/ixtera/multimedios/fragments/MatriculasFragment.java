/*
 * Lists the saved plate records (Matricula) and sends the user's choices on to the host activity.
 * onCreateView only inflates the layout and wires the add button. onActivityCreated then loads
 * every Matricula from the RushORM store, builds the adapter and attaches the item listener. When
 * a default is picked in the adapter, the result intent of the host is marked with "changesPlate".
 * The add button and item taps call goToNewPlate and goToPlateDetail on the host, which must be a
 * MatriculasActivity for the casts to succeed.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import uy.ixtera.multimedios.MatriculasActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.MatriculasAdapter;
import uy.ixtera.multimedios.model.Matricula;

public class MatriculasFragment extends ToolbarFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private ListView vList;
    private FloatingActionButton vBtnAdd;

    public static MatriculasFragment newInstance() {
        return new MatriculasFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.m_fragment_matriculas, container, false);


        vList = (ListView) view.findViewById(R.id.vList);
        vBtnAdd = (FloatingActionButton) view.findViewById(R.id.vBtnAdd);
        // The fragment itself is the click listener, so onClick below dispatches on the view id.
        vBtnAdd.setOnClickListener(this);

        return view;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The query has no filter: every stored plate is loaded, in whatever order the store
        // returns them.
        List<Matricula> matriculas = new RushSearch()
                .find(Matricula.class);
        final MatriculasAdapter adapter = new MatriculasAdapter(getActivity(), matriculas);
        // This code only ever puts true into "changesPlate" and never removes it, so once a
        // default is picked the flag stays set on that result intent.
        adapter.setOnSelectDefaultListener(new MatriculasAdapter.OnMatriculaDefaultListener() {
            @Override
            public void onSelectDefault(Matricula matricula) {
                ((MatriculasActivity) getActivity()).getResult().putExtra("changesPlate", true);
            }
        });
        vList.setAdapter(adapter);
        vList.setOnItemClickListener(this);



    }


    @Override
    protected void bindToolbar(final Toolbar toolbar) {
        toolbar.setTitle(R.string.m_plate_plates_ab_title);
        // The toolbar is passed in from outside, so its menu is cleared here to drop any items
        // added before this screen was bound.
        toolbar.getMenu().clear();
    }



    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.vBtnAdd:
                getMatriculaActivity().goToNewPlate();
                break;
        }

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The adapter is read back from the list rather than kept in a field, and position indexes
        // straight into its items.
        final MatriculasAdapter adapter = (MatriculasAdapter) parent.getAdapter();
        final Matricula matricula = adapter.getItem(position);
        getMatriculaActivity().goToPlateDetail(matricula);
    }


    private Toolbar getToolbar() {
        return getMatriculaActivity().getToolbar();
    }

    /**
     * The cast throws ClassCastException if this fragment is hosted by any other activity type.
     */
    private MatriculasActivity getMatriculaActivity() {
        return (MatriculasActivity) getActivity();
    }
}
