/*
 * Asks for a phone number, sends it with the device id to ApiService.validateNumber, and switches
 * the screen to a loading state until the callback returns. On success it moves to code
 * verification. In add-new-phone mode that goes through NewPhoneActivity; otherwise the number and
 * the VALIDATING state are first stored in SessionStore, then AuthActivity takes over. The mode
 * comes from the fragment arguments, read in onCreate before any view is built. Tearing down the
 * view hides the keyboard and cancels pending requests tagged "VALIDATE_NUMBER".
 */
package uy.ixtera.multimedios.fragments;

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

import com.afollestad.materialdialogs.MaterialDialog;
import com.fournova.appinstance.T2ParkingApp;
import com.mautibla.utils.InputUtils;
import com.mautibla.utils.KeyboadUtils;
import com.mautibla.utils.ViewUtils;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.NewPhoneActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.services.ApiService;
import uy.ixtera.multimedios.services.AsyncCallback;
import uy.ixtera.multimedios.services.actions.ValidateNumberResult;
import uy.ixtera.multimedios.utils.AppUtils;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.Logger;
import uy.ixtera.multimedios.utils.MaterialDialogUtils;
import uy.ixtera.multimedios.utils.SessionStore;

public class VerifyNumFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Tag for this fragment's log output.
     */
    public final static String TAG = "VerifyNumFragment";

    private Button skipButton;
    private Button previousButton;

    private TextView vTitle;
    private ScrollView vScrollView;

    private EditText vNum;
    private Button vBtnValidate;

    private RelativeLayout vPanelBtn;

    /**
     * vLoading and vLoadingMsgPanel are visible only while a validation request is pending; the
     * form panels are visible otherwise.
     */
    private ProgressBar vLoading;

    private RelativeLayout vLoadingMsgPanel;
    private TextView vLoadingMsg;

    private TextView vMsg1, vMsg2, vMsg3;

    /**
     * Set only through newInstance, which keeps it in the arguments, so a fragment re-created by
     * the system reads it back in onCreate. Passing null throws when it is unboxed.
     */
    private Boolean isToAddNewPhone = false; // if false then assumes use is registering/logging

    /**
     * Without arguments the flag stays false, which is the registration/login flow.
     */
    public static VerifyNumFragment newInstance() {
        return new VerifyNumFragment();
    }

    public static VerifyNumFragment newInstance(Boolean isToAddNewPhone) {
        VerifyNumFragment fragment = new VerifyNumFragment();
        Bundle args = new Bundle();
        args.putBoolean("isToAddNewPhone", isToAddNewPhone);
        fragment.setArguments(args);
        return fragment;
    }

    public VerifyNumFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the default false is kept.
        if (getArguments() != null) isToAddNewPhone = getArguments().getBoolean("isToAddNewPhone");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;

        rootView = inflater.inflate(R.layout.m_fragment_verify_num4, container, false);

        vTitle = (TextView) rootView.findViewById(R.id.vTitle);
        vScrollView = (ScrollView) rootView.findViewById(R.id.vScrollView);

        vNum = (EditText) rootView.findViewById(R.id.vNum);
        vBtnValidate = (Button) rootView.findViewById(R.id.vBtnValidate);

        vLoading = (ProgressBar) rootView.findViewById(R.id.vLoading);
        vLoadingMsgPanel = (RelativeLayout) rootView.findViewById(R.id.vLoadingMsgPanel);
        vLoadingMsg = (TextView) rootView.findViewById(R.id.vLoadingMsg);

        vPanelBtn = (RelativeLayout) rootView.findViewById(R.id.vPanelBtn);

        vMsg1 = (TextView) rootView.findViewById(R.id.vMsg1);
        vMsg2 = (TextView) rootView.findViewById(R.id.vMsg2);
        vMsg3 = (TextView) rootView.findViewById(R.id.vMsg3);

        skipButton = (Button) rootView.findViewById(R.id.add_num_skip_btn);
        skipButton.setOnClickListener(this);

        previousButton = (Button) rootView.findViewById(R.id.add_num_previous_btn);
        previousButton.setOnClickListener(this);

        vBtnValidate.setOnClickListener(this);

        // Runs after onCreate, so isToAddNewPhone is already read from the arguments here.
        setupViews();

        return rootView;
    }

    private void setupViews() {
        // In add-new-phone mode skip is hidden here and previous in onActivityCreated, so neither
        // navigation button shows.
        if (isToAddNewPhone) {
            skipButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.v(TAG, String.format("deviceId = %s", Installation.id(getActivity())));

        AuthActivity.AuthState authState = SessionStore.getAuthState(getActivity());

        // INIT gets the first-time texts; any other state gets the re-init texts.
        if (AuthActivity.AuthState.INIT == authState) {
            vMsg1.setText(R.string.m_verify_num_msg1);
            vMsg2.setText(R.string.m_verify_num_msg2);
            vMsg3.setText(R.string.m_verify_num_msg3);
        } else {
            vMsg1.setText(R.string.m_verify_num_reinit_msg1);
            vMsg2.setText(R.string.m_verify_num_reinit_msg2);
            vMsg3.setText(R.string.m_verify_num_reinit_msg3);
        }

        // INVISIBLE rather than GONE keeps vMsg1's space in the layout while the texts are
        // replaced for the add-phone flow.
        if (isToAddNewPhone) {
            ViewUtils.gone(previousButton);
            vMsg1.setVisibility(View.INVISIBLE);
            vMsg2.setText(R.string.m_verify_num_new_msg2);
            vMsg3.setText(R.string.m_verify_num_reinit_msg3);
        }

        // Starts in the form state: loading hidden, buttons and inputs shown and enabled.
        ViewUtils.gone(vLoading, vLoadingMsgPanel);
        ViewUtils.visible(vPanelBtn, vScrollView);

        vNum.setEnabled(true);
        vNum.setOnEditorActionListener(this);

        // The loading bar uses a horizontal indeterminate drawable without intrinsic padding,
        // tinted with the accent colour.
        IndeterminateHorizontalProgressDrawable drawable = new IndeterminateHorizontalProgressDrawable(getActivity());
        drawable.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.m_colorAccent));
        vLoading.setIndeterminateDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vBtnValidate) {
            sendNum();
        } else if (id == R.id.add_num_previous_btn) {
            // Previous hands navigation to the activity's back handling.
            requireActivity().onBackPressed();
        } else if (id == R.id.add_num_skip_btn) {
            ((AuthActivity) requireActivity()).goToNewPlate();
        }
    }

    /**
     * Steps in order: duplicate check, length check, number normalising, loading state, then the
     * request.
     */
    private void sendNum() {
        String phone = InputUtils.getText(vNum);

        // The duplicate check uses the text as typed, before fixPhoneNumber.
        if (isPresent(phone)) return; // we already have the phone added

        String deviceId = Installation.id(getActivity());

        // Anything under 9 characters is rejected with a dialog; for example, an 8-digit entry
        // never reaches the server.
        if (phone == null || phone.length() < 9) {
            MaterialDialogUtils.showAcceptMsg(getActivity(), R.string.m_verify_num_error_invalid_number);
            return;
        }

        // Final so the callback can pass the normalised number on.
        final String fPhone = AppUtils.fixPhoneNumber(phone);

        ViewUtils.visible(vLoading, vLoadingMsgPanel);
        ViewUtils.invisible(vPanelBtn, vScrollView);
        // Disabling the input and hiding the button panel keeps a second request from starting
        // while one is pending.
        vNum.setEnabled(false);

        ApiService.validateNumber(fPhone, deviceId, new AsyncCallback<ValidateNumberResult>(getActivity()) {

            @Override
            protected void onSuccess(ValidateNumberResult result) {
                // The host activity must be NewPhoneActivity in add mode and AuthActivity
                // otherwise, or the cast throws.
                if (isToAddNewPhone) {
                    ((NewPhoneActivity) getActivity()).goToVerifyCodeManually(fPhone);
                } else {
                    // The number and the VALIDATING state are stored before navigating, so the
                    // session records which number is being validated.
                    SessionStore.setValidatingPhone(getActivity(), fPhone);
                    SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATING);
                    ((AuthActivity)getActivity()).goToVerifingCode(fPhone);
                }
            }

            @Override
            public void onError(String errorMsg, MaterialDialog.ButtonCallback callback) {
                // After the base error handling, the form state from onActivityCreated is restored
                // so the user can correct the number and resend.
                super.onError(errorMsg, callback);
                ViewUtils.gone(vLoading, vLoadingMsgPanel);
                ViewUtils.visible(vPanelBtn, vScrollView);
                vNum.setEnabled(true);
            }
        });
    }

    private boolean isPresent(String phoneNumber) {
        // Without Consts.hideMPSection no database lookup is made and the number always counts as
        // new.
        if (!Consts.hideMPSection) return false;

        // Looks up a stored Phone whose "number" equals the entered text.
        Phone findPhone = new RushSearch().whereEqual("number", phoneNumber).findSingle(Phone.class);

        if (findPhone != null) {
            vNum.setError(getString(R.string.phone_already_stored));
            return true;
        }

        // Clears an error left by an earlier duplicate attempt.
        vNum.setError(null);

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        KeyboadUtils.hideSoftKeyboard(getActivity(), vNum);
        // Drops any requests still queued under the "VALIDATE_NUMBER" tag once the view is gone.
        T2ParkingApp.getInstance().cancelPendingRequests("VALIDATE_NUMBER");
    }


    public void setTitleSize(float size) {
        // Expects a pixel size.
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Every editor action from vNum hides the keyboard and submits; returning true consumes
        // it.
        KeyboadUtils.hideSoftKeyboard(getActivity(), vNum);
        sendNum();
        return true;
    }
}
