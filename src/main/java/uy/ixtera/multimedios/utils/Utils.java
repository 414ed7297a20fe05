/*
 * Static helpers behind the parking app's screens: modal dialogs, the MercadoPago card sign-up
 * flow, purchases started from a Flic button, price lookup over billing blocks, and Rush ORM
 * upkeep of the City, Country and Block tables. Most methods share process-wide static state held
 * in Consts: the loaded payment methods, the selected card, the billing blocks and the MercadoPago
 * switch. Others share this class's Flic polling fields. rushInit has to run before any Rush
 * search or save here. getPaymentMethodsAsync fills Consts.paymentMethods, which runStep,
 * setupCountryPhones and getDefaultPhone then read. A Flic purchase runs PayFromFlic, then
 * doBuyFromFlic. The request-and-poll path is doSolicitarEstacionamientoFlic, then
 * doQueryTicketFlic, which polls through handler until the ticket resolves or stopTime passes.
 */
package uy.ixtera.multimedios.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import co.uk.rushorm.android.AndroidInitializeConfig;
import co.uk.rushorm.core.Rush;
import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushSearch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.mautibla.utils.EmailValidator;
import com.mautibla.utils.InputUtils;
import com.mautibla.utils.ViewUtils;
import com.mercadopago.adapters.CustomerCardsAdapter;
import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.core.MercadoPago;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.CardToken;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.ApiUtil;
import com.mercadopago.util.JsonUtil;
import com.mercadopago.util.LayoutUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import t2company.com.uy.drift.Drift;

import uy.ixtera.multimedios.BuyProcessActivity;
import uy.ixtera.multimedios.ConfigActivity;
import uy.ixtera.multimedios.NewPhoneActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.Block;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Country;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.MyFlicButton;
import uy.ixtera.multimedios.model.PaymentMethodAvailable;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.services.ApiService;
import uy.ixtera.multimedios.services.AsyncCallback;
import uy.ixtera.multimedios.services.LocationService.SocketLocationService1;
import uy.ixtera.multimedios.services.actions.CheckTicketAction;
import uy.ixtera.multimedios.services.actions.CheckTicketResult;
import uy.ixtera.multimedios.services.actions.SolicitarEstacionamientoAction;
import uy.ixtera.multimedios.services.actions.SolicitarEstacionamientoResult;
import uy.ixtera.multimedios.widgets.CustomTextInputLayout;

/**
 * All members are static, and the mutable fields are process-wide, so every caller sees and
 * overwrites the same values; in particular two Flic purchases polling at once share one
 * startTime, one runnable and one consultingFlic flag.
 */
public class Utils {

    private static final String LOG_TAG = Utils.class.getSimpleName();
    public static Phone actualPhone;
    public static List<Phone> listPhonesToDelete = new ArrayList<>();
    public static Boolean isFastBuy = false;
    public static String fastBuyPhoneNumber = null;
    public static String selectBuyPhoneNumber = null;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * first loads Utils; every polling Runnable posted by doQueryTicketFlic runs on that thread.
     */
    public static Handler handler = new Handler();
    /**
     * Holds the most recently posted ticket-polling task, so removeCallbacksFlicBuy can cancel it
     * from the handler queue.
     */
    public static Runnable runnable;
    /**
     * Set to true just before a ticket check is sent and back to false when its success callback
     * runs; a polling tick that finds it true skips sending another check, so requests do not
     * overlap.
     */
    public static boolean consultingFlic = false;
    /**
     * Epoch milliseconds taken in the success callback of the purchase request; polling compares
     * System.currentTimeMillis() minus this value against stopTime.
     */
    public static long startTime;
    /**
     * Polling window in milliseconds (50 s), measured from startTime, set when the Flic purchase
     * request is accepted.
     */
    public static long stopTime = 50000L;

    /**
     * Shows a non-cancelable dialog for a purchase time outside the allowed schedule: serverTime
     * fills the current-time row, min and max are formatted into the invalid_schedule text, and
     * the single button only dismisses. Passing a null hourSelected hides the whole selected-hour
     * row instead of showing an empty value.
     */
    public static void showBuyError(final Activity activity, final String hourSelected, final String serverTime, final String min, final String max) {

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_buy_error, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        // The window background is made transparent so only the inflated layout's own shapes are
        // drawn around the dialog content; the other custom dialogs in this class repeat the same
        // step.
        ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        RelativeLayout layout_hour = (RelativeLayout) ad.findViewById(R.id.layout_hour_selected);

        TextView text_body = (TextView) ad.findViewById(R.id.textViewPhone2);
        TextView text_hou_selected_value = (TextView) ad.findViewById(R.id.textViewSelectedTimeValue);
        TextView text_actual_hour = (TextView) ad.findViewById(R.id.textViewActualTimeValue);

        text_actual_hour.setText(serverTime);

        if (hourSelected == null) {
            layout_hour.setVisibility(View.GONE);
        }

        text_hou_selected_value.setText(hourSelected);
        text_body.setText(activity.getString(R.string.invalid_schedule, min, max));

        Button aceptar = (Button) ad.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

    }

    /**
     * Puts the given token into an EditText of a non-cancelable dialog whose cancel button is its
     * only way out.
     */
    public static void showToken(final Activity activity, String token) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_show_token, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        EditText textphone = (EditText) ad.findViewById(R.id.textviewHead);
        textphone.setText(token);

        Button cancelar = (Button) ad.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
    }

    /**
     * Lets the user pick what to add: a phone account or a credit card. The credit-card button is
     * removed when Consts.isMPActive is false, so only the phone option and cancel remain.
     */
    public static void showSelectPaymentMethodToAdd(final Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_select_p_method, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        Button phoneAccount = (Button) ad.findViewById(R.id.phone_account);

        Button credit_card = (Button) ad.findViewById(R.id.credit_card);

        if (!Consts.isMPActive) {
            credit_card.setVisibility(View.GONE);
        }

        Button cancelar = (Button) ad.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

        // Reset on every show so the flag is true only after the phone-account button was chosen
        // in this dialog; NewPhoneActivity is then started for result under
        // Consts.Requests.NEW_PHONES.
        Consts.hideMPSection = false;
        phoneAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Consts.hideMPSection = true;
                Intent new_phone = new Intent(activity, NewPhoneActivity.class);
                new_phone.putExtra("ADD_PHONE", true);
                activity.startActivityForResult(new_phone, Consts.Requests.NEW_PHONES);
                ad.dismiss();
            }
        });

        credit_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consts.newCardMP is raised before branching. With user data already stored in
                // SessionStore, the card flow starts at once through runStep2. Without it, the
                // data form opens first with action 1, and that form calls runStep2 after saving.
                UserDataMP user = SessionStore.getEmailMercadopago(activity);
                Consts.newCardMP = true;
                if (user != null) {
                    runStep2(activity);
                } else {
                    showAddMercadopagoMail(activity, null, 1);
                }
                ad.dismiss();
            }
        });
    }

    /**
     * Collects name, surname, email, phone and cédula for MercadoPago. action 1 means "collect and
     * continue": a fresh entry then starts the card flow, and an edit refreshes the ConfigActivity
     * spinner. action 2 means "edit and save": it relabels the accept button, registers the name
     * with Drift and shows a confirmation toast. A non-null userDataMPEdit prefills every field.
     */
    public static void showAddMercadopagoMail(final Activity activity, UserDataMP userDataMPEdit, int action) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_add_mail_mercadopago, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        RelativeLayout layout_hour = (RelativeLayout) ad.findViewById(R.id.layout_hour_selected);

        EditText vEmail = (EditText) ad.findViewById(R.id.vEmail);
        CustomTextInputLayout vEmailInput = (CustomTextInputLayout) ad.findViewById(R.id.vEmailInput);

        EditText nameEdit = (EditText) ad.findViewById(R.id.nameEdit);
        CustomTextInputLayout nameInput = (CustomTextInputLayout) ad.findViewById(R.id.nameInput);

        EditText surnameEdit = (EditText) ad.findViewById(R.id.surnameEdit);
        CustomTextInputLayout surnameInput = (CustomTextInputLayout) ad.findViewById(R.id.surnameInput);

        EditText phoneEdit = (EditText) ad.findViewById(R.id.phoneEdit);
        CustomTextInputLayout phoneInput = (CustomTextInputLayout) ad.findViewById(R.id.phoneInput);

        EditText cedulaEdit = (EditText) ad.findViewById(R.id.cedulaEdit);
        CustomTextInputLayout cedulaInput = (CustomTextInputLayout) ad.findViewById(R.id.cedulaInput);

        if (userDataMPEdit != null) {
            String name = userDataMPEdit.getName();
            String surname = userDataMPEdit.getSurname();
            String email = userDataMPEdit.getEmail();
            String phone = userDataMPEdit.getPhone();
            String ci = userDataMPEdit.getCi();

            nameEdit.setText(name);
            surnameEdit.setText(surname);
            phoneEdit.setText(phone);
            cedulaEdit.setText(ci);
            vEmail.setText(email);
        }

        vEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Live feedback only: a check or clear icon is drawn at the right of the email
                // field as the user types; the same icons are used for phone and cédula, and the
                // real gate is validateForm when accept is pressed.
                if (vEmail.getText().toString() != null) {
                    if (EmailValidator.validate(vEmail)) {
                        vEmail.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_check), null);
                    } else {
                        vEmail.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_clear), null);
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
                // A phone counts as plausible once it has at least 9 characters, e.g. "099123456"
                // gets the check icon and "09912345" the clear icon; an empty field keeps whatever
                // icon it had.
                if (!InputUtils.isEmpty(phoneEdit)) {
                    if (InputUtils.getText(phoneEdit).length() < 9) {
                        phoneEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_clear), null);
                    } else {
                        phoneEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_check), null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cedulaEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!InputUtils.isEmpty(cedulaEdit)) {
                    // Runs the full check-digit test of validateCI on every keystroke, so a
                    // partial cédula such as "1234" shows the clear icon until its digits and
                    // check digit agree.
                    if (!Utils.validateCI(InputUtils.getText(cedulaEdit))) {
                        cedulaEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_clear), null);
                    } else {
                        cedulaEdit.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.ic_action_check), null);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button aceptar = (Button) ad.findViewById(R.id.aceptar);

        if (action == 2 && aceptar != null)
            aceptar.setText(activity.getString(R.string.user_info_dialog_save_button_txt));

        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm marks every bad field; when it returns false the dialog stays open
                // so the user can correct the input. Only valid data is saved to SessionStore, and
                // only then is the dialog dismissed.
                if (validateForm(ad, activity)) {
                    String name = InputUtils.getText(nameEdit);
                    String surname = InputUtils.getText(surnameEdit);
                    String email = InputUtils.getText(vEmail);
                    String phone = InputUtils.getText(phoneEdit);
                    String ci = InputUtils.getText(cedulaEdit);
                    vEmailInput.setError(null);

                    UserDataMP userDataMP = new UserDataMP(name, surname, email, phone, ci);
                    SessionStore.setEmailMercadopago(activity, userDataMP);

                    // In the action 1 edit case the activity is cast to ConfigActivity, so this
                    // path needs the dialog to be opened from that screen; any other activity
                    // makes the cast throw.
                    if (action == 1) {
                        if (userDataMPEdit == null) {
                            runStep2(activity);
                        } else {
                            ((ConfigActivity) activity).updateDataSpinnerPhones();
                        }
                    } else if (action == 2) {
                        //Edit Data
                        String full_name = name + " " + surname;
                        // The full name passed here is the name and surname joined by one space,
                        // e.g. "Ana" and "Pérez" give "Ana Pérez"; the email and the first name go
                        // as the other two arguments.
                        Drift.Companion.registerUser(full_name, email, name);
                        Toast.makeText(activity, activity.getString(R.string.info_needed_dialog_save_info_on_success), Toast.LENGTH_SHORT).show();
                    }

                    ad.dismiss();
                }

            }
        });

        Button cancelar = (Button) ad.findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
    }

    /**
     * Looks the fields up again in the shown dialog rather than receiving them, so it depends on
     * the same view ids as showAddMercadopagoMail. Each field is checked in turn without stopping
     * early, so all errors appear at once and valid fields have their old error cleared.
     */
    private static boolean validateForm(AlertDialog ad, Activity activity) {
        boolean valid = true;
        EditText vEmail = (EditText) ad.findViewById(R.id.vEmail);
        CustomTextInputLayout vEmailInput = (CustomTextInputLayout) ad.findViewById(R.id.vEmailInput);

        EditText nameEdit = (EditText) ad.findViewById(R.id.nameEdit);
        CustomTextInputLayout nameInput = (CustomTextInputLayout) ad.findViewById(R.id.nameInput);

        EditText surnameEdit = (EditText) ad.findViewById(R.id.surnameEdit);
        CustomTextInputLayout surnameInput = (CustomTextInputLayout) ad.findViewById(R.id.surnameInput);

        EditText phoneEdit = (EditText) ad.findViewById(R.id.phoneEdit);
        CustomTextInputLayout phoneInput = (CustomTextInputLayout) ad.findViewById(R.id.phoneInput);

        EditText cedulaEdit = (EditText) ad.findViewById(R.id.cedulaEdit);
        CustomTextInputLayout cedulaInput = (CustomTextInputLayout) ad.findViewById(R.id.cedulaInput);

        ScrollView scrollViewMP = (ScrollView) ad.findViewById(R.id.scrollViewMP);

        if (EmailValidator.validate(vEmail)) {
            vEmailInput.setError(null);
        } else {
            vEmailInput.setError(activity.getString(R.string.m_email_error));
            valid = false;
        }

        if (!InputUtils.isEmpty(nameEdit)) {
            nameInput.setError(null);
        } else {
            nameInput.setError(activity.getString(R.string.m_empty_field));
            valid = false;
        }

        if (!InputUtils.isEmpty(surnameEdit)) {
            surnameInput.setError(null);
        } else {
            surnameInput.setError(activity.getString(R.string.m_empty_field));
            valid = false;
        }

        if (!InputUtils.isEmpty(phoneEdit)) {
            String phone = InputUtils.getText(phoneEdit);
            // The same 9-character minimum as the live phone watcher; "09912345" (8 characters) is
            // rejected with the invalid-number message.
            if (phone != null && phone.length() >= 9) {
                phoneInput.setError(null);
            } else {
                phoneInput.setError(activity.getString(R.string.m_verify_num_error_invalid_number));
                valid = false;
            }

        } else {
            phoneInput.setError(activity.getString(R.string.m_empty_field));
            valid = false;
        }

        if (!InputUtils.isEmpty(cedulaEdit)) {
            if (!validateCI(InputUtils.getText(cedulaEdit))) {
                cedulaInput.setError(activity.getString(R.string.m_verify_num_error_invalid_number));
                valid = false;
                // Posting the scroll defers it until after the pending layout pass, so getHeight
                // reflects the dialog's laid-out size and the cédula field, at the bottom of the
                // form, is brought into view.
                scrollViewMP.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewMP.scrollTo(0, scrollViewMP.getHeight());
                    }
                });
            } else {
                cedulaInput.setError(null);
            }
        } else {
            cedulaInput.setError(activity.getString(R.string.m_empty_field));
            scrollViewMP.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewMP.scrollTo(0, scrollViewMP.getHeight());
                }
            });
            valid = false;
        }

        return valid;
    }

    /**
     * Strips '-' and '.' and accepts only an 8-digit result; shorter input is zero-padded to 8
     * characters first. The first 7 digits are each multiplied by the
     * weight at the same position, and only the last digit of each product is summed. Example:
     * 1.234.567-2 gives products 2,18,24,28,30,18,28, summed last digits 2+8+4+8+0+8+8=38, so the
     * check digit must be 10-8=2. A non-digit character throws NumberFormatException, and null
     * input throws.
     */
    public static boolean validateCI(String ci) {
        // "1.234.567-2" becomes "12345672". After padding, anything that is not exactly 8
        // characters long is rejected, e.g. a 9-digit input returns false before any digit is
        // parsed.
        ci = ci.replace("-", "").replace(".", "");
        if (ci.length() <= 7) {
            for (int x = ci.length(); x < 8; x++) {
                ci = "0" + ci;
            }
        }
        if (ci.length() != 8) {
            return false;
        }
        String validation = "2987634";
        Integer total = 0;
        for (int i = 0; i < ci.length() - 1; i++) {
            Integer weight = Integer.valueOf(String.valueOf(validation.charAt(i)));
            Integer digit = Integer.valueOf(String.valueOf(ci.charAt(i)));
            total = total + ((weight * digit) % 10);
        }
        Integer checkdigit = Integer.valueOf(String.valueOf(ci.charAt(7)));
        // When the summed last digits end in 0, the computed check digit is 10, which no single
        // digit can equal; the second condition accepts a check digit of 0 for that case. Example:
        // a total of 40 gives 10 - 0 = 10, and only a final digit 0 passes.
        Integer digitofCheckCalculated = (10 - ((total % 10)));
        Integer check = total % 10;
        if (checkdigit.equals(digitofCheckCalculated) || (checkdigit.equals(0) && check.equals(0))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Picks the Brazil public key when the stored country is "BR" and the other key otherwise,
     * then fetches payment methods; the stored country must be non-null or equals throws.
     */
    public static void runStep2(Activity activity) {
        getPaymentMethodsAsync(SessionStore.getCountry(activity.getApplicationContext()).equals("BR") ? "MP_PUBLIC_KEY_BR_PLACEHOLDER" : "MP_PUBLIC_KEY_DEFAULT_PLACEHOLDER", activity);
    }

    /**
     * Shows the progress layout, asks MercadoPago for the payment methods available to this public
     * key, keeps only the supported types in Consts.paymentMethods and then opens CardActivity. On
     * an API error the current activity is finished through ApiUtil with that exception.
     */
    public static void getPaymentMethodsAsync(String merchantPublicKey, final Activity mActivity) {

        LayoutUtil.showProgressLayout(mActivity);

        MercadoPago mercadoPago = new MercadoPago.Builder()
                .setContext(mActivity)
                .setPublicKey(merchantPublicKey)
                .build();

        mercadoPago.getPaymentMethods()
                .enqueue(new ErrorHandlingCallAdapter.MyCallback<List<PaymentMethod>>() {
                    @Override
                    public void success(Response<List<PaymentMethod>> response) {

                        Consts.paymentMethods = getSupportedPaymentMethods(response.body());
                        // runStep only reads the class of the CardActivity instance created here;
                        // the instance itself is never shown.
                        runStep(new CardActivity(), mActivity);

                    }

                    @Override
                    public void failure(ApiException apiException) {
                        ApiUtil.finishWithApiException(mActivity, apiException);
                    }
                });
    }

    /**
     * Case-insensitive id match, e.g. "VISA" in the stored list matches a fetched "visa". Setting
     * i to the list size ends the loop at the first match. An empty stored list returns false.
     */
    public static Boolean paymentMethodExist(List<PaymentMethodAvailable> paymentMethodAvailables, PaymentMethod paymentMethodAvailable) {
        boolean exist = false;
        for (int i = 0; i < paymentMethodAvailables.size(); i++) {
            if (paymentMethodAvailable.getId().equalsIgnoreCase(paymentMethodAvailables.get(i).getId())) {
                exist = true;
                i = paymentMethodAvailables.size();
            }
        }
        return exist;
    }

    /**
     * Deletes every stored PaymentMethodAvailable row.
     */
    private static void removePay() {
        RushSearch search = new RushSearch();
        for (PaymentMethodAvailable paymentMethodAvailable : search.find(PaymentMethodAvailable.class)) {
            paymentMethodAvailable.delete();
        }
    }

    /**
     * With no supported-type list configured, everything fetched is returned as is and nothing is
     * persisted. Otherwise a method is kept when its payment type id equals one of
     * Consts.mSupportedPaymentTypes. Each kept method not yet stored by id is also saved as a
     * PaymentMethodAvailable row, so the local table grows with every newly seen method.
     */
    public static List<PaymentMethod> getSupportedPaymentMethods(List<PaymentMethod> paymentMethods) {

        List<PaymentMethodAvailable> paymentMethodAvailables;
        RushSearch search = new RushSearch();
        // Stored rows are read once before filtering, so two fetched methods with the same id in
        // one response would both be saved.
        paymentMethodAvailables = search.find(PaymentMethodAvailable.class);

        if (Consts.mSupportedPaymentTypes == null) {
            return paymentMethods;
        } else {
            List<PaymentMethod> filteredPaymentMethods = new ArrayList<>();
            for (int i = 0; i < paymentMethods.size(); i++) {
                for (int j = 0; j < Consts.mSupportedPaymentTypes.size(); j++) {
                    if (paymentMethods.get(i).getPaymentTypeId().equals(Consts.mSupportedPaymentTypes.get(j))) {
                        filteredPaymentMethods.add(paymentMethods.get(i));

                        if (!paymentMethodExist(paymentMethodAvailables, paymentMethods.get(i))) {

                            PaymentMethodAvailable paymentMethodRush = new PaymentMethodAvailable(paymentMethods.get(i).getAdditionalInfoNeeded(), paymentMethods.get(i).getId(),
                                    paymentMethods.get(i).getName(), paymentMethods.get(i).getPaymentTypeId(), paymentMethods.get(i).getSettings());
                            paymentMethodRush.save();
                        }
                        // Stops the type scan after the first match so a method is added, and
                        // possibly saved, only once even if its type were listed twice.
                        break;
                    }
                }
            }
            return filteredPaymentMethods;
        }
    }

    /**
     * Only the class of activity is used: a new instance of that screen is started from
     * activity_owner for result under NEW_PHONES. Consts.paymentMethods must be non-empty, because
     * its first entry is serialized to JSON as the payment method extra.
     */
    public static void runStep(Activity activity, final Activity activity_owner) {
        Intent register = new Intent(activity_owner, activity.getClass());
        register.putExtra("merchantPublicKey", SessionStore.getCountry(activity_owner.getApplicationContext()).equals("BR") ? "MP_PUBLIC_KEY_BR_PLACEHOLDER" : "MP_PUBLIC_KEY_DEFAULT_PLACEHOLDER");
        register.putExtra("paymentMethod", JsonUtil.getInstance().toJson(Consts.paymentMethods.get(0)));
        activity_owner.startActivityForResult(register, Consts.Requests.NEW_PHONES);
    }

    /**
     * Keeps only the last four characters behind a masked prefix, e.g. "4509953566233704" gives
     * "**** **** **** 3704"; input shorter than four characters makes substring throw.
     */
    public static String getFormatoTarjeta(String numerotarjeta) {
        return "**** **** **** " + numerotarjeta.substring(numerotarjeta.length() - 4, numerotarjeta.length());
    }

    /**
     * With saved cards in Consts.mCards, the customer-cards screen opens; otherwise the
     * payment-methods list opens, limited to the supported types and keyed by country.
     */
    public static void loadPayments(Activity activity) {
        if (Consts.mCards != null && Consts.mCards.size() > 0) {
            new MercadoPago.StartActivityBuilder()
                    .setActivity(activity)
                    .setCards(Consts.mCards)
                    .startCustomerCardsActivity();
        } else {
            new MercadoPago.StartActivityBuilder()
                    .setActivity(activity)
                    .setPublicKey(SessionStore.getCountry(activity.getApplicationContext()).equals("BR") ? "MP_PUBLIC_KEY_BR_PLACEHOLDER" : "MP_PUBLIC_KEY_DEFAULT_PLACEHOLDER")
                    .setSupportedPaymentTypes(Consts.mSupportedPaymentTypes)
                    .startPaymentMethodsActivity();
        }
    }

    /**
     * Handles the result of the new-card screen. On RESULT_OK the returned card token is parsed,
     * the previously chosen row is cleared, the pending method becomes the selected one, and the
     * label and square icon show it with the card's last four digits. On cancellation the screen
     * closes with an API error, or after the back button it returns to choosing a payment method.
     */
    public static void resolveNewCardRequest(int resultCode, Intent data, Activity activity) {
        if (resultCode == Activity.RESULT_OK) {
            Consts.mCardToken = JsonUtil.getInstance().fromJson(data.getStringExtra("cardToken"), CardToken.class);
            Consts.mSelectedPaymentMethodRow = null;
            // mTempPaymentMethod is the method picked in resolvePaymentMethodsRequest before the
            // card screen opened; it is promoted only once a card token came back.
            Consts.mSelectedPaymentMethod = Consts.mTempPaymentMethod;
            Consts.mCustomerMethodsText.setText(CustomerCardsAdapter.getPaymentMethodLabel(activity,
                    Consts.mSelectedPaymentMethod.getName(),
                    Consts.mCardToken.getCardNumber().substring(Consts.mCardToken.getCardNumber().length() - 4, Consts.mCardToken.getCardNumber().length())));
            Consts.mCustomerMethodsText.setCompoundDrawablesWithIntrinsicBounds(getPaymentMethodResourceId(Consts.mSelectedPaymentMethod.getId()),
                    0, 0, 0);
        } else if (data != null) {
            if (data.getStringExtra("apiException") != null) {
                finishWithApiException(data, activity);
            } else if (data.getBooleanExtra("backButtonPressed", false)) {
                startPaymentMethodsActivity(activity);
            }
        }
    }

    /**
     * Opens MercadoPago's card-entry screen for the method picked earlier, without asking for the
     * security code; the two branches differ only in the public key chosen by country.
     */
    public static void startNewCardActivity(Activity activity) {
        if (SessionStore.getCountry(activity.getApplicationContext()).equals("BR")) {
            new MercadoPago.StartActivityBuilder()
                    .setActivity(activity)
                    .setPublicKey("MP_PUBLIC_KEY_BR_PLACEHOLDER")
                    .setPaymentMethod(Consts.mTempPaymentMethod)
                    .setRequireSecurityCode(false)
                    .startNewCardActivity();
        } else {
            new MercadoPago.StartActivityBuilder()
                    .setActivity(activity)
                    .setPublicKey("MP_PUBLIC_KEY_DEFAULT_PLACEHOLDER")
                    .setPaymentMethod(Consts.mTempPaymentMethod)
                    .setRequireSecurityCode(false)
                    .startNewCardActivity();
        }
    }

    /**
     * On RESULT_OK the chosen method is parsed and remembered in mTempPaymentMethod, then card
     * entry starts; its result comes back through resolveNewCardRequest. An API error closes the
     * screen with RESULT_CANCELED and the same intent.
     */
    public static void resolvePaymentMethodsRequest(int resultCode, Intent data, Activity activity) {
        if (resultCode == Activity.RESULT_OK) {
            Consts.mTempPaymentMethod = JsonUtil.getInstance().fromJson(data.getStringExtra("paymentMethod"),
                    PaymentMethod.class);
            startNewCardActivity(activity);
        } else if (data != null && data.getStringExtra("apiException") != null) {
            finishWithApiException(data, activity);
        } else if (Consts.mSelectedPaymentMethodRow == null && Consts.mCardToken == null) {
            activity.finish();
        }
    }

    /**
     * Hands the received intent, with its "apiException" extra, back to the caller as
     * RESULT_CANCELED before finishing, so the caller can read the error.
     */
    public static void finishWithApiException(Intent data, Activity activity) {
        activity.setResult(Activity.RESULT_CANCELED, data);
        activity.finish();
    }

    public static void startPaymentMethodsActivity(Activity activity) {
        new MercadoPago.StartActivityBuilder()
                .setActivity(activity)
                .setPublicKey(SessionStore.getCountry(activity.getApplicationContext()).equals("BR") ? "MP_PUBLIC_KEY_BR_PLACEHOLDER" : "MP_PUBLIC_KEY_DEFAULT_PLACEHOLDER")
                .setSupportedPaymentTypes(Consts.mSupportedPaymentTypes)
                .startPaymentMethodsActivity();
    }

    /**
     * Maps a MercadoPago payment method id to its rectangular logo; ids not listed get the generic
     * card icon, and a null id throws because switch on a String dereferences it.
     */
    public static int getPaymentMethodResourceIdIcon(String paymentMethodId) {

        switch (paymentMethodId) {
            case "visa":
                return R.drawable.visa_rectangular;
            case "master":
                return R.drawable.master_rectangular;
            case "diners":
                return R.drawable.diners_rectangulo;
            case "elo":
                return R.drawable.elo3;
            case "amex":
                return R.drawable.amex_2x;
            case "oca":
                return R.drawable.oca_rectangular;
            case "creditel":
                return R.drawable.creditel_rectangular;
            case "lider":
                return R.drawable.lider_rectangular;
            case "hipercard":
                return R.drawable.hiper2;
            case "debvisa":
                return R.drawable.logo_visa_debito_rectangular;
            default:
                return R.drawable.m_ico_tc_default;
        }
    }

    /**
     * Square-logo counterpart of getPaymentMethodResourceIdIcon, used for the selected-method
     * label; unknown ids fall back to the generic square card logo.
     */
    public static int getPaymentMethodResourceId(String paymentMethodId) {

        switch (paymentMethodId) {
            case "visa":
                return R.drawable.visa_cuadrada;
            case "master":
                return R.drawable.master_cuadrada;
            case "diners":
                return R.drawable.diners_2x;
            case "elo":
                return R.drawable.elo3;
            case "amex":
                return R.drawable.amex_2x;
            case "oca":
                return R.drawable.oca_cuadrada;
            case "creditel":
                return R.drawable.creditel_cuadrado;
            case "lider":
                return R.drawable.lider;
            case "hipercard":
                return R.drawable.hiper2;
            case "debvisa":
                return R.drawable.debit_card;
            default:
                return R.drawable.m_card_logo_square;
        }
    }

    /**
     * Non-cancelable error dialog whose only button dismisses it; it uses the default dialog
     * background, unlike the dialogs that make the window transparent.
     */
    public static void showFlicError(Activity activity) {

        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_flic_error, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        Button aceptar = (Button) ad.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

    }

    /**
     * Opens assets/<fileName>.json, reads as many bytes as available() reports in one read call
     * and decodes them as UTF-8; an IOException is printed and null is returned, so callers must
     * handle null.
     */
    public static String loadJSONFromAsset(Context context, String fileName) {
        String json = null;
        try {
            InputStream is = context.getAssets().open(fileName + ".json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Sizes a ListView to show every row at once, for use inside a scrolling parent: each row view
     * is built, measured and summed, then one divider is added between each pair of rows. Example:
     * three rows of 48 px with a 2 px divider give 48*3 + 2*2 = 148 px.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes MeasureSpec UNSPECIFIED for both axes, so each row reports the
            // height it wants rather than one fitted to the list.
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Light-themed MaterialDialog titled with the app name and showing the error text; the
     * positive button only dismisses.
     */
    public static void showError(String error, Context context) {

        new MaterialDialog.Builder(context)
                .title(R.string.mapp_name)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .iconRes(R.mipmap.m_ic_launcher)
                .content(error)
                .positiveText(R.string.m_btn_aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same dialog as showError but titled with the free_day string, so the text is shown under
     * that heading.
     */
    public static void showFreeDay(String error, Context context) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.free_day))
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .iconRes(R.mipmap.m_ic_launcher)
                .content(error)
                .positiveText(R.string.m_btn_aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Scales by the system display density, e.g. 16 at density 2.0 gives 32.0 px; it uses the same
     * factor as dpToPx.
     */
    public static float spToPx(float sp) {
        return sp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Forces software rendering for the view, except in the layout editor preview or below
     * Honeycomb, where setLayerType is skipped.
     */
    public static void setLayerToSW(View v) {
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public static void setLayerToHW(View v) {
        if (!v.isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    /**
     * Produces "lat,lng" with default Double formatting, e.g. "-34.9,-56.16";
     * convertStringToLatLng parses this format back.
     */
    public static String convertLocationToString(Location location) {
        return String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
    }

    /**
     * Splits at the first comma: "-34.9,-56.16" gives latitude -34.9 and longitude -56.16. A
     * string without a comma makes indexOf return -1 and substring throw.
     */
    public static LatLng convertStringToLatLng(String location) {
        Double lat = Double.valueOf(location.substring(0, location.indexOf(",")));
        String strLng = location.substring(location.indexOf(",") + 1, location.length());
        Double lng = Double.valueOf(strLng);

        return new LatLng(lat, lng);
    }


    /**
     * Toggles the field on its exact input type: when it equals text plus password variation, the
     * closed-eye icon is set and the type changes; any other type switches to text plus password
     * with the open-eye icon.
     */
    public static void show_password(EditText editText, ImageView imageView) {
        if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            imageView.setBackgroundResource(R.drawable.iconeyeclose);
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            imageView.setBackgroundResource(R.drawable.iconeye);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * Looks the drawable up by name in this app's package, then scales it to exactly width by
     * height pixels without filtering, so the aspect ratio is not preserved.
     */
    public static Bitmap resizeMapIcons(Context context, String iconName, int width, int height) {
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        return Bitmap.createScaledBitmap(bmp, width, height, false);
    }

    /**
     * Checks a Flic purchase of mins minutes starting at startTime against the day's window. It
     * must not start before Consts.START_HOUR or after Consts.END_HOUR, and it must end no more
     * than 30 minutes after END_HOUR. Each failed rule shows its own message and returns false.
     * Example with END_HOUR 18: starting at 17:45 for 60 minutes ends at 18:45, past the 18:30
     * limit, so it is rejected.
     */
    public static boolean validateBuyFlic(Integer mins, Calendar startTime, Context mContext) {
        // Cloned so that setting the hour fields builds same-day bounds without changing the
        // caller's Calendar.
        Calendar startHour = (Calendar) startTime.clone();
        Calendar endHour = (Calendar) startTime.clone();

        //Get Start Hour by default
        startHour.set(Calendar.HOUR_OF_DAY, Consts.START_HOUR);
        startHour.set(Calendar.MINUTE, 0);
        startHour.set(Calendar.SECOND, 0);

        //Get End Hour by default
        endHour.set(Calendar.HOUR_OF_DAY, Consts.END_HOUR);
        endHour.set(Calendar.MINUTE, 0);
        endHour.set(Calendar.SECOND, 0);

        if (startTime.before(startHour)) {
            MsgUtils.showMsg(mContext, String.format(mContext.getString(R.string.m_buy_validate_hour_init_minium), Consts.SDF_HOUR_OF_DAY_MIN.format(startHour.getTime())));
            return false;
        }
        if (startTime.after(endHour)) {
            MsgUtils.showMsg(mContext, String.format(mContext.getString(R.string.m_buy_validate_hour_init_maximun), Consts.SDF_HOUR_OF_DAY_MIN.format(endHour.getTime())));
            return false;
        }

        Calendar endTime = (Calendar) startTime.clone();
        endTime.add(Calendar.MINUTE, mins);

        Calendar endMaximun = (Calendar) endHour.clone();
        endMaximun.add(Calendar.MINUTE, 30);  //minutes of tolerance

        if (endTime.after(endMaximun)) {
            MsgUtils.showMsg(mContext, String.format(mContext.getString(R.string.m_buy_validate_hour_time_invalid), Consts.SDF_HOUR_OF_DAY_MIN.format(endHour.getTime())));
            return false;
        }
        return true;
    }

    /**
     * The gesture flags select the minutes: single click, double click, otherwise hold. Those
     * minutes are validated against the schedule before anything else happens. When the
     * car-location option is on, the location service is restarted and the last known car position
     * is stored, then doBuyFromFlic opens the purchase screen. intervalNow is passed on as the end
     * time that caps the charged minutes.
     */
    public static void PayFromFlic(final Context context, MyFlicButton currentFlic, boolean isOne, boolean isDouble, boolean isHold, Calendar now, Calendar intervalNow) {
        Calendar buyTime = (Calendar) now.clone();
        Matricula defaultPlate = Matricula.getDefault(context);
        int defaultMins = SessionStore.getDefaultMins(context);
        float defaultPrice = SessionStore.getPrice(context);

        if (isOne)
            defaultMins = currentFlic.getClickMins();
        else if (isDouble)
            defaultMins = currentFlic.getDobleClickMins();
        else
            defaultMins = currentFlic.getSostenidoClickMins();

        if (validateBuyFlic(defaultMins, buyTime, context)) {
            if (SessionStore.getMyCarLocation(context)) {

                try {
                    // Stopping before starting makes the service start fresh; if stopping throws,
                    // the start is still attempted in the catch.
                    context.stopService(new Intent(context, SocketLocationService1.class));
                    context.startService(new Intent(context, SocketLocationService1.class));
                } catch (Exception ignored) {
                    context.startService(new Intent(context, SocketLocationService1.class));
                }
            }
            if (SessionStore.getMyCarLocation(context)) { //When the car location option is enabled
                if (Consts.find_my_car_location != null) {
                    SessionStore.setCarLocationLatLng(context, Consts.find_my_car_location);
                }
                doBuyFromFlic(context, currentFlic, buyTime, isOne, isDouble, isHold, intervalNow);
            } else {
                doBuyFromFlic(context, currentFlic, buyTime, isOne, isDouble, isHold, intervalNow);
            }
        }
    }

    /**
     * Reads the plate code and billing minutes for the gesture and needs that plate stored
     * locally. It prices the stay against the first stored City with the session's zone id and
     * opens BuyProcessActivity with plate, minutes, start time, cost and city. At least one City
     * with that zone id must exist, or get(0) throws.
     */
    public static void doBuyFromFlic(final Context context, MyFlicButton currentFlic, Calendar buyTime, boolean isOne, boolean isDouble, boolean isHold, Calendar endTime) {

        int zone = SessionStore.getIdZone(context);
        String code;
        int billingBlock;

        if (isOne) {
            code = currentFlic.getClickMatricula();
            billingBlock = currentFlic.getClickMins();
        } else if (isDouble) {
            code = currentFlic.getDobleClickMatricula();
            billingBlock = currentFlic.getDobleClickMins();
        } else {
            code = currentFlic.getSostenidoClickMatricula();
            billingBlock = currentFlic.getSostenidoClickMins();
        }
        // A button paired with no stored plates has no plate for its gestures until one is chosen.
        Matricula plate = code != null ? Matricula.find(code) : null;
        if (plate == null) {
            MsgUtils.showMsg(context, context.getString(R.string.m_plate_new_msg_empty_plate));
            return;
        }

        Long end = endTime.getTimeInMillis();
        Long now = buyTime.getTimeInMillis();

        List<City> listZone = new RushSearch().whereEqual("idZona", zone).find(City.class);
        // Whole minutes between buyTime and endTime, truncated; e.g. 25 min 40 s gives 25.
        int time = (int) ((end - now) / (60 * 1000));
        float overallPrice;
        // The stay is charged for the shorter of the available minutes and the button's block:
        // with 25 minutes left and a 60-minute block, the price is looked up for 25.
        if (time < billingBlock) {
            overallPrice = getOverallPrice(0, time, listZone.get(0), plate.getTipoVehiculo());
        } else {
            overallPrice = getOverallPrice(0, billingBlock, listZone.get(0), plate.getTipoVehiculo());
        }

        Intent it = new Intent(context, BuyProcessActivity.class);
        it.putExtra("plate", plate);
        it.putExtra("mins", billingBlock);
        it.putExtra("time", buyTime);
        it.putExtra("cost", overallPrice);
        it.putExtra("city", listZone.get(0));
        // NEW_TASK is needed because context may be a service or application context rather than
        // an Activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);

    }

    /**
     * Sends a parking request for the plate and minutes assigned to the gesture at buyTime's hour
     * and minute. On success it records startTime and starts checking the ticket status. The
     * phone, transaction id and device id sent here are reused by every later check, which is how
     * the server matches the checks to this request.
     */
    public static void doSolicitarEstacionamientoFlic(final Context context, MyFlicButton currentFlic, Calendar buyTime, boolean isOne, boolean isDouble, boolean isHold) {
        final String phone = SessionStore.getPhone(context);
        // The current epoch milliseconds, as a string, serve as the app transaction id for the
        // request and every status check.
        final String appTrxId = String.valueOf(Calendar.getInstance().getTimeInMillis());
        final String deviceId = Installation.id(context);

        SolicitarEstacionamientoAction.Builder builder = new SolicitarEstacionamientoAction.Builder()
                .phone(phone)
                .appTransactionId(appTrxId)
                .deviceId(deviceId)
                .plaza(null)
                .hour(Consts.SDF_HOUR_OF_DAY_MIN.format(buyTime.getTime()));

        if (isOne) {
            builder.plate(currentFlic.getClickMatricula());
            builder.minutes(currentFlic.getClickMins());
        } else if (isDouble) {
            builder.plate(currentFlic.getDobleClickMatricula());
            builder.minutes(currentFlic.getDobleClickMins());
        } else {
            builder.plate(currentFlic.getSostenidoClickMatricula());
            builder.minutes(currentFlic.getSostenidoClickMins());
        }

        // In the DondeEstaciono flavor the car coordinates are sent too, which needs
        // Consts.find_my_car_location to be non-null.
        if (AppUtils.isDondeEstacionoFlavor()) {
            builder.latitud(Consts.find_my_car_location.latitude);
            builder.longitud(Consts.find_my_car_location.longitude);
        }

        ApiService.requestTicket(builder, new AsyncCallback<SolicitarEstacionamientoResult>(context) {
            @Override
            protected void onSuccess(SolicitarEstacionamientoResult result) {
                // startTime is set only once the request succeeded, so the polling window counts
                // from acceptance, not from the button press.
                startTime = System.currentTimeMillis();
                doQueryTicketFlic(context, phone, appTrxId, deviceId);
            }

            @Override
            protected void onServiceOperationFailOK() {
            }
        });
    }

    /**
     * Asks for the status of the transaction identified by phone, transaction id and device.
     * "ERROR" shows the server's message. "OK" stores the ticket and refreshes the home list when
     * it is showing. Any other status schedules another check 20 s later. Example with stopTime
     * 50000: checks run at about 0, 20 and 40 s, and the tick at about 60 s shows the failure
     * toast and stops.
     */
    public static void doQueryTicketFlic(final Context context, final String phone, final String appTrxId, final String deviceId) {
        CheckTicketAction.Builder builder = new CheckTicketAction.Builder()
                .phone(phone)
                .appTransactionId(appTrxId)
                .deviceId(deviceId);
        consultingFlic = true;
        ApiService.checkTicket(builder, new AsyncCallback<CheckTicketResult>(context) {

            @Override
            protected void onSuccess(CheckTicketResult result) {
                consultingFlic = false;
                // Status strings compare case-insensitively, so "ok" and "OK" both count as a
                // purchase.
                if ("ERROR".equalsIgnoreCase(result.transactionStatus)) {
                    Toast.makeText(context, result.mensajeError, Toast.LENGTH_SHORT).show();
                } else if ("OK".equalsIgnoreCase(result.transactionStatus)) {
                    Toast.makeText(context, "Ticket comprado satisfactoriamente", Toast.LENGTH_SHORT).show();
                    Ticket ticket = result.getTicket();
                    ticket.setNotUpdated(true);
                    ticket.save();
                    // Refreshes tickets only when the home activity is alive and its current
                    // fragment is a HomeFragment; the ticket is saved locally either way.
                    if (Consts.homeactivity != null) {
                        Fragment mCurrentFragment = Consts.homeactivity.getHomeFragment();
                        if (mCurrentFragment != null && HomeFragment.class.isInstance(mCurrentFragment)) {
                            HomeFragment homeFragment = (HomeFragment) mCurrentFragment;
                            homeFragment.updateTicketsIfNeeded(Consts.homeactivity);
                        }
                    }
                } else {
                    // Poll again until the ticket status is resolved or the time limit passes
                    // Only one poll can be tracked at a time, because a new Runnable replaces the
                    // static field. removeCallbacksFlicBuy cancels only the most recent one.
                    runnable = new Runnable() {
                        public void run() {
                            // The check happens when the tick runs, so a tick posted before the
                            // limit but run after it stops polling instead of querying.
                            if (System.currentTimeMillis() - startTime < stopTime) {
                                if (!consultingFlic) {
                                    doQueryTicketFlic(context, phone, appTrxId, deviceId);
                                }
                            } else {
                                removeCallbacksFlicBuy(context);
                            }
                        }
                    };
                    handler.postDelayed(runnable, 20000);
                }

            }

            @Override
            protected void onServiceOperationFailOK() {
                Toast.makeText(context, "Ticket no comprado", Toast.LENGTH_SHORT).show();
            }

        });
    }

    /**
     * Compresses to PNG, which ignores the quality argument, and encodes with Base64.DEFAULT,
     * whose output contains line breaks; convertToBitmap decodes the same format.
     */
    public static String convertToBase64(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

        byte[] byteArray = baos.toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Decodes Base64 then image bytes; BitmapFactory returns null when the bytes are not an image,
     * and invalid Base64 makes decode throw IllegalArgumentException.
     */
    public static Bitmap convertToBitmap(String image) {
        byte[] byteArray = Base64.decode(image, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * Removes the pending poll and tells the user the ticket was not bought; only the Runnable
     * currently in the field is removed.
     */
    public static void removeCallbacksFlicBuy(Context context) {
        handler.removeCallbacks(runnable);
        Toast.makeText(context, "Ticket no comprado", Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" in the default time zone; an unparseable string yields the
     * current time, so a failed parse looks like "now" to the caller.
     */
    public static Date convertStringToDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Parses only hours and minutes, so the date part is 1 January 1970 in the default zone;
     * unparseable input yields the current date and time instead.
     */
    public static Date convertStringToDateHHmm(String date) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * "hh" is the 12-hour clock and no AM/PM marker is written, so 15:30 and 03:30 both format as
     * "03:30".
     */
    public static String convertDateToStringHHMM(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("hh:mm");
        return format.format(date);
    }

    /**
     * Inverse of convertStringToDate: a Date becomes "yyyy-MM-dd HH:mm:ss" in the default time
     * zone.
     */
    public static String convertDateToString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /** A whole amount is shown without decimals; 99.9 is shown as "99.90", the amount charged. */
    public static String formatCost(double cost) {
        return cost == (int) cost ? String.format("%d", (int) cost) : String.format("%.2f", cost);
    }

    /**
     * Each group of four characters gets a trailing space: "1234567812345678" becomes "1234 5678
     * 1234 5678 ", ending in a space; a leftover shorter than four characters gets none.
     */
    public static String FormatStringCard(String text) {
        return text.replaceAll("....", "$0 ");
    }

    /**
     * Returns a new bitmap rotated about the origin with filtering; for 90 or 270 degrees, width
     * and height are swapped in the result.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Sends a reverse-geocoding request to the Google Maps geocode API for the point. It logs the
     * long name of every address component whose first type is administrative_area_level_1 in the
     * first result. Nothing is returned or stored, and JSON or network errors are ignored.
     */
    public static void getDepartamentUY(LatLng latlon, final Context context) {

        String url = "http://maps.google.com/maps/api/geocode/json?latlng=" + latlon.latitude + "," + latlon.longitude + "&sensor=false";
        double latitude = latlon.latitude, longitude = latlon.longitude;
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray array = response.getJSONArray("results");
                            if (array.length() != 0) {

                                // select the "address_components" array of the first result
                                JSONArray address_components_array = ((JSONObject) array.get(0)).getJSONArray("address_components");

                                // loop through the components looking for "administrative_area_level_1"
                                for (int i = 0; i < address_components_array.length(); i++) {
                                    JSONObject address_cmp_object = address_components_array.getJSONObject(i);
                                    JSONArray types = address_cmp_object.getJSONArray("types");
                                    // Only the first entry of each component's types array is
                                    // compared, so a component listing that type second is not
                                    // matched.
                                    String type = types.getString(0);
                                    if (type.equalsIgnoreCase("administrative_area_level_1")) {
                                        Log.i("Departamento", address_cmp_object.getString("long_name"));
                                    }
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Each attempt waits up to 60 s; Volley's default retry count and backoff multiplier still
        // apply.
        int socketTimeout = 60000; // 60 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Dispatches by the city's country: "UY" matches on billing minutes only. In "BR", zone id 4
     * uses the beach rule and other zones the city rule. Any other country prices at 0. Callers
     * pass blockPos 0 so the scan of Consts.billingBlock starts at its first block.
     */
    public static float getOverallPrice(int blockPos, int billingBlock, City city, String tipoVehiculo) {
        float price;
        switch (city.getCountry()) {
            case "UY":
                price = getUruguayPrice(blockPos, billingBlock, city.getIdZona(), tipoVehiculo);
                break;
            case "BR":
                if (city.getIdZona() == 4) { //PLAYA
                    price = getZoneBeachPrice(blockPos, billingBlock, city.getIdZona(), tipoVehiculo);
                } else {
                    price = getZoneCityPrice(blockPos, billingBlock, city.getIdZona(), tipoVehiculo);
                }
                break;
            default:
                price = 0;
                break;
        }

        return price;
    }

    /**
     * Returns the price of the first block whose vehicle type matches, whatever the minutes;
     * running past the last block without a match returns 0.
     */
    private static float getZoneBeachPrice(int blockPos, int billingBlock, int zone, String tipoVehiculo) {
        if (blockPos == Consts.billingBlock.getBlocks().size()) {
            return 0;
        } else {
            if (Consts.billingBlock.getBlocks().get(blockPos).getTipoVehiculo().equals(tipoVehiculo)) {
                return Consts.billingBlock.getBlocks().get(blockPos).getPrecio();
            } else {
                return getZoneBeachPrice(blockPos + 1, billingBlock, zone, tipoVehiculo);
            }
        }
    }

    /**
     * Scans blocks for one with the same minutes and vehicle type. Reaching the last block
     * unmatched charges whole multiples of that block's minutes at its price, whatever its type.
     * Example with blocks 30 min/20 and 60 min/35: asking for 120 minutes gives 120/60 = 2 times
     * 35 = 70.
     */
    private static float getZoneCityPrice(int blockPos, int billingBlock, int zone, String tipoVehiculo) {
        if (blockPos == Consts.billingBlock.getBlocks().size()) {
            return 0;
        } else {
            if (billingBlock == Consts.billingBlock.getBlocks().get(blockPos).getBillingBlock() && Consts.billingBlock.getBlocks().get(blockPos).getTipoVehiculo().equals(tipoVehiculo)) {
                return Consts.billingBlock.getBlocks().get(blockPos).getPrecio();
            } else if (blockPos == Consts.billingBlock.getBlocks().size() - 1) {
                // The division is integer, so remainders are dropped: 90 minutes over a 60-minute
                // last block counts as 1 block.
                return (billingBlock / Consts.billingBlock.getBlocks().get(blockPos).getBillingBlock()) * Consts.billingBlock.getBlocks().get(blockPos).getPrecio();
            } else {
                return getZoneCityPrice(blockPos + 1, billingBlock, zone, tipoVehiculo);
            }
        }
    }

    /**
     * Same scan as getZoneCityPrice without the vehicle-type test. Example with blocks 30 min/20
     * and 60 min/35: 30 minutes returns 20, and 150 minutes reaches the last block and returns
     * 150/60 = 2 times 35 = 70.
     */
    private static float getUruguayPrice(int blockPos, int billingBlock, int zona, String tipoVehiculo) {
        if (blockPos == Consts.billingBlock.getBlocks().size()) {
            return 0;
        } else {
            if (billingBlock == Consts.billingBlock.getBlocks().get(blockPos).getBillingBlock()) {
                return Consts.billingBlock.getBlocks().get(blockPos).getPrecio();
            } else if (blockPos == Consts.billingBlock.getBlocks().size() - 1) {
                return (billingBlock / Consts.billingBlock.getBlocks().get(blockPos).getBillingBlock()) * Consts.billingBlock.getBlocks().get(blockPos).getPrecio();
            } else
                return getUruguayPrice(blockPos + 1, billingBlock, zona, tipoVehiculo);
        }
    }

    /**
     * Sets the flag for UY, AR, BR or EC; any other code shows the EC flag, and a null code
     * throws.
     */
    public static void setFlag(String country, ImageView imageView) {
        switch (country) {
            case "UY":
                imageView.setImageResource(R.drawable.flaguy);
                break;
            case "AR":
                imageView.setImageResource(R.drawable.flagar);
                break;
            case "BR":
                imageView.setImageResource(R.drawable.flagbr);
                break;
            case "EC":
                imageView.setImageResource(R.drawable.flagec);
                break;
            default:
                imageView.setImageResource(R.drawable.flagec);
                break;
        }
    }

    /**
     * Returns the string resource with the country's full name; unknown codes fall back to the
     * Ecuador string, as in setFlag.
     */
    public static int getCountryNameComplete(String country) {
        switch (country) {
            case "UY":
                return R.string.uruguay;
            case "AR":
                return R.string.argentina;
            case "BR":
                return R.string.brasil;
            case "EC":
                return R.string.ecuador;
            default:
                return R.string.ecuador;
        }
    }

    /**
     * Empties the City, Country and Block tables, so the zone, country and billing-block data must
     * be loaded again afterwards.
     */
    public static void deleteAllCities() {
        RushSearch rushSearch = new RushSearch();
        for (City city : rushSearch.find(City.class)) {
            city.delete();
        }
        for (Country country : rushSearch.find(Country.class)) {
            country.delete();
        }
        for (Block block : rushSearch.find(Block.class)) {
            block.delete();
        }
    }

    /**
     * Saves the city only when no stored City has the same city and zone name, and then adds an
     * unselected Country row for its country if none exists yet; a duplicate city leaves the
     * tables unchanged.
     */
    public static void addCity(City city) {
        RushSearch rushSearch = new RushSearch();
        List<City> cities = rushSearch.whereEqual("city", city.getCity()).whereEqual("nombreZona", city.getNombreZona()).find(City.class);

        if (cities.size() == 0) {
            city.save();
            if (rushSearch.whereEqual("country", city.getCountry()).groupBy("country").find(Country.class).size() == 0) {
                Country country = new Country(city.getCountry(), false);
                country.save();
            }
        }
    }

    /**
     * Upserts each city by city and zone name: an existing row keeps its identity and takes the
     * new enabled flag, zone id and billing blocks, while a new one is saved as is. Afterwards
     * every distinct country seen gets an unselected Country row if it has none.
     */
    public static void addCities(List<City> cities, Context ctx) {
        RushSearch rushSearch = new RushSearch();
        List<String> listCountries = new ArrayList<>();

        for (City city : cities) {
            // Existing zones are updated in place instead of being replaced
            City savedCity = City.getCityZone(city.getCity(), city.getNombreZona(), ctx);

            if (savedCity != null) {
                savedCity.setHabilitado(city.isHabilitado());
                savedCity.setIdZona(city.getIdZona());
                savedCity.updateListBillingBlocks(city.getBillingblockList());
                savedCity.save();
            } else {
                city.save();
            }

            if (!listCountries.contains(city.getCountry())) {
                listCountries.add(city.getCountry());
            }
        }

        for (String country : listCountries) {
            List<Country> countryList = (new RushSearch()).whereEqual("country", country).groupBy("country").find(Country.class);

            if (countryList == null || countryList.isEmpty()) {
                Country mCountry = new Country(country, false);
                mCountry.save();
            }
        }
    }

    /**
     * The server's MercadoPago switch (the one every card purchase checks again) decides whether
     * cards show among the payment methods and whether the sign-up offers them. then runs with the
     * answer or an error; an error leaves the switch as it was.
     */
    public static void checkMercadoPagoActivo(Context ctx, final Runnable then) {
        Volley.newRequestQueue(ctx).add(new JsonObjectRequest(Request.Method.GET,
                "https://parking-platform.example/mercadopago/getMercadoPagoActivo", null,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing "status" counts as 1 and a missing "mercadoPagoActivo" as
                        // false, so the switch turns on only for an explicit status 0 with the
                        // flag true.
                        Consts.isMPActive = response.optInt("status", 1) == 0 && response.optBoolean("mercadoPagoActivo");
                        then.run();
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        then.run();
                    }
                }));
    }

    /**
     * Loads the fixed list from getAllCitiesFromServer and upserts it through addCities; no
     * network request is made.
     */
    public static void setAllCities(Context ctx) {
        List<City> cities = getAllCitiesFromServer();

        addCities(cities, ctx);
    }

    /**
     * Syncs stored cities with the fixed list, keyed by city name only. Stored cities missing from
     * the list are deleted unless selected, and listed cities not stored are saved. Countries
     * follow the same rule. Because the keys are city names, two zones of the same city collapse
     * to whichever one comes last.
     */
    public static void setAllCitiesBACK() {

        List<City> cities = getAllCitiesFromServer();
        RushSearch rushSearch = new RushSearch();
        List<City> ciudadesBD = rushSearch.find(City.class);
        List<Country> countries = rushSearch.find(Country.class);
        Map<String, City> citiesRepeatedMap = new HashMap<>();
        Map<String, City> ciudadesBDMap = new HashMap<>();
        Map<String, Country> countryBDMap = new HashMap<>();
        List<String> listCountries = new ArrayList<>();

        for (City city : cities) {
            citiesRepeatedMap.put(city.getCity(), city);
            if (!listCountries.contains(city.getCountry())) {
                listCountries.add(city.getCountry());
            }
        }

        for (City city : ciudadesBD) {
            ciudadesBDMap.put(city.getCity(), city);
        }

        Iterator<Map.Entry<String, City>> ciudadesBDIterator = ciudadesBDMap.entrySet().iterator();
        while (ciudadesBDIterator.hasNext()) {
            Map.Entry<String, City> stringCityEntry = ciudadesBDIterator.next();
            // Removing through the iterator keeps ciudadesBDMap in step with the deletions, so the
            // save loop below sees only cities still stored.
            if (!citiesRepeatedMap.containsKey(stringCityEntry.getKey()) && !stringCityEntry.getValue().isSelected()) {
                stringCityEntry.getValue().delete();
                ciudadesBDIterator.remove();
            }
        }

        for (Map.Entry<String, City> stringCityEntry : citiesRepeatedMap.entrySet()) {
            if (!ciudadesBDMap.containsKey(stringCityEntry.getKey())) {
                stringCityEntry.getValue().save();
            }
        }

        for (Country country : countries) {
            countryBDMap.put(country.getCountry(), country);
        }

        for (Map.Entry<String, Country> stringCountryEntry : countryBDMap.entrySet()) {
            if (!listCountries.contains(stringCountryEntry.getKey()) && !stringCountryEntry.getValue().isSelected()) {
                stringCountryEntry.getValue().delete();
            }
        }

        for (String country : listCountries) {
            if (!countryBDMap.containsKey(country)) {
                Country mCountry = new Country(country, false);
                mCountry.save();
            }
        }

    }

    /**
     * Builds a fixed in-memory list of three AR zones with ids 34 to 36 and empty billing-block
     * lists; nothing is fetched.
     */
    public static List<City> getAllCitiesFromServer() {

        List<City> mCities = new ArrayList<>();
        mCities.add(new City("AR", "PUERTO MADERO", false, 34, "PUERTO MADERO", false, new ArrayList<Block>()));
        mCities.add(new City("AR", "RECOLETA", false, 35, "RECOLETA", false, new ArrayList<Block>()));
        mCities.add(new City("AR", "LA BOCA", false, 36, "LA BOCA", false, new ArrayList<Block>()));

        return mCities;
    }

    /**
     * Returns every stored City whose country column equals the given code, in Rush's default
     * order.
     */
    public static List<City> getCities(String country) {
        RushSearch rushSearch = new RushSearch();
        return rushSearch.whereEqual("country", country).find(City.class);
    }

    /**
     * Registers the persistent model types with Rush and initializes it. Every model this class
     * saves, deletes or searches is in the list: Ticket, Phone, PaymentMethodAvailable, City,
     * Country and Block. A new model type must be added here before it is stored.
     */
    public static void rushInit(Context contexto) {
        AndroidInitializeConfig rushConfig = new AndroidInitializeConfig(contexto);
        List<Class<? extends Rush>> classes = new ArrayList<>();
        classes.add(Ticket.class);
        classes.add(Matricula.class);
        classes.add(Pin.class);
        classes.add(Phone.class);
        classes.add(CardMP.class);
        classes.add(PaymentMethodAvailable.class);
        classes.add(City.class);
        classes.add(Country.class);
        classes.add(Block.class);
        rushConfig.setClasses(classes);
        RushCore.initialize(rushConfig);
    }

    /**
     * Non-cancelable notice for a disabled zone, with a transparent window and a single dismiss
     * button.
     */
    public static void showDisabledZone(final Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_inabilitated_zone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button aceptar = (Button) ad.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

    }

    /**
     * Formats defaultCity into the invalid_payment_method text of the payment-method error layout;
     * the close button only dismisses.
     */
    public static void showPaymentMethodError(final Activity activity, String defaultCity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_payment_method_error, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView textView = (TextView) ad.findViewById(R.id.textViewPhone2);
        textView.setText(activity.getString(R.string.invalid_payment_method, defaultCity));

        Button cancelar = (Button) ad.findViewById(R.id.cerrar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

    }

    /**
     * Non-cancelable prompt shown when no vehicle type is selected; its single button only
     * dismisses.
     */
    public static void showNotSelectedTypeVehicled(final Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_select_vehicle, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button aceptar = (Button) ad.findViewById(R.id.aceptar);
        aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });

    }

    /**
     * Filters the list in place. Phone accounts are dropped only in Brazil, and cards are dropped
     * when their payment method id matches none of Consts.paymentMethods. Example with methods
     * [visa, master]: a card with "oca" fails both and is removed at the last index. With no
     * methods loaded, the inner loop never runs and every card stays.
     */
    public static List<Phone> setupCountryPhones(List<Phone> listPhones, Context context) {
        for (int i = 0; i < listPhones.size(); i++) {
            if (listPhones.get(i).is_phone()) {
                if (SessionStore.getCountry(context).equals("BR")) {
                    // i-- after each removal re-examines the element that shifted into the removed
                    // position.
                    listPhones.remove(i--);
                }
            } else {
                for (int k = 0; k < Consts.paymentMethods.size(); k++) {
                    if (!listPhones.get(i).getPayment_method().equals(Consts.paymentMethods.get(k).getId()) && (k + 1 == Consts.paymentMethods.size())) {
                        listPhones.remove(i--);
                    } else if (listPhones.get(i).getPayment_method().equals(Consts.paymentMethods.get(k).getId())) {
                        k = Consts.paymentMethods.size();
                    }
                }
            }
        }

        return listPhones;
    }

    public static List<Phone> setupDebitPhones(List<Phone> listPhones) {
        return setupDebitPhones(listPhones, 0);
    }

    /**
     * Keeps only cards whose payment type id is "debit_card". Phone accounts and cards with a null
     * type are removed, and after every removal the scan restarts from index 0. The same list
     * instance is mutated and returned.
     */
    private static List<Phone> setupDebitPhones(List<Phone> listPhones, int i) {

        if (i < listPhones.size()) {
            if (listPhones.get(i).is_phone()) {
                listPhones.remove(i);
                setupDebitPhones(listPhones, 0);
            } else if (listPhones.get(i).getPaymentTypeId() != null) {
                if (!listPhones.get(i).getPaymentTypeId().equals("debit_card")) {
                    listPhones.remove(i);
                    setupDebitPhones(listPhones, 0);
                } else {
                    setupDebitPhones(listPhones, i + 1);
                }
            } else {
                listPhones.remove(i);
                setupDebitPhones(listPhones, 0);
            }
        }
        return listPhones;
    }

    /**
     * Returns defaultPhone when it can still be used, or null after marking it unselected and
     * saving it. A phone account is usable outside Brazil. A card is usable only when its payment
     * method id is among Consts.paymentMethods, so an empty method list always rejects it.
     */
    public static Phone getDefaultPhone(Context context, Phone defaultPhone) {
        Phone selectedCard = new Phone();

        if (defaultPhone.is_phone()) {
            if (SessionStore.getCountry(context).equals("BR")) {
                selectedCard = null;

                defaultPhone.selected = false;
                defaultPhone.save();
            } else {
                selectedCard = defaultPhone;
            }
        } else {
            if (!Consts.paymentMethods.isEmpty()) {
                for (int k = 0; k < Consts.paymentMethods.size(); k++) {
                    // The card is rejected only on reaching the last method without a match; a
                    // match at any index selects it and ends the loop by setting k to the size.
                    if (!defaultPhone.getPayment_method().equals(Consts.paymentMethods.get(k).getId()) && (k + 1 == Consts.paymentMethods.size())) {
                        selectedCard = null;

                        defaultPhone.selected = false;
                        defaultPhone.save();
                    } else if (defaultPhone.getPayment_method().equals(Consts.paymentMethods.get(k).getId())) {
                        selectedCard = defaultPhone;
                        k = Consts.paymentMethods.size();
                    }
                }
            } else {
                selectedCard = null;

                defaultPhone.selected = false;
                defaultPhone.save();
            }
        }
        return selectedCard;
    }


    /**
     * Reuses the payment-method error layout with a custom head and body. When showKeyboard is
     * true, closing hides the soft keyboard. Otherwise, when both views are given, closing hides
     * the progress bar and the text view and goes back. The dialog is dismissed in every case.
     */
    public static void showErrorMessageDialog(final Activity activity, String head, String body, final boolean showKeyboard, final ProgressBar progressBar, final TextView editText) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.m_dialog_payment_method_error, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setView(dialoglayout);

        final AlertDialog ad = builder.show();

        ad.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView textHead = (TextView) ad.findViewById(R.id.textviewHead);
        textHead.setText(head);

        TextView text = (TextView) ad.findViewById(R.id.textViewPhone2);
        text.setText(body);

        Button cancelar = (Button) ad.findViewById(R.id.cerrar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (showKeyboard) {
                    closeKeyboard(activity);
                } else {
                    if (progressBar != null && editText != null) {
                        ViewUtils.gone(progressBar, editText);
                        activity.onBackPressed();
                    }

                }
                ad.dismiss();
            }
        });
    }

    private static void closeKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard from the focused view's window, so the activity must have a focused
        // view; getCurrentFocus returning null would make this line throw.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
