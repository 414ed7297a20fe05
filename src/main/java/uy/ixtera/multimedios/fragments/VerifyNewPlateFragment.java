/*
 * Collects a new vehicle plate with an optional label, and either a padron or a vehicle type
 * depending on the stored country. When the form is submitted, validate() checks the input first.
 * After a 500 ms delay the fragment saves a Matricula, sets the auth state to VALIDATED and asks
 * AuthActivity to go home. When the soft keyboard shows or hides, the title pane shrinks or grows
 * through ObjectAnimators that call setTitleHeight and setTitleSize.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mautibla.utils.InputUtils;
import com.mautibla.utils.KeyboadUtils;

import java.util.ArrayList;
import java.util.List;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.TipoVehiculoSpinnerAdapter;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.Patterns;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Handles its own button clicks, keyboard editor actions and soft-keyboard show/hide callbacks, so
 * all three flows share the view fields below.
 */
public class VerifyNewPlateFragment extends Fragment implements View.OnClickListener, SoftKeyboardManager.SoftKeyboardListener, TextView.OnEditorActionListener {

    private 	RelativeLayout vPaneTitle;
    private 	TextView vTitle;

    /**
     * vPadron is shown only outside BR, and its text is saved only when it is not empty.
     */
    private 	EditText vPlate, vLabel, vPadron;
    private 	Button vBtnEnterPlate;

    /**
     * The adapter's list starts with the placeholder "VACIO", so a fresh spinner selects the
     * placeholder.
     */
    private 	TipoVehiculoSpinnerAdapter mTipoVehiculoAdapter;
    private 	Spinner vTipoVehiculoSpinner;

    /**
     * Shows the first plate validation error; it is hidden again only when validate() passes.
     */
    private 	TextView errorPlate;

    public static VerifyNewPlateFragment newInstance() {
        return new VerifyNewPlateFragment();
    }

    public VerifyNewPlateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.m_fragment_enter_plate, container, false);
        vPaneTitle = (RelativeLayout) rootView.findViewById(R.id.vPaneTitle);
        vTitle = (TextView) rootView.findViewById(R.id.vTitle);

        ScrollView vScrollView = (ScrollView) rootView.findViewById(R.id.vScrollView);

        TextView vMsg1 = (TextView) rootView.findViewById(R.id.vMsg1);

        vPlate = (EditText) rootView.findViewById(R.id.vPlate);

        vPlate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field returns early, so the icon set by the last non-empty text stays
                // in place.
                if(InputUtils.isEmpty(vPlate))return;

                String plate = InputUtils.getText(vPlate);
                // Runs on every keystroke: a clear icon while the text fails Patterns.PLATE, a
                // check icon once it matches.
                if(!Patterns.PLATE.matcher(plate).matches()){
                    vPlate.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_clear), null);

                }else{
                    vPlate.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_action_check), null);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vPadron = (EditText) rootView.findViewById(R.id.vPadron);
        vTipoVehiculoSpinner = (Spinner) rootView.findViewById(R.id.vTipoVehiculoSpinner);

        RelativeLayout vPanelBtn = (RelativeLayout) rootView.findViewById(R.id.vPanelBtn);

        vLabel = (EditText) rootView.findViewById(R.id.vLabel);
        vBtnEnterPlate = (Button) rootView.findViewById(R.id.vBtnEnterPlate);
        vBtnEnterPlate.setOnClickListener(this);

        errorPlate = (TextView) rootView.findViewById(R.id.errorPlate);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setFilters replaces the whole filter array, so these fields carry only AllCaps and typed
        // text is upper-cased before the pattern check.
        vPlate.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        vLabel.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

        // The country decides which of the padron field and the type spinner is visible, and
        // whether validate() requires a type.
        String country = SessionStore.getCountry(this.getContext());

        List<String> items = new ArrayList<String>();

        items.add("AUTO");
        items.add("MOTOCICLETA");
        items.add("UTILITARIO");

        // Inserting at index 0 gives the order VACIO, AUTO, MOTOCICLETA, UTILITARIO, making VACIO
        // the default selection.
        items.add(0,"VACIO");

        mTipoVehiculoAdapter = new TipoVehiculoSpinnerAdapter(getActivity(),
                0, items);

        vTipoVehiculoSpinner.setAdapter(mTipoVehiculoAdapter);

        vTipoVehiculoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // With BR the type spinner replaces the padron field; any other country shows the padron
        // and hides the spinner.
        if (country.equals("BR")) {

            vTipoVehiculoSpinner.setVisibility(View.VISIBLE);
            vPadron.setVisibility(View.GONE);

        }else{

            vTipoVehiculoSpinner.setVisibility(View.GONE);
            vPadron.setVisibility(View.VISIBLE);
        }



        // The plate's editor action moves focus to the label, and the label's action submits the
        // form.
        vPlate.setOnEditorActionListener(this);
        vLabel.setOnEditorActionListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vBtnEnterPlate) {
            addPlate();
        }
    }

    private void addPlate() {
        // Because of the short-circuit, validate() runs only while the button is enabled, so after
        // one accepted submit no later call can save again.
        if (vBtnEnterPlate.isEnabled() && validate()) {
            // Disabled before the 500 ms delay so repeated taps on the button or the keyboard's
            // done action cannot queue more saves.
            vBtnEnterPlate.setEnabled(false);
            vBtnEnterPlate.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The screen was left or recreated meanwhile: nothing is saved.
                    if (getActivity() == null) return;
                    // The save runs before the state change and navigation, so the plate is stored
                    // before the home screen opens.
                    savePlate();
                    SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATED);
                    // go to next screen
                    ((AuthActivity)getActivity()).goToHome();
                }
            }, 500);
        }
    }

    private void savePlate() {
        // Spaces are dropped only at save time, so "ABC 1234" is validated as typed but stored as
        // "ABC1234".
        String plate = InputUtils.getText(vPlate).replace(" ", "");
        String label = InputUtils.getText(vLabel);
        Matricula matricula = new Matricula(plate, label, true);

        if (!InputUtils.isEmpty(vPadron)) {
            matricula.setPadron(InputUtils.getText(vPadron));
        }

        // "VACIO" is stored as "AUTO". Outside BR the spinner is hidden and keeps VACIO, so every
        // plate there gets type AUTO.
        String tipoVehiculo = vTipoVehiculoSpinner.getSelectedItem().equals("VACIO")?"AUTO":(String) vTipoVehiculoSpinner.getSelectedItem();

        matricula.setTipoVehiculo(tipoVehiculo);

        matricula.save();
    }

    /**
     * Checks run in order and stop at the first failure: empty plate, plate format, then (only for
     * BR) a selected type. Each failure shows a message and returns false.
     */
    private boolean validate() {

        String country = SessionStore.getCountry(this.getContext());

        if (InputUtils.isEmpty(vPlate)) {
            errorPlate.setText(getString(R.string.m_plate_new_msg_empty_plate));
            errorPlate.setVisibility(View.VISIBLE);
            return false;
        }

        String plate = InputUtils.getText(vPlate);

        if(!Patterns.PLATE.matcher(plate).matches()) {

            errorPlate.setText(getString(R.string.m_plate_new_msg_incorrec_format));
            errorPlate.setVisibility(View.VISIBLE);

            return false;
        }

        if (country.equals("BR")){

                // A BR user still on the placeholder gets a dialog instead of the errorPlate text.
                if (vTipoVehiculoSpinner.getSelectedItem().toString().equals("VACIO")) {
                    Utils.showNotSelectedTypeVehicled(getActivity());
                    return false;

                }

        }

        errorPlate.setVisibility(View.GONE);

        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The keyboard is hidden for both inputs when the view is torn down.
        KeyboadUtils.hideSoftKeyboard(getActivity(), vPlate, vLabel);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        int id = v.getId();
        if (id == R.id.vPlate) {
            vLabel.requestFocus();
        } else if (id == R.id.vLabel) {
            addPlate();
            // The keyboard is hidden even when validation fails and nothing is saved.
            KeyboadUtils.hideSoftKeyboard(getActivity(), vPlate, vLabel);
        } else {
            KeyboadUtils.hideSoftKeyboard(getActivity(), vPlate, vLabel);
        }
        return true;
    }

    /** animations **/
    public ObjectAnimator colapseTitle() {
        // ObjectAnimator drives the "titleHeight" property by calling setTitleHeight, so renaming
        // that setter stops the animation. Height goes from 140 dp to 56 dp in 200 ms.
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(140), Utils.dpToPx(56)).setDuration(200);
    }

    public ObjectAnimator expandTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(56), Utils.dpToPx(140)).setDuration(200);
    }

    public ObjectAnimator colapseTextSize() {
        // Drives setTitleSize from 20 sp to 16 sp, already converted to pixels.
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(20), Utils.spToPx(16)).setDuration(200);
    }
    public ObjectAnimator expandTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(16), Utils.spToPx(20)).setDuration(200);
    }

    public void setTitleHeight(float height) {
        // The float is truncated to whole pixels, and requestLayout applies the new height.
        vPaneTitle.getLayoutParams().height = (int) height;
        vPaneTitle.requestLayout();
    }
    public void setTitleSize(float size) {
        // Pixel units are used because the animator values come from dpToPx/spToPx.
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void onShowSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        // Both collapse animators are added to the caller's builder, so they run together with the
        // keyboard animation.
        animatorBuilder.with(colapseTitle());
        animatorBuilder.with(colapseTextSize());
    }

    @Override
    public void onHideSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        // Reverses both collapse animations when the keyboard hides.
        animatorBuilder.with(expandTitle());
        animatorBuilder.with(expandTextSize());
    }
}
