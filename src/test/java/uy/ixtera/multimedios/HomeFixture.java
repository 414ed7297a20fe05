package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.SelectCityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Where the drawer tests start: the stand-in running, the device clock at the real time, the
 * country chosen, its first open zone picked in the app's zone list, phone 099123456 signed up and plate
 * ABC1234 as the default one.
 */
final class HomeFixture {

    static final String PHONE = "099123456";

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the stand-in answers on other threads). */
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

    static void signedIn(String country) {
        backend.BackendServer.start();
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        SessionStore.setCountry(ctx(), country);
        Activity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        final ListView list = select.findViewById(R.id.listView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int first = 0;
        while (!((City) list.getAdapter().getItem(first)).isHabilitado()) {
            first++;
        }
        list.performItemClick(null, first, first);
        assertEquals(((City) list.getAdapter().getItem(first)).getIdZona(), SessionStore.getIdZone(ctx()));
        Matricula plate = new Matricula("ABC1234", "AUTO", true);
        plate.setTipoVehiculo("AUTO");
        plate.save();
        new Phone(PHONE, true).save();
        SessionStore.setPhone(ctx(), PHONE);
        SessionStore.setPhoneValidated(ctx(), PHONE);
    }

    static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return home;
    }

    static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}
