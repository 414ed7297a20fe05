package uy.ixtera.multiparking;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uy.ixtera.multimedios.T2ParkingActivity;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void firstRunGoesThroughTermsAndCountryToTheModule() {
        Activity splash = Robolectric.buildActivity(InitSplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent toTerms = next(splash, TermsActivity.class);

        Activity terms = Robolectric.buildActivity(TermsActivity.class, toTerms).setup().get();
        ((CheckBox) terms.findViewById(R.id.checkbox_accept_service)).setChecked(true);
        terms.findViewById(R.id.terms_accept_button).performClick();
        Intent toCountry = next(terms, MainActivity.class);

        Activity country = Robolectric.buildActivity(MainActivity.class, toCountry).setup().get();
        country.findViewById(R.id.go_mmp).performClick();
        Intent toModule = next(country, T2ParkingActivity.class);
        assertEquals("UY", SessionStore.getCountry(country));

        // no zone chosen yet for the country: the zone list comes first
        Activity module = Robolectric.buildActivity(T2ParkingActivity.class, toModule).setup().get();
        next(module, SelectCityActivity.class);
    }
}
