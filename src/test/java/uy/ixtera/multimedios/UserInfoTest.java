/*
 * Tests of the payer data form (name, surname, email, phone, cédula) as the phones screen shows it
 * before a first card, as AuthActivity shows it during sign-up, and as the UserInfo profile screen
 * shows it, plus the cédula check of Utils.validateCI. setUp resets the card-payment helpers and
 * sets country UY and city Canelones, and tearDown cleans the helpers up. Saved data is read back
 * with SessionStore.getEmailMercadopago. Opening the card form is not immediate, so tests poll
 * with CardPayments.await for the activity's next started-for-result intent.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CardPayments.reset(ctx);
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Canelones");
    }

    /**
     * Dialog and Activity share no type that has findViewById, so the form is cast by kind. Any
     * other object fails with a ClassCastException.
     */
    private static void type(Object form, int id, String text) {
        EditText field = form instanceof Dialog ? ((Dialog) form).findViewById(id) : ((Activity) form).findViewById(id);
        field.setText(text);
    }

    /**
     * Gives null when the layout has no error set, so a passing field can be checked with
     * assertNull.
     */
    private static String error(Dialog form, int id) {
        CharSequence e = ((TextInputLayout) form.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Payment methods → add → credit card: the payer form comes first, then the card form. */
    private static Dialog openPayerForm(Activity phones) {
        // Add opens a chooser dialog. Its credit_card item replaces it as the latest dialog with
        // the payer form.
        phones.findViewById(R.id.vBtnAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.credit_card).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() {
        CardPayments.cleanUp();
    }

    @Test
    public void payerDataIsAskedBeforeTheFirstCardAndKept() {
        Activity phones = Robolectric.buildActivity(PhonesActivity.class).setup().get();
        Dialog form = openPayerForm(phones);
        type(form, R.id.nameEdit, "Ana");
        type(form, R.id.surnameEdit, "Pérez");
        type(form, R.id.vEmail, "ana@example.com");
        type(form, R.id.phoneEdit, "099123456");
        type(form, R.id.cedulaEdit, "1.234.567-2");
        form.findViewById(R.id.aceptar).performClick();

        UserDataMP user = SessionStore.getEmailMercadopago(ctx);
        assertEquals("Pérez", user.getSurname());
        assertEquals("099123456", user.getPhone());
        // The cédula is stored exactly as typed, dots and dash included.
        assertEquals("1.234.567-2", user.getCi());
        ShadowActivity shadow = shadowOf(phones);
        // The peek leaves the intent in place, and getNextStartedActivityForResult then takes it.
        CardPayments.await(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toCard = shadow.getNextStartedActivityForResult();
        assertEquals(CardActivity.class.getName(), toCard.intent.getComponent().getClassName());
        // The card form must be started with request code 105.
        assertEquals(105, toCard.requestCode);
    }

    @Test
    public void payerFormRefusesEmptyAndBadFields() {
        Activity phones = Robolectric.buildActivity(PhonesActivity.class).setup().get();
        Dialog form = openPayerForm(phones);
        // Submitting blank fields marks the email with the email error and every other field with
        // the empty-field error.
        form.findViewById(R.id.aceptar).performClick();
        String empty = ctx.getString(R.string.m_empty_field);
        assertEquals(ctx.getString(R.string.m_email_error), error(form, R.id.vEmailInput));
        assertEquals(empty, error(form, R.id.nameInput));
        assertEquals(empty, error(form, R.id.surnameInput));
        assertEquals(empty, error(form, R.id.phoneInput));
        assertEquals(empty, error(form, R.id.cedulaInput));

        type(form, R.id.nameEdit, "Ana");
        type(form, R.id.surnameEdit, "Pérez");
        type(form, R.id.vEmail, "ana@example");
        // This phone is one digit shorter than the accepted 099123456, and the cédula differs from
        // the accepted one only in its last digit. Both get the invalid-number error.
        type(form, R.id.phoneEdit, "09912345");
        type(form, R.id.cedulaEdit, "1.234.567-3");
        form.findViewById(R.id.aceptar).performClick();
        String badNumber = ctx.getString(R.string.m_verify_num_error_invalid_number);
        assertEquals(ctx.getString(R.string.m_email_error), error(form, R.id.vEmailInput));
        assertNull(error(form, R.id.nameInput));
        assertEquals(badNumber, error(form, R.id.phoneInput));
        assertEquals(badNumber, error(form, R.id.cedulaInput));
        // With any field rejected, the form stays open and nothing is stored.
        assertTrue(form.isShowing());
        assertNull(SessionStore.getEmailMercadopago(ctx));
    }

    @Test
    public void ciCheckDigit() {
        // Dotted, bare and seven-digit forms are accepted. A changed last digit and the nine-digit
        // string are rejected.
        assertTrue(Utils.validateCI("1.234.567-2"));
        assertTrue(Utils.validateCI("12345672"));
        assertTrue(Utils.validateCI("123.456-1"));
        assertFalse(Utils.validateCI("1.234.567-3"));
        assertFalse(Utils.validateCI("123.456-7"));
        assertFalse(Utils.validateCI("123456789"));
    }

    @Test
    public void signUpAndProfileFormsKeepTheCi() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        auth.goToSelectMethodPayment();
        // The looper is drained after each step so work posted by the sign-up screen runs before
        // the next view lookup.
        ShadowLooper.idleMainLooper();
        auth.findViewById(R.id.cVCreditCard).performClick();
        ShadowLooper.idleMainLooper();
        type(auth, R.id.nameEdit, "Ana");
        type(auth, R.id.surnameEdit, "Pérez");
        type(auth, R.id.vEmail, "ana@example.com");
        type(auth, R.id.phoneEdit, "099123456");
        type(auth, R.id.cedulaEdit, "12345672");
        auth.findViewById(R.id.aceptar).performClick();
        ShadowLooper.idleMainLooper();
        // The bare cédula typed during sign-up is kept as typed.
        assertEquals("12345672", SessionStore.getEmailMercadopago(ctx).getCi());

        // the add-card step carries on to the card form
        auth.findViewById(R.id.vBtnNext).performClick();
        ShadowActivity shadow = shadowOf(auth);
        CardPayments.await(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(CardActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        UserInfo profile = Robolectric.buildActivity(UserInfo.class).setup().get();
        // The profile screen is filled in from the stored data. Saving an edited cédula overwrites
        // it and closes the screen.
        assertEquals("12345672", ((TextView) profile.findViewById(R.id.cedulaEdit)).getText().toString());
        type(profile, R.id.cedulaEdit, "1.234.567-2");
        profile.findViewById(R.id.aceptar).performClick();
        assertEquals("1.234.567-2", SessionStore.getEmailMercadopago(ctx).getCi());
        assertTrue(profile.isFinishing());
    }
}
