/*
 * Tests the PIN and account screens against the local BackendServer: SecurityActivity,
 * ConfigActivity, PasswordRecovery and AuthActivity's PIN step. It covers registering, changing
 * and disabling a PIN, field validation, the server's error messages, and password reset with the
 * mailed code. Every test first signs up PHONE in zone 1 through HomeSetup. The helpers fill a
 * form, tap its button and use answer to wait until the screen finishes or shows a new
 * MaterialDialog. The last test wraps two backend routes to record request bodies, then restores
 * them in a finally block.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import backend.Store;
import uy.ixtera.multimedios.model.Pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.idleUntil;
import static uy.ixtera.multimedios.HomeSetup.next;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /**
     * The number signed up in every test, and the key Pin.pinByPhone reads.
     */
    private static final String PHONE = "099123456";

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The two extras pick the screen's mode. The tests use (true, false) to register a first PIN
     * and (true, true) where an account exists and its password is checked. They use (false,
     * false) to send only mail and password, with no repeat or PIN.
     */
    private static SecurityActivity security(boolean action, boolean changePin) {
        return start(SecurityActivity.class, new Intent(ctx(), SecurityActivity.class)
                .putExtra("action", action).putExtra("changePin", changePin));
    }

    /** Fills the form as shown (the hidden fields are left alone) and taps its button. */
    private static void send(SecurityActivity screen, String email, String password, String repeat, String pin) {
        // Repeat and PIN are typed only when vPINInput is visible. Callers in disable mode pass
        // null for them.
        type(screen.getWindow().getDecorView(), R.id.vEmail, email);
        type(screen.getWindow().getDecorView(), R.id.vPassword, password);
        if (screen.findViewById(R.id.vPINInput).getVisibility() == View.VISIBLE) {
            type(screen.getWindow().getDecorView(), R.id.vRePassword, repeat);
            type(screen.getWindow().getDecorView(), R.id.vPIN, pin);
        }
        screen.findViewById(R.id.vBtnEnablePin).performClick();
    }

    /** Waits for the stand-in's answer: the screen closed, or the message of the dialog it shows. */
    private static String answer(Activity screen) {
        // The dialog already showing is recorded so it cannot count as the reply. Only a different
        // MaterialDialog, or the screen finishing, ends the wait.
        final Dialog before = ShadowDialog.getLatestDialog();
        idleUntil(() -> screen.isFinishing()
                || (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != before));
        // Null means the request succeeded and closed the screen. Otherwise the dialog's content
        // text is returned for comparison with the server's message.
        return screen.isFinishing() ? null : ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /**
     * Reads the error set on the TextInputLayout, or null when it has none.
     */
    private static String error(Activity screen, int layout) {
        CharSequence e = ((TextInputLayout) screen.findViewById(layout)).getError();
        return e == null ? null : e.toString();
    }

    /**
     * Creates an account through the first-registration mode with PIN 1234 and requires the screen
     * to close.
     */
    private static void register(String email, String password) {
        SecurityActivity screen = security(true, false);
        send(screen, email, password, password, "1234");
        assertNull(answer(screen));
    }

    /**
     * Registers a PIN from the settings screen, then changes it and disables it. Each time the
     * settings screen re-reads its state on pause and resume.
     */
    @Test
    public void pinRegisteredChangedAndRemovedFromSettings() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp(PHONE, true);
        ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity config = controller.get();

        config.findViewById(R.id.vBtnEnablePin).performClick();
        SecurityActivity screen = start(SecurityActivity.class, next(config, SecurityActivity.class));
        send(screen, "ana@correo.com.uy", "clave123", "clave123", "1234");
        assertNull(answer(screen));
        Pin pin = Pin.pinByPhone(PHONE);
        assertTrue(pin.isEnable());
        assertEquals(Integer.valueOf(1234), pin.getPin());
        assertEquals("ana@correo.com.uy", pin.getMail());
        // ConfigActivity updates vState and the disable button only when it resumes, so the
        // controller is paused and resumed.
        controller.pause().resume();
        assertEquals("PIN activado", ((TextView) config.findViewById(R.id.vState)).getText().toString());
        assertEquals(View.VISIBLE, config.findViewById(R.id.vBtnDisablePin).getVisibility());

        // A second press on the enable button now opens the change mode, labelled m_cambiarPIN.
        // The stored PIN becomes 5678.
        config.findViewById(R.id.vBtnEnablePin).performClick();
        screen = start(SecurityActivity.class, next(config, SecurityActivity.class));
        assertEquals(ctx().getString(R.string.m_cambiarPIN), ((Button) screen.findViewById(R.id.vBtnEnablePin)).getText().toString());
        send(screen, "ana@correo.com.uy", "clave123", "clave123", "5678");
        assertNull(answer(screen));
        assertEquals(Integer.valueOf(5678), Pin.pinByPhone(PHONE).getPin());

        config.findViewById(R.id.vBtnDisablePin).performClick();
        screen = start(SecurityActivity.class, next(config, SecurityActivity.class));
        // The disable screen hides the PIN fields, so send types only mail and password.
        assertEquals(View.GONE, screen.findViewById(R.id.vPINInput).getVisibility());
        assertEquals(ctx().getString(R.string.m_inhabilitarPin), ((Button) screen.findViewById(R.id.vBtnEnablePin)).getText().toString());
        send(screen, "ana@correo.com.uy", "clave123", null, null);
        assertNull(answer(screen));
        assertFalse(Pin.pinByPhone(PHONE).isEnable());
        controller.pause().resume();
        assertEquals("PIN desactivado", ((TextView) config.findViewById(R.id.vState)).getText().toString());
    }

    @Test
    public void badEmailMissingOrUnmatchedPasswordsAndTheStandInsErrorsAreShown() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp(PHONE, true);
        SecurityActivity screen = security(true, false);
        // All fields empty gives four errors, one on each input layout.
        send(screen, "", "", "", "");
        assertEquals(ctx().getString(R.string.m_ingresar_mail), error(screen, R.id.vEmailInput));
        assertEquals(ctx().getString(R.string.m_ingresar_password), error(screen, R.id.vPasswordInput));
        assertEquals(ctx().getString(R.string.m_repetir_password), error(screen, R.id.vRePasswordInput));
        assertEquals(ctx().getString(R.string.m_ingresar_pin), error(screen, R.id.vPINInput));
        // A mail with no domain suffix is refused for its format. Mismatched passwords put the
        // same error on both password layouts. No request completes, so no Pin exists.
        send(screen, "ana@correo", "clave123", "clave124", "1234");
        assertEquals(ctx().getString(R.string.m_formato_correo_incorrecto), error(screen, R.id.vEmailInput));
        assertEquals(ctx().getString(R.string.m_passwordnotmatch), error(screen, R.id.vRePasswordInput));
        assertEquals(ctx().getString(R.string.m_passwordnotmatch), error(screen, R.id.vPasswordInput));
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());
        assertNull(Pin.pinByPhone(PHONE));

        // With beto registered, the three calls below are refused by the server: a second
        // registration with the same mail, a wrong password in change mode, and an unregistered
        // mail in disable mode.
        register("beto@correo.com.uy", "clave123");
        screen = security(true, false);
        send(screen, "beto@correo.com.uy", "otra1234", "otra1234", "1234");
        assertEquals("Ya existe un usuario con el correo beto@correo.com.uy.", answer(screen));
        screen = security(true, true);
        send(screen, "beto@correo.com.uy", "otra1234", "otra1234", "1234");
        assertEquals("Contraseña incorrecta.", answer(screen));
        screen = security(false, false);
        send(screen, "nadie@correo.com.uy", "clave123", null, null);
        assertEquals("No hay un usuario registrado con el correo nadie@correo.com.uy.", answer(screen));
    }

    /** "Forgot password" on the PIN screen, the mail typed in its dialog: the recovery screen it opens, or null. */
    private static PasswordRecovery forgot(String email) {
        SecurityActivity screen = security(true, true);
        screen.findViewById(R.id.forgot_password_textview).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        type(asked.getWindow().getDecorView(), R.id.vMail, email);
        asked.findViewById(R.id.imageButtoncontinuar).performClick();
        // A dialog still showing means the mail was refused locally, as "dani@correo" is below.
        if (asked.isShowing()) {
            return null;
        }
        // A new dialog from the server, such as the unknown-mail message, also means no recovery
        // screen.
        if (answer(screen) != null) {
            return null;
        }
        // Otherwise the screen starts PasswordRecovery with the typed mail in the "mail" extra.
        Intent next = next(screen, PasswordRecovery.class);
        assertEquals(email, next.getStringExtra("mail"));
        return start(PasswordRecovery.class, next);
    }

    private static String resetCode(String email) {
        // Takes the newest message in BackendServer's outbox and checks that it was mailed to this
        // address. The outbox must not be empty, or the index -1 throws.
        List<Store.Message> sent = BackendServer.outbox();
        Store.Message last = sent.get(sent.size() - 1);
        assertEquals("EMAIL", last.channel);
        assertEquals(email, last.to);
        return last.code;
    }

    private static void reset(PasswordRecovery screen, String code, String password, String repeat) {
        View form = screen.getWindow().getDecorView();
        type(form, R.id.vCodigoSeguridad, code);
        type(form, R.id.vPassword, password);
        type(form, R.id.vRePassword, repeat);
        screen.findViewById(R.id.vBtnChangepassword).performClick();
    }

    /**
     * Mails a reset code, sets a new password with it, and proves the new password then works in
     * change mode.
     */
    @Test
    public void aForgottenPasswordIsResetWithTheMailedCode() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp(PHONE, true);
        register("carla@correo.com.uy", "clave123");

        PasswordRecovery screen = forgot("carla@correo.com.uy");
        assertEquals(String.format(ctx().getString(R.string.m_msg_init), "carla@correo.com.uy"),
                ((TextView) screen.findViewById(R.id.vMsg1)).getText().toString());
        reset(screen, resetCode("carla@correo.com.uy"), "nueva456", "nueva456");
        // The success dialog's positive button finishes the recovery screen.
        assertEquals(ctx().getString(R.string.m_password_change_success), answer(screen));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(screen.isFinishing());

        // the new password now changes the PIN
        SecurityActivity change = security(true, true);
        send(change, "carla@correo.com.uy", "nueva456", "nueva456", "4321");
        assertNull(answer(change));
    }

    @Test
    public void aWrongCodeUnmatchedPasswordsOrAnUnknownMailAreRefused() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp(PHONE, true);
        register("dani@correo.com.uy", "clave123");
        // The malformed mail keeps the dialog open. The unknown mail gets the server's message,
        // read from the latest dialog.
        assertNull(forgot("dani@correo"));
        assertNull(forgot("nadie@correo.com.uy"));
        assertEquals("No hay un usuario registrado con el correo nadie@correo.com.uy.",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());

        PasswordRecovery screen = forgot("dani@correo.com.uy");
        String code = resetCode("dani@correo.com.uy");
        // An empty code and mismatched passwords give the two field errors without a request.
        reset(screen, "", "nueva456", "nueva789");
        assertEquals(ctx().getString(R.string.m_ingresar_codigo_seguridad), error(screen, R.id.vCodigoSeguridadInput));
        assertEquals(ctx().getString(R.string.m_passwordnotmatch), error(screen, R.id.vRePasswordInput));
        // Picks a six-digit code that differs from the mailed one: "111111" if the real code is
        // "000000", otherwise "000000".
        String wrong = code.equals("000000") ? "111111" : "000000";
        reset(screen, wrong, "nueva456", "nueva456");
        assertEquals("El código de seguridad no es correcto.", answer(screen));
        assertFalse(screen.isFinishing());
    }

    /** The stand-in's handler of that operation, wrapped to keep the JSON body of each request; returns the handler to put back. */
    private static BackendServer.Handler watch(String operation, List<JsonObject> bodies) {
        // A one-element array lets the lambda call the handler that route returns. That handler is
        // known only after route has installed the wrapper.
        BackendServer.Handler[] real = {null};
        real[0] = BackendServer.route("comun?operacion=" + operation, r -> {
            bodies.add(r.json);
            // Each request body is recorded before the original handler answers, so the flow
            // behaves as if unwrapped.
            return real[0].handle(r);
        });
        return real[0];
    }

    @Test
    public void passwordsAndTheResetCodeGoInTheBodyNotInTheUrl() throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp(PHONE, true);
        List<JsonObject> bodies = new CopyOnWriteArrayList<>();
        BackendServer.Handler register = watch("registrarUsuarioPin", bodies);
        BackendServer.Handler reset = watch("reiniciarPassword", bodies);
        String code;
        try {
            register("eva@correo.com.uy", "clave123");
            // the sign-up's PIN step
            AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
            auth.goToSecurity();
            ShadowLooper.idleMainLooper();
            ((CheckBox) auth.findViewById(R.id.enable)).setChecked(true);
            View form = auth.getWindow().getDecorView();
            type(form, R.id.vEmail, "eva@correo.com.uy");
            type(form, R.id.vPassword, "clave123");
            type(form, R.id.vRePassword, "clave123");
            type(form, R.id.vPIN, "1234");
            auth.findViewById(R.id.vBtnEnablePin).performClick();
            idleUntil(auth::isFinishing);

            PasswordRecovery screen = forgot("eva@correo.com.uy");
            code = resetCode("eva@correo.com.uy");
            reset(screen, code, "nueva456", "nueva456");
            assertEquals(ctx().getString(R.string.m_password_change_success), answer(screen));
        } finally {
            BackendServer.route("comun?operacion=registrarUsuarioPin", register);
            BackendServer.route("comun?operacion=reiniciarPassword", reset);
        }
        // Bodies arrive in call order: register, the sign-up step, then the reset. The reset body
        // carries the new password, and the mailed code under "pin".
        assertEquals(3, bodies.size());
        assertEquals("clave123", bodies.get(0).get("password").getAsString());
        assertEquals("clave123", bodies.get(1).get("password").getAsString());
        assertEquals("nueva456", bodies.get(2).get("password").getAsString());
        assertEquals(code, bodies.get(2).get("pin").getAsString());
    }
}
