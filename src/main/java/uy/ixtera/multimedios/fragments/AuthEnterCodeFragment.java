/*
 * Runs the verification-code step of phone authentication, both for the first login and for adding
 * another phone. sendCode checks and parses the typed code, locks the form, and sends the phone,
 * the device id and the code to ApiService.validatePin. On success the first-login flow saves the
 * phone as the main one, updates SessionStore and moves on to plate entry or home. The add-phone
 * flow instead saves the phone and closes NewPhoneActivity with a result flag. Failures either
 * open AuthActivity's error screen or show a dialog that unlocks the form, and the title pane
 * shrinks or grows as the soft keyboard shows or hides.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import co.uk.rushorm.core.RushSearch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.mautibla.utils.InputUtils;
import com.mautibla.utils.KeyboadUtils;
import com.mautibla.utils.ViewUtils;

import java.util.List;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.NewPhoneActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.services.ApiService;
import uy.ixtera.multimedios.services.AsyncCallback;
import uy.ixtera.multimedios.services.actions.ValidateCodeResult;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.Logger;
import uy.ixtera.multimedios.utils.MaterialDialogUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;
import uy.ixtera.multimedios.utils.Utils;

/**
 * The host activity must match addNewPhone: the casts in onClick, onSuccess and showError assume
 * NewPhoneActivity when it is set and AuthActivity when it is null, so a mismatch throws
 * ClassCastException.
 */
public class AuthEnterCodeFragment extends Fragment implements View.OnClickListener, SoftKeyboardManager.SoftKeyboardListener, TextView.OnEditorActionListener {

    public static final String TAG = "AuthEnterCodeFragment";

    private RelativeLayout vPaneTitle;
    private TextView vTitle;
    private ScrollView vScrollView;
    private EditText vCode;
    private ProgressBar vLoading;
    private TextView vLoadingMsg;
    private RelativeLayout vLoadingMsgPanel;
    private RelativeLayout vPanelBtn;

    /**
     * Null means the first-login flow; non-null is the number being added. newInstance(String)
     * keeps it in the arguments, so a fragment rebuilt by the system reads it back in onCreate.
     */
    private String addNewPhone = null;

    /**
     * Gives the first-login flow: with no arguments, addNewPhone stays null.
     */
    public static AuthEnterCodeFragment newInstance() {

        return new AuthEnterCodeFragment();
    }

    public static AuthEnterCodeFragment newInstance(String phone) {

        AuthEnterCodeFragment fragment = new AuthEnterCodeFragment();
        Bundle args = new Bundle();
        args.putString("addNewPhone", phone);
        fragment.setArguments(args);

        return fragment;
    }

    public AuthEnterCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) addNewPhone = getArguments().getString("addNewPhone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.m_fragment_auth_enter_code, container, false);

        vPaneTitle = (RelativeLayout) v.findViewById(R.id.vPaneTitle);
        vTitle = (TextView) v.findViewById(R.id.vTitle);
        vScrollView = (ScrollView) v.findViewById(R.id.vScrollView);
        TextView vMsg1 = (TextView) v.findViewById(R.id.vMsg1);
        TextView vCodeL = (TextView) v.findViewById(R.id.vCodeLbl);
        vCode = (EditText) v.findViewById(R.id.vCode);
        TextView vMsg2 = (TextView) v.findViewById(R.id.vMsg2);
        vLoading = (ProgressBar) v.findViewById(R.id.vLoading);
        vLoadingMsgPanel = (RelativeLayout) v.findViewById(R.id.vLoadingMsgPanel);
        vLoadingMsg = (TextView) v.findViewById(R.id.vLoadingMsg);
        vPanelBtn = (RelativeLayout) v.findViewById(R.id.vPanelBtn);
        Button vBtnValidate = (Button) v.findViewById(R.id.vBtnValidate);
        Button vBtnFixPhone = (Button) v.findViewById(R.id.vBtnFixPhone);

        vBtnValidate.setOnClickListener(this);
        vBtnFixPhone.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This is the same device id that sendCode passes to validatePin.
        Logger.v(TAG, String.format("deviceId = %s", Installation.id(getActivity())));

        // Each new view starts unlocked: loading widgets are gone (they take no space), the
        // buttons and form are shown, and the code field accepts input and the keyboard action.
        ViewUtils.gone(vLoading, vLoadingMsgPanel);
        ViewUtils.visible(vPanelBtn, vScrollView);
        vCode.setEnabled(true);
        vCode.setOnEditorActionListener(this);

        // The progress bar uses an indeterminate horizontal drawable with its intrinsic padding
        // off, tinted with the accent colour.
        IndeterminateHorizontalProgressDrawable drawable = new IndeterminateHorizontalProgressDrawable(getActivity());

        drawable.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.m_colorAccent));
        vLoading.setIndeterminateDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.vBtnValidate) {
            sendCode();
        }
        else if(id == R.id.vBtnFixPhone) {
            // "Fix phone" goes back to number entry in whichever host is attached; only the
            // first-login flow also records REINIT in SessionStore.
            if(addNewPhone != null) {
                ((NewPhoneActivity) getActivity()).goToEnterNum();
            }
            else {
                SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.REINIT);
                ((AuthActivity) getActivity()).goToEnterNum();
            }
        }
    }

    private void sendCode() {
        // The empty check comes first so a blank field gets the "empty" message rather than a
        // parse error.
        if(InputUtils.isEmpty(vCode)) {
            MaterialDialogUtils.showAcceptMsg(getActivity(), R.string.m_verify_code_msg_empty);
        }
        else {
            // First login takes the number saved in SessionStore by the earlier step, and adding a
            // phone uses the number passed to newInstance.
            String phone = (addNewPhone == null) ? SessionStore.getValidatingPhone(getActivity()) : addNewPhone;
            String deviceId = Installation.id(getActivity());
            int code;

            // Text such as "12a" raises NumberFormatException and shows the not-a-number message,
            // while a NullPointerException from the read is treated as an empty field; both return
            // before any request is made.
            try {
                code = InputUtils.getInt(vCode);
            } catch (NumberFormatException e) {
                MaterialDialogUtils.showAcceptMsg(getActivity(), R.string.m_verify_code_msg_not_number);

                return;
            } catch (NullPointerException e) {
                MaterialDialogUtils.showAcceptMsg(getActivity(), R.string.m_verify_code_msg_empty);

                return;
            }

            // The form is locked while the request runs: the buttons and form become invisible,
            // which keeps their space, and the field is disabled, so the code can't be sent twice.
            // Only the add-phone error dialog unlocks it again; every other outcome leaves this
            // screen.
            ViewUtils.visible(vLoading, vLoadingMsgPanel);
            ViewUtils.invisible(vPanelBtn, vScrollView);
            vCode.setEnabled(false);

            ApiService.validatePin(phone, deviceId, code, new AsyncCallback<ValidateCodeResult>(getActivity()) {

                @Override
                protected void onSuccess(ValidateCodeResult data) {

                    // Results are checked in order: validated, then expired PIN, then the server's
                    // message, then a default text.
                    if(data.isValidationSuccessful()) {
                        if(addNewPhone != null) {
                            // The first stored phone becomes the main one
                            Phone newPhone = new Phone(addNewPhone, new RushSearch().find(Phone.class).isEmpty());
                            newPhone.save();

                            ((NewPhoneActivity) getActivity()).getResult().putExtra("newPhoneAdded", true);
                            ((NewPhoneActivity) getActivity()).closeActivity();
                        }
                        else {
                            // In the first-login flow the validated phone is always saved as the
                            // main one.
                            Phone newPhone = new Phone(phone, true);
                            newPhone.save();

                            // The state becomes VALIDATED and the number is stored as both current
                            // and validated phone. The pending validating phone is cleared so a
                            // later start doesn't resume this step.
                            SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATED);
                            SessionStore.setPhone(getActivity(), phone);
                            SessionStore.setPhoneValidated(getActivity(), phone);
                            SessionStore.setValidatingPhone(getActivity(), null);

                            // gotoNextStep reads SessionStore.getPhone, so it must run after
                            // setPhone above.
                            gotoNextStep();
                        }
                    }
                    else if(data.isPinExpiro()) {
                        showError(getString(R.string.m_auth_verifing_pin_exipred));
                    }
                    else if(data.getMessage() != null) {
                        showError(data.getMessage());
                    }
                    else {
                        showError(getString(R.string.m_auth_verifing_error_default_msg));
                    }
                }

                @Override
                public void onError(String err, MaterialDialog.ButtonCallback callback) {
                    showError(err);
                }

                // In first login an error records VALIDATE_ERROR and hands the message to
                // AuthActivity's error screen. In the add-phone flow it shows a dialog that can't
                // be cancelled, so only Accept restores the form.
                private void showError(String msg) {
                    if(addNewPhone == null) {
                        SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATE_ERROR);
                        ((AuthActivity) getActivity()).goToAuthError(msg);
                    }
                    else {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.mapp_name)
                                .theme(Theme.LIGHT)
                                .contentColor(Color.BLACK)
                                .iconRes(R.mipmap.m_ic_launcher)
                                .content(msg)
                                .cancelable(false)
                                .positiveText(R.string.m_btn_aceptar)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        // The loading widgets become invisible here, not gone as
                                        // in onActivityCreated, so they keep their space.
                                        ViewUtils.invisible(vLoading, vLoadingMsgPanel);
                                        ViewUtils.visible(vPanelBtn, vScrollView);
                                        vCode.setEnabled(true);
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    private void gotoNextStep() {
        // With no stored Matricula (null or empty list) the user goes to plate entry; with at
        // least one, to home.
        List<Matricula> list = new RushSearch().find(Matricula.class);
        Pin.pinByPhone(SessionStore.getPhone(getActivity()));
        if(list == null || list.isEmpty()) {
            ((AuthActivity) getActivity()).goToNewPlate();
        }
        else {
            ((AuthActivity) getActivity()).goToHome();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The keyboard is hidden when the view goes away, using the code field it was opened for.
        KeyboadUtils.hideSoftKeyboard(getActivity(), vCode);
    }

    /**
     * ObjectAnimator finds setTitleHeight and setTitleSize by reflection from the names
     * "titleHeight" and "titleSize", so renaming those setters stops the animation. Height moves
     * 140dp to 56dp in 200 ms.
     */
    public ObjectAnimator colapseTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(140), Utils.dpToPx(56)).setDuration(200);
    }

    public ObjectAnimator expandTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(56), Utils.dpToPx(140)).setDuration(200);
    }

    public ObjectAnimator colapseTextSize() {
        // Title text moves from 20sp to 16sp, converted to pixels up front.
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(20), Utils.spToPx(16)).setDuration(200);
    }

    public ObjectAnimator expandTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(16), Utils.spToPx(20)).setDuration(200);
    }

    public void setTitleHeight(float h) {
        // Changing the layout params alone is not applied; requestLayout makes the pane resize at
        // each animation frame. The float is truncated, e.g. 97.6 becomes 97.
        vPaneTitle.getLayoutParams().height = (int) h;
        vPaneTitle.requestLayout();
    }

    public void setTitleSize(float size) {
        // Sizes come already in pixels from spToPx, so COMPLEX_UNIT_PX keeps them from being
        // scaled a second time.
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void onShowSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        // with() makes both animations play together with the builder's anchor animation set up by
        // SoftKeyboardManager.
        animatorBuilder.with(colapseTitle());
        animatorBuilder.with(colapseTextSize());
    }

    @Override
    public void onHideSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        animatorBuilder.with(expandTitle());
        animatorBuilder.with(expandTextSize());
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action, whatever its actionId, hides the keyboard and submits; returning
        // true marks the action as handled.
        KeyboadUtils.hideSoftKeyboard(getActivity(), vCode);
        sendCode();

        return true;
    }
}
