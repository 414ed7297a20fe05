package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.SelectCityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the history and subscription tests start from: the device clock at the stand-in's (real)
 * time, Uruguay's zones loaded by the app's zone list, a plate, phones and cards as the app stores them.
 */
final class AccountSetup {

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper half a second of its clock at a time until done (the stand-in answers on other threads). */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Uruguay chosen and zone idZona picked in SelectCityActivity (which stores every zone of the catalogue), plate as the default one. */
    static void zone(int idZona, String plate) {
        backend.BackendServer.start();
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        SessionStore.setCountry(ctx(), "UY");
        Activity select = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        final ListView list = select.findViewById(R.id.listView);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((uy.ixtera.multimedios.model.City) list.getAdapter().getItem(i)).getIdZona() == idZona) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals(idZona, SessionStore.getIdZone(ctx()));
        Matricula m = new Matricula(plate, "Auto", true);
        m.setTipoVehiculo("AUTO");
        m.save();
    }

    /** The phone's code asked for and entered on the stand-in for this device, then stored as the sign-up does. */
    static void signUp(String phone) throws Exception {
        String device = Installation.id(ctx());
        get("https://api.example/validarNumero?phone=" + phone + "&deviceId=" + device);
        List<backend.Store.Message> sent = backend.BackendServer.outbox();
        get("https://api.example/validarPin?phone=" + phone + "&deviceId=" + device + "&pin=" + sent.get(sent.size() - 1).code);
        new Phone(phone, true).save();
        SessionStore.setPhone(ctx(), phone);
        SessionStore.setPhoneValidated(ctx(), phone);
    }

    /** A card row and its CardMP as CardActivity saves them, and the MercadoPago user data (UserDataMP). */
    static Phone card(String email) {
        Phone card = new Phone("****3704", false);
        card.setIs_phone(false);
        card.setPayment_method("visa");
        card.setPaymentTypeId("credit_card");
        card.save();
        CardMP data = new CardMP("Ana Pérez", "12345672", "CI", "4509953566233704", 11, 2030, "123");
        data.setCard_phone_id(card.getId());
        data.save();
        SessionStore.setEmailMercadopago(ctx(), new UserDataMP("Ana", "Pérez", email, "099123456", "12345672"));
        return card;
    }

    static void get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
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
}
