/*
 * Robolectric tests of TaxiActivity paying a taxi ride by card, with CardPayments setting up the
 * user and cards and backend Store recording payments. setUp resets CardPayments and makes the
 * user a payer, and tearDown cleans up after each test. taxi() signs the user up, opens the
 * activity and waits for the shared payment-method list; pay() fills in the taxi number and amount
 * and taps pay; confirm() accepts the dialog and builds the BuyProcessActivity it starts. The
 * tests cover the debit-card spinner, input checks, closing error dialogs and the refund of
 * refused rides.
 */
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


import backend.Store;
import uy.ixtera.multimedios.BuyProcessActivity;
import uy.ixtera.multimedios.CardPayments;
import uy.ixtera.multimedios.HomeActivity;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaxiTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CardPayments.reset(ctx);
        CardPayments.payer(ctx);
    }

    @After
    public void tearDown() {
        CardPayments.cleanUp();
    }

    private TaxiActivity taxi() {
        CardPayments.signedUp(ctx);
        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class).setup().get();
        // Consts.paymentMethods is filled asynchronously, so the test waits for it, then idles so
        // the screen can react to the list.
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
        // Reads the latest dialog, so it is only meaningful right after a pay tap that showed an
        // error.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message_hint_tv)).getText().toString();
    }

    private static Activity confirm(TaxiActivity taxi) {
        ShadowDialog.getLatestDialog().findViewById(R.id.accept_btn).performClick();
        // Accepting has to start BuyProcessActivity; the returned activity is built from that
        // intent.
        Intent toBuy = shadowOf(taxi).getNextStartedActivity();
        assertEquals(BuyProcessActivity.class.getName(), toBuy.getComponent().getClassName());
        return Robolectric.buildActivity(BuyProcessActivity.class, toBuy).setup().get();
    }

    @Test
    public void taxiRideIsPaidWithADebitCardFromHome() {
        // signed up by phone (the default payment), then a debit card added
        Phone debit = CardPayments.card(ctx, CardPayments.DEBIT_VISA, "debvisa", "debit_card");
        // The debit card is saved unselected and a phone is saved as selected and set as the
        // session's payment, so a phone is the starting payment.
        debit.setSelected(false);
        debit.save();
        new Phone("099123456", true).save();
        SessionStore.setPhone(ctx, "099123456");
        CardPayments.paying();
        HomeActivity home = CardPayments.home(ctx);
        home.findViewById(R.id.vBtnTaxi).performClick();
        Intent toTaxi = shadowOf(home).getNextStartedActivity();
        assertEquals(TaxiActivity.class.getName(), toTaxi.getComponent().getClassName());

        TaxiActivity taxi = Robolectric.buildActivity(TaxiActivity.class, toTaxi).setup().get();
        Spinner cards = taxi.findViewById(R.id.debit_card_spinner);
        // the spinner starts on its one row, the card, which becomes the session's payment
        CardPayments.await(() -> cards.getVisibility() == View.VISIBLE && "****0006".equals(SessionStore.getPhone(ctx)));
        assertEquals(1, cards.getAdapter().getCount());
        // A null view, as the comment says; the listener has to cope with it.
        cards.getOnItemSelectedListener().onItemSelected(cards, null, 0, 0); // a selection without its view, as Android may report
        pay(taxi, "1010", "250");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("****0006", ((TextView) dialog.findViewById(R.id.card_number_tv)).getText().toString());
        assertEquals("1010", ((TextView) dialog.findViewById(R.id.taxi_id_tv)).getText().toString());
        assertEquals("250", ((TextView) dialog.findViewById(R.id.cost_tv)).getText().toString());

        TextView title = confirm(taxi).findViewById(R.id.vTitle);
        // Waits for the success title, since the purchase completes asynchronously.
        CardPayments.await(() -> taxi.getString(R.string.taxi_purchase_process_on_success_title).equals(title.getText().toString()));
        Store.Payment paid = CardPayments.lastPayment();
        assertEquals(5, paid.product);
        assertEquals("Taxi Canelones taxi nro 1010", paid.description);
        assertTrue(paid.usedBy.startsWith("taxi"));
    }

    @Test
    public void taxiChecksBeforePaying() {
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
        TaxiActivity taxi = taxi();
        assertEquals(View.GONE, taxi.findViewById(R.id.debit_card_spinner).getVisibility());
        // The checks run in this order: empty taxi number, empty amount, zero amount. The last
        // call passes all of these and fails only because just a credit card exists.
        pay(taxi, "", "250");
        assertEquals(taxi.getString(R.string.error_message_hint_empty_taxi_id_number), shownError());
        pay(taxi, "1010", "");
        assertEquals(taxi.getString(R.string.error_message_hint_empty_payment_amout), shownError());
        pay(taxi, "1010", "0");
        assertEquals("El importe debe ser mayor que cero", shownError());
        pay(taxi, "1010", "250");
        assertEquals(taxi.getString(R.string.error_message_hint_no_debit_card_available), shownError());
    }

    @Test
    public void eachErrorDialogsCloseButtonClosesItsOwnDialog() {
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
        TaxiActivity taxi = taxi();
        pay(taxi, "", "250");
        Dialog first = ShadowDialog.getLatestDialog();
        pay(taxi, "1010", "");
        Dialog second = ShadowDialog.getLatestDialog();
        // Closing the first error dialog must leave the later one open.
        first.findViewById(R.id.error_message_close_btn).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }

    @Test
    public void refusedRidesAreToldAndRefunded() {
        CardPayments.card(ctx, CardPayments.DEBIT_VISA, "debvisa", "debit_card");
        TaxiActivity taxi = taxi();
        pay(taxi, "1010", "250");
        confirm(taxi);
        // Before CardPayments.paying(), the payment itself fails and an error title is shown.
        assertEquals("Error efectuando Pago", CardPayments.awaitDialog().getTitleView().getText().toString());

        CardPayments.paying();
        // Each case pairs a taxi number with the status message expected for it.
        int[][] cases = {{9999, R.string.taxi_purchase_process_status_2}, {3030, R.string.taxi_purchase_process_status_14}};
        for (int[] c : cases) {
            // Clears the recorded dialogs so awaitDialog finds this round's dialog.
            ShadowDialog.reset();
            pay(taxi, String.valueOf(c[0]), "250");
            confirm(taxi);
            assertEquals(taxi.getString(c[1]), CardPayments.awaitDialog().getContentView().getText().toString());
            Store.Payment p = CardPayments.lastPayment();
            // Waits until the backend marks the recorded payment as refunded.
            CardPayments.await(() -> Store.REFUNDED.equals(p.status));
        }
    }
}
