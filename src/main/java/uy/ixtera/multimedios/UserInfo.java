/*
 * Collects the user's name, surname, email, phone and cedula, prefilled from the UserDataMP stored
 * in SessionStore, with live check or clear icons on the email and phone fields. On accept,
 * validateForm checks every field, the data is stored back in SessionStore and the user is
 * registered with Drift. If nothing was stored when the screen opened, the payment chain also
 * starts: runStep2 picks a public key from the static country, getPaymentMethodsAsync fetches the
 * methods, getSupportedPaymentMethods filters them into Consts.paymentMethods and saves new ones,
 * and runStep opens CardActivity. The static country and Consts.paymentMethods are the state these
 * static steps share.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.google.android.material.textfield.TextInputLayout;
import com.mautibla.utils.EmailValidator;
import com.mautibla.utils.InputUtils;
import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.core.MercadoPago;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.ApiUtil;
import com.mercadopago.util.JsonUtil;
import com.mercadopago.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import t2company.com.uy.drift.Drift;

import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.PaymentMethodAvailable;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.widgets.CustomTextInputLayout;

public class UserInfo extends AppCompatActivity implements View.OnClickListener {

    private Toolbar vToolbar;

    private EditText vEmail;
    private TextInputLayout vEmailInput;
    private Button aceptar;
    private ScrollView scrollViewMP;
    private EditText nameEdit;
    private CustomTextInputLayout nameInput;
    private EditText surnameEdit;
    private CustomTextInputLayout surnameInput;
    private EditText phoneEdit;
    private CustomTextInputLayout phoneInput;
    /**
     * Snapshot of the stored user data taken in onCreate; null means nothing was saved yet, and
     * onClick uses that to decide whether to start the payment chain.
     */
    private UserDataMP userDataMPEdit;
    /**
     * Static so that the static runStep2 can read it; it is only assigned in onCreate, so runStep2
     * depends on this activity having been created in the same process.
     */
    private static String country;
    private EditText cedulaEdit;
    private CustomTextInputLayout cedulaInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_dialog_add_mail_mercadopago2);

        vToolbar = findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        getSupportActionBar().setTitle(null);
        vToolbar.setTitle(R.string.m_user_info);
        vToolbar.setLogo(null);
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        vEmail = findViewById(R.id.vEmail);
        vEmailInput = findViewById(R.id.vEmailInput);
        nameEdit = findViewById(R.id.nameEdit);
        nameInput = findViewById(R.id.nameInput);
        surnameEdit = findViewById(R.id.surnameEdit);
        surnameInput = findViewById(R.id.surnameInput);
        phoneEdit = findViewById(R.id.phoneEdit);
        phoneInput = findViewById(R.id.phoneInput);
        cedulaEdit = findViewById(R.id.cedulaEdit);
        cedulaInput = findViewById(R.id.cedulaInput);
        aceptar = findViewById(R.id.aceptar);
        scrollViewMP = findViewById(R.id.scrollViewMP);

        country = SessionStore.getCountry(getApplicationContext());
        userDataMPEdit = SessionStore.getEmailMercadopago(this);
        // Fields are prefilled only when earlier data exists; otherwise they stay as the layout
        // defines them.
        if(userDataMPEdit != null) {
            String nameEditString       = userDataMPEdit.getName();
            String surnameEditString    = userDataMPEdit.getSurname();
            String emailEditString      = userDataMPEdit.getEmail();
            String phoneEditString      = userDataMPEdit.getPhone();

            nameEdit.setText(nameEditString);
            surnameEdit.setText(surnameEditString);
            phoneEdit.setText(phoneEditString);
            vEmail.setText(emailEditString);
            cedulaEdit.setText(userDataMPEdit.getCi());
        }


        vEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recomputed on every keystroke and only changes the trailing icon; validateForm
                // repeats the email check and sets the actual error on accept.
                if (vEmail.getText().toString() != null) {
                    if (EmailValidator.validate(vEmail)) {
                        vEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_check, 0);
                    } else {
                        vEmail.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_clear, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the same 9-character threshold as validateForm, e.g. "09912345" (8 chars)
                // shows the clear icon and "099123456" (9 chars) shows the check; once the field
                // is emptied the last icon stays as it was.
                if (!InputUtils.isEmpty(phoneEdit)) {
                    if (InputUtils.getText(phoneEdit).length() < 9) {
                        phoneEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_clear, 0);
                    } else {
                        phoneEdit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_check, 0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Clicks are handled by this activity's onClick, which dispatches on the view id.
        aceptar = (Button) findViewById(R.id.aceptar);
        aceptar.setOnClickListener(this);
    }

    /**
     * Picks the BR key when the stored country is "BR" and the default key for any other country,
     * then starts the asynchronous fetch with the given activity as owner.
     */
    public static void runStep2(Activity activity_owner) {
        if (country.equals("BR")) {
            getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY_BR", activity_owner);
        } else {
            getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY", activity_owner);
        }
    }

    /**
     * Only the class of mActivity is used as the Intent target; the key, chosen by the owner's
     * country, and the first entry of Consts.paymentMethods as JSON are passed as extras. The list
     * must be non-empty or get(0) throws. The result returns to the owner under the NEW_PHONES
     * request code.
     */
    public static void runStep(Activity mActivity, final Activity mActivity_owner){

        Intent intent = new Intent(mActivity_owner, mActivity.getClass());
        String merchantPublicKey;
        // mActivity may be a bare instance without a context, so use the owner's
        String country = SessionStore.getCountry(mActivity_owner.getApplicationContext());
        if (country.equals("BR")) {
            merchantPublicKey = "YOUR_MERCADOPAGO_PUBLIC_KEY_BR";
        } else {
            merchantPublicKey = "YOUR_MERCADOPAGO_PUBLIC_KEY";
        }
        intent.putExtra("merchantPublicKey", merchantPublicKey);
        intent.putExtra("paymentMethod", JsonUtil.getInstance().toJson(Consts.paymentMethods.get(0)));
        mActivity_owner.startActivityForResult(intent, Consts.Requests.NEW_PHONES);

    }

    /**
     * Shows the progress layout, then enqueues a MercadoPago getPaymentMethods call. Success
     * filters the list and hands off to runStep, while failure goes to
     * ApiUtil.finishWithApiException with the same activity.
     */
    public static void getPaymentMethodsAsync(String merchantPublicKey, final Activity mActivity) {

        LayoutUtil.showProgressLayout(mActivity);

        new MercadoPago.Builder()
                .setContext(mActivity)
                .setPublicKey(merchantPublicKey)
                .build()
                .getPaymentMethods()
                .enqueue(new ErrorHandlingCallAdapter.MyCallback<List<PaymentMethod>>() {
                    @Override
                    public void success(Response<List<PaymentMethod>> response) {
                        // Must be assigned before runStep, which reads entry 0 of this list.
                        Consts.paymentMethods = getSupportedPaymentMethods(response.body());
                        runStep(new CardActivity(), mActivity);

                    }

                    @Override
                    public void failure(ApiException apiException) {
                        ApiUtil.finishWithApiException(mActivity, apiException);
                    }
                });

    }


    /**
     * Loads the saved PaymentMethodAvailable rows once, then keeps each method whose payment type
     * id appears in Consts.mSupportedPaymentTypes, in response order, and saves it when its id is
     * not already stored. The break stops at the first matching type, so a method is added once
     * even if its type is listed twice. Example: types ["credit_card"] with visa (credit_card) and
     * a ticket method returns [visa]. When the supported list is null, the input is returned
     * unfiltered and nothing is saved.
     */
    public static List<PaymentMethod> getSupportedPaymentMethods(List<PaymentMethod> payment) {
        List<PaymentMethodAvailable> payments= new RushSearch().find(PaymentMethodAvailable.class);

        if (Consts.mSupportedPaymentTypes != null) {
            List<PaymentMethod> filteredList = new ArrayList<>();
            for (int i = 0; i < payment.size(); i++) {
                for (int j = 0; j < Consts.mSupportedPaymentTypes.size(); j++) {
                    if (payment.get(i).getPaymentTypeId().equals(Consts.mSupportedPaymentTypes.get(j))) {
                        filteredList.add(payment.get(i));


                        if(paymentMethodExist(payments, payment.get(i)) == false){
                            PaymentMethodAvailable payMethod = new PaymentMethodAvailable
                                    (payment.get(i).getAdditionalInfoNeeded(), payment.get(i).getId(), payment.get(i).getName(), payment.get(i).getPaymentTypeId(), payment.get(i).getSettings());
                            payMethod.save();
                        }
                        break;
                    }
                }
            }
            return filteredList;
        }

        return payment;
    }

    /**
     * Case-insensitive id match over the whole list with no early exit; an empty list gives false.
     */
    public static Boolean paymentMethodExist(List<PaymentMethodAvailable> payments,PaymentMethod payment){
        Boolean exist= false;

        for (int i=0; i<payments.size(); i++){
            if(payment.getId().equalsIgnoreCase(payments.get(i).getId())){
                exist = true;
            }
        }
        return exist;
    }

    /**
     * Checks every field without stopping at the first failure, so all errors appear together, and
     * clears the error on each field that passes. Returns false if any check failed.
     */
    private boolean validateForm() {
        boolean validForm = true;

        if (!EmailValidator.validate(vEmail)) {
            validForm = false;
            vEmailInput.setError(getString(R.string.m_email_error));
        } else {
            vEmailInput.setError(null);
        }

        if (!InputUtils.isEmpty(nameEdit)) {
            nameInput.setError(null);
        } else {
            nameInput.setError(getString(R.string.m_empty_field));
            validForm = false;
        }

        if (!InputUtils.isEmpty(surnameEdit)) {
            surnameInput.setError(null);
        } else {
            surnameInput.setError(getString(R.string.m_empty_field));
            validForm = false;
        }


        if (!InputUtils.isEmpty(phoneEdit)) {
            String phoneEditSnd = InputUtils.getText(phoneEdit);
            // A non-empty phone still needs at least 9 characters, e.g. 8 digits gets the
            // invalid-number error instead of the empty-field one.
            if (null != phoneEditSnd && phoneEditSnd.length() >= 9) {
                phoneInput.setError(null);
            }else{
                phoneInput.setError(getString(R.string.m_verify_num_error_invalid_number));
                validForm = false;
            }
        } else {
            phoneInput.setError(getString(R.string.m_empty_field));
            validForm = false;
        }


        return validForm;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aceptar:
                if (validateForm()) {
                    String nameEditString       = InputUtils.getText(nameEdit);
                    String surnameEditString    = InputUtils.getText(surnameEdit);
                    String emailEditString      = InputUtils.getText(vEmail);
                    String phoneEditString      = InputUtils.getText(phoneEdit);
                    String cedulaEditString     = InputUtils.getText(cedulaEdit);

                    vEmailInput.setError(null);
                    // Persists the trimmed-by-InputUtils values as one UserDataMP, which onCreate
                    // reads back as the prefill next time.
                    SessionStore.setEmailMercadopago(this, new UserDataMP(nameEditString, surnameEditString, emailEditString, phoneEditString, cedulaEditString));

                    // Full name is name and surname joined by one space, e.g. "Ana" and "Pérez"
                    // give "Ana Pérez".
                    String nameComplete = nameEditString+" "+surnameEditString;

                    Drift.Companion.registerUser(nameComplete, emailEditString, nameEditString);

                    // Only a first-time entry starts the payment chain; editing existing data just
                    // saves it.
                    if(userDataMPEdit == null){
                        runStep2(this);
                    }

                    finish();

                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly, and the toolbar's navigation icon also routes here.
        finish();
    }
}
