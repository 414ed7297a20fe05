/*
 * Collects a payment card's number, expiry, security code and holder name, either typed into four
 * four-digit fields or filled in from a card.io scan, and stores it as a Phone record plus a
 * CardMP record once it has been validated. onCreate wires the fields and the Validate button. It
 * also fills a brand spinner from the static Consts.paymentMethods list, fetching that list from
 * MercadoPago first when it is empty. submitForm builds a CardToken, checks it in validateForm and
 * then asks for confirmation in validateCard, which starts CardValidationActivity. The outcome
 * comes back through static Consts fields read in onResume, which calls onSaveCard to insert a new
 * card or update the one in Consts.cardMPToEdit before closing. Much of the state is shared with
 * other screens through Consts, so the order submitForm, validation, onResume and onSaveCard
 * matters.
 */
package uy.ixtera.multimedios.mercadopago;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.mautibla.utils.InputUtils;
import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.core.MercadoPago;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.IdentificationType;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.ApiUtil;
import com.mercadopago.util.JsonUtil;
import com.mercadopago.util.LayoutUtil;
import com.mercadopago.util.MercadoPagoUtil;

import io.card.payment.CardIOActivity;
import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.util.List;

import retrofit2.Response;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.CardValidationActivity;
import uy.ixtera.multimedios.NewPhoneActivity;
import uy.ixtera.multimedios.PhonesActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.adapters.CardSpinnerAdapter;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.FourDigitCardFormatWatcher;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multimedios.widgets.EditTextPopUpFixed;

public class CardActivity extends AppCompatActivity {

    /**
     * Matched against requestCode in onActivityResult, so that method reacts only to the card.io
     * scan started in onScanPress.
     */
    private int             MY_SCAN_REQUEST_CODE = 100;
    /**
     * First parsed from the "paymentMethod" intent extra, then replaced by getActualPaymentMethod
     * with the matching list entry and by spinner selections; its id drives card number and
     * security code validation and is stored with the saved card.
     */
    private PaymentMethod   mPaymentMethod;
    /**
     * Created lazily by getResult; onBackPressed returns it with RESULT_OK only when it holds at
     * least one extra.
     */
    private Intent          dataReasult;
    private Spinner         vSpinnerCards;
    private CardSpinnerAdapter  mCardAdapter;
    private Toolbar         vToolbar;
    /**
     * Built in submitForm and read later by validateCard's dialog and by onSaveCard, so both rely
     * on a submit having happened in this instance.
     */
    private CardToken       mCardToken;
    /**
     * Assigned only from scan results in onActivityResult; submitForm reads the input fields
     * directly instead.
     */
    private String          cvv, propietario;
    private ImageView       imageviewCapture;
    private Activity        mActivity;
    private MercadoPago     mMercadoPago;
    private String          mMerchantPublicKey;
    private String          mExceptionOnMethod;
    /**
     * Brand name reported by the last scan, reset to null when card.io reports an unknown type.
     */
    private String          cardBrand = null;
    /**
     * Country code from SessionStore; it must be non-null, because equals("BR") is called on it to
     * pick the public key used to fetch payment methods.
     */
    String                  country;
    /**
     * True when no Phone rows exist at creation, in which case a newly inserted card is saved
     * already selected.
     */
    private Boolean         defaultCard;

    // View controls
    private EditText        mCardNumber;
    private EditText        mCardNumber2, mCardNumber3, mCardNumber4;
    private TextView        mExpiryError;
    private EditText        mExpiryMonth;
    private EditText        mExpiryYear;
    private EditText        mSecurityCode;
    private EditText        mCardHolderName;
    private RelativeLayout  mIdentificationLayout;
    /**
     * Shared progress indicator: submitForm shows it and the buttons of validateCard's dialog hide
     * it, so it stays up while that dialog is open.
     */
    private CShowProgress   cShowProgress;
    /**
     * Rebuilt from the four number fields on every getCardNumber call.
     */
    private String cardNumber = "";
    /**
     * Elapsed-realtime of the last accepted Validate tap; starting at 0 lets the first tap through
     * once the device has been up for more than a second.
     */
    private long mLastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_card);

        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        getSupportActionBar().setTitle(null);
        vToolbar.setTitle(R.string.m_new_card);
        vToolbar.setLogo(null);
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The back arrow goes through onBackPressed so any pending result is delivered the
                // same way as with the hardware back key.
                onBackPressed();
            }
        });
        mActivity = this;
        cShowProgress = CShowProgress.getInstance();

        // Get the user's country
        country = SessionStore.getCountry(getApplicationContext());
        // This key configures mMercadoPago; the payment method list is fetched with a separate key
        // chosen by country in getPaymentMethodsAsync.
        mMerchantPublicKey = getIntent().getStringExtra("merchantPublicKey");

        imageviewCapture = (ImageView) findViewById(R.id.imageviewCapture);
        imageviewCapture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onScanPress();
            }
        });

        // Get the screen's controls
        mCardNumber = (EditText) findViewById(R.id.cardNumber);
        mCardNumber2 = (EditText) findViewById(R.id.cardNumber2);
        mCardNumber3 = (EditText) findViewById(R.id.cardNumber3);
        mCardNumber4 = (EditText) findViewById(R.id.cardNumber4);
        mSecurityCode = (EditText) findViewById(R.id.securityCode);
        // The cardholderName view must be an EditTextPopUpFixed, or this cast throws.
        mCardHolderName = (EditTextPopUpFixed) findViewById(R.id.cardholderName);
        mIdentificationLayout = (RelativeLayout) findViewById(R.id.identificationLayout);
        mExpiryError = (TextView) findViewById(R.id.expiryError);
        mExpiryMonth = (EditText) findViewById(R.id.expiryMonth);
        mExpiryYear = (EditText) findViewById(R.id.expiryYear);

        mMercadoPago = new MercadoPago.Builder()
                    .setContext(mActivity)
                    .setPublicKey(mMerchantPublicKey)
                    .build();

        // Activar watchers
        mCardNumber.addTextChangedListener(new FourDigitCardFormatWatcher());

        // Clears the holder name error shown by validateForm as soon as the field has text again.
        setErrorTextCleaner(mCardHolderName);

        // The extra must be present and parse to a non-null method, because getId() is called on
        // the result further down in onCreate.
        mPaymentMethod = JsonUtil.getInstance().fromJson(
                getIntent().getStringExtra("paymentMethod"), PaymentMethod.class);

        // Any key in either expiry field clears the error that validateForm set on the separate
        // mExpiryError view; returning false lets the key be handled normally.
        mExpiryMonth.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                mExpiryError.setError(null);
                return false;
            }
        });

        mExpiryYear.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                mExpiryError.setError(null);
                return false;
            }
        });

		// Si se quiere editar la tarjeta
		if(Consts.cardMPToEdit != null) {
			// Runs before the auto-advance watchers below are added, so filling the fields for
			// editing does not jump focus from field to field.
			setDataToEdit();
		}

        // TextWatchers que pasan el foco al campo siguiente
        mExpiryMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the month holds two characters, for example "0" then "7", focus moves to
                // the year field.
                if(s.length()==2){
                    mExpiryMonth.clearFocus();
                    mExpiryYear.requestFocus();
                    mExpiryYear.setCursorVisible(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        mCardNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each of the first three number fields hands focus to the next one when it
                // reaches four characters.
                if(s.length()==4){
                    mCardNumber.clearFocus();
                    mCardNumber2.requestFocus();
                    mCardNumber2.setCursorVisible(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        mCardNumber2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()==4){
                    mCardNumber2.clearFocus();
                    mCardNumber3.requestFocus();
                    mCardNumber3.setCursorVisible(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        mCardNumber3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()==4){
                    mCardNumber3.clearFocus();
                    mCardNumber4.requestFocus();
                    mCardNumber4.setCursorVisible(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        mCardNumber4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Deleting the last character of the fourth field sends focus back to the third.
                if(s.length()==0){
                    mCardNumber4.clearFocus();
                    mCardNumber3.requestFocus();
                    mCardNumber3.setCursorVisible(true);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // These key listeners handle delete on a field that is already empty, where no text change
        // fires, and move focus back one field.
        mCardNumber2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_DEL ) {
                    if(mCardNumber2.length() == 0) {
                        mCardNumber2.clearFocus();
                        mCardNumber.requestFocus();
                        mCardNumber.setCursorVisible(true);
                    }
                }
                return false;
            }
        });
        mCardNumber3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_DEL ) {
                    if(mCardNumber3.length() == 0) {
                        mCardNumber3.clearFocus();
                        mCardNumber2.requestFocus();
                        mCardNumber2.setCursorVisible(true);
                    }
                }
                return false;
            }
        });
        mCardNumber4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_DEL ) {
                    if(mCardNumber4.length() == 0) {
                        mCardNumber4.clearFocus();
                        mCardNumber3.requestFocus();
                        mCardNumber3.setCursorVisible(true);
                    }
                }
                return false;
            }
        });

        // The method list is cached in the static Consts.paymentMethods, so it is fetched only
        // while that list is null or empty and later instances reuse it.
        if (Consts.paymentMethods == null || Consts.paymentMethods.isEmpty()) {
            if (country.equals("BR")) {
                getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY_BR", this, mPaymentMethod.getId());
            }else {
                getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY", this, mPaymentMethod.getId());
            }
        }else{
            setSpinnerCards(mPaymentMethod.getId());
        }

        // Validar y guardar nueva tarjeta
        Button validate = (Button) findViewById(R.id.validate);
        validate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Taps within 1000 ms of the last accepted one are ignored; a tap at 5000 ms
                // followed by one at 5600 ms gives 600 < 1000, so the second is dropped.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                submitForm(v);
            }
        });
        // Counts existing Phone rows once at creation; an empty table makes the new card the
        // default.
        defaultCard = new RushSearch().find(Phone.class).isEmpty();
    }

    /**
     * Rebuilds the spinner over Consts.paymentMethods and preselects the entry whose id matches
     * cardBrand; when nothing matches, no selection listener is attached and spinner changes do
     * not touch mPaymentMethod.
     */
    private void setSpinnerCards(String cardBrand){
        vSpinnerCards = (Spinner) findViewById(R.id.vSpinnerCards);
        mCardAdapter = new CardSpinnerAdapter(this, 0, Consts.paymentMethods);
        vSpinnerCards.setAdapter(mCardAdapter);

        PaymentMethod actualPaymentMethod = getActualPaymentMethod(cardBrand);

        if (actualPaymentMethod != null) {
            final int index = Consts.paymentMethods.indexOf(actualPaymentMethod);
            // The selection is applied now and again from a posted Runnable, which runs after the
            // work already queued for the view.
            vSpinnerCards.setSelection(index);
            vSpinnerCards.post(new Runnable() {
                @Override
                public void run() {
                    vSpinnerCards.setSelection(index);
                }
            });

            vSpinnerCards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a brand replaces mPaymentMethod, which then drives validation and
                    // the stored payment method id.
                    mPaymentMethod = mCardAdapter.getItem(position);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Fills the form from Consts.cardMPToEdit; the first three number fields switch to a masked
     * numeric input, while the fourth stays readable.
     */
    private void setDataToEdit() {
        mCardNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mCardNumber2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mCardNumber3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Splits the stored number at 0-4, 4-8, 8-12 and 12-end, so it must have at least 12
        // characters; a 15-digit number leaves 3 digits in the last field.
        mCardNumber.setText(Utils.FormatStringCard(Consts.cardMPToEdit.getCardNumber().substring(0,4)));
        mCardNumber2.setText(Utils.FormatStringCard(Consts.cardMPToEdit.getCardNumber().substring(4,8)));
        mCardNumber3.setText(Utils.FormatStringCard(Consts.cardMPToEdit.getCardNumber().substring(8,12)));
        mCardNumber4.setText(Utils.FormatStringCard(Consts.cardMPToEdit.getCardNumber().substring(12)));
        mSecurityCode.setText(Consts.cardMPToEdit.getSecurityCode());
        mCardHolderName.setText(Consts.cardMPToEdit.getName());
        // The month is written without padding, so 7 shows as "7", unlike the scan path, which
        // writes "07".
        mExpiryMonth.setText(String.valueOf(Consts.cardMPToEdit.getExpirationMonth()));
        // Keeps the third and fourth characters of the stored year, so a four-digit year shows its
        // last two digits; a year string shorter than four characters makes substring throw.
        String year = String.valueOf(Consts.cardMPToEdit.getExpirationYear()).substring(2,4);
        mExpiryYear.setText(year);
    }

    /**
     * Asks card.io to collect expiry and CVV, skips the postal code and hides its logo.
     */
    public void onScanPress() {
        Intent scanIntent = new Intent(this, CardIOActivity.class);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
        scanIntent.putExtra(CardIOActivity.EXTRA_HIDE_CARDIO_LOGO, true);

        // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
        startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
    }

    /**
     * Handles only the scan request; a cancelled scan with no data still moves focus to the holder
     * name field.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == MY_SCAN_REQUEST_CODE) {
            String resultDisplayStr="";
            if (data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT))
            {
                CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                resultDisplayStr += "Card Number: " + scanResult.getRedactedCardNumber() + "\n";

                // The scanned brand is matched against the method ids, fetching the list first if
                // needed, so the spinner follows the scanned card.
                cardBrand = scanResult.getCardType().name;
                if (Consts.paymentMethods == null || Consts.paymentMethods.isEmpty()) {
                    if (country.equals("BR")) {
                        getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY_BR", this, cardBrand);
                    }else {
                        getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY", this, cardBrand);
                    }
                }else{
                    setSpinnerCards(cardBrand);
                }
                if (cardBrand.equalsIgnoreCase(CardType.UNKNOWN.name())) {
                    cardBrand = null;
                }else{
                    markBrand(cardBrand);
                }

                // The whole scanned number goes into the first field; getCardNumber concatenates
                // all four fields and strips spaces, so it still yields the full number as long as
                // the other three fields are empty.
                mCardNumber.setText(Utils.FormatStringCard(scanResult.cardNumber));
                mCardNumber.setError(null);

                if (scanResult.isExpiryValid()) {
                    int month = scanResult.expiryMonth;
                    try {
                        String mes;
                        // Pads single-digit months, so 7 becomes "07" and 11 stays "11".
                        if (month < 10) {
                            mes = "0" + String.valueOf(month);
                        }else{
                            mes = String.valueOf(month);
                        }
                        mExpiryMonth.setText(mes);
                        mExpiryMonth.setError(null);
                        // Keeps the last two digits of a four-digit year; if anything in this try
                        // throws, the month stays set and the remaining year and error-clearing
                        // steps are skipped.
                        String y = String.valueOf(scanResult.expiryYear).substring(2,4);
                        mExpiryYear.setText(y);
                        mExpiryYear.setError(null);
                        mExpiryError.setError(null);
                        resultDisplayStr += "Expiration Date: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                    }catch (Exception e){
                    }
                }

                // CVV and holder name are copied only when the scan returned them, so fields typed
                // earlier are kept otherwise.
                if (scanResult.cvv != null) {
                    mSecurityCode.setText(scanResult.cvv);
                    mSecurityCode.setError(null);
                    cvv = InputUtils.getText(mSecurityCode);
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.cardholderName != null) {
                    mCardHolderName.setText(scanResult.cardholderName);
                    propietario = InputUtils.getText(mCardHolderName);
                }

                if (scanResult.postalCode != null) {
                    String postalCode = scanResult.postalCode;
                }
            }
            // Focus always lands on the holder name after a scan result, since a scan may not
            // return it.
            mCardHolderName.requestFocus();
            mCardHolderName.setCursorVisible(true);
        }
    }

    /**
     * Shows the progress indicator, builds a client with the given key and fetches the methods;
     * the mActivity parameter shadows the field and is the one the callbacks use.
     */
    public void getPaymentMethodsAsync(String merchantPublicKey, final Activity mActivity, final String cardBrand) {
        cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress(this);
        MercadoPago mercadoPago = new MercadoPago.Builder()
                .setContext(mActivity)
                .setPublicKey(merchantPublicKey)
                .build();

        mercadoPago.getPaymentMethods().enqueue(new ErrorHandlingCallAdapter.MyCallback<List<PaymentMethod>>() {

            @Override
            public void success(Response<List<PaymentMethod>> response) {
                cShowProgress.hideProgress();
                // Stores the list after passing it through Utils.getSupportedPaymentMethods, then
                // selects the entry for the brand that triggered the fetch.
                Consts.paymentMethods = Utils.getSupportedPaymentMethods(response.body());
                setSpinnerCards(cardBrand);
            }

            @Override
            public void failure(ApiException apiException) {
                cShowProgress.hideProgress();
                // On failure the progress is hidden and the exception is passed to
                // ApiUtil.finishWithApiException with the activity given by the caller.
                ApiUtil.finishWithApiException(mActivity, apiException);
            }
        });
    }

    /**
     * Linear scan where the first method whose id is contained in the lowercased brand wins, so
     * list order decides ties; for example "Visa" becomes "visa" and matches an id "visa". It also
     * sets mPaymentMethod as a side effect and returns null when nothing matches.
     */
    private PaymentMethod getActualPaymentMethod(String cardBrand){
        for (int i = 0; i < Consts.paymentMethods.size(); i++) {
            if (cardBrand.toLowerCase().contains(Consts.paymentMethods.get(i).getId())) {
                // the list's own entry, so that setSpinnerCards finds its position
                mPaymentMethod = Consts.paymentMethods.get(i);
                return mPaymentMethod;
            }
        }
        return null;
    }

    /**
     * Same matching as getActualPaymentMethod, but it copies the entry into a new PaymentMethod
     * and shows that method's icon in the pmImage view.
     */
    private void updatePaymentMethod(String cardBrand){
        for (int i = 0; i < Consts.paymentMethods.size(); i++) {
            if (cardBrand.toLowerCase().contains(Consts.paymentMethods.get(i).getId())) {
                mPaymentMethod = new PaymentMethod(
                        Consts.paymentMethods.get(i).getAdditionalInfoNeeded(),
                        Consts.paymentMethods.get(i).getId(),
                        Consts.paymentMethods.get(i).getName(),
                        Consts.paymentMethods.get(i).getPaymentTypeId(),
                        Consts.paymentMethods.get(i).getSettings()
                );

                if (mPaymentMethod.getId() != null) {
                    ImageView paymentMethodView = (ImageView) findViewById(com.mercadopago.R.id.pmImage);
                    paymentMethodView.setImageResource(MercadoPagoUtil.getPaymentMethodIcon(this,
                            mPaymentMethod.getId()));
                }
                break;
            }
        }
    }
    /**
     * Goes through onBackPressed so the result rule there applies when the screen closes after a
     * save.
     */
    public void closeActivity(){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Without extras no result is set, so the caller receives Android's default
        // RESULT_CANCELED.
        if (dataReasult != null && dataReasult.getExtras() != null&& !dataReasult.getExtras().isEmpty()) {
            setResult(RESULT_OK, dataReasult);
        }
        finish();
    }

    public Intent getResult() {
        if (dataReasult == null) {
            dataReasult = new Intent();
        }
        return dataReasult;
    }

    /**
     * mExceptionOnMethod must be non-null here; only the value "createTokenAsync" leads to
     * validateCard, and any other value does nothing.
     */
    public void refreshLayout(View view) {
        if (!mExceptionOnMethod.equals("getIdentificationTypesAsync")) {
            if (mExceptionOnMethod.equals("createTokenAsync")) {
                validateCard();
            }
        }
    }

    /**
     * Hides the keyboard, builds a CardToken from the field getters and, only when validateForm
     * passes, shows the progress indicator and opens the confirmation dialog.
     */
    public void submitForm(View view) {
        LayoutUtil.hideKeyboard(mActivity);
        // getIdentificationTypeId(null) returns null, so the token never carries an identification
        // type from this screen.
        mCardToken = new CardToken(getCardNumber(), getMonth(), getYear(), getSecurityCode(),
                getCardHolderName(), getIdentificationTypeId(null), null);
        if (validateForm(mCardToken)) {
            cShowProgress.showProgress(this);
            validateCard();
        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so each bad field gets its own
     * error; goTo sends focus to the first failure in the order number, security code, expiry,
     * holder name. For example, a bad security code and a bad name both show errors, and focus
     * goes to the security code.
     */
    private boolean validateForm(CardToken cardToken) {
        boolean ok = true;
        boolean goTo = false;

        // Card number errors are shown on the fourth number field, using the message of the
        // exception CardToken throws.
        try {
            validateCardNumber(cardToken);
            mCardNumber4.setError(null);
        }catch (Exception e){
            goTo = true;
            mCardNumber4.setError(e.getMessage());
            mCardNumber4.requestFocus();
            ok = false;
        }
        try {
            validateSecurityCode(cardToken);
            mSecurityCode.setError(null);
        }catch (Exception e){
            mSecurityCode.setError(e.getMessage());
            if (!goTo) {
                mSecurityCode.requestFocus();
                goTo = true;
            }
            ok = false;
        }
        // Expiry errors go to the separate mExpiryError view, which is shown only while the date
        // is invalid.
        if (!cardToken.validateExpiryDate()) {
            String invalidFieldMsg = getString(com.mercadopago.R.string.mpsdk_invalid_field);
            mExpiryError.setVisibility(View.VISIBLE);
            mExpiryError.setError(invalidFieldMsg);
            if (!goTo) {
                mExpiryMonth.requestFocus();
                goTo = true;
            }
            ok = false;
        } else {
            mExpiryError.setError(null);
            mExpiryError.setVisibility(View.GONE);
        }
        if (!cardToken.validateCardholderName()) {
            String invalidFieldMsg = getString(com.mercadopago.R.string.mpsdk_invalid_field);
            mCardHolderName.setError(invalidFieldMsg);
            if (!goTo) {
                mCardHolderName.requestFocus();
                goTo = true;
            }
            ok = false;
        } else {
            mCardHolderName.setError(null);
        }

        return ok;
    }

    /**
     * Both checks delegate to CardToken with the current mPaymentMethod, so a wrong spinner brand
     * can reject a correct number; a thrown exception's message becomes the field error.
     */
    protected void validateCardNumber(CardToken cardToken) throws Exception {
        cardToken.validateCardNumber(this, mPaymentMethod);
    }

    protected void validateSecurityCode(CardToken cardToken) throws Exception {
        cardToken.validateSecurityCode(this, mPaymentMethod);
    }

    /**
     * Non-cancelable confirmation dialog; the progress shown by submitForm stays up until one of
     * its buttons hides it.
     */
    private void validateCard() {
        new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title(getString(R.string.alert_dialog_title))
                .content(getString(R.string.alert_dialog_hint))
                .cancelable(false)
                .positiveText(getString(R.string.dialog_error_message_positive_btn_txt))
                .negativeText(getString(R.string.dialog_error_message_negative_btn_txt))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Si el usuario solicita validar, iniciar CardValidationActivity
                        dialog.dismiss();
                        cShowProgress.hideProgress();
                        // Started with startActivity, not for a result, so this screen learns the
                        // outcome in onResume from Consts.isCardValidated and
                        // Consts.cardTokenValidation.
                        Intent callCardValidationActivity = new Intent(getApplicationContext(), CardValidationActivity.class);
                        callCardValidationActivity.putExtra("CARD_NUMBER", mCardToken.getCardNumber());
                        callCardValidationActivity.putExtra("EXP_YEAR", mCardToken.getExpirationYear());
                        callCardValidationActivity.putExtra("EXP_MONTH", mCardToken.getExpirationMonth());
                        callCardValidationActivity.putExtra("SEC_CODE", mCardToken.getSecurityCode());
                        callCardValidationActivity.putExtra("CARD_HOLDER_NAME", mCardToken.getCardholder().getName());
                        callCardValidationActivity.putExtra("PAYMENT_METHOD_ID", mPaymentMethod.getId());
                        startActivity(callCardValidationActivity);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Cancel validation of credit card
                        dialog.dismiss();
                        cShowProgress.hideProgress();
                    }
                })
                .show();
    }

    // Save card to DB
    private void onSaveCard(String mCardTokenId) {
        // Inserts a new card when Consts.cardMPToEdit is null and otherwise updates the edited
        // records, then closes the screen; it reads mCardToken and mPaymentMethod from the earlier
        // submit.
        cShowProgress.showProgress(this);

        if (Consts.cardMPToEdit == null) {

            // INSERT
            String lastFourDigits = mCardToken.getCardNumber().substring(
                    mCardToken.getCardNumber().length() - 4, mCardToken.getCardNumber().length());
            // Stores a masked label from the last four digits, so "4111111111111111" is saved as
            // "****1111"; the card number needs at least four characters for this substring.
            Consts.mercadopago_payment = new Phone("****" + lastFourDigits, false);
            Consts.mercadopago_payment.setIs_phone(false);
            Consts.mercadopago_payment.setCard_token(mCardTokenId);
            Consts.mercadopago_payment.setPayment_method(mPaymentMethod.getId());
            Consts.mercadopago_payment.setPaymentTypeId(mPaymentMethod.getPaymentTypeId());
            // The card starts selected only when the Phone table was empty at onCreate.
            Consts.mercadopago_payment.setSelected(defaultCard);
            Consts.mercadopago_payment.save();

            // Holder, identification and card data go into a CardMP row linked to the Phone row
            // below.
            Consts.cardMP = new CardMP(mCardToken.getCardholder().getName(), mCardToken.getCardholder().getIdentification().getNumber(),
                    mCardToken.getCardholder().getIdentification().getType(), mCardToken.getCardNumber(),
                    mCardToken.getExpirationMonth(), mCardToken.getExpirationYear(), mCardToken.getSecurityCode());

            if (Consts.cardMP != null) {
                // The Phone was saved first so that its id exists for this link.
                Consts.cardMP.setCard_phone_id(Consts.mercadopago_payment.getId());
                Consts.cardMP.save();
            }

            // Closes the stored payment method screen and clears the static reference to it.
            if (Consts.paymentMethodActivity != null){
                Consts.paymentMethodActivity.finish();
                Consts.paymentMethodActivity = null;
            }

            // newCardMP is checked first: if it is set, this screen's own result is flagged
            // "newPhoneAdded"; otherwise the stored NewPhoneActivity is flagged and closed. Both
            // references are reset afterwards.
            if (Consts.newPhoneActivity != null || Consts.newCardMP) {
                if (Consts.newCardMP){
                    getResult().putExtra("newPhoneAdded", true);
                }else{
                    NewPhoneActivity newPhoneActivity = (NewPhoneActivity) Consts.newPhoneActivity;
                    newPhoneActivity.getResult().putExtra("newPhoneAdded", true);
                    newPhoneActivity.closeActivity();
                }
                Consts.newPhoneActivity = null;
                Consts.newCardMP = false;
            }else{
                // With neither flow active, the new card becomes selected and is written to the
                // session as the current phone, with the auth state set to VALIDATED.
                Consts.mercadopago_payment.setSelected(true);
                Consts.mercadopago_payment.save();
                SessionStore.setPhone(this, Consts.mercadopago_payment.getNumber());
                SessionStore.setAuthState(this, AuthActivity.AuthState.VALIDATED);
            }
        }else{
            // UPDATE
            String lastFourDigits = mCardToken.getCardNumber().substring(
                    mCardToken.getCardNumber().length() - 4, mCardToken.getCardNumber().length());
            // Edit path: Consts.phoneToEdit must be set alongside Consts.cardMPToEdit; its
            // selected flag is left as it was.
            Consts.phoneToEdit.setNumber("****" + lastFourDigits);
            Consts.phoneToEdit.setCard_token(mCardTokenId);
            Consts.phoneToEdit.setPayment_method(mPaymentMethod.getId());
            Consts.phoneToEdit.setPaymentTypeId(mPaymentMethod.getPaymentTypeId());
            Consts.phoneToEdit.save();

            Consts.cardMPToEdit.setName(mCardToken.getCardholder().getName());
            Consts.cardMPToEdit.setNumber(mCardToken.getCardholder().getIdentification().getNumber());
            Consts.cardMPToEdit.setType(mCardToken.getCardholder().getIdentification().getType());
            Consts.cardMPToEdit.setCardNumber(mCardToken.getCardNumber());
            Consts.cardMPToEdit.setExpirationMonth(mCardToken.getExpirationMonth());
            Consts.cardMPToEdit.setExpirationYear(mCardToken.getExpirationYear());
            Consts.cardMPToEdit.setSecurityCode(mCardToken.getSecurityCode());
            Consts.cardMPToEdit.save();
            // Clearing the edit target makes the next CardActivity open in add mode.
            Consts.cardMPToEdit = null;
            // Consts.phonesActivity must be a live PhonesActivity, whose result is flagged
            // "changesPhone".
            PhonesActivity phonesActivity = (PhonesActivity) Consts.phonesActivity;
            phonesActivity.getResult().putExtra("changesPhone", true);
        }
        // Among the paths above, only the newCardMP path adds an extra to this screen's own
        // result, so only it closes with RESULT_OK.
        cShowProgress.hideProgress();
        closeActivity();
    }

    /**
     * Single-button, non-cancelable dialog used by onResume to report a token that came back
     * without validation.
     */
    private void showErrorMessage(String mensaje){
        new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title(getString(R.string.sucive_error_message_dialog_title))
                .content(mensaje)
                .cancelable(false)
                .positiveText(getString(R.string.dialog_error_message_positive_btn_txt))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void markBrand(String brand){
    }

    /**
     * Submits the form on Enter key-down; returning false still lets the key reach the field.
     */
    private void setFormGoButton(final EditText editText) {
        editText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitForm(v);
                }
                return false;
            }
        });
    }

    /**
     * Removes the error once the field has text; emptying it again does not bring the error back.
     */
    private void setErrorTextCleaner(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
                if (editText.getText().length() > 0) {
                    editText.setError(null);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////// Control de datos de la pantalla ///////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////// 

    private String getCardNumber() {
        // Spaces are removed after joining the four fields, so grouped input such as "4111 1111"
        // becomes digits only.
        cardNumber = mCardNumber.getText().toString() + mCardNumber2.getText().toString() +
                mCardNumber3.getText().toString() + mCardNumber4.getText().toString();
        return cardNumber.replace(" ","");
    }

    private String getSecurityCode() {
        return mSecurityCode.getText().toString();
    }

    /**
     * Returns null for an empty or non-numeric field and 7 for "07"; CardToken's expiry check
     * decides what a null means.
     */
    private Integer getMonth() {
        Integer value = null;
        try {
            value = Integer.parseInt(mExpiryMonth.getText().toString());
        } catch (Exception ex) {}
        return value;
    }

    private Integer getYear() {
        Integer value = null;
        try {
            // The two-digit year is passed on as typed, so "27" becomes 27.
            value = Integer.parseInt(mExpiryYear.getText().toString());
        } catch (Exception ex) {}
        return value;
    }

    private String getCardHolderName() {
        return mCardHolderName.getText().toString();
    }

    /**
     * Returns the type's id or null; submitForm passes null, so the result there is always null.
     */
    private String getIdentificationTypeId(IdentificationType selectedIdentificationType){
        if (selectedIdentificationType != null) {
            return selectedIdentificationType.getId();
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on first display too; when validation succeeded, the card is saved with the token
        // before the flags are reset.
        if (Consts.isCardValidated){
            // Update card data
            onSaveCard(Consts.cardTokenValidation);

            // Reset validation state
            Consts.cardTokenValidation = "";
            Consts.isCardValidated = false;
        }else if (!Consts.cardTokenValidation.equals("")){
            Consts.cardTokenValidation = "";
            Consts.isCardValidated = false;
            showErrorMessage(getString(R.string.token_error_msg_case_default));
        }
    }

}
