/*
 * Shows SimChangeFragment and keeps it updated with the "ss" SIM state string. That string comes
 * from the launching intent, from later intents passed to onNewIntent and from local broadcasts.
 * The receiver is registered in onResume and removed in onPause, so broadcast updates reach the
 * fragment only while the screen is in the foreground. Every later update ends in updateState,
 * which looks the fragment up by its tag.
 */
package uy.ixtera.multimedios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import uy.ixtera.multimedios.fragments.SimChangeFragment;
import uy.ixtera.multimedios.utils.Logger;

public class SimChangeActivity extends AppCompatActivity {

    public  static  final String tag = "SimChangeActivity";
    private static final String TAG_SIM_CHANGE = "TAG_SIM_CHANGE";

    private Toolbar vToolbar;
    /**
     * Must match the action that SimChangedBroadCastReceiver sends locally, or no broadcast
     * updates arrive.
     */
    private IntentFilter mIntentFilterSimChange = new IntentFilter("tpc.mobile.t2parking.buscapark.SIM_STATUS_CHANGE");



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.v(tag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_auth);

         /*setup Toolbar*/
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        vToolbar.setLogo(R.drawable.m_logo_actionbar_2);
        vToolbar.setTitle(null);
        vToolbar.setSubtitle(null);
        getSupportActionBar().setTitle(null);

        String ss = getIntent().getStringExtra("ss");
        // On a first launch the fragment is created with the current state and added under its
        // tag. After recreation the FragmentManager restores it, so only the state is pushed into
        // the existing instance.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment sim = SimChangeFragment.newInstance(ss);
            ft.add(R.id.vContainer, sim, TAG_SIM_CHANGE);
            ft.addToBackStack(TAG_SIM_CHANGE);
            ft.commit();
        } else {
           updateState(ss);
        }

    }

    /**
     * Finishes directly rather than popping the fragment's back-stack entry.
     */
    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.v(tag, "OnNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the launching one.
        setIntent(intent);
        updateState(intent.getStringExtra("ss"));
    }

    private void updateState(String ss) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment sim = fm.findFragmentByTag(TAG_SIM_CHANGE);
        // Does nothing when no fragment is registered under the tag.
        if (sim != null) ((SimChangeFragment) sim).updateState(ss);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverSimChange,
                mIntentFilterSimChange);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverSimChange);
    }

    private BroadcastReceiver mReceiverSimChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ss = intent.getStringExtra("ss");
            updateState(ss);
        }
    };
}
