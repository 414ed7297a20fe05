/*
 * Creates or edits one stored Matricula record through a form shown in the hosting
 * MatriculasActivity. The mMatricula field sets the mode: null means create and non-null means
 * edit, and that choice decides the labels, the toolbar menu, the prefill and the save path. Views
 * are bound in onCreateView, and onActivityCreated then sets filters, the vehicle-type spinner,
 * the country-specific fields and the toolbar. Toolbar clicks come back through onMenuItemClick,
 * which runs validate before save or runs delete. Both save and delete write through Rush ORM, set
 * a "changesPlate" result extra on the activity and then leave the form.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import co.uk.rushorm.core.RushSearch;

import com.google.android.material.snackbar.Snackbar;
import com.mautibla.utils.InputUtils;
import com.mautibla.utils.KeyboadUtils;

import java.util.ArrayList;
import java.util.List;

import uy.ixtera.multimedios.MatriculasActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.TipoVehiculoSpinnerAdapter;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.MsgUtils;
import uy.ixtera.multimedios.utils.Patterns;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

/**
 * The host activity must be a MatriculasActivity, because the toolbar, the result intent and the
 * back navigation are all reached by casting getActivity().
 */
public class PlateDetailFragment extends Fragment implements Toolbar.OnMenuItemClickListener {

    private TextView vMsg1;
    private EditText vPlate, vLabel, vPadron;
    private CheckBox vCheckDefault;
    private TextView errorPlate;
    /**
     * Null means create mode and non-null means edit mode; every lifecycle and menu step below
     * branches on this.
     */
    private Matricula mMatricula;
    private Spinner vTipoVehiculoSpinner;
    private TipoVehiculoSpinnerAdapter mTipoVehiculoAdapter;
    private RelativeLayout spinnerContentRl;
    private ConstraintLayout padronLayout;


    /**
     * The system needs a no-argument constructor to re-create the fragment, so state must come
     * from the arguments and not from constructor parameters.
     */
    public PlateDetailFragment() {
        //nothing to do
    }

    /**
     * Passing null opens create mode; a non-null plate opens edit mode and is used to prefill the
     * form. Its value is kept in the arguments, so a fragment re-created by the system finds it
     * again in onCreate.
     */
    public static PlateDetailFragment newInstance(Matricula matricula) {
        PlateDetailFragment f = new PlateDetailFragment();
        // Setting the field directly lets onCreate skip the database lookup when the instance has
        // not been re-created.
        f.mMatricula = matricula;
        if (matricula != null) {
            Bundle args = new Bundle();
            args.putString("plate", matricula.getVal());
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when the field was lost, as after a system re-create. If the stored plate is
        // no longer found, the field stays null and the form opens in create mode.
        if (mMatricula == null && getArguments() != null) {
            mMatricula = Matricula.find(getArguments().getString("plate"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.m_fragment_plate_detail, container, false);
        vMsg1 = (TextView) v.findViewById(R.id.vMsg1);
        vPlate = (EditText) v.findViewById(R.id.vPlate);
        vPlate.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!InputUtils.isEmpty(vPlate)) {
                    // show whether the plate format is valid
                    if (!Patterns.PLATE.matcher(InputUtils.getText(vPlate)).matches()) {
                        vPlate.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_clear), null);
                    } else {
                        vPlate.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_check), null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing to do
            }

            @Override
            public void afterTextChanged(Editable s) {
                //nothing to do
            }
        });
        errorPlate = (TextView) v.findViewById(R.id.errorPlate);
        vLabel = (EditText) v.findViewById(R.id.vLabel);
        vPadron = (EditText) v.findViewById(R.id.vPadron);
        vTipoVehiculoSpinner = (Spinner) v.findViewById(R.id.vTipoVehiculoSpinner);
        spinnerContentRl = (RelativeLayout) v.findViewById(R.id.tipoVehiculoRLayout);
        padronLayout = (ConstraintLayout) v.findViewById(R.id.rlPadron);

        vCheckDefault = (CheckBox) v.findViewById(R.id.vCheckDefault);
        // In edit mode the checkbox is only hidden. onActivityCreated still sets it from the
        // record and save writes that state back, so editing keeps the record's default flag as it
        // was.
        if (mMatricula != null) {
            vCheckDefault.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setFilters replaces any existing filters, so AllCaps is the only filter on these fields.
        vPlate.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vLabel.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        String country = SessionStore.getCountry(getContext());

        List<String> tipo = new ArrayList<>();
        tipo.add("AUTO");
        tipo.add("MOTOCICLETA");
        tipo.add("UTILITARIO");
        // "VACIO" is placed at index 0 as the no-choice entry, giving the order VACIO, AUTO,
        // MOTOCICLETA, UTILITARIO. validate rejects it for BR, and save stores it as "AUTO".
        tipo.add(0, "VACIO");

        mTipoVehiculoAdapter = new TipoVehiculoSpinnerAdapter(getActivity(), 0, tipo);
        vTipoVehiculoSpinner.setAdapter(mTipoVehiculoAdapter);
        vTipoVehiculoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                //por ahora sin implementar ya funciona
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                //por ahora sin implementar ya funciona
            }
        });

        // country is dereferenced directly, so it must not be null. Only BR shows the vehicle-type
        // spinner and hides the padron field. For other countries the spinner stays on VACIO, so a
        // new record is saved as AUTO.
        if (country.equals("BR")) {
            spinnerContentRl.setVisibility(View.VISIBLE);
            padronLayout.setVisibility(View.GONE);
        } else {
            spinnerContentRl.setVisibility(View.GONE);
            padronLayout.setVisibility(View.VISIBLE);
        }
        vLabel.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        if (mMatricula == null) {
            vMsg1.setText(R.string.m_plate_detail_msg_new);
            Toolbar toolbar = getToolbar();
            toolbar.setTitle(R.string.m_plate_detail_new_title);
            // Each mode inflates its own menu. The item ids handled in onMenuItemClick decide
            // which actions are reachable.
            toolbar.inflateMenu(R.menu.plate_detail_new);
            toolbar.setOnMenuItemClickListener(this);
        } else {
            vMsg1.setText(R.string.m_plate_detail_msg_edit);
            Toolbar toolbar = getToolbar();
            toolbar.setTitle(R.string.m_plate_detail_edit_title);
            toolbar.inflateMenu(R.menu.plate_detail_edit);
            toolbar.setOnMenuItemClickListener(this);
            vPlate.setText(mMatricula.getVal());
            vLabel.setText(mMatricula.lbl);
            if (mMatricula.getPadron() != null) {
                vPadron.setText(mMatricula.getPadron());
            }
            if (mMatricula.getTipoVehiculo() != null) {
                // The stored type text is looked up in the adapter so the spinner shows the same
                // entry that was saved.
                int position = mTipoVehiculoAdapter.getPosition(mMatricula.getTipoVehiculo());
                vTipoVehiculoSpinner.setSelection(position);
            } else {
                vTipoVehiculoSpinner.setSelection(0);
            }
            vCheckDefault.setChecked(mMatricula.selected);
        }
    }

    private Toolbar getToolbar() {
        return getMatriculaActivity().getToolbar();
    }

    private MatriculasActivity getMatriculaActivity() {
        return (MatriculasActivity) getActivity();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returns false in every case, so the click is not reported as consumed, even though it
        // was handled here.
        switch (item.getItemId()) {
            case R.id.vMenuDelete:
                doDelete();
                break;
            case R.id.vMenuSave:
                // validate shows its own error message, so a failed check simply leaves the form
                // open.
                if (validate()) {
                    save();
                }
                break;
        }
        return false;
    }

    private void doDelete() {
        if (delete()) {
            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.vContainer),
                    String.format(getString(R.string.m_plate_msg_deleted), mMatricula.getVal()), Snackbar.LENGTH_LONG);
            snackbar.show();
            getMatriculaActivity().getResult().putExtra("changesPlate", true);
            getMatriculaActivity().backToMatriculas();

        }
    }

    private boolean delete() {
        if (mMatricula == null)
            return false;
        List<Matricula> matriculas = new RushSearch().find(Matricula.class);
        // Refuses to delete the last plate. For example, with one stored record it shows a message
        // and returns false, so at least one plate always remains.
        if (matriculas.size() == 1) {
            MsgUtils.showMsg(getActivity(), "Debes tener al menos una matr\u00edcula");
            return false;
        } else {
            // Deleting the selected plate would leave no default, so the first remaining record
            // from a fresh query is marked selected and saved.
            if (mMatricula.selected) {
                mMatricula.delete();
                // make another plate the default one
                List<Matricula> listMatriculas = new RushSearch().find(Matricula.class);
                if (listMatriculas != null && listMatriculas.size() > 0) {
                    Matricula m = listMatriculas.get(0);
                    m.selected = true;
                    m.save();
                }
                return true;
            } else {
                mMatricula.delete();
                return true;
            }

        }
    }

    private void save() {
        getMatriculaActivity().getResult().putExtra("changesPlate", true);
        // Spaces are removed before storing, so "ABC 123" is saved as "ABC123".
        String vPlatetext = InputUtils.getText(vPlate).replace(" ", "");
        String nombreParkingText = InputUtils.getText(vLabel);
        if (mMatricula == null) {
            // The current default is cleared first, so the new record becomes the single selected
            // one.
            if (vCheckDefault.isChecked()) {
                Matricula defaultMatricula = Matricula.getDefault(getActivity());
                if (defaultMatricula != null) {
                    defaultMatricula.selected = false;
                    defaultMatricula.save();
                }

            }
            Matricula matricula = new Matricula(vPlatetext, nombreParkingText, vCheckDefault.isChecked());
            if (!InputUtils.isEmpty(vPadron)) {
                matricula.setPadron(InputUtils.getText(vPadron));
            }
            // The spinner list is never empty, so getSelectedItem has a value here. The
            // placeholder is stored as "AUTO".
            if (vTipoVehiculoSpinner.getSelectedItem().equals("VACIO")) {
                matricula.setTipoVehiculo("AUTO");
            } else {
                matricula.setTipoVehiculo((String) vTipoVehiculoSpinner.getSelectedItem());
            }
            matricula.save();
            getActivity().onBackPressed();
        } else {
            // The persisted row is re-fetched by its original value and then updated, rather than
            // saving the in-memory copy. If that row is gone, nothing is written, but the form is
            // still closed.
            Matricula matri = Matricula.find(mMatricula.getVal());
            if (matri != null) {
                matri.setVal(vPlatetext);
                matri.lbl = nombreParkingText;

                if (vCheckDefault.isChecked()) {
                    // If the edited plate is itself the default, this clears and saves it, and the
                    // later assignment from the checkbox sets it back.
                    Matricula defaultMatricula = Matricula.getDefault(getActivity());
                    if (defaultMatricula != null) {
                        defaultMatricula.selected = false;
                        defaultMatricula.save();
                    }
                }
                // An empty field clears a previously stored padron instead of leaving the old
                // value.
                if (InputUtils.isEmpty(vPadron)) {

                    matri.setPadron(null);
                } else
                    matri.setPadron(InputUtils.getText(vPadron));

                if (vTipoVehiculoSpinner.getSelectedItem().equals("VACIO")) {
                    matri.setTipoVehiculo("AUTO");
                } else {
                    matri.setTipoVehiculo((String) vTipoVehiculoSpinner.getSelectedItem());
                }

                matri.selected = vCheckDefault.isChecked();
                matri.save();
            }
            getActivity().onBackPressed();
        }

    }

    /**
     * The checks run in order: empty, format, duplicate, then vehicle type for BR. The first
     * failure shows its message and returns false.
     */
    private boolean validate() {
        String country = SessionStore.getCountry(getContext());
        if (InputUtils.isEmpty(vPlate)) {
            errorPlate.setText(getString(R.string.m_plate_new_msg_empty_plate));
            errorPlate.setVisibility(View.VISIBLE);
            return false;
        } else if (!Patterns.PLATE.matcher(InputUtils.getText(vPlate)).matches()) {
            errorPlate.setText(getString(R.string.m_plate_new_msg_incorrec_format));
            errorPlate.setVisibility(View.VISIBLE);
            return false;
        } else {
            Matricula matricula = Matricula.find(InputUtils.getText(vPlate));

            if (mMatricula != null) {    //edicion
                // In edit mode a match is allowed when it is the plate being edited, compared
                // ignoring case. For example, keeping "ABC123" passes, while typing another stored
                // plate is rejected.
                if (matricula != null && !mMatricula.getVal().equalsIgnoreCase(matricula.getVal())) {
                    errorPlate.setText(getString(R.string.plate_already_stored));
                    errorPlate.setVisibility(View.VISIBLE);
                    return false;
                }
            } else {
                if (matricula != null) {
                    errorPlate.setText(getString(R.string.plate_already_stored));
                    errorPlate.setVisibility(View.VISIBLE);
                    return false;
                }
            }

            // For BR a real vehicle type is required. Utils reports the missing choice, and the
            // plate error line is left as it was.
            if (country.equals("BR") && vTipoVehiculoSpinner.getSelectedItem().toString().equals("VACIO")) {
                Utils.showNotSelectedTypeVehicled(getActivity());
                return false;
            } else {
                errorPlate.setVisibility(View.GONE);
                return true;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the soft keyboard opened by either text field when the form's view is torn down.
        KeyboadUtils.hideSoftKeyboard(getActivity(), vPlate, vLabel);
    }
}
