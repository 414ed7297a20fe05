package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.fournova.appinstance.SessionStoreAppInstance;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.InitSplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Test helpers shared by the start, sign-up, SIM, session and push tests (also those of the multiparking packages). */
public final class Screens {

    private Screens() {
    }

    public static Intent next(Activity activity, Class<?> expected) {
        return HomeSetup.next(activity, expected);
    }

    public static int rowOfZone(ListView list, int idZona) {
        return HomeSetup.rowOfZone(list, idZona);
    }

    public static void waitUntil(BooleanSupplier condition) {
        HomeSetup.idleUntil(condition);
    }

    /**
     * A finished sign-up (Montevideo, a plate, the phone validated on the stand-in) and the app's own
     * step to home (AuthActivity in VALIDATED), which records the app mode.
     */
    public static void signedUp(String phone) throws Exception {
        HomeSetup.zone(1);
        HomeSetup.signUp(phone, true);
        SessionStore.setAuthState(HomeSetup.ctx(), AuthActivity.AuthState.VALIDATED);
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        next(auth, HomeActivity.class);
        assertEquals(SessionStoreAppInstance.DONDE_ESTACIONO, SessionStoreAppInstance.getAppInit(HomeSetup.ctx()));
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
        assertFalse(home.isFinishing());
        return home;
    }
}
