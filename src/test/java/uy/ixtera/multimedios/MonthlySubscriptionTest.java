/*
 * Covers buying a monthly subscription through Robolectric against the in-process BackendServer.
 * The cases are a payment that starts from the home screen and ends on the home card and in the
 * history, a rejected payment, and a next-month purchase behind a PIN followed by a duplicate that
 * is refunded. Two more cover which card is shown without a default phone and a month with no
 * price. account seeds the local data, confirm and accept drive the month spinner and the price
 * dialog, process finds the buy-process fragment, and lastPayment reads the backend store. Each
 * replaced route is restored in finally.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Store;
import uy.ixtera.multimedios.dao.MonthlySubscriptionDao;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.HistoryTicket;
import uy.ixtera.multimedios.model.MonthlySubscription;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;
import co.uk.rushorm.core.RushSearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.idleUntil;

@RunWith(RobolectricTestRunner.class)
public class MonthlySubscriptionTest {

    /** doPayment approving every payment (the billing stand-in never does); returns the old handler. */
    private static BackendServer.Handler payAll() {
        // Each request is stored as an approved payment built from its card_token,
        // transaction_amount, tipoProducto (0 when absent) and payer email. The response carries
        // that stored payment's id.
        return BackendServer.route("doPayment", r -> {
            Store.Payment p = new Store.Payment();
            p.cardToken = r.param("card_token");
            p.status = Store.APPROVED;
            p.amount = r.numParam("transaction_amount");
            p.product = r.intParam("tipoProducto", 0);
            p.email = r.obj("payer").get("email").getAsString();
            BackendServer.store().addPayment(p);
            return Map.of("response", "Pago aprobado", "status", true, "id_payment", p.id);
        });
    }

    /** Zone 7's city stored, a new plate, a signed-up phone, a card as CardActivity saves it and the MercadoPago user data. */
    private static void account(String email) throws Exception {
        HomeSetup.zone(7);
        HomeSetup.signUp("099333444", true);
        // A card is stored as a Phone row with is_phone false and a masked name. CardMP holds the
        // card details and refers back to it through card_phone_id, so the Phone must be saved
        // first to have an id.
        Phone card = new Phone("****3704", false);
        card.setIs_phone(false);
        card.setPayment_method("visa");
        card.setPaymentTypeId("credit_card");
        card.save();
        CardMP data = new CardMP("Ana Pérez", "12345672", "CI", "4509953566233704", 11, 2030, "123");
        data.setCard_phone_id(card.getId());
        data.save();
        SessionStore.setEmailMercadopago(ctx(), new UserDataMP("Ana", "Pérez", email, "099333444", "12345672"));
    }

    /** The month (0 this, 1 next) chosen and Buy pressed; the price's confirm dialog accepted. */
    private static void confirm(MonthlySubscriptionActivity form, int month) {
        ((Spinner) form.findViewById(R.id.v_spinner_months)).setSelection(month);
        // Idling lets the spinner's selection callback run before Buy reads the chosen month.
        ShadowLooper.idleMainLooper();
        form.findViewById(R.id.btn_buy).performClick();
        accept(form);
    }

    private static void accept(MonthlySubscriptionActivity form) {
        // The dialog fragment is added asynchronously, so the loop waits until it can be found by
        // tag.
        idleUntil(() -> form.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG") != null);
        Dialog confirm = ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("CONFIRM_BUY_DIALOG")).getDialog();
        // Every caller expects the backend price of $ 1200, so accept fails for any other amount.
        assertEquals("$ 1200", ((TextView) confirm.findViewById(R.id.vAmount)).getText().toString());
        confirm.findViewById(R.id.aceptar).performClick();
    }

    private static View process(MonthlySubscriptionActivity form) {
        // Null until the buy-process fragment is added, which is why callers test it inside
        // idleUntil.
        Fragment f = form.getSupportFragmentManager().findFragmentByTag(MonthlySubscriptionActivity.VIEW_SUBSCRIPTION_BUY_PROCESS_FRAGMENT);
        return f == null ? null : f.getView();
    }

    private static Store.Payment lastPayment(String email) {
        Store.Payment last = null;
        // Synchronized on the store because backend handlers can add payments on another thread
        // while the test reads. The last match in the map's iteration order is returned, or null
        // when no payment has that email.
        synchronized (BackendServer.store()) {
            for (Store.Payment p : BackendServer.store().payments.values()) {
                if (email.equals(p.email)) {
                    last = p;
                }
            }
        }
        return last;
    }

    @Test
    public void aPaidSubscriptionShowsOnTheHomeCard() throws Exception {
        account("abono1@example.com");
        BackendServer.Handler unpaid = payAll();
        try {
            HomeActivity home = HomeSetup.home().get();
            // The home tab is found by type among the attached fragments. If several matched, the
            // last one would be used.
            HomeFragment homeTab = null;
            for (Fragment f : home.getSupportFragmentManager().getFragments()) {
                if (f instanceof HomeFragment) {
                    homeTab = (HomeFragment) f;
                }
            }
            View card = homeTab.getView().findViewById(R.id.vMonthlyCard);
            // Before the purchase no subscription is stored, so the card is hidden.
            assertEquals(View.GONE, card.getVisibility());
            homeTab.getView().findViewById(R.id.vBtnMonthlySubscription).performClick();
            Intent started = HomeSetup.next(home, MonthlySubscriptionActivity.class);
            MonthlySubscriptionActivity form = Robolectric.buildActivity(MonthlySubscriptionActivity.class, started).setup().get();
            ShadowLooper.idleMainLooper();

            confirm(form, 0);
            // A successful payment ends with the result panel of the process fragment visible.
            idleUntil(() -> process(form) != null && process(form).findViewById(R.id.vResultPanel).getVisibility() == View.VISIBLE);
            assertEquals(ctx().getString(R.string.m_buy_monthly_subscription_title_buyed),
                    ((TextView) process(form).findViewById(R.id.vTitle)).getText().toString());
            assertEquals(Store.APPROVED, lastPayment("abono1@example.com").status);
            process(form).findViewById(R.id.vBtnNext).performClick();
            assertTrue(form.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

            // Once home receives the form's result, exactly one subscription is stored. The card
            // view, kept from before, must become visible and show that subscription's id.
            shadowOf(home).receiveResult(started, Activity.RESULT_OK, shadowOf(form).getResultIntent());
            ShadowLooper.idleMainLooper();
            List<MonthlySubscription> stored = MonthlySubscriptionDao.getAllMonthlySubscriptions(ctx());
            assertEquals(1, stored.size());
            assertEquals(View.VISIBLE, card.getVisibility());
            assertEquals(ctx().getString(R.string.m_home_tickets_id, stored.get(0).getAbonoId()),
                    ((TextView) card.findViewById(R.id.vID)).getText().toString());

            // the history lists it, valid this month
            home.findViewById(R.id.vMenuOptTickets).performClick();
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                    HomeSetup.next(home, HistoryActivity.class)).setup().get();
            ListView list = history.findViewById(R.id.vListTickets);
            // The history adapter fills asynchronously, so the test waits until it holds exactly
            // one row.
            idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
            HistoryTicket row = (HistoryTicket) list.getAdapter().getItem(0);
            assertEquals(stored.get(0).getAbonoId(), row.getAbonoId());
            assertEquals(0, row.getStatusInt());
        } finally {
            BackendServer.route("doPayment", unpaid);
        }
    }

    @Test
    public void unpaidTheUserIsToldAndNothingIsBought() throws Exception {
        account("abono2@example.com");
        MonthlySubscriptionActivity form = Robolectric.buildActivity(MonthlySubscriptionActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // No doPayment route is replaced here, so the payment is rejected. The dialog repeats the
        // message the store recorded for it.
        confirm(form, 0);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog told = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Error efectuando Pago", told.getTitleView().getText().toString());
        assertEquals(lastPayment("abono2@example.com").message, told.getContentView().getText().toString());
        told.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isFinishing());
        assertEquals(Store.REJECTED, lastPayment("abono2@example.com").status);
        // The rejected payment is marked as used by nothing, and no subscription is saved locally.
        assertNull(lastPayment("abono2@example.com").usedBy);
        assertTrue(MonthlySubscriptionDao.getAllMonthlySubscriptions(ctx()).isEmpty());
    }

    @Test
    public void nextMonthAfterThePinIsKeptForNextMonthAndARepeatIsRefunded() throws Exception {
        account("abono3@example.com");
        // A PIN stored for the signed-up phone makes Buy ask for it before the price dialog.
        Pin pin = new Pin("abono3@example.com", 4321, true);
        pin.setPhone(SessionStore.getPhone(ctx()));
        pin.save();
        BackendServer.Handler unpaid = payAll();
        try {
            MonthlySubscriptionActivity form = Robolectric.buildActivity(MonthlySubscriptionActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            ((Spinner) form.findViewById(R.id.v_spinner_months)).setSelection(1);
            ShadowLooper.idleMainLooper();
            form.findViewById(R.id.btn_buy).performClick();
            Dialog pinDialog = ShadowDialog.getLatestDialog();
            ((EditText) pinDialog.findViewById(R.id.vPin)).setText("1111");
            pinDialog.findViewById(R.id.imageButtoncontinuar).performClick();
            // A wrong PIN keeps the dialog open with an error on the input layout. String.valueOf
            // turns the error CharSequence into a String for the comparison.
            assertEquals(ctx().getString(R.string.m_pinincorrecto),
                    String.valueOf(((TextInputLayout) pinDialog.findViewById(R.id.vPinInput)).getError()));
            ((EditText) pinDialog.findViewById(R.id.vPin)).setText("4321");
            pinDialog.findViewById(R.id.imageButtoncontinuar).performClick();
            accept(form);
            idleUntil(() -> process(form) != null && process(form).findViewById(R.id.vResultPanel).getVisibility() == View.VISIBLE);

            Calendar next = Calendar.getInstance();
            next.set(Calendar.DAY_OF_MONTH, 1);
            next.add(Calendar.MONTH, 1);
            MonthlySubscription kept = MonthlySubscriptionDao.getAllMonthlySubscriptions(ctx()).get(0);
            // Calendar.MONTH is 0-based, so January is 0 and the stored month is compared after
            // adding 1. Setting day 1 before adding a month keeps the date valid, so March 31
            // becomes April 1.
            assertEquals(next.get(Calendar.YEAR), kept.getYear());
            assertEquals(next.get(Calendar.MONTH) + 1, kept.getMonth());

            // the same plate and month again: paid, refused by the municipality, refunded
            MonthlySubscriptionActivity again = Robolectric.buildActivity(MonthlySubscriptionActivity.class).setup().get();
            ShadowLooper.idleMainLooper();
            ((Spinner) again.findViewById(R.id.v_spinner_months)).setSelection(1);
            ShadowLooper.idleMainLooper();
            again.findViewById(R.id.btn_buy).performClick();
            Dialog pinAgain = ShadowDialog.getLatestDialog();
            ((EditText) pinAgain.findViewById(R.id.vPin)).setText("4321");
            pinAgain.findViewById(R.id.imageButtoncontinuar).performClick();
            accept(again);
            // The refund and the dialog can arrive in either order, so both are awaited in one
            // condition.
            idleUntil(() -> Store.REFUNDED.equals(lastPayment("abono3@example.com").status)
                    && ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            MaterialDialog told = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("TICKET NO COMPRADO", told.getTitleView().getText().toString());
            assertTrue(told.getContentView().getText().toString().startsWith("Ya existe un abono para la matrícula " + HomeSetup.plate));
            // Still one subscription, because the refused duplicate was not stored.
            assertEquals(1, MonthlySubscriptionDao.getAllMonthlySubscriptions(ctx()).size());
        } finally {
            BackendServer.route("doPayment", unpaid);
        }
    }

    @Test
    public void withoutADefaultPhoneTheShownCardIsTheOneRecorded() throws Exception {
        account("abono4@example.com");
        // Clears the selected flag on every stored phone so that none is the default.
        for (Phone p : new RushSearch().find(Phone.class)) {
            p.setSelected(false);
            p.save();
        }
        // Cleared first, so the assertion proves that the screen itself set it to the stored
        // card's masked number.
        Utils.selectBuyPhoneNumber = null;
        Robolectric.buildActivity(MonthlySubscriptionActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals("****3704", Utils.selectBuyPhoneNumber);
    }

    @Test
    public void noPriceForTheMonthIsToldAndRecreatingKeepsOneForm() throws Exception {
        account("abono5@example.com");
        // The backend answers with success but an empty price list.
        BackendServer.Handler old = BackendServer.route("getPreciosAbonos",
                r -> Map.of("status", 0, "errors", "", "response", List.of()));
        try {
            org.robolectric.android.controller.ActivityController<MonthlySubscriptionActivity> c =
                    Robolectric.buildActivity(MonthlySubscriptionActivity.class).setup();
            // After recreation exactly one fragment must be attached, so restoring did not add a
            // second form.
            c.recreate();
            MonthlySubscriptionActivity form = c.get();
            assertEquals(1, form.getSupportFragmentManager().getFragments().size());
            ShadowLooper.idleMainLooper();
            // Buying without a price shows the generic unknown service error in a Material dialog.
            form.findViewById(R.id.btn_buy).performClick();
            idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertEquals(ctx().getString(R.string.m_service_error_unknown),
                    ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        } finally {
            BackendServer.route("getPreciosAbonos", old);
        }
    }
}
