package uy.ixtera.multimedios.kotlin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.BuyProcessActivity;
import uy.ixtera.multimedios.CardPayments;
import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaxiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private BackendServer.Handler unpaid;

    @Before
    public void setUp() {
        CardPayments.reset(ctx);
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Canelones");
        SessionStore.setZone(ctx, "Canelones");
        SessionStore.setAuthState(ctx, AuthActivity.AuthState.VALIDATED);
        Utils.addCities(Collections.singletonList(new City("UY", "Canelones", true, 2, "Canelones", true, null)), ctx);
        CardPayments.payer(ctx);
    }

    @After
    public void tearDown() {
        if (unpaid != null) {
            BackendServer.route("doPayment", unpaid);
        }
    }

    private static Store.Payment lastPayment() {
        List<Store.Payment> all = new ArrayList<>(BackendServer.store().payments.values());
        return all.get(all.size() - 1);
    }

    private static TaxiActivity taxi() {
        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class).setup().get();
        CardPayments.await(() -> !Consts.paymentMethods.isEmpty());
        ShadowLooper.idleMainLooper();
        return taxi;
    }

    private static void pay(TaxiActivity taxi, String movil, String amount) {
        ((TextView) taxi.findViewById(R.id.taxi_number_et)).setText(movil);
        ((TextView) taxi.findViewById(R.id.payment_amount_et)).setText(amount);
        taxi.findViewById(R.id.activity_text_pay_btn).performClick();
    }

    private static String shownError() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message_hint_tv)).getText().toString();
    }

    private static Activity confirm(TaxiActivity taxi) {
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_btn).performClick();
        Intent toBuy = shadowOf(taxi).getNextStartedActivity();
        assertEquals(BuyProcessActivity.class.getName(), toBuy.getComponent().getClassName());
        return Robolectric.buildActivity(BuyProcessActivity.class, toBuy).setup().get();
    }

    private static String awaitTitle(Activity buying, String title) {
        TextView t = buying.findViewById(R.id.vTitle);
        CardPayments.await(() -> title.equals(t.getText().toString())
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return t.getText().toString();
    }

    @Test
    public void taxiRideIsPaidWithADebitCardFromHome() {
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
        CardPayments.card(ctx, CardPayments.DEBIT_VISA, "debvisa", "debit_card");
        unpaid = CardPayments.paying();
        Consts.isMPActive = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        CardPayments.await(() -> Consts.isMPActive);
        home.findViewById(R.id.vBtnTaxi).performClick();
        Intent toTaxi = shadowOf(home).getNextStartedActivity();
        assertEquals(TaxiActivity.class.getName(), toTaxi.getComponent().getClassName());

        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class, toTaxi).setup().get();
        Spinner cards = taxi.findViewById(R.id.debit_card_spinner);
        CardPayments.await(() -> cards.getVisibility() == View.VISIBLE);
        assertEquals(1, cards.getAdapter().getCount());
        pay(taxi, "1010", "250");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("****0006", ((TextView) dialog.findViewById(R.id.card_number_tv)).getText().toString());
        assertEquals("1010", ((TextView) dialog.findViewById(R.id.taxi_id_tv)).getText().toString());
        assertEquals("250", ((TextView) dialog.findViewById(R.id.cost_tv)).getText().toString());

        Activity buying = confirm(taxi);
        String done = taxi.getString(R.string.taxi_purchase_process_on_success_title);
        assertEquals(done, awaitTitle(buying, done));
        Store.Payment paid = lastPayment();
        assertEquals(5, paid.product);
        assertEquals("Taxi Canelones taxi nro 1010", paid.description);
        assertTrue(paid.usedBy.startsWith("taxi"));
    }

    @Test
    public void taxiChecksBeforePaying() {
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
        TaxiActivity taxi = taxi();
        assertEquals(View.GONE, taxi.findViewById(R.id.debit_card_spinner).getVisibility());
        pay(taxi, "", "250");
        assertEquals(taxi.getString(R.string.error_message_hint_empty_taxi_id_number), shownError());
        pay(taxi, "1010", "");
        assertEquals(taxi.getString(R.string.error_message_hint_empty_payment_amout), shownError());
        pay(taxi, "1010", "0");
        assertEquals(taxi.getString(R.string.error_message_hint_payment_method_zero), shownError());
        pay(taxi, "1010", "250");
        assertEquals(taxi.getString(R.string.error_message_hint_no_debit_card_available), shownError());
    }

    @Test
    public void refusedRidesAreToldAndRefunded() {
        CardPayments.card(ctx, CardPayments.DEBIT_VISA, "debvisa", "debit_card");
        TaxiActivity taxi = taxi();
        pay(taxi, "1010", "250");
        confirm(taxi);
        CardPayments.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog);
        assertEquals("Error efectuando Pago", ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());

        unpaid = CardPayments.paying();
        int[][] cases = {{9999, R.string.taxi_purchase_process_status_2}, {3030, R.string.taxi_purchase_process_status_14}};
        for (int[] c : cases) {
            ShadowDialog.reset();
            pay(taxi, String.valueOf(c[0]), "250");
            confirm(taxi);
            CardPayments.await(() -> ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog);
            assertEquals(taxi.getString(c[1]), ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
            Store.Payment p = lastPayment();
            CardPayments.await(() -> Store.REFUNDED.equals(p.status));
        }
    }
}
