/*
 * Robolectric tests of how the app reacts to SIM changes. simChanged sets the shadow
 * TelephonyManager state and then sends the SIM_STATE_CHANGED broadcast with an "ss" extra. The
 * tests follow SimChangeActivity's title, buttons and result, the auth state in SessionStore, and
 * what HomeActivity and AuthActivity start or finish. One test rebuilds the alert by hand, with a
 * saved bundle, to mimic a platform relaunch. The last checks that two SessionStore values do not
 * overwrite each other.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import uy.ixtera.multimedios.fragments.SelectCityFragment;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.Screens.next;

@RunWith(RobolectricTestRunner.class)
public class SimChangeTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** The system's SIM_STATE_CHANGED broadcast with the new state. */
    private void simChanged(int state, String ss) {
        // The state is set before the broadcast is sent, so any code reading TelephonyManager
        // while handling the broadcast sees the new value. Idling then delivers the broadcast.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(state);
        ctx.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", ss));
        ShadowLooper.idleMainLooper();
    }

    private static String title(Activity a) {
        return ((TextView) a.findViewById(R.id.vTitle)).getText().toString();
    }

    @Test
    public void newSimAtHomeLeadsToSignUpAgain() throws Exception {
        Screens.signedUp("099123456");
        HomeActivity home = Screens.launchToHome(null);

        // A ready SIM reported as READY while home is shown makes home start SimChangeActivity.
        simChanged(TelephonyManager.SIM_STATE_READY, "READY");
        Intent toAlert = next(home, SimChangeActivity.class);
        Activity alert = Robolectric.buildActivity(SimChangeActivity.class, toAlert).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(alert.getString(R.string.m_sim_change_newpin_title), title(alert));

        // The next button sets REINIT, starts AuthActivity and finishes the alert with
        // RESULT_FINISH.
        alert.findViewById(R.id.vBtnNext).performClick();
        assertEquals(AuthActivity.AuthState.REINIT, SessionStore.getAuthState(ctx));
        Intent toSignUp = next(alert, AuthActivity.class);
        assertEquals(Consts.Results.RESULT_FINISH, shadowOf(alert).getResultCode());
        // The alert's result code is fed back to home by hand with no data, and home finishes on
        // it.
        shadowOf(home).receiveResult(toAlert, shadowOf(alert).getResultCode(), null);
        assertTrue(home.isFinishing());

        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, toSignUp).setup().get();
        ShadowLooper.idleMainLooper();
        // home asked the server and cards are on: sign-up starts again at the zone
        assertTrue(Consts.isMPActive);
        assertTrue(auth.getSupportFragmentManager().findFragmentByTag(AuthActivity.TAG_SELECT_CITY_FRAGMENT) instanceof SelectCityFragment);
    }

    @Test
    public void alertFollowsTheStateAndALoadedSimIsNotReported() {
        // With no SIM, the alert shows the absent title and hides its button panel.
        simChanged(TelephonyManager.SIM_STATE_ABSENT, "ABSENT");
        Activity alert = Robolectric.buildActivity(SimChangeActivity.class,
                new Intent(ctx, SimChangeActivity.class).putExtra("ss", "ABSENT")).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(alert.getString(R.string.m_sim_change_absent_title), title(alert));
        assertEquals(View.GONE, alert.findViewById(R.id.vPanelBtn).getVisibility());

        // the alert follows the states the receiver hands on
        simChanged(TelephonyManager.SIM_STATE_PIN_REQUIRED, "LOCKED");
        // The already open alert changes its title to match each state the receiver hands on.
        assertEquals(alert.getString(R.string.m_sim_change_pinrequierd_title), title(alert));
        // the new SIM unlocked: the button to sign up again is back
        simChanged(TelephonyManager.SIM_STATE_READY, "READY");
        assertEquals(alert.getString(R.string.m_sim_change_newpin_title), title(alert));
        assertTrue(alert.findViewById(R.id.vBtnNext).isShown());
        alert.findViewById(R.id.vBtnNext).performClick();
        assertEquals(AuthActivity.AuthState.REINIT, SessionStore.getAuthState(ctx));
        next(alert, AuthActivity.class);

        // a ready SIM reporting LOADED is the same one back: nothing is handed on
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // With the sign-up screen open, a READY state with a LOADED extra starts nothing.
        simChanged(TelephonyManager.SIM_STATE_READY, "LOADED");
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void aRecreatedAlertKeepsTheStateOfItsLatestIntent() {
        // The alert is created with an ABSENT state and a LOADED extra. It then gets a new intent
        // while the state is READY, and the new-pin title shows that it follows the newest intent.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ActivityController<SimChangeActivity> alert = Robolectric.buildActivity(SimChangeActivity.class,
                new Intent(ctx, SimChangeActivity.class).putExtra("ss", "LOADED")).setup();
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        alert.newIntent(new Intent(ctx, SimChangeActivity.class).putExtra("ss", "READY"));
        ShadowLooper.idleMainLooper();
        assertEquals(alert.get().getString(R.string.m_sim_change_newpin_title), title(alert.get()));
        // rotated: the platform relaunches it with the intent it was last set (Robolectric's recreate keeps the first)
        Bundle saved = new Bundle();
        // The lifecycle is run by hand: state is saved into a bundle and the activity is
        // destroyed. A new activity is then built from whatever getIntent returns plus that
        // bundle, and it must show the new-pin title and stay open.
        alert.pause().saveInstanceState(saved).stop().destroy();
        Activity again = Robolectric.buildActivity(SimChangeActivity.class, alert.get().getIntent()).setup(saved).get();
        ShadowLooper.idleMainLooper();
        assertEquals(again.getString(R.string.m_sim_change_newpin_title), title(again));
        assertFalse(again.isFinishing());
    }

    @Test
    public void theSimSerialAndThePhoneBeingValidatedAreKeptApart() {
        // The validating phone and the SIM serial are written one after the other and each reads
        // back unchanged, so neither setter overwrites the other.
        SessionStore.setValidatingPhone(ctx, "099123456");
        SessionStore.setSimSerial(ctx, "8959801234567890123");
        assertEquals("099123456", SessionStore.getValidatingPhone(ctx));
        assertEquals("8959801234567890123", SessionStore.getSimSerial(ctx));
    }
}
