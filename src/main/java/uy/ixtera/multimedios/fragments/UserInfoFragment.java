/*
 * Collects the user's name, surname, ID number, email and phone for Mercado Pago. Email and phone
 * show a check or cross icon as the user types. Accept runs validateForm, saves a UserDataMP in
 * SessionStore and moves on to adding a card. The other fragments read that stored value to decide
 * whether to show this screen. Cancel goes back, and Skip goes to the plate screen without storing
 * anything.
 */
package uy.ixtera.multimedios.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.mautibla.utils.EmailValidator;
import com.mautibla.utils.InputUtils;
import com.mautibla.utils.ViewUtils;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.widgets.CustomTextInputLayout;

/**
 * Screen to collect the user's personal details and email for Mercado Pago.
 */
public class UserInfoFragment extends Fragment implements TextView.OnEditorActionListener {

    public static final String TAG = "AddCardFragment";

    public static UserInfoFragment newInstance() {
        return new UserInfoFragment();
    }

    public UserInfoFragment() {
        // Required empty public constructor
    }
    /**
     * Root view, inflated anew in each onCreateView.
     */
    public View v;

    private CustomTextInputLayout nameInput;
    private EditText nameEdit;
    private CustomTextInputLayout surnameInput;
    private EditText surnameEdit;
    private CustomTextInputLayout cedulaInput;
    private EditText cedulaEdit;
    private CustomTextInputLayout vEmailInput;
    private EditText vEmail;
    private CustomTextInputLayout phoneInput;
    private EditText phoneEdit;

    private ProgressBar vLoading;

    private ScrollView scrollViewMP;

    private TextView vTitle;


    private String country;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.m_fragment_user_info, container, false);
        country = SessionStore.getCountry(getContext());

        vTitle = (TextView) v.findViewById(R.id.vTitle);

        vEmail = (EditText) v.findViewById(R.id.vEmail);
        vEmailInput = (CustomTextInputLayout) v.findViewById(R.id.vEmailInput);

        nameEdit = (EditText) v.findViewById(R.id.nameEdit);
        nameInput = (CustomTextInputLayout) v.findViewById(R.id.nameInput);

        surnameEdit = (EditText) v.findViewById(R.id.surnameEdit);
        surnameInput = (CustomTextInputLayout) v.findViewById(R.id.surnameInput);

        phoneEdit = (EditText) v.findViewById(R.id.phoneEdit);
        phoneInput = (CustomTextInputLayout) v.findViewById(R.id.phoneInput);

        cedulaEdit = (EditText) v.findViewById(R.id.cedulaEdit);
        cedulaInput = (CustomTextInputLayout) v.findViewById(R.id.cedulaInput);

        vLoading = (ProgressBar) v.findViewById(R.id.vLoading);

        scrollViewMP = (ScrollView) v.findViewById(R.id.scrollViewMP);

        vEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputes the icon on every keystroke: a check while EmailValidator accepts the
                // text, a cross otherwise.
                if (vEmail.getText().toString() != null){
                    if(EmailValidator.validate(vEmail)){
                        vEmail.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_action_check),null);
                    } else {
                        vEmail.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_action_clear),null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field keeps its last icon. Under 9 characters shows a cross and 9 or
                // more a check, e.g. "09912345" (8 characters) gets a cross. This matches the rule
                // in validateForm.
                if (!InputUtils.isEmpty(phoneEdit)){
                    if (InputUtils.getText(phoneEdit).length() < 9){
                        phoneEdit.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_action_clear),null);
                    } else {
                        phoneEdit.setCompoundDrawablesWithIntrinsicBounds(null,null,getResources().getDrawable(R.drawable.ic_action_check),null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}

        });

        final Button vGetCard = (Button) v.findViewById(R.id.aceptar);
        vGetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is saved or navigated unless every checked field passes; the failing
                // fields show their errors.
                if(validateForm()){

                    String name = InputUtils.getText(nameEdit);
                    String surname = InputUtils.getText(surnameEdit);
                    String email = InputUtils.getText(vEmail);
                    String phone = InputUtils.getText(phoneEdit);
                    String cedula = InputUtils.getText(cedulaEdit);
                    vEmailInput.setError(null);
                    // Storing this object is what later routes the card flow past this screen in
                    // the city and payment-method fragments.
                    UserDataMP userDataMP = new UserDataMP(name,surname,email,phone,cedula);
                    SessionStore.setEmailMercadopago(getActivity(), userDataMP);
                    ((AuthActivity)requireActivity()).goToAddCard();
                }
            }
        });
        Button btnCancel = (Button) v.findViewById(R.id.cancelar);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel behaves like the system back button, so the host decides where the user
                // lands.
                requireActivity().onBackPressed();
            }
        });

        // Skip moves on without saving a UserDataMP, so the card flows will still route here
        // later.
        final Button vSkipBtn = v.findViewById(R.id.user_info_skip_btn);
        vSkipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AuthActivity) requireActivity()).goToNewPlate();
            }
        });

        // The progress bar starts hidden; a tinted horizontal indeterminate drawable replaces its
        // default look.
        ViewUtils.gone(vLoading);
        IndeterminateHorizontalProgressDrawable pgWrapDrawable = new IndeterminateHorizontalProgressDrawable(getActivity());
        pgWrapDrawable.setUseIntrinsicPadding(false); //Disable so it fills the whole image
        // Then set that as tint to some color
        DrawableCompat.setTint(pgWrapDrawable, getResources().getColor(R.color.m_colorAccent));
        vLoading.setIndeterminateDrawable(pgWrapDrawable);

        return v;
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear together. Any
     * failure makes the result false. The ID number field is not checked.
     */
    private boolean validateForm(){
        boolean validated = true;

        if(EmailValidator.validate(vEmail)){
            vEmailInput.setError(null);
        } else {
            vEmailInput.setError(getContext().getString(R.string.m_email_error));
            validated = false;
        }

        if(!InputUtils.isEmpty(nameEdit)){
            nameInput.setError(null);
        } else {
            nameInput.setError(getContext().getString(R.string.m_empty_field));
            validated = false;
        }

        if(!InputUtils.isEmpty(surnameEdit)){
            surnameInput.setError(null);
        } else {
            surnameInput.setError(getContext().getString(R.string.m_empty_field));
            validated = false;
        }

        if(!InputUtils.isEmpty(phoneEdit)){
            String text = InputUtils.getText(phoneEdit);
            // The same 9-character minimum drives the live icon in the phone watcher.
            if (text != null && text.length() >= 9){
                phoneInput.setError(null);
            } else {
                phoneInput.setError(getContext().getString(R.string.m_verify_num_error_invalid_number));
                validated = false;
            }
        } else {
            phoneInput.setError(getContext().getString(R.string.m_empty_field));
            validated = false;
        }

        return validated;

    }

    /**
     * The size is taken in raw pixels. vTitle is bound in onCreateView, so this must only be
     * called after the view exists.
     */
    public void setTitleSize(float size){
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Returning false leaves the editor action to the default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }
}
