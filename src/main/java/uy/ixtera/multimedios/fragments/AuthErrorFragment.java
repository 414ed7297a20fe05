/*
 * Shows an authentication error message and a retry button. newInstance stores the message, and
 * onActivityCreated styles it and puts it in the view. Retry records REINIT in SessionStore and
 * returns to number entry. It pops back to the "VERIFY_NUM_FRAGMENT" entry if one exists, or else
 * asks AuthActivity to open that screen. The title pane shrinks and grows with the soft keyboard,
 * driven by the same property-based animators as the code-entry screen.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.FragmentUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;
import uy.ixtera.multimedios.utils.Utils;

public class AuthErrorFragment extends Fragment implements View.OnClickListener, SoftKeyboardManager.SoftKeyboardListener {

    public static final String TAG = "AuthErrorFragment";

    private RelativeLayout vPaneTitle;
    private TextView vTitle;
    private ScrollView vScrollView;
    private TextView vMsg1;
    private RelativeLayout vPanelBtn;

    private Button vBtnRetry;

    private String mMsg;

    public static AuthErrorFragment newInstance(String msg) {

        AuthErrorFragment fragment = new AuthErrorFragment();

        // The message is kept only on this instance, not in the arguments, and is shown by
        // onActivityCreated.
        fragment.mMsg = msg;

        return fragment;
    }

    public AuthErrorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.m_fragment_verify_error, container, false);

        vPaneTitle = (RelativeLayout) v.findViewById(R.id.vPaneTitle);
        vTitle = (TextView) v.findViewById(R.id.vTitle);
        vScrollView = (ScrollView) v.findViewById(R.id.vScrollView);
        vMsg1 = (TextView) v.findViewById(R.id.vMsg1);
        vPanelBtn = (RelativeLayout) v.findViewById(R.id.vPanelBtn);

        vBtnRetry = (Button) v.findViewById(R.id.vBtnRetry);

        vBtnRetry.setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 18sp is converted to pixels and set with COMPLEX_UNIT_PX so it is not scaled twice.
        vMsg1.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utils.spToPx(18));
        // The font family name comes from a string resource and is used with a normal style.
        vMsg1.setTypeface(Typeface.create(getString(R.string.roboto_light),Typeface.NORMAL));
        vMsg1.setText(mMsg);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.vBtnRetry) {
            // REINIT is saved before navigating so the number-entry screen finds the restarted
            // state.
            SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.REINIT);
            // An existing number-entry fragment on the back stack is returned to instead of adding
            // a new one.
            if(FragmentUtils.find(getActivity(), "VERIFY_NUM_FRAGMENT") == null) {
                ((AuthActivity) getActivity()).goToEnterNum();
            }
            else {
                FragmentUtils.backToTag(getActivity(), "VERIFY_NUM_FRAGMENT");
            }
        }
    }

    /**
     * The property names "titleHeight" and "titleSize" must match setTitleHeight and setTitleSize,
     * which ObjectAnimator calls by reflection.
     */
    public ObjectAnimator colapseTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(140), Utils.dpToPx(56)).setDuration(200);
    }

    public ObjectAnimator expandTitle() {
        return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(56), Utils.dpToPx(140)).setDuration(200);
    }

    public ObjectAnimator colapseTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(20), Utils.spToPx(16)).setDuration(200);
    }

    public ObjectAnimator expandTextSize() {
        return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(16), Utils.spToPx(20)).setDuration(200);
    }

    public void setTitleHeight(float h) {
        vPaneTitle.getLayoutParams().height = (int) h;
        vPaneTitle.requestLayout();
    }

    public void setTitleSize(float size) {
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void onShowSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        // Both title animations are added with with(), so they run together with the keyboard
        // animation.
        animatorBuilder.with(colapseTitle());
        animatorBuilder.with(colapseTextSize());
    }

    @Override
    public void onHideSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
        animatorBuilder.with(expandTitle());
        animatorBuilder.with(expandTextSize());
    }
}
