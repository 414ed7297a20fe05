/*
 * Checks under Robolectric that confirming the close-session menu entry wipes stored data and
 * returns to the terms screen. The test seeds accepted terms and a signed-up phone through the
 * Screens helpers and opens the home screen. It then clicks the menu entry and confirms the
 * dialog. Finally it checks the next started activity, the stored phones and plates, and the
 * SessionStore values.
 */
package uy.ixtera.multimedios;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fournova.appinstance.SessionStoreAppInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import co.uk.rushorm.core.RushSearch;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.TermsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uy.ixtera.multimedios.Screens.next;

@RunWith(RobolectricTestRunner.class)
public class CloseSessionTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void closeSessionWipesEverythingAndStartsOverAtTheTerms() throws Exception {
        SessionStore.setTermsAccepted(ctx, true);
        Screens.signedUp("099123456");
        HomeActivity home = Screens.launchToHome(null);

        home.findViewById(R.id.vMenuCloseSesion).performClick();
        // Idling lets the click's posted work run, so the confirmation dialog exists before
        // getLatestDialog reads it.
        ShadowLooper.idleMainLooper();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.m_msg_confirm_close_session), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        // Runs the work queued by the positive button before the started activity and stored
        // values are checked.
        ShadowLooper.idleMainLooper();

        next(home, TermsActivity.class);
        assertTrue(home.isFinishing());
        assertTrue(new RushSearch().find(Phone.class).isEmpty());
        assertTrue(new RushSearch().find(Matricula.class).isEmpty());
        assertFalse(SessionStore.getTermsAccepted(ctx));
        assertEquals(AuthActivity.AuthState.INIT, SessionStore.getAuthState(ctx));
        // A null phone is mapped to the empty string, so both null and empty count as cleared.
        assertEquals("", SessionStore.getPhone(ctx) == null ? "" : SessionStore.getPhone(ctx));
        assertNull(SessionStoreAppInstance.getAppInit(ctx));
    }
}
