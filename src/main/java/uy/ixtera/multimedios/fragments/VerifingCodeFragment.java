/*
 * Drives the screen shown while a phone number's PIN is being verified. When the activity is
 * ready, it styles the progress bar, records the CODE_RECEIVED auth state and at once asks
 * AuthActivity to switch to manual code entry. sendCode validates a PIN through ApiService. A
 * match stores the phone and moves to the success screen, a rejection redraws this screen as an
 * error with a retry button, and a service error leaves for the auth error screen. Teardown turns
 * a leftover VALIDATE_ERROR state into REINIT and cancels pending work. The title bar shrinks and
 * grows with the soft keyboard through reflective ObjectAnimator properties.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.fournova.appinstance.T2ParkingApp;
import com.mautibla.utils.ViewUtils;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.services.ApiService;
import uy.ixtera.multimedios.services.AsyncCallback;
import uy.ixtera.multimedios.services.actions.ValidateCodeResult;
import uy.ixtera.multimedios.utils.FragmentUtils;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.Logger;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Serves as its own click listener for both buttons and as a SoftKeyboardManager listener that
 * adds title animations to a shared AnimatorSet builder.
 */
public class VerifingCodeFragment extends Fragment
        implements View.OnClickListener, SoftKeyboardManager.SoftKeyboardListener {


    private BroadcastReceiver mReceiverSMSVerification;
    private IntentFilter mFilterSMSVerification;

    public final static String TAG = "AuthEnterCodeFragment";

    public final static int DELAY_WAITING_CODE_SECONDS = 30;
    private RelativeLayout vPaneTitle;
    private TextView vTitle;
    private ScrollView vScrollView;
    private TextView vMsg1;
    private TextView vMsg2;
    private TextView vMsg3;
    private ProgressBar vLoading;
    private RelativeLayout vLoadingMsgPanel;
    private RelativeLayout vPanelBtn;
    private Button vBtnRetry;
    private Button vBtnEnterCode;

    private String mPhone;
    /**
     * Set only by the two-argument factory; otherwise it keeps its default of false.
     */
    private Boolean isToAddNewPhone = false;

    /**
     * Paired with mHandlerCode; cancelTimerEnterCodeManualy removes this runnable only when both
     * are non-null.
     */
    private Runnable mRunnableCode;
    private Handler mHandlerCode;

    /**
     * mPhone is assigned as a plain field rather than through setArguments, so it lives only as
     * long as this fragment instance.
     */
    public static VerifingCodeFragment newInstance(String phone) {
        VerifingCodeFragment f = new VerifingCodeFragment();
        f.mPhone = phone;
        return f;
    }

    public static VerifingCodeFragment newInstance(String phone,Boolean isToAddNewPhone) {
        VerifingCodeFragment f = new VerifingCodeFragment();
        f.mPhone = phone;
        f.isToAddNewPhone = isToAddNewPhone;
        return f;
    }

    public VerifingCodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.m_fragment_validating_number, container, false);

        vPaneTitle = (RelativeLayout) view.findViewById(R.id.vPaneTitle);
        vTitle = (TextView) view.findViewById(R.id.vTitle);
        vScrollView = (ScrollView) view.findViewById(R.id.vScrollView);
        vMsg1 = (TextView) view.findViewById(R.id.vMsg1);
        vMsg2 = (TextView) view.findViewById(R.id.vMsg2);
        vMsg3 = (TextView) view.findViewById(R.id.vMsg3);
        vLoading = (ProgressBar) view.findViewById(R.id.vLoading);
        vLoadingMsgPanel = (RelativeLayout) view.findViewById(R.id.vLoadingMsgPanel);
        vPanelBtn = (RelativeLayout) view.findViewById(R.id.vPanelBtn);
        vBtnRetry = (Button) view.findViewById(R.id.vBtnRetry);
        vBtnEnterCode = (Button) view.findViewById(R.id.vBtnEnterCode);

        // Both buttons share onClick, which tells them apart by view id.
        vBtnEnterCode.setOnClickListener(this);
        vBtnRetry.setOnClickListener(this);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Logger.v(TAG, String.format("deviceId = %s", Installation.id(getActivity())));

        // Builds a horizontal indeterminate drawable without intrinsic padding, so the bar has no
        // inset, and tints it with the app's progress colour.
        IndeterminateHorizontalProgressDrawable indeterminateHorizontalProgressDrawable = new IndeterminateHorizontalProgressDrawable(getActivity());
        indeterminateHorizontalProgressDrawable.setUseIntrinsicPadding(false);
        DrawableCompat.setTint(indeterminateHorizontalProgressDrawable, getResources().getColor(R.color.m_progressbar_indeterminate));
        vLoading.setIndeterminateDrawable(indeterminateHorizontalProgressDrawable);

        // Taken together, these three calls leave the loading bar and scroll view visible and hide
        // the button panel, the third message and the loading-message panel.
        ViewUtils.gone(vLoading);
        ViewUtils.visible(vLoading, vScrollView);
        ViewUtils.gone(vPanelBtn, vMsg3, vLoadingMsgPanel);

        // The state is recorded before control passes to the manual-entry screen, so the session
        // reflects that a code is expected.
        SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.CODE_RECEIVED);

        ((AuthActivity) getActivity()).goToVerifyCodeManually();

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterReceiverIfNeeded();

    }

    private void unRegisterReceiverIfNeeded() {
    }

    /**
     * The null guard makes this a no-op when no timer was ever scheduled.
     */
    private void cancelTimerEnterCodeManualy(){
        if ( (mHandlerCode != null) && (mRunnableCode != null) )
            mHandlerCode.removeCallbacks(mRunnableCode);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.vBtnEnterCode) {
            unRegisterReceiverIfNeeded();
            ((AuthActivity) getActivity()).goToVerifyCodeManually();
        } else if (id == R.id.vBtnRetry) {
            // Retry resets the flow to REINIT before navigating. If a fragment tagged
            // VERIFY_NUM_FRAGMENT is still in the manager, the stack is popped back to it.
            // Otherwise the number-entry screen is opened fresh.
            SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.REINIT);
            Fragment  fragment = FragmentUtils.find(getActivity(), "VERIFY_NUM_FRAGMENT");
            if(fragment==null) {
                 ((AuthActivity) getActivity()).goToEnterNum();
            }
            else{
                   FragmentUtils.backToTag(getActivity(), "VERIFY_NUM_FRAGMENT");
            }
        }
    }

    /**
     * Converts the PIN to an int, so a value such as "0042" is sent as 42 and non-numeric text
     * throws NumberFormatException before any request starts.
     */
    private void sendCode(String pin) {
        String deviceId = Installation.id(getActivity());
        int pinInt = Integer.valueOf(pin).intValue();
        AsyncCallback<ValidateCodeResult> ac = new AsyncCallback<ValidateCodeResult>(getActivity()) {
            @Override
            protected void onSuccess(ValidateCodeResult result) {
                // On success the phone is saved as validated, the session gets the VALIDATED state
                // and the phone, and the pending validating phone is cleared to null before the
                // success screen opens.
                if (result.isValidationSuccessful()) {
                    new Phone(mPhone, true).save();
                    SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATED);
                    SessionStore.setPhone(getActivity(), mPhone);
                        SessionStore.setPhoneValidated(getActivity(), mPhone);
                        SessionStore.setValidatingPhone(getActivity(), null);
                        ((AuthActivity) getActivity()).goToVerifyCodeSuccessful();
                } else
                    if (result.isPinExpiro()) {
                        showError(getString(R.string.m_auth_verifing_pin_exipred));
                } else
                        if (result.getMessage() != null)
                        showError(result.getMessage());
                else
                            showError(getString(R.string.m_auth_verifing_error_default_msg));
            }

            @Override
            public void onError(String msg, MaterialDialog.ButtonCallback buttonCallback) {
                // Transport or service failures skip the in-place error view and hand the message
                // to the activity's error screen.
                SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATE_ERROR);
                ((AuthActivity) getActivity()).goToAuthError(msg);
            }
        };
        ApiService.validatePin(mPhone, deviceId, pinInt, ac);
    }

    /**
     * Sets VALIDATE_ERROR, which onDestroyView later turns into REINIT, then swaps the screen to
     * error mode with only the retry button offered.
     */
    private void showError(String msg) {
        SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.VALIDATE_ERROR);
        vTitle.setText(R.string.m_auth_verifing_error_title);
        vMsg1.setText(msg);
        // COMPLEX_UNIT_PX needs pixels, so 18sp is converted first; a device with a 2.0 scale
        // would get 36px.
        vMsg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.spToPx(18F));
        vMsg1.setTypeface(Typeface.create(getString(R.string.roboto_light), Typeface.NORMAL));
        ViewUtils.gone(vLoading, vLoadingMsgPanel, vMsg2, vMsg3, vBtnEnterCode);
        ViewUtils.visible(vPanelBtn, vBtnRetry, vScrollView, vMsg1);
    }



    /**
     * Reveals the button panel with the manual-entry button.
     */
    private void showEnabledEntryManually(){
        ViewUtils.visible(vPanelBtn, vBtnEnterCode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unRegisterReceiverIfNeeded();
        // Only VALIDATE_ERROR is rewritten, so the next attempt starts from REINIT; every other
        // state is left as is.
        AuthActivity.AuthState state = SessionStore.getAuthState(getActivity());
        switch (state) {
            case VALIDATE_ERROR:
                SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.REINIT);
                break;
        }

        // Drops any request still pending under the VALIDATE_PIN tag, then any scheduled
        // manual-entry runnable.
        T2ParkingApp.getInstance().cancelPendingRequests("VALIDATE_PIN");
        cancelTimerEnterCodeManualy();
    }

    /**
     * ObjectAnimator finds setTitleHeight by reflection from the name "titleHeight", so renaming
     * that setter breaks the animation. It runs from 140dp to 56dp, in pixels, over 200ms.
     */
    public ObjectAnimator colapseTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(140), Utils.dpToPx(56)).setDuration(200);
    }

    public ObjectAnimator expandTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(56), Utils.dpToPx(140)).setDuration(200);
    }

    /**
     * Resolves setTitleSize the same way and animates from 20sp to 16sp in pixels.
     */
    public ObjectAnimator colapseTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(20), Utils.spToPx(16)).setDuration(200);
    }

    public ObjectAnimator expandTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(16), Utils.spToPx(20)).setDuration(200);
    }

    /**
     * The float is truncated to int, and requestLayout is needed because changing the layout
     * params alone does not re-measure the view.
     */
    public void setTitleHeight(float height) {
        vPaneTitle.getLayoutParams().height = (int) height;
        vPaneTitle.requestLayout();
    }

    public void setTitleSize(float size) {
        // Values arrive already in pixels from the animators, hence the PX unit.
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * with() makes both animators play alongside the builder's anchor animation, so height and
     * text size change together.
     */
    public void onShowSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        animatorBuilder.with(colapseTitle());
        animatorBuilder.with(colapseTextSize());

    }

    public void onHideSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        animatorBuilder.with(expandTitle());
        animatorBuilder.with(expandTextSize());
    }

}
