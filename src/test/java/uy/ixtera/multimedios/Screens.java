package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fournova.appinstance.SessionStoreAppInstance;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.InitSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers shared by the start, sign-up, SIM, session and push tests. */
public final class Screens {

    private Screens() {
    }

    /** The next activity the given one started, checked against the expected class. */
    public static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the condition holds (answers from the stand-in come on other threads). */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * What a finished sign-up in Montevideo leaves (validated phone, a plate) and the app's own step
     * to home (AuthActivity in VALIDATED), which records the app mode.
     */
    public static void signedUp(Context ctx, String phone) {
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Montevideo");
        SessionStore.setZone(ctx, "Montevideo");
        SessionStore.setIdZone(ctx, 1);
        new Phone(phone, true).save();
        SessionStore.setPhone(ctx, phone);
        new Matricula("ABC1234", "", true).save();
        SessionStore.setAuthState(ctx, AuthActivity.AuthState.VALIDATED);
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        next(auth, HomeActivity.class);
        assertEquals(SessionStoreAppInstance.DONDE_ESTACIONO, SessionStoreAppInstance.getAppInit(ctx));
    }

    /** A later launch: splash, the module entry, home (built). */
    public static HomeActivity launchToHome(Intent splashIntent) {
        Activity splash = Robolectric.buildActivity(InitSplashActivity.class, splashIntent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent toModule = next(splash, T2ParkingActivity.class);
        Activity module = Robolectric.buildActivity(T2ParkingActivity.class, toModule).setup().get();
        Intent toHome = next(module, HomeActivity.class);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(!home.isFinishing());
        return home;
    }
}
