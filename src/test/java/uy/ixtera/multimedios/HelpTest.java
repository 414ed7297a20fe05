/*
 * Checks two entries of the home menu. Help opens HelpActivity with its title and text, and it
 * closes from the toolbar's navigation button. Terms fires an ACTION_VIEW intent for the terms
 * page. Both tests start from HomeSetup.zone(1) and a set-up HomeActivity.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpShowsItsTextAndCloses() {
        HomeSetup.zone(1);
        HomeActivity home = HomeSetup.home().get();
        home.findViewById(R.id.vMenuOptHelp).performClick();
        // The intent that the help entry started is passed to the built HelpActivity, which also
        // checks which screen was launched.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, HomeSetup.next(home, HelpActivity.class)).setup().get();
        Toolbar bar = help.findViewById(R.id.vAppBar);
        assertEquals(ctx().getString(R.string.m_help_title), bar.getTitle().toString());
        assertEquals(ctx().getString(R.string.m_help_text), ((TextView) help.findViewById(R.id.vMsg1)).getText().toString());
        // Finds the navigation button among the toolbar's children by matching its drawable
        // against getNavigationIcon, then clicks it. If nothing matches, the finishing check
        // fails.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == bar.getNavigationIcon()) {
                child.performClick();
            }
        }
        assertTrue(help.isFinishing());
    }

    @Test
    public void theTermsOpenInTheBrowser() {
        HomeSetup.zone(1);
        HomeActivity home = HomeSetup.home().get();
        home.findViewById(R.id.vMenuOptTerms).performClick();
        // The terms entry starts the browser intent from home itself, so it is read from home's
        // own queue of started activities.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.terms.example/es/terminosycondiciones.php"), browser.getData());
    }
}
