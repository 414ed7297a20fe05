package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.SelectCityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the home, buy, alarm and Flic tests start from: the device clock at the real time (the
 * stand-in's clock), Uruguay chosen, a zone picked in the app's zone list, a plate, phones signed
 * up on the stand-in.
 */
public final class HomeSetup {

    /** The default plate of this run: the stand-in keeps its tickets for the whole JVM, and refuses a second one for a plate. */
    static String plate;

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, half a second of its clock at a time, until the condition holds (the stand-in answers on other threads). */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Zone idZona chosen in SelectCityActivity, and a new plate as the default one. */
    static void zone(int idZona) {
        zone("UY", idZona);
    }

    static void zone(String country, int idZona) {
        backend.BackendServer.start();
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        SessionStore.setCountry(ctx(), country);
        Activity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        final ListView list = select.findViewById(R.id.listView);
        int row = rowOfZone(list, idZona);
        list.performItemClick(null, row, row);
        assertEquals(idZona, SessionStore.getIdZone(ctx()));
        plate = plate("Auto", true).getVal();
    }

    /** The row of zone idZona in a zone list, once the list is filled. */
    static int rowOfZone(ListView list, int idZona) {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((City) list.getAdapter().getItem(i)).getIdZona() == idZona) {
                return i;
            }
        }
        throw new AssertionError("zone " + idZona + " not listed");
    }

    /** A new plate of its own (AUTO). */
    static Matricula plate(String label, boolean main) {
        Matricula m = new Matricula(String.format("AB%04d", new java.util.Random().nextInt(10000)), label, main);
        m.setTipoVehiculo("AUTO");
        m.save();
        return m;
    }

    /** The phone's code asked for and entered on the stand-in for this device, then stored as the app does. */
    static void signUp(String phone, boolean main) throws Exception {
        String device = Installation.id(ctx());
        get("https://api.example/validarNumero?phone=" + phone + "&deviceId=" + device);
        List<backend.Store.Message> sent = backend.BackendServer.outbox();
        get("https://api.example/validarPin?phone=" + phone + "&deviceId=" + device + "&pin=" + sent.get(sent.size() - 1).code);
        new Phone(phone, main).save();
        if (main) {
            SessionStore.setPhone(ctx(), phone);
            SessionStore.setPhoneValidated(ctx(), phone);
        }
    }

    private static void get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
    }

    static ActivityController<HomeActivity> home() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The home tab of that type. */
    static <T extends Fragment> T page(HomeActivity home, Class<T> type) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
