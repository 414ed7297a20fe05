package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;
import uy.ixtera.multimedios.mercadopago.CardActivity;
import uy.ixtera.multimedios.model.CardMP;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the card-payment tests: waiting on the app's calls, a payer and a card on file, a paying provider. */
public final class CardPayments {

    public static final String VISA = "4509953566233704";
    public static final String DEBIT_VISA = "4010120000000006";

    private static BackendServer.Handler unpaid;

    private CardPayments() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // the app polls every few seconds: let the clock run
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out");
    }

    /** A fresh start of the card state the app keeps in statics between screens. */
    public static void reset(Context ctx) {
        BackendServer.start();
        Consts.paymentMethods.clear();
        Consts.isMPActive = true;
        Consts.cardMPToEdit = null;
        Consts.phoneToEdit = null;
        Consts.newCardMP = false;
        Consts.newPhoneActivity = null;
        Consts.paymentMethodActivity = null;
        Consts.isCardValidated = false;
        Consts.cardTokenValidation = "";
        Consts.id_payment = null;
        Utils.isFastBuy = false;
    }

    /** A user signed up in Canelones. */
    public static void signedUp(Context ctx) {
        SessionStore.setCountry(ctx, "UY");
        SessionStore.setCity(ctx, "Canelones");
        SessionStore.setZone(ctx, "Canelones");
        SessionStore.setAuthState(ctx, AuthActivity.AuthState.VALIDATED);
        Utils.addCities(Collections.singletonList(new City("UY", "Canelones", true, 2, "Canelones", true, null)), ctx);
    }

    /** Home as that user reaches it; it learns from the server that cards are on. */
    public static HomeActivity home(Context ctx) {
        signedUp(ctx);
        Consts.isMPActive = false;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        await(() -> Consts.isMPActive);
        return home;
    }

    /** The app's next message box (a MaterialDialog), once it shows. */
    public static MaterialDialog awaitDialog() {
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static Store.Payment lastPayment() {
        List<Store.Payment> all = new ArrayList<>(BackendServer.store().payments.values());
        return all.get(all.size() - 1);
    }

    public static UserDataMP payer(Context ctx) {
        UserDataMP user = new UserDataMP("Ana", "Pérez", "ana@example.com", "099123456", "1.234.567-2");
        SessionStore.setEmailMercadopago(ctx, user);
        return user;
    }

    /** A card stored as the add-card screen stores it, chosen as the session's payment. */
    public static Phone card(Context ctx, String number, String method, String type) {
        Phone phone = new Phone("****" + number.substring(12), true);
        phone.setIs_phone(false);
        phone.setPayment_method(method);
        phone.setPaymentTypeId(type);
        phone.save();
        CardMP card = new CardMP("ANA PEREZ", "12345672", "CI", number, 11, 2031, "123");
        card.setCard_phone_id(phone.getId());
        card.save();
        SessionStore.setPhone(ctx, phone.getNumber());
        return phone;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Types a card into the form, confirms, and lets CardValidationActivity ask the provider for a token. */
    public static CardActivity enterCard(ActivityController<CardActivity> controller, String number) {
        CardActivity card = controller.get();
        type(card, R.id.cardNumber, number.substring(0, 4));
        type(card, R.id.cardNumber2, number.substring(4, 8));
        type(card, R.id.cardNumber3, number.substring(8, 12));
        type(card, R.id.cardNumber4, number.substring(12));
        type(card, R.id.expiryMonth, "11");
        type(card, R.id.expiryYear, "31");
        type(card, R.id.securityCode, "123");
        type(card, R.id.cardholderName, "ANA PEREZ");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        card.findViewById(R.id.validate).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent toValidation = shadowOf(card).getNextStartedActivity();
        assertEquals(CardValidationActivity.class.getName(), toValidation.getComponent().getClassName());
        Activity validation = Robolectric.buildActivity(CardValidationActivity.class, toValidation).setup().get();
        await(validation::isFinishing);
        controller.pause().resume();
        return card;
    }

    /** Puts back what the tests changed: the provider's answer and the card switch other screens read. */
    public static void cleanUp() {
        if (unpaid != null) {
            BackendServer.route("doPayment", unpaid);
            unpaid = null;
        }
        Consts.isMPActive = false;
        Consts.paymentMethods.clear();
    }

    /** The payment provider approves doPayment (the tests' one exception) until cleanUp. */
    public static void paying() {
        BackendServer.Handler own = BackendServer.route("doPayment", req -> {
            Store.Payment p = new Store.Payment();
            p.cardToken = req.param("card_token");
            p.status = Store.APPROVED;
            p.amount = req.numParam("transaction_amount");
            p.product = req.intParam("tipoProducto", 0);
            p.description = req.param("description");
            p.email = req.obj("payer").get("email").getAsString();
            BackendServer.store().addPayment(p);
            return Map.of("response", "Pago aprobado", "status", true, "id_payment", p.id);
        });
        if (unpaid == null) {
            unpaid = own;
        }
    }
}
