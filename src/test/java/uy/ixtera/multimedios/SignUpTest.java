/*
 * Robolectric tests of first sign-up and of adding further phones, run against the in-process
 * BackendServer. The server's outbox lists sent messages, so a test can read the very code it must
 * type. Before each test the server is started and the zone choice is written into SessionStore.
 * openSignUp then enters through T2ParkingActivity, follows it to AuthActivity and picks the zone,
 * leaving the payment-choice step on screen. The helpers type, click and idle the looper, read
 * dialog texts, and wait for a fragment to be resumed. The tests cover card and phone sign-up
 * through to HomeActivity, rules for number, code and plate, code expiry, a second phone added
 * from PhonesActivity, recreation at each step, and a first plate stored only once.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import co.uk.rushorm.core.RushSearch;
import backend.BackendServer;
import backend.Store;
import uy.ixtera.multimedios.fragments.AuthEnterCodeFragment;
import uy.ixtera.multimedios.fragments.AuthErrorFragment;
import uy.ixtera.multimedios.fragments.SelectPaymentMethodFragment;
import uy.ixtera.multimedios.fragments.VerifyNewPlateFragment;
import uy.ixtera.multimedios.fragments.VerifyNumFragment;
import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.Screens.next;
import static uy.ixtera.multimedios.Screens.waitUntil;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Application context shared by the SessionStore reads and writes in every test.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void zoneChosen() {
        // The server must be running before any screen is built, because the module entry talks to
        // it at launch.
        BackendServer.start();
        // what choosing Montevideo in the zone list leaves
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Montevideo");
        SessionStore.setZone(ctx, "Montevideo");
        SessionStore.setIdZone(ctx, 1);
        // a new install: nothing has asked the server whether cards are on yet
        Consts.isMPActive = false;
    }

    /**
     * A fragment counts only when it is resumed. One that is attached but not yet resumed, for
     * example during a transition, makes this false, so waitUntil keeps polling.
     */
    private static boolean showing(FragmentActivity a, Class<?> fragment) {
        return a.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> fragment.isInstance(f) && f.isResumed());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Idling after the click runs what the click posted to the main thread, such as fragment
     * transactions. Work that finishes later is waited for with waitUntil.
     */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans from the newest message backwards, so after a resend to the same number the latest
     * code is returned. The channel and recipient must match exactly, and null is returned when no
     * SMS went to that number.
     */
    private static String lastSms(String phone) {
        List<Store.Message> outbox = BackendServer.outbox();
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).channel.equals("SMS") && outbox.get(i).to.equals(phone)) {
                return outbox.get(i).code;
            }
        }
        return null;
    }

    /**
     * Counts every message in the outbox, whatever its channel, so comparing two counts only shows
     * that nothing at all was sent in between.
     */
    private static int smsCount() {
        return BackendServer.outbox().size();
    }

    /**
     * Assumes the latest dialog is a MaterialDialog; if another dialog type was shown last, the
     * cast throws.
     */
    private static String dialogText() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    /** Number entry up to the code screen; returns the code the stand-in sent. */
    private static String sendNumber(FragmentActivity a, String phone) {
        type(a, R.id.vNum, phone);
        click(a, R.id.vBtnValidate);
        waitUntil(() -> showing(a, AuthEnterCodeFragment.class));
        // The number is typed as given but looked up with spaces removed, so "099 123 456" finds
        // the SMS sent to 099123456.
        return lastSms(phone.replace(" ", ""));
    }

    /**
     * Kept as a field so tests can pause, resume or recreate the sign-up screen that openSignUp
     * built.
     */
    private ActivityController<AuthActivity> signUp;

    /** A new install's module entry: the server's card switch, the zone again, then the payment choice. */
    private AuthActivity openSignUp() {
        Activity module = Robolectric.buildActivity(T2ParkingActivity.class).setup().get();
        // The module screen starts its next activity only after its server call returns, so the
        // test polls for the started intent instead of reading it at once.
        waitUntil(() -> shadowOf(module).peekNextStartedActivity() != null);
        signUp = Robolectric.buildActivity(AuthActivity.class, next(module, AuthActivity.class)).setup();
        AuthActivity auth = signUp.get();
        ListView zones = auth.findViewById(R.id.listView);
        int row = Screens.rowOfZone(zones, 1);
        // The zone row is clicked with a null view. Only the position and id reach the list's
        // listener.
        zones.performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        assertTrue(showing(auth, SelectPaymentMethodFragment.class));
        return auth;
    }

    private AuthActivity openSignUpByPhone() {
        AuthActivity auth = openSignUp();
        click(auth, R.id.cVPhone);
        assertTrue(showing(auth, VerifyNumFragment.class));
        return auth;
    }

    @Test
    public void newInstallSignsUpByCardThenFirstPlateReachesHome() {
        CardPayments.reset(ctx);
        Consts.isMPActive = false;
        AuthActivity auth = openSignUp();
        click(auth, R.id.cVCreditCard);
        type(auth, R.id.nameEdit, "Ana");
        type(auth, R.id.surnameEdit, "Pérez");
        type(auth, R.id.vEmail, "ana@example.com");
        type(auth, R.id.phoneEdit, "099123456");
        type(auth, R.id.cedulaEdit, "12345672");
        // Accepting the user-data form comes before next; the flow then hands over to
        // CardActivity.
        click(auth, R.id.aceptar);
        click(auth, R.id.vBtnNext);
        waitUntil(() -> shadowOf(auth).peekNextStartedActivity() != null);
        Intent toCard = next(auth, CardActivity.class);
        // CardActivity is built on its own and its result is never fed back to the sign-up screen.
        CardPayments.enterCard(Robolectric.buildActivity(CardActivity.class, toCard).setup(), CardPayments.VISA);

        // Pausing and resuming the sign-up screen is what takes it on to the plate step here, with
        // no result delivered.
        signUp.pause().resume();
        waitUntil(() -> showing(auth, VerifyNewPlateFragment.class));
        type(auth, R.id.vPlate, "SBC1234");
        click(auth, R.id.vBtnEnterPlate);
        // Advancing the looper by 500 ms runs the delayed post that starts HomeActivity after the
        // plate is entered.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        next(auth, HomeActivity.class);
        // The card becomes the default entry, stored as four asterisks and four digits with its
        // payment method. No entry is marked as a phone, since the phone step was never taken.
        assertEquals("****3704", Phone.getDefault().getNumber());
        assertEquals("visa", Phone.getDefault().getPayment_method());
        assertTrue(new RushSearch().whereEqual("is_phone", true).find(Phone.class).isEmpty());
    }

    @Test
    public void signUpByPhoneThenFirstPlateReachesHome() {
        AuthActivity auth = openSignUpByPhone();
        String code = sendNumber(auth, "099 123 456");
        // The auth state is kept in SessionStore. It reads CODE_RECEIVED once the number is sent,
        // and VALIDATED after a correct code.
        assertEquals(AuthActivity.AuthState.CODE_RECEIVED, SessionStore.getAuthState(ctx));

        type(auth, R.id.vCode, code);
        click(auth, R.id.vBtnValidate);
        waitUntil(() -> showing(auth, VerifyNewPlateFragment.class));
        assertEquals(AuthActivity.AuthState.VALIDATED, SessionStore.getAuthState(ctx));
        assertEquals("099123456", SessionStore.getPhone(ctx));
        // After validation the number, without spaces, is both the session phone and the default
        // Phone.
        assertEquals("099123456", Phone.getDefault().getNumber());

        type(auth, R.id.vPlate, "ABC1234");
        click(auth, R.id.vBtnEnterPlate);
        ShadowLooper.idleMainLooper(Duration.ofMillis(500).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        next(auth, HomeActivity.class);
        assertEquals("ABC1234", Matricula.getDefault(ctx).getVal());
        // The sign-up screen finishes once home has been started.
        assertTrue(auth.isFinishing());
    }

    @Test
    public void numberAndPlateRules() {
        AuthActivity auth = openSignUpByPhone();
        int sent = smsCount();
        // A four-digit number is refused with a dialog, and the outbox count stays the same, so no
        // SMS was sent.
        type(auth, R.id.vNum, "0991");
        click(auth, R.id.vBtnValidate);
        assertEquals(auth.getString(R.string.m_verify_num_error_invalid_number), dialogText());
        assertEquals(sent, smsCount());

        // skip: straight to the first plate
        click(auth, R.id.add_num_skip_btn);
        assertTrue(showing(auth, VerifyNewPlateFragment.class));
        TextView error = auth.findViewById(R.id.errorPlate);
        // An empty plate and then a badly formatted one each set the error label. After a further
        // second of looper time, no plate is stored and no activity was started.
        click(auth, R.id.vBtnEnterPlate);
        assertEquals(auth.getString(R.string.m_plate_new_msg_empty_plate), error.getText().toString());
        type(auth, R.id.vPlate, "12-AB");
        click(auth, R.id.vBtnEnterPlate);
        assertEquals(auth.getString(R.string.m_plate_new_msg_incorrec_format), error.getText().toString());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(new RushSearch().find(Matricula.class).isEmpty());
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    @Test
    public void codeRulesWrongCodeRetryFixPhoneAndExpiry() throws Exception {
        AuthActivity auth = openSignUpByPhone();
        String code = sendNumber(auth, "099123456");

        // An empty code and then a code with a letter are each refused with their own dialog text.
        click(auth, R.id.vBtnValidate);
        assertEquals(auth.getString(R.string.m_verify_code_msg_empty), dialogText());
        type(auth, R.id.vCode, "12a4");
        click(auth, R.id.vBtnValidate);
        assertEquals(auth.getString(R.string.m_verify_code_msg_not_number), dialogText());

        // a wrong code: the error screen with the stand-in's message, then retry
        type(auth, R.id.vCode, code.equals("1000") ? "1001" : "1000");
        // The typed code is whichever of 1000 and 1001 differs from the one sent, so it is wrong
        // whatever the server chose.
        click(auth, R.id.vBtnValidate);
        waitUntil(() -> showing(auth, AuthErrorFragment.class));
        assertEquals(AuthActivity.AuthState.VALIDATE_ERROR, SessionStore.getAuthState(ctx));
        assertEquals("El código ingresado no es correcto.", ((TextView) auth.findViewById(R.id.vMsg1)).getText().toString());
        // Retry goes back to number entry and sets the auth state to REINIT.
        click(auth, R.id.vBtnRetry);
        assertTrue(showing(auth, VerifyNumFragment.class));
        assertEquals(AuthActivity.AuthState.REINIT, SessionStore.getAuthState(ctx));

        // fix the phone from the code screen
        sendNumber(auth, "099123456");
        // The fix-phone button on the code screen returns to number entry.
        click(auth, R.id.vBtnFixPhone);
        assertTrue(showing(auth, VerifyNumFragment.class));

        // the code expires after 10 minutes: the stand-in's clock is moved past it
        code = sendNumber(auth, "099123456");
        // Reflection reaches Store's private pins map and moves every pin's expiresAt to one
        // millisecond in the past, so the next check sees the code as expired without waiting. If
        // Store's field names differ, getDeclaredField throws NoSuchFieldException.
        Field pins = Store.class.getDeclaredField("pins");
        pins.setAccessible(true);
        for (Object pin : ((Map<?, ?>) pins.get(BackendServer.store())).values()) {
            Field expiresAt = pin.getClass().getDeclaredField("expiresAt");
            expiresAt.setAccessible(true);
            expiresAt.setLong(pin, System.currentTimeMillis() - 1);
        }
        type(auth, R.id.vCode, code);
        click(auth, R.id.vBtnValidate);
        waitUntil(() -> showing(auth, AuthErrorFragment.class));
        assertEquals(auth.getString(R.string.m_auth_verifing_pin_exipred), ((TextView) auth.findViewById(R.id.vMsg1)).getText().toString());
        // No Phone is stored, since no code was ever accepted in this test.
        assertTrue(new RushSearch().find(Phone.class).isEmpty());
    }

    @Test
    public void secondPhoneFromThePaymentMethodsScreenReachesTheList() {
        new Phone("099123456", true).save();
        SessionStore.setPhone(ctx, "099123456");
        Activity phones = Robolectric.buildActivity(PhonesActivity.class).setup().get();
        RecyclerView list = phones.findViewById(R.id.recycler_view);
        // The list's adapter is not set at once, so the test waits for it before counting the
        // single seeded phone.
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());

        click(phones, R.id.vBtnAdd);
        Dialog add = ShadowDialog.getLatestDialog();
        // The phone option of the add dialog leads to NewPhoneActivity.
        add.findViewById(R.id.phone_account).performClick();
        Intent toNew = next(phones, NewPhoneActivity.class);
        NewPhoneActivity newPhone = Robolectric.buildActivity(NewPhoneActivity.class, toNew).setup().get();
        ShadowLooper.idleMainLooper();

        // a number already stored is refused before anything is sent
        int sent = smsCount();
        // A number already stored is refused through the field's error text, and no message is
        // sent.
        type(newPhone, R.id.vNum, "099123456");
        click(newPhone, R.id.vBtnValidate);
        assertEquals(newPhone.getString(R.string.phone_already_stored), ((EditText) newPhone.findViewById(R.id.vNum)).getError().toString());
        assertEquals(sent, smsCount());

        String code = sendNumber(newPhone, "094123456");
        type(newPhone, R.id.vCode, code);
        click(newPhone, R.id.vBtnValidate);
        waitUntil(newPhone::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(newPhone).getResultCode());
        Intent result = shadowOf(newPhone).getResultIntent();
        // The newly validated phone is saved but not selected, and the session phone stays
        // 099123456.
        assertFalse(new RushSearch().whereEqual("number", "094123456").findSingle(Phone.class).isSelected());

        // The result is fed to the list by hand, after which it reloads to two items.
        shadowOf(phones).receiveResult(toNew, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        waitUntil(() -> ((RecyclerView) phones.findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 2);
        assertEquals("099123456", SessionStore.getPhone(ctx));
    }

    @Test
    public void addingAPhoneOutlivesARotationAtEachStep() {
        new Phone("099123456", true).save();
        SessionStore.setPhone(ctx, "099123456");
        ActivityController<NewPhoneActivity> add = Robolectric.buildActivity(NewPhoneActivity.class).setup();
        // Recreated before any input, and the skip button is still hidden on this screen.
        add.recreate();
        assertEquals(View.GONE, add.get().findViewById(R.id.add_num_skip_btn).getVisibility());
        String code = sendNumber(add.get(), "094123457");
        // Recreated at the code step: the number field is gone, so the screen comes back on code
        // entry, and the code sent before recreation still validates.
        add.recreate();
        assertNull(add.get().findViewById(R.id.vNum));
        NewPhoneActivity newPhone = add.get();
        type(newPhone, R.id.vCode, code);
        click(newPhone, R.id.vBtnValidate);
        waitUntil(newPhone::isFinishing);
        assertEquals("094123457", new RushSearch().whereEqual("number", "094123457").findSingle(Phone.class).getNumber());
    }

    @Test
    public void theFirstPlateIsSavedOnceAndNotByAScreenRecreatedMeanwhile() {
        openSignUpByPhone();
        click(signUp.get(), R.id.add_num_skip_btn);
        type(signUp.get(), R.id.vPlate, "ABC1234");
        click(signUp.get(), R.id.vBtnEnterPlate);
        // Recreated right after the click. Even after 500 ms no plate is stored, so the destroyed
        // screen's pending save never lands.
        signUp.recreate();
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(new RushSearch().find(Matricula.class).isEmpty());

        // the keyboard's done action on the label, twice
        AuthActivity auth = signUp.get();
        type(auth, R.id.vPlate, "ABC1234");
        EditText label = auth.findViewById(R.id.vLabel);
        // Two done actions in quick succession still store exactly one plate, so the second does
        // not start another save.
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        label.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, new RushSearch().find(Matricula.class).size());
        next(auth, HomeActivity.class);
    }

    @Test
    public void withCardsOffAValidatedStateWithoutAPhoneAsksForTheNumber() {
        // With cards off, a VALIDATED state with a plate but no Phone sends AuthActivity back to
        // number entry instead of finishing it.
        new Matricula("ABC1234", "", true).save();
        SessionStore.setAuthState(ctx, AuthActivity.AuthState.VALIDATED);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(showing(auth, VerifyNumFragment.class));
        assertFalse(auth.isFinishing());
    }
}
