/*
 * Builds two custom widgets directly in code under Robolectric. PhoneView must show the number set
 * on it. PlateView must inflate from an empty attribute set and display the plate it is given.
 */
package uy.ixtera.multimedios.widgets;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aPhoneViewMadeInCodeShowsItsNumber() {
        PhoneView view = new PhoneView(ctx);
        view.setPhoneVal("099123456");
        assertEquals("099123456", view.getPhoneVal().getText().toString());
    }

    @Test
    public void aPlateViewWithoutPlateAttributeInflates() {
        PlateView view = new PlateView(ctx, Robolectric.buildAttributeSet().build());
        view.setPlateVal("abc 1234");
        // The expected text has two spaces where the input has one: "abc 1234" is shown as "abc
        // 1234".
        assertEquals("abc  1234", view.getPlateVal().getText().toString());
    }
}
