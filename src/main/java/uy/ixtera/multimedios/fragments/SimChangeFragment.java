/*
 * Shows the screen reached after a SIM change and adapts it to the current SIM state read from
 * TelephonyManager. onCreateView binds the views, and onActivityCreated hides the loading panel
 * and applies the stored mSs through updateState. Absent, PIN-required and PUK-required SIMs get
 * an explanation with the button panel hidden. A ready SIM shows a Next button that restarts
 * authentication in REINIT state. With a ready SIM and mSs "LOADED", the screen opens HomeActivity
 * directly and finishes instead.
 */
package uy.ixtera.multimedios.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mautibla.utils.ViewUtils;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

public class SimChangeFragment extends Fragment implements
        View.OnClickListener {

    /**
     * ss is kept only in the field, not in the arguments Bundle. A fragment recreated by the
     * system therefore has null until SimChangeActivity hands it its intent's state again.
     */
    public static SimChangeFragment newInstance(String ss) {
        SimChangeFragment fragment = new SimChangeFragment();
        fragment.mSs = ss;
        return fragment;
    }

    public SimChangeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Last SIM-state string handed in; package-private so it survives until onActivityCreated can
     * apply it.
     */
    String mSs;

    private RelativeLayout vPaneTitle;
    private TextView vTitle;
    private ScrollView vScrollView;

    private TextView vMsg1;
    private TextView vMsg2;

    private RelativeLayout vLoadingPanel;
    private ProgressBar vLoading;
    private TextView vLoadingMsg;

    /**
     * Visible only in the READY case, so Next can only be tapped with a ready SIM.
     */
    private RelativeLayout vPanelBtn;
    private Button vBtnNext;


        @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.m_fragment_sim_change_alert,
                container,
                false);

            vPaneTitle = (RelativeLayout) rootView.findViewById(R.id.vPaneTitle);
            vTitle = (TextView) rootView.findViewById(R.id.vTitle);

            vScrollView = (ScrollView) rootView.findViewById(R.id.vScrollView);

            vMsg1 = (TextView) rootView.findViewById(R.id.vMsg1);
            vMsg2 = (TextView) rootView.findViewById(R.id.vMsg2);

            vLoadingPanel = (RelativeLayout) rootView.findViewById(R.id.vLoadingPanel);
            vLoading = (ProgressBar) rootView.findViewById(R.id.vLoading);
            vLoadingMsg = (TextView) rootView.findViewById(R.id.vLoadingMsg);

            vPanelBtn = (RelativeLayout) rootView.findViewById(R.id.vPanelBtn);
            vBtnNext = (Button) rootView.findViewById(R.id.vBtnNext);
            vBtnNext.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run after onCreateView, which bound the panels updateState writes to.
        ViewUtils.gone(vLoadingPanel);

        updateState(mSs);
    }

    @Override
    public void onClick(View v) {
        // The SIM state is read again on click because it may have changed since the screen was
        // drawn; with any state other than READY the tap does nothing.
        if(v.getId() == R.id.vBtnNext){

            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            int simState = telephonyManager.getSimState();
            if(simState == TelephonyManager.SIM_STATE_READY){
                // REINIT is saved before AuthActivity starts, so the new auth flow can read it.
                // RESULT_FINISH is set before finish so the caller receives it.
                SessionStore.setAuthState(getActivity(), AuthActivity.AuthState.REINIT);
                startActivity(new Intent(getActivity(), AuthActivity.class));
                getActivity().setResult(Consts.Results.RESULT_FINISH);
                getActivity().finish();
            }
        }
    }

    public void updateState(String ss) {
        // A restored fragment is handed the state before its views exist: it is kept for
        // onActivityCreated.
        mSs = ss;
        // A null vTitle means onCreateView has not run yet, so only the stored state is updated.
        if (vTitle == null) return;
        TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        // States without a case leave the inflated texts and panels unchanged.
        switch(simState) {
            case TelephonyManager.SIM_STATE_ABSENT :
                vTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_no_sim_white_48dp, 0, 0, 0);
                vTitle.setText(R.string.m_sim_change_absent_title);
                vMsg1.setText(R.string.m_sim_change_absent_msg1);
                vMsg2.setText(String.format(getString(R.string.m_sim_change_absent_msg2), getString(R.string.mapp_name)));
                ViewUtils.gone(vPanelBtn);
                break;

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                vTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sim_card_alert_white_48dp, 0, 0, 0);
                vTitle.setText(R.string.m_sim_change_pinrequierd_title);
                vMsg1.setText(R.string.m_sim_change_pinrequierd_msg1);
                vMsg2.setText(String.format(getString(R.string.m_sim_change_pinrequierd_msg2), getString(R.string.mapp_name)));
                ViewUtils.gone(vPanelBtn);
                break;

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:

                // Unlike the other cases, no title drawable is set here, so the icon from the
                // inflated layout stays.
                vTitle.setText(R.string.m_sim_change_pinbloqueado_title);
                vMsg1.setText(R.string.m_sim_change_pinbloqueado_msg1);
                vMsg2.setText(String.format(getString(R.string.m_sim_change_pinbloqueado_msg2), getString(R.string.mapp_name)));
                ViewUtils.gone(vPanelBtn);
                break;

            case TelephonyManager.SIM_STATE_READY :

                vTitle.setText(R.string.m_sim_change_newpin_title);
                vTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sim_card_white_48dp, 0, 0, 0);
                vMsg1.setText(R.string.m_sim_change_newpin_msg1);
                vMsg2.setText(String.format(getString(R.string.m_sim_change_newpin_msg2), getString(R.string.mapp_name)));
                ViewUtils.visible(vPanelBtn);
                // The literal comes first in equals, so a null ss simply skips the jump to
                // HomeActivity.
                if("LOADED".equals(ss)) {
                    Intent i = new Intent(getActivity(), HomeActivity.class);
                    // CLEAR_TOP with NEW_TASK opens home on top of a cleared back stack instead of
                    // stacking another copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    getActivity().finish();
                }
                break;
        }
    }
}
