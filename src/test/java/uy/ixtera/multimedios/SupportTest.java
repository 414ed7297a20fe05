/*
 * Robolectric tests of the support screen. The chat button first asks for the user's data when
 * none is stored in SessionStore, and opens the chat at once when it is. The mail button starts a
 * chooser that wraps a mailto intent. openSupport prepares a home screen in zone 1 with HomeSetup,
 * clicks the support menu entry and builds SupportActivity from the intent HomeActivity started.
 * Whether the chat opened is read from Robolectric's captured log for tag "Drift".
 */
package uy.ixtera.multimedios;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The chat counts as opened when any message logged under the tag begins with
     * showConversationActivity. Logs build up during a test, so once this is true it stays true.
     */
    private static boolean chatOpened() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Drift")) {
            if (item.msg.startsWith("showConversationActivity")) {
                return true;
            }
        }
        return false;
    }

    private static SupportActivity openSupport() {
        HomeSetup.zone(1);
        HomeActivity home = HomeSetup.home().get();
        home.findViewById(R.id.vMenuOptSupport).performClick();
        return Robolectric.buildActivity(SupportActivity.class, HomeSetup.next(home, SupportActivity.class)).setup().get();
    }

    @Test
    public void theChatAsksForTheUserDataFirstAndTheMailCardOpensTheMailChooser() {
        SupportActivity support = openSupport();
        support.findViewById(R.id.chat_button).performClick();
        // The cast fails if the latest dialog is not a MaterialDialog, for example when the chat
        // opened without asking.
        MaterialDialog needed = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx().getString(R.string.info_needed_dialog_hint), needed.getContentView().getText().toString());
        assertFalse(chatOpened());
        // The positive action opens the data form, which then becomes the latest dialog.
        needed.getActionButton(DialogAction.POSITIVE).performClick();

        Dialog form = ShadowDialog.getLatestDialog();
        // The fields are reached through the window's decor view because type searches from a
        // View.
        View fields = form.getWindow().getDecorView();
        type(fields, R.id.nameEdit, "Ana");
        type(fields, R.id.surnameEdit, "Pérez");
        type(fields, R.id.vEmail, "ana@correo.com.uy");
        type(fields, R.id.phoneEdit, "099123456");
        type(fields, R.id.cedulaEdit, "1.234.567-2");
        form.findViewById(R.id.aceptar).performClick();
        // Valid data closes the form, shows the success toast and stores the user data, email
        // included.
        assertFalse(form.isShowing());
        assertEquals(ctx().getString(R.string.info_needed_dialog_save_info_on_success), ShadowToast.getTextOfLatestToast());
        UserDataMP stored = SessionStore.getEmailMercadopago(ctx());
        assertEquals("ana@correo.com.uy", stored.getEmail());

        // With the data now stored, the same button opens the chat instead of asking again.
        support.findViewById(R.id.chat_button).performClick();
        assertTrue(chatOpened());

        support.findViewById(R.id.email_button).performClick();
        Intent chooser = shadowOf(support).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(ctx().getString(R.string.text_title_chooser_email_support), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:"), mail.getData());
        assertArrayEquals(new String[]{ctx().getString(R.string.email_support)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(ctx().getString(R.string.subject_email_support), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void withUserDataStoredTheChatOpensAtOnce() {
        SessionStore.setEmailMercadopago(ctx(), new UserDataMP("Ana", "Pérez", "ana@correo.com.uy", "099123456", "12345672"));
        SupportActivity support = openSupport();
        support.findViewById(R.id.chat_button).performClick();
        assertTrue(chatOpened());
        // The instanceof check is also false when no dialog was shown at all, which is the
        // expected case here.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
    }
}
