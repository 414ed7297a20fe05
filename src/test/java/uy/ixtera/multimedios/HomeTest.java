/*
 * Seeds a zone, a signed-up phone and one ticket that starts now, then builds the home screen
 * under Robolectric. It checks the tabs, the country flag, the version label and today's ticket
 * list. It also checks that each drawer entry and each home button starts the expected screen.
 * HomeSetup supplies the shared pieces: ctx for the application context, home to build the
 * activity and next to check what was started. The ticket must be stored before the activity is
 * built.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.kotlin.TaxiActivity;
import uy.ixtera.multimedios.model.Ticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.next;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTabsFlagDrawerVersionTodaysTicketsAndItsButtons() throws Exception {
        HomeSetup.zone(2);
        HomeSetup.signUp("099123456", true);
        Ticket bought = new Ticket();
        bought.ticketId = "501";
        bought.plate = HomeSetup.plate;
        bought.start = Calendar.getInstance().getTime();
        // The ticket lasts 30 minutes (30 × 60000 ms = 1,800,000 ms), so both its start and its
        // end lie close to the time the test runs.
        bought.end = new java.util.Date(bought.start.getTime() + 30 * 60000);
        bought.costo = "30";
        // Saved before HomeSetup.home() creates the activity, because the ticket list below is
        // read from what the screen found when it was built.
        TicketDao.setTicket(ctx(), bought);
        HomeActivity home = HomeSetup.home().get();

        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        // Index 1 is also the pager page that the manual-buy button is expected to select at the
        // end.
        assertEquals(home.getString(R.string.m_tab_buy_1), tabs.getTabAt(1).getText().toString());
        ImageView flag = home.findViewById(R.id.countryFlag);
        // Compares constant states instead of the Drawable objects, because getDrawable returns a
        // new instance on each call.
        assertEquals(home.getDrawable(R.drawable.flaguy).getConstantState(), flag.getDrawable().getConstantState());
        assertTrue(((TextView) home.findViewById(R.id.textview_version)).getText().toString().contains("5.5.4"));

        LinearLayout today = home.findViewById(R.id.vListTickets);
        // Exactly one row is expected, for the single ticket stored above, and its text begins
        // with that ticket's plate.
        assertEquals(1, today.getChildCount());
        assertTrue(((TextView) today.getChildAt(0)).getText().toString().startsWith(HomeSetup.plate));

        int[] menu = {R.id.vMenuOptTickets, R.id.vMenuOptMatriculas, R.id.vMenuOptConfig, R.id.vMenuOptHelp,
                R.id.vMenuOptSupport, R.id.vMenuOptmediosPago};
        Class<?>[] screens = {HistoryActivity.class, MatriculasActivity.class, ConfigActivity.class, HelpActivity.class,
                SupportActivity.class, PhonesActivity.class};
        // menu and screens are parallel arrays, so entry i must start screens[i]. Both arrays must
        // keep the same length and order.
        for (int i = 0; i < menu.length; i++) {
            home.findViewById(menu[i]).performClick();
            next(home, screens[i]);
        }
        // Terms starts no screen of the app, only an ACTION_VIEW intent, so the test checks just
        // the action.
        home.findViewById(R.id.vMenuOptTerms).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());

        int[] buttons = {R.id.vBtnAirport, R.id.vBtnMonthlySubscription, R.id.vBtnSucive, R.id.vBtnHistory, R.id.vBtnTaxi};
        Class<?>[] targets = {AirportSelectionActivity.class, MonthlySubscriptionActivity.class, SuciveActivity.class,
                HistoryActivity.class, TaxiActivity.class};
        // buttons and targets pair by index in the same way as the drawer arrays. HistoryActivity
        // is reachable both from the drawer and from a button.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            next(home, targets[i]);
        }
        // Manual buy starts no activity. It switches the pager to page 1, the tab checked above.
        home.findViewById(R.id.vBtnBuyManual).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.vPager)).getCurrentItem());
    }
}
