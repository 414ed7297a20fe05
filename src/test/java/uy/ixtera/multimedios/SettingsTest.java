/*
 * Robolectric tests of the settings screen reached from the home menu. Each test seeds a zone and
 * a signed-up user through HomeSetup, then opens ConfigActivity with openConfig. It drives the
 * screen's spinners, buttons, switch and dialogs, then checks three things: what SessionStore now
 * holds, the result the screen hands back, and how the home and buy tabs redraw after home
 * receives that result. choose finds spinner rows by the text they show, so it depends on the
 * spinners holding City, Phone or Matricula items.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import uy.ixtera.multimedios.fragments.BuyFragment;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks the menu option, then reads the intent the home screen recorded instead of letting
     * the platform launch it. It checks that the intent targets ConfigActivity with request code
     * 103 and builds the activity from that same intent. Idling the main looper afterwards runs
     * posted work, such as spinner fills, before the caller reads any view.
     */
    private static ConfigActivity openConfig(HomeActivity home) {
        home.findViewById(R.id.vMenuOptConfig).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ConfigActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(103, started.requestCode);
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return config;
    }

    /**
     * Compares each row's display text with the wanted one: the zone name for a City, the number
     * for a Phone, otherwise the Matricula value. The last branch is a cast, so a row of any other
     * type throws ClassCastException. The loop never breaks, so with several matches the last one
     * is selected. With no match the selection stays as it was.
     */
    private static void choose(Activity activity, int spinnerId, String shown) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            Object item = spinner.getItemAtPosition(i);
            String text = item instanceof City ? ((City) item).getNombreZona()
                    : item instanceof Phone ? ((Phone) item).getNumber() : ((Matricula) item).getVal();
            if (shown.equals(text)) {
                spinner.setSelection(i);
            }
        }
        // Selection listeners run through the main looper, so idling here lets their effects, such
        // as saved settings or a refusal dialog, show before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changedSettingsReachHomeAndItsTabs() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp("099123456", true);
        // The extra plate and phone are saved unselected so that picking them counts as a change
        // of plate and phone.
        new Matricula("SAB1234", "TRABAJO", false).save();
        new Phone("098765432", false).save();
        HomeActivity home = HomeSetup.home().get();
        ConfigActivity config = openConfig(home);

        choose(config, R.id.vSpinnerPlates, "SAB1234");
        choose(config, R.id.v_spinner_payment_method, "098765432");
        choose(config, R.id.v_spinner_city, "Minas");
        // The screen starts at 60 minutes, and one tap of the add button gives 90, so each tap
        // adds 30 minutes in this setup.
        assertEquals("60", ((TextView) config.findViewById(R.id.vMins)).getText().toString());
        config.findViewById(R.id.vBtnAdd).performClick();
        assertEquals("90", ((TextView) config.findViewById(R.id.vMins)).getText().toString());
        ((SwitchCompat) config.findViewById(R.id.vSwitchMyCar)).setChecked(true);

        // Leaving with back is what sets the result: RESULT_OK with one true boolean extra for
        // each setting that changed.
        config.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        Intent result = shadowOf(config).getResultIntent();
        for (String extra : new String[]{"changesPlate", "changesPhone", "changesCity", "changesDefaultTime"}) {
            assertTrue(extra, result.getBooleanExtra(extra, false));
        }
        assertTrue(SessionStore.getMyCarLocation(ctx()));
        assertEquals("098765432", SessionStore.getPhone(ctx()));
        // Choosing Minas moves the stored zone id from 1 to 7.
        assertEquals(7, SessionStore.getIdZone(ctx()));

        // Robolectric does not pass the result to home by itself, so it is fed in here. Idling
        // then lets home redraw its tabs.
        shadowOf(home).receiveResult(new Intent(home, ConfigActivity.class), Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        android.view.View homeTab = HomeSetup.page(home, HomeFragment.class).getView();
        // The home tab shows the plate split into letters and digits with two spaces between them,
        // while the buy tab's spinner keeps the raw value SAB1234.
        assertEquals("SAB  1234", ((TextView) homeTab.findViewById(R.id.plateVal)).getText().toString());
        assertEquals("90 minutos", ((TextView) homeTab.findViewById(R.id.vMins)).getText().toString());
        assertEquals("098765432", ((TextView) homeTab.findViewById(R.id.vPhone)).getText().toString());
        assertTrue(((TextView) homeTab.findViewById(R.id.vCity)).getText().toString().contains("Minas"));
        android.view.View buyTab = HomeSetup.page(home, BuyFragment.class).getView();
        assertEquals("SAB1234", ((Matricula) ((Spinner) buyTab.findViewById(R.id.vSpinnerPlates)).getSelectedItem()).getVal());
        assertEquals("098765432", ((Phone) ((Spinner) buyTab.findViewById(R.id.v_spinner_payment_method)).getSelectedItem()).getNumber());
        assertTrue(((TextView) buyTab.findViewById(R.id.vCity)).getText().toString().contains("Minas"));
    }

    @Test
    public void minutesStayInBoundsAClosedZoneIsRefusedAndNoChangeGivesNoResult() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp("099123456", true);
        ConfigActivity config = openConfig(HomeSetup.home().get());
        // One tap of subtract from the starting minutes must end in the minimum-time toast, whose
        // text ends with BUY_MIN_MINS.
        config.findViewById(R.id.vBtnSub).performClick();
        assertEquals(ctx().getString(R.string.m_min_time_selected) + Consts.BUY_MIN_MINS, ShadowToast.getTextOfLatestToast());
        // The maximum is written straight into SessionStore without rebuilding the screen, yet add
        // still shows the maximum-time toast. So the add button checks the stored minutes.
        SessionStore.setDefaultMins(ctx(), Consts.BUY_MAX_MINS);
        config.findViewById(R.id.vBtnAdd).performClick();
        assertEquals(ctx().getString(R.string.m_max_time_selected) + Consts.BUY_MAX_MINS, ShadowToast.getTextOfLatestToast());

        int zone = SessionStore.getIdZone(ctx());
        // Picking the closed zone shows a dialog, leaves the stored zone id as it was and puts the
        // city spinner back on Montevideo.
        choose(config, R.id.v_spinner_city, "Ciudad Vieja");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals(zone, SessionStore.getIdZone(ctx()));
        assertEquals("Montevideo", ((City) ((Spinner) config.findViewById(R.id.v_spinner_city)).getSelectedItem()).getNombreZona());

        // No setting changed here, so back finishes the screen with RESULT_CANCELED and home gets
        // nothing to refresh.
        config.onBackPressed();
        assertTrue(config.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
    }

    @Test
    public void pinFlicAndUserDataOpenTheirScreens() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp("099123456", true);
        // The stored user data feeds the account line, which joins name and surname and puts the
        // email on a second line.
        SessionStore.setEmailMercadopago(ctx(), new UserDataMP("Ana", "Pérez", "ana@correo.com.uy", "099123456", "12345672"));
        ConfigActivity config = openConfig(HomeSetup.home().get());
        // With no PIN set, the state label reads the disabled text, and the enable button starts
        // SecurityActivity with action true and changePin false.
        assertEquals("PIN desactivado", ((TextView) config.findViewById(R.id.vState)).getText().toString());
        config.findViewById(R.id.vBtnEnablePin).performClick();
        Intent pin = HomeSetup.next(config, SecurityActivity.class);
        assertTrue(pin.getBooleanExtra("action", false));
        assertFalse(pin.getBooleanExtra("changePin", true));

        config.findViewById(R.id.vBtnLinkFlic).performClick();
        HomeSetup.next(config, ConfigFlicActivity.class);

        assertEquals("Ana Pérez\nana@correo.com.uy", ((TextView) config.findViewById(R.id.vMail)).getText().toString());
        config.findViewById(R.id.vBtnUserData).performClick();
        Dialog data = ShadowDialog.getLatestDialog();
        TextView name = data.findViewById(R.id.nameEdit);
        assertEquals("Ana", name.getText().toString());
        // Editing the name in the user-data dialog and accepting closes the dialog and rewrites
        // the account line at once, without reopening the screen.
        name.setText("Ana María");
        data.findViewById(R.id.aceptar).performClick();
        assertFalse(data.isShowing());
        assertEquals("Ana María Pérez\nana@correo.com.uy", ((TextView) config.findViewById(R.id.vMail)).getText().toString());
    }
}
