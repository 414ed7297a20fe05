/*
 * Runs the sign-up flow inside one container by swapping fragments to match an auth state kept in
 * SessionStore. Each time the activity resumes, goToState reads that state and picks a screen. New
 * or failed sessions go to city selection or phone entry, and a validation in progress goes to the
 * verifying or manual-code screen. A validated session goes on to phone entry, plate entry or
 * HomeActivity, depending on the stored Phone and Matricula rows. Each goTo method uses the same
 * string as fragment tag and back-stack name, which onBackPressed relies on to block leaving
 * certain screens.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.exceptions.RushCoreNotInitializedException;

import com.fournova.appinstance.SessionStoreAppInstance;

import java.util.List;

import uy.ixtera.multimedios.fragments.AddCardFragment;
import uy.ixtera.multimedios.fragments.AuthEnterCodeFragment;
import uy.ixtera.multimedios.fragments.AuthErrorFragment;
import uy.ixtera.multimedios.fragments.SecurityFragment;
import uy.ixtera.multimedios.fragments.SelectCityFragment;
import uy.ixtera.multimedios.fragments.SelectPaymentMethodFragment;
import uy.ixtera.multimedios.fragments.UserInfoFragment;
import uy.ixtera.multimedios.fragments.VerifingCodeFragment;
import uy.ixtera.multimedios.fragments.VerifyCodeSuccessfulFragment;
import uy.ixtera.multimedios.fragments.VerifyNewPlateFragment;
import uy.ixtera.multimedios.fragments.VerifyNumFragment;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

public class AuthActivity extends BaseActivity {

    public static final String TAG = "AuthActivity";
    public static final String TAG_VERIFING_FRAGMENT = "VERIFING_FRAGMENT";
    public static final String TAG_VERIFY_CODE_FRAGMENT = "VERIFY_CODE_FRAGMENT";
    public static final String TAG_VERIFY_CODE_SUCCESS = "VERIFY_CODE_SUCCESS";
    public static final String TAG_VERIFY_NEW_PLATE = "VERIFY_NEW_PLATE";
    public static final String TAG_VERIFY_ERROR = "VERIFY_ERROR";
    public static final String TAG_VERIFY_NUM_FRAGMENT = "VERIFY_NUM_FRAGMENT";
    public static final String TAG_SELECT_CITY_FRAGMENT = "SELECT_CITY_FRAGMENT";
    public static final String TAG_ADD_CARD_FRAGMENT = "ADD_CARD_FRAGMENT";
    public static final String TAG_SELECT_METHOD_PAYMENT = "SELECT_METHOD_PAYMENT";
    public static final String TAG_USER_INFO_FRAGMENT = "TAG_USER_INFO_FRAGMENT";
    public static final String SECURITY_FRAGMENT = "SECURITY_FRAGMENT";

    /**
     * States that goToState switches on; it has no branch for SIM_CHANGED, so a stored SIM_CHANGED
     * leaves the current screen unchanged.
     */
    public enum AuthState {INIT,
                            VALIDATING,
                            CODE_RECEIVED,
                            VALIDATED,
                            VALIDATE_ERROR,
                            SIM_CHANGED,
                            REINIT,
                            }

    private Toolbar vToolbar;
    private ViewGroup vRootView;
    private FrameLayout vContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_auth);

        vRootView = findViewById(R.id.vRootView);
        vContainer = findViewById(R.id.vContainer);
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        // The toolbar becomes the action bar before its logo is set, and the title is cleared on
        // both the toolbar and the action bar so that only the logo shows.
        setSupportActionBar(vToolbar);
        vToolbar.setLogo(R.drawable.m_logo_actionbar_2);
        vToolbar.setTitle(null);
        vToolbar.setSubtitle(null);
        getSupportActionBar().setTitle(null);

    }

    /**
     * Opens city selection only when no fragment is attached yet. A later onResume in an INIT-like
     * state then keeps the screen already shown instead of stacking another city picker.
     */
    private void goToInit(){
        getSupportFragmentManager();
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList==null || fragmentList.isEmpty()){
            goToSelectCity();
        }
    }

    /**
     * Like every goTo method below, it replaces whatever is in vContainer and pushes the step
     * under its own tag, so back returns to the previous screen.
     */
    public void goToSelectCity() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, SelectCityFragment.newInstance(), TAG_SELECT_CITY_FRAGMENT);
        transaction.addToBackStack(TAG_SELECT_CITY_FRAGMENT);
        transaction.commit();
    }

    public void goToSelectMethodPayment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, SelectPaymentMethodFragment.newInstance(), TAG_SELECT_METHOD_PAYMENT);
        transaction.addToBackStack(TAG_SELECT_METHOD_PAYMENT);
        transaction.commit();
    }

    public void goToUserInfo() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, UserInfoFragment.newInstance(), TAG_USER_INFO_FRAGMENT);
        transaction.addToBackStack(TAG_USER_INFO_FRAGMENT);
        transaction.commit();
    }

    public void goToAddCard() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, AddCardFragment.newInstance(), TAG_ADD_CARD_FRAGMENT);
        transaction.addToBackStack(TAG_ADD_CARD_FRAGMENT);
        transaction.commit();
    }

    public void goToEnterNum() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, VerifyNumFragment.newInstance(), TAG_VERIFY_NUM_FRAGMENT);
        transaction.addToBackStack(TAG_VERIFY_NUM_FRAGMENT);
        transaction.commit();
    }

    public void goToSecurity() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, SecurityFragment.newInstance(), SECURITY_FRAGMENT);
        transaction.addToBackStack(SECURITY_FRAGMENT);
        transaction.commit();
    }

    /**
     * Leaves the auth flow for HomeActivity and records the app instance; the first run ends here.
     * The activity finishes so that back from home does not land here again.
     */
    public void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        SessionStoreAppInstance.setAppInit(this, SessionStoreAppInstance.DONDE_ESTACIONO);
        SessionStoreAppInstance.setFirstRun(this, false);
        finish();
    }

    /**
     * The phone number is handed to the verifying fragment; from goToState it is the number
     * SessionStore holds as the one being validated.
     */
    public void goToVerifingCode(String phone) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, VerifingCodeFragment.newInstance(phone), TAG_VERIFING_FRAGMENT);
        transaction.addToBackStack(TAG_VERIFING_FRAGMENT);
        transaction.commit();
    }

    public void goToVerifyCodeManually() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, AuthEnterCodeFragment.newInstance(), TAG_VERIFY_CODE_FRAGMENT);
        transaction.addToBackStack(TAG_VERIFY_CODE_FRAGMENT);
        transaction.commit();
    }

    public void goToVerifyCodeSuccessful() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, VerifyCodeSuccessfulFragment.newInstance(), TAG_VERIFY_CODE_SUCCESS);
        transaction.addToBackStack(TAG_VERIFY_CODE_SUCCESS);
        transaction.commit();
    }

    public void goToNewPlate() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, VerifyNewPlateFragment.newInstance(), TAG_VERIFY_NEW_PLATE);
        transaction.addToBackStack(TAG_VERIFY_NEW_PLATE);
        transaction.commit();
    }

    /**
     * The error code is forwarded unchanged to the error fragment.
     */
    public void goToAuthError(String codeError) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.vContainer, AuthErrorFragment.newInstance(codeError), TAG_VERIFY_ERROR);
        transaction.addToBackStack(TAG_VERIFY_ERROR);
        transaction.commit();
    }

    @Override
    protected void onResume() {
        // The state is re-read on every resume, not only on creation, so coming back to this
        // activity always moves the flow to the screen that matches the stored state.
        super.onResume();
        goToState();
    }

    public void goToState() {
        switch (SessionStore.getAuthState(this)) {
            case INIT:
            case VALIDATE_ERROR:
            case REINIT:
                // Consts.isMPActive picks the city-first flow, which starts only when no fragment
                // is shown. Otherwise the flow goes straight to phone entry.
                if (Consts.isMPActive){
                    goToInit();
                } else {
                    goToEnterNum();
                }
                break;
            case VALIDATING:
                goToVerifingCode(SessionStore.getValidatingPhone(AuthActivity.this));
                break;
            case CODE_RECEIVED:
                goToVerifyCodeManually();
                break;
            case VALIDATED:
                // Without isMPActive, a validated session also needs a stored Phone row with
                // is_phone true. With none, the user returns to phone entry and the plate check
                // below is skipped by the break.
                if (!Consts.isMPActive) {
                    List<Phone> phones;
                    // If the Rush ORM has not been set up, the first query throws
                    // RushCoreNotInitializedException. The catch then initialises the ORM and runs
                    // the same query once more, and a failure on that retry propagates.
                    try {
                        phones = new RushSearch().whereEqual("is_phone", true).find(Phone.class);
                    } catch (RushCoreNotInitializedException e) {
                        Utils.rushInit(this);
                        phones = new RushSearch().whereEqual("is_phone", true).find(Phone.class);
                    }
                    if (phones == null || phones.size() == 0) {
                        goToEnterNum();
                        break;
                    }
                }
                // This plate check runs on every other VALIDATED path: with no stored plate the
                // user is asked for one, otherwise the flow goes to home.
                List<Matricula> matriculas = new RushSearch().find(Matricula.class);
                if(matriculas == null || matriculas.isEmpty()) {
                    goToNewPlate();
                } else {
                    goToHome();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==4){
            Utils.resolveNewCardRequest(resultCode, data, this);
        }
        else if (requestCode==1){
            Utils.resolvePaymentMethodsRequest(resultCode, data, this);
        }
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        if (!fragmentList.isEmpty()){
            switch(fragmentList.get(0).getTag()) {
                case AuthActivity.TAG_VERIFY_NEW_PLATE:
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_SELECT_CITY_FRAGMENT);
                    if (fragment != null) super.onBackPressed();
                    break;
                case AuthActivity.TAG_SELECT_CITY_FRAGMENT:
                    break;
                default:
                    super.onBackPressed();
            }
        }
    }

}
