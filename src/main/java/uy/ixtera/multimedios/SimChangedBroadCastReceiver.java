/*
 * Reacts to a SIM change broadcast by logging its extras and the TelephonyManager SIM state, then
 * re-sends the "ss" extra as a local broadcast that SimChangeActivity listens for. The only case
 * that stops the forwarding is a ready SIM whose "ss" is "LOADED". Every other state, including
 * ones with no case in the switch, is forwarded.
 */
package uy.ixtera.multimedios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import uy.ixtera.multimedios.utils.Logger;

public class SimChangedBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("SimChangedReceiver", "--> SIM state changed <--");

        String ss = intent.getStringExtra("ss");
        printBundle(intent);

        // The switch only logs; the early return for a ready SIM is the one branch that changes
        // the outcome.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (tm.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                Logger.v("SimStateListener", "Sim State absent");
                break;
            case TelephonyManager.SIM_STATE_READY:
                Logger.v("SimStateListener", "Sim State ready");
                if ("LOADED".equals(ss)) {
                    return;
                }
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                Logger.v("SimStateListener", "Sim State unknown");
                break;

            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                Logger.v("SimStateListener", "Sim State pin required");
                break;

            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                Logger.v("SimStateListener", "Sim State network locked");
                break;

            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                Logger.v("SimStateListener", "Sim State puk required");
                break;
        }
        notify(context, intent, ss);
    }

    /**
     * The forwarded intent carries "ss" only when the incoming one had that key; otherwise
     * getStringExtra at the receiver returns null.
     */
    private void notify(Context ctx, Intent sent, String ss) {
        Intent intent = new Intent("tpc.mobile.t2parking.buscapark.SIM_STATUS_CHANGE");
        if (sent.hasExtra("ss")) {
            intent.putExtra("ss", ss);
        }
        
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
    }

    /**
     * Logs each extra as its key followed by its value, printing "null" for null values.
     */
    private void printBundle(Intent intent) {
        Bundle bundle = intent.getExtras();
        for (String key : bundle.keySet()) {
            Object obj = bundle.get(key);
            if (obj != null) {
                Logger.v("SimChangedBroadCast", key + " " + obj.toString());
            } else {
                Logger.v("SimChangedBroadCast", key + " " + obj);
            }
        }
    }
}
