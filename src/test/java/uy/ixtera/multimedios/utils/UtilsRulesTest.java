/*
 * Checks several utility rules under Robolectric, one per test. Calendars built by the at helper
 * are compared and formatted. SoftKeyboardManager must restore its root's Y offset when a global
 * layout follows a keyboard height change. Phone accounts are filtered under a Brazilian session,
 * and payment methods are stored in and read back from SessionStore. Each test writes the session
 * values it needs through the application context before reading them.
 */
package uy.ixtera.multimedios.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.mercadopago.model.PaymentMethod;

import uy.ixtera.multimedios.NewPhoneActivity;
import uy.ixtera.multimedios.model.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the time-of-day helpers, the keyboard manager and session lists that no other test reaches. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    /**
     * Fixes the day and sets hour, minute and second, so two calendars from this helper differ by
     * their hour. Milliseconds are not set and keep those of the current instant.
     */
    private static Calendar at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2027, Calendar.MARCH, 3, hour, 0, 0);
        return c;
    }

    @Test
    public void lateEveningComesAfterMorningInMontevideo() {
        // 22:00 in Montevideo is 01:00 UTC the next day
        assertTrue(TimeUtils.afterTime(at(22), at(9)));
        // The assertion expects a positive result when the first argument is the later time: 22:00
        // against 20:00.
        assertTrue(Consts.compareTimes(at(22), at(20)) > 0);
        // The formatted ticket text must contain the hour in 24-hour form after a space, so 22:00
        // must appear as " 22:00".
        assertTrue(Consts.SDF_TICKETS_COMPLETE.format(at(22).getTime()).contains(" 22:00"));
    }

    @Test
    public void closingTheKeyboardAfterItsHeightChangedShowsTheToolbar() {
        // The activity supplies a context and window. SoftKeyboardManager watches a fresh root and
        // view created here, not the activity's own layout.
        NewPhoneActivity activity = Robolectric.buildActivity(NewPhoneActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        SoftKeyboardManager skm = new SoftKeyboardManager(activity, root, new View(activity));
        // A negative Y moves the root up by 112 px, the starting state for the restore this test
        // checks.
        root.setY(-112); // toolbar already hidden
        skm.onShowKeyboard(); // the open keyboard changes height
        root.getViewTreeObserver().dispatchOnGlobalLayout(); // then closes
        // Runs a second of main-looper time so any posted or delayed work that moves the root runs
        // before the assertion.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Y back at 0 means the root has returned to its resting place.
        assertEquals(0f, root.getY(), 0f);
    }

    @Test
    public void twoAdjacentPhoneAccountsInABrazilianSessionAreBothDropped() {
        Context ctx = RuntimeEnvironment.getApplication();
        SessionStore.setCountry(ctx, "BR");
        // Wrapped in an ArrayList so the list can be changed in place, because Arrays.asList alone
        // rejects removals.
        List<Phone> phones = new ArrayList<>(Arrays.asList(new Phone("099111222", true), new Phone("099333444", false)));
        // Under country BR, the two phones in a row, one flagged true and one false, must both be
        // dropped, leaving an empty list.
        assertEquals(0, Utils.setupCountryPhones(phones, ctx).size());
    }

    @Test
    public void storedPaymentMethodsReadBackAsPaymentMethods() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The read-back list's first element must come back as a PaymentMethod whose getId still
        // gives "visa".
        SessionStore.setPaymentMethods(ctx, Arrays.asList(new PaymentMethod(null, "visa", "Visa", "credit_card", null)));
        assertEquals("visa", SessionStore.getPaymentMethods(ctx).get(0).getId());
    }
}
