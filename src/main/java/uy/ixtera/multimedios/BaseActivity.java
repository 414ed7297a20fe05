package uy.ixtera.multimedios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import uy.ixtera.multimedios.utils.Consts;

/**
 * Base of the module's screens that set their own toolbar as the action bar. While one is in
 * front, a SIM state change handed on by SimChangedBroadCastReceiver opens SimChangeActivity;
 * its RESULT_FINISH closes this screen.
 */
public class BaseActivity extends AppCompatActivity {

    private static final int REQUEST_SIM_CHANGE = 112;

    private final BroadcastReceiver mReceiverSimChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent sim = new Intent(BaseActivity.this, SimChangeActivity.class);
            sim.putExtra("ss", intent.getStringExtra("ss"));
            startActivityForResult(sim, REQUEST_SIM_CHANGE);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverSimChange,
                new IntentFilter(Consts.IntentAction.SIM_STATUS_CHANGE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverSimChange);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SIM_CHANGE && resultCode == Consts.Results.RESULT_FINISH) {
            finish();
        }
    }
}
