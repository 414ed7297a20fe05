/*
 * Drives the payment-methods screens under Robolectric. PhonesActivity's add button and its dialog
 * start CardActivity for a result, and that result is fed back so the grid can be read. The grid's
 * default and delete actions run through the toolbar menu. Each test begins with
 * CardPayments.reset and a session placed in Uruguay, and ends with CardPayments.cleanUp. The last
 * test checks that the session's country decides which provider methods fill Consts.paymentMethods
 * and which stored cards the Utils filters keep.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mercadopago.model.PaymentMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.CardPayments.type;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {

    /**
     * Robolectric's application context, used for SessionStore writes, Phone lookups and string
     * resources.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The Uruguay country set here is what makes the method list in the last test contain
        // "oca" and not "elo", until that test switches to BR.
        CardPayments.reset(ctx);
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Canelones");
        CardPayments.payer(ctx);
    }

    /**
     * Polls through CardPayments.await until a for-result start is pending, then takes it with
     * getNext. Because getNext removes the start from the shadow's queue, a later call waits for a
     * newer one instead of returning this one again.
     */
    private static ShadowActivity.IntentForResult awaitStartedForResult(Activity a) {
        ShadowActivity shadow = shadowOf(a);
        CardPayments.await(() -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    /**
     * Idles the main looper so posted adapter updates run, then forces an exact 480x800 measure
     * and layout. Without this the RecyclerView has no laid-out children and getChildCount is 0.
     * It returns the textViewPhone2 text of each child in display order. Only entries that fit in
     * the 800 px area are listed, and later tests call it again before getChildAt so the children
     * match the current data.
     */
    private static List<String> tiles(Activity phones) {
        RecyclerView grid = phones.findViewById(R.id.recycler_view);
        ShadowLooper.idleMainLooper();
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.textViewPhone2)).getText().toString());
        }
        return out;
    }

    @After
    public void tearDown() {
        CardPayments.cleanUp();
    }

    /**
     * Covers the full path from the add dialog through the card form and back to the grid. It
     * checks the stored entry between the two steps.
     */
    @Test
    public void cardAddedFromThePaymentMethodsReachesTheList() {
        Activity phones = Robolectric.buildActivity(PhonesActivity.class).setup().get();
        phones.findViewById(R.id.vBtnAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.credit_card).performClick();
        ShadowActivity.IntentForResult toCard = awaitStartedForResult(phones);

        // The controller is kept because CardPayments.enterCard works on it rather than on the
        // bare activity.
        ActivityController<CardActivity> controller = Robolectric.buildActivity(CardActivity.class, toCard.intent).setup();
        CardActivity card = CardPayments.enterCard(controller, CardPayments.VISA);
        assertTrue(card.isFinishing());
        // Cards are stored as Phone rows keyed by a masked number, with is_phone false. Their card
        // data (full number and expiry year) is read back through getCardMP using the row's id.
        Phone stored = Phone.find("****3704", ctx);
        assertFalse(stored.is_phone());
        assertEquals("visa", stored.getPayment_method());
        assertEquals(CardPayments.VISA, stored.getCardMP(stored.getId()).getCardNumber());
        assertEquals(2031, (int) stored.getCardMP(stored.getId()).getExpirationYear());

        // The tile list is checked only after the card's result intent is handed to PhonesActivity
        // under the same request intent.
        shadowOf(phones).receiveResult(toCard.intent, Activity.RESULT_OK, shadowOf(card).getResultIntent());
        assertEquals(Arrays.asList("****3704"), tiles(phones));
    }

    /**
     * A form missing its holder name, with the number groups and expiry shown, must be refused
     * locally. The scanner button must then start card.io, and its result must fill the fields.
     */
    @Test
    public void cardFormRefusesBadNumberExpiryAndHolderAndOffersTheScanner() {
        Activity phones = Robolectric.buildActivity(PhonesActivity.class).setup().get();
        phones.findViewById(R.id.vBtnAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.credit_card).performClick();
        CardActivity card = Robolectric.buildActivity(CardActivity.class, awaitStartedForResult(phones).intent).setup().get();

        type(card, R.id.cardNumber, "4509");
        type(card, R.id.cardNumber2, "9535");
        type(card, R.id.cardNumber3, "6623");
        type(card, R.id.cardNumber4, "3705");
        type(card, R.id.expiryMonth, "01");
        type(card, R.id.expiryYear, "20");
        type(card, R.id.securityCode, "123");
        // Two seconds of looper time let delayed work started by typing settle before validate is
        // pressed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The latest dialog is captured so the identity check below can show that pressing
        // validate opened no new dialog. The refusal appears only as field errors.
        Object before = ShadowDialog.getLatestDialog();
        card.findViewById(R.id.validate).performClick();
        assertNotNull(((EditText) card.findViewById(R.id.cardNumber4)).getError());
        assertNotNull(((TextView) card.findViewById(R.id.expiryError)).getError());
        assertNotNull(((EditText) card.findViewById(R.id.cardholderName)).getError());
        assertTrue(before == ShadowDialog.getLatestDialog());

        card.findViewById(R.id.imageviewCapture).performClick();
        ShadowActivity.IntentForResult toScan = shadowOf(card).getNextStartedActivityForResult();
        // The scan result carries expiry year 2030, and the form shows it as the two digits "30".
        // Only the first number group is checked, by its "4509" prefix.
        assertEquals(CardIOActivity.class.getName(), toScan.intent.getComponent().getClassName());

        // card.io's result fills the form
        shadowOf(card).receiveResult(toScan.intent, Activity.RESULT_OK, new Intent().putExtra(
                CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4509953566233704", 11, 2030, "123", null, "Ana Perez")));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("11", ((EditText) card.findViewById(R.id.expiryMonth)).getText().toString());
        assertEquals("30", ((EditText) card.findViewById(R.id.expiryYear)).getText().toString());
        assertEquals("123", ((EditText) card.findViewById(R.id.securityCode)).getText().toString());
        assertEquals("Ana Perez", ((EditText) card.findViewById(R.id.cardholderName)).getText().toString());
        assertTrue(((EditText) card.findViewById(R.id.cardNumber)).getText().toString().startsWith("4509"));
    }

    /**
     * One phone entry and one card are stored, and the payment-methods screen is reached from
     * home's menu. Marking, default and delete rules are then exercised on the two tiles.
     */
    @Test
    public void paymentMethodsListChoosesDefaultAndDeletes() {
        Phone phone = new Phone("099123456", false);
        phone.setIs_phone(true);
        phone.save();
        CardPayments.card(ctx, CardPayments.VISA, "visa", "credit_card");
        HomeActivity home = CardPayments.home(ctx);
        home.findViewById(R.id.vMenuOptmediosPago).performClick();
        ShadowActivity.IntentForResult toPhones = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(104, toPhones.requestCode);
        Activity phones = Robolectric.buildActivity(PhonesActivity.class, toPhones.intent).setup().get();
        // Tiles appear asynchronously, so the test waits until exactly two are laid out.
        CardPayments.await(() -> tiles(phones).size() == 2);
        // Tile order is not fixed. With exactly two tiles, 1 - phoneTile is the other index: if
        // the phone is at 0, the card is at 1.
        int phoneTile = tiles(phones).indexOf("099123456");
        assertEquals("****3704", tiles(phones).get(1 - phoneTile));

        RecyclerView grid = phones.findViewById(R.id.recycler_view);
        grid.getChildAt(phoneTile).findViewById(R.id.vBtnDefault).performClick();
        assertEquals("099123456", Phone.getDefault().getNumber());

        // nothing marked, then everything marked: both refused
        deleteMarked(phones);
        assertEquals(ctx.getString(R.string.seleccioneElementos), ShadowToast.getTextOfLatestToast());
        tiles(phones);
        grid.getChildAt(0).performLongClick();
        grid.getChildAt(1).performLongClick();
        deleteMarked(phones);
        assertEquals(ctx.getString(R.string.noPosibleDeleteAction), ShadowToast.getTextOfLatestToast());

        tiles(phones);
        // Both tiles are still marked after that refusal, so this long-click on the card leaves
        // only the phone marked. The assertions that follow show the phone deleted and the card
        // kept.
        grid.getChildAt(1 - phoneTile).performLongClick();
        deleteMarked(phones);
        assertNull(Phone.find("099123456", ctx));
        assertEquals(Arrays.asList("****3704"), tiles(phones));
        phones.findViewById(R.id.vBtnAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.phone_account).performClick();
        assertEquals(NewPhoneActivity.class.getName(), shadowOf(phones).getNextStartedActivityForResult().intent.getComponent().getClassName());
        phones.onBackPressed();
        // Leaving with back reports changesPhone true in the result, so the caller knows entries
        // changed.
        assertTrue(shadowOf(phones).getResultIntent().getBooleanExtra("changesPhone", false));
    }

    /**
     * Fires the toolbar's delete item directly, without opening the menu UI.
     */
    private static void deleteMarked(Activity phones) {
        ((androidx.appcompat.widget.Toolbar) phones.findViewById(R.id.vAppBar)).getMenu().performIdentifierAction(R.id.vMenuDelete, 0);
    }

    /**
     * Building PhonesActivity is what loads Consts.paymentMethods for the session's country, so
     * each load is followed by an await on the list.
     */
    @Test
    public void methodsByCountryKeyTheirListCacheAndDebitFilter() {
        Robolectric.buildActivity(PhonesActivity.class).setup();
        CardPayments.await(() -> !Consts.paymentMethods.isEmpty());
        List<String> uy = ids(Consts.paymentMethods);
        assertTrue(uy.contains("oca"));
        assertFalse(uy.contains("elo"));

        // the provider's list opens the card form on the chosen method
        Activity list = Robolectric.buildActivity(PaymentMethodActivity.class).setup().get();
        ListView methods = list.findViewById(R.id.listview);
        assertEquals(uy.size(), methods.getAdapter().getCount());
        // Row 2 of the provider list is expected to be "Visa Débito". Clicking it starts
        // CardActivity with a paymentMethod extra that contains the id "debvisa".
        View row = methods.getAdapter().getView(2, null, methods);
        assertEquals("Visa Débito", ((TextView) row.findViewById(R.id.method_payment)).getText().toString());
        row.performClick();
        Intent toCard = shadowOf(list).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), toCard.getComponent().getClassName());
        assertTrue(toCard.getStringExtra("paymentMethod").contains("debvisa"));

        // the cached list reads back as payment methods (the offline fallback)
        Consts.paymentMethods = SessionStore.getPaymentMethods(ctx);
        assertEquals(uy, ids(Consts.paymentMethods));
        List<Phone> all = Arrays.asList(entry("091234567", null, null), entry("099765432", null, null),
                entry("****0001", "elo", "credit_card"), entry("****0002", "visa", "credit_card"), entry("****0003", "debvisa", "debit_card"));
        // In Uruguay both phones and the visa and debvisa cards are kept, and elo is dropped.
        // setupDebitPhones then keeps only the debit_card entry. Each call gets its own ArrayList
        // copy, so one call cannot alter the input of the next.
        assertEquals(Arrays.asList("091234567", "099765432", "****0002", "****0003"), numbers(Utils.setupCountryPhones(new ArrayList<>(all), ctx)));
        assertEquals(Arrays.asList("****0003"), numbers(Utils.setupDebitPhones(Utils.setupCountryPhones(new ArrayList<>(all), ctx))));

        SessionStore.setCountry(ctx, "BR");
        Consts.paymentMethods.clear();
        Robolectric.buildActivity(PhonesActivity.class).setup();
        // After switching to BR and clearing the list, a new PhonesActivity reloads it. The filter
        // then keeps all three cards and none of the phone entries.
        CardPayments.await(() -> ids(Consts.paymentMethods).contains("elo"));
        assertEquals(Arrays.asList("****0001", "****0002", "****0003"), numbers(Utils.setupCountryPhones(new ArrayList<>(all), ctx)));
    }

    /**
     * Builds an unsaved entry: a phone when method is null, otherwise a card with that method and
     * payment type.
     */
    private static Phone entry(String number, String method, String type) {
        Phone p = new Phone(number, false);
        p.setIs_phone(method == null);
        p.setPayment_method(method);
        p.setPaymentTypeId(type);
        return p;
    }

    /**
     * Collects method ids in list order so lists can be compared with equals.
     */
    private static List<String> ids(List<PaymentMethod> methods) {
        List<String> out = new ArrayList<>();
        for (PaymentMethod m : methods) {
            out.add(m.getId());
        }
        return out;
    }

    /**
     * Collects entry numbers in order, for the same kind of comparison.
     */
    private static List<String> numbers(List<Phone> phones) {
        List<String> out = new ArrayList<>();
        for (Phone p : phones) {
            out.add(p.getNumber());
        }
        return out;
    }
}
