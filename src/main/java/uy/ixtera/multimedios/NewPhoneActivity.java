/*
 * Runs the flow for registering a phone number. A number-verification fragment is shown first, and
 * it can be swapped for a code-entry fragment for that number; each step is pushed on the back
 * stack. Fragments collect data into a shared Intent obtained from getResult. On back, the
 * activity returns that Intent with RESULT_OK only if it carries extras, then finishes. The
 * activity also publishes itself in Consts.newPhoneActivity and hooks a soft-keyboard manager to
 * the root view and toolbar.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uy.ixtera.multimedios.fragments.AuthEnterCodeFragment;
import uy.ixtera.multimedios.fragments.VerifyNumFragment;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;

public class NewPhoneActivity extends BaseActivity {

    public static final String ADD_PHONE = "ADD_PHONE";
    public static final String TAG = "AuthActivity";

    public static final String TAG_VERIFY_NUM_FRAGMENT = "VERIFY_NUM_FRAGMENT";
    public static final String TAG_VERIFY_CODE_FRAGMENT = "VERIFY_CODE_FRAGMENT";

    private ViewGroup vRootView;
    private FrameLayout vContainer;
    private Toolbar vToolbar;

    private SoftKeyboardManager skm;

    private Intent dataResult;

    public static enum AuthState{INIT, VALIDATING, CODE_RECEIVED, VALIDATED, VALIDATE_ERROR, SIM_CHANGED, REINIT}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.m_activity_auth);
        // Stores this instance in a static field of Consts so other classes can reach the running
        // activity.
        Consts.newPhoneActivity = this;

        vRootView = (ViewGroup) findViewById(R.id.vRootView);
        vContainer = (FrameLayout) findViewById(R.id.vContainer);

        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        vToolbar.setLogo(R.drawable.m_logo_actionbar_2);
        vToolbar.setTitle(null);
        vToolbar.setSubtitle(null);
        getSupportActionBar().setTitle(null);

        // Listeners are attached once, after the root view and toolbar exist, because the manager
        // is built from both.
        skm = new SoftKeyboardManager(this, vRootView, vToolbar);
        skm.attachKeyboardListeners();


        // On recreation the fragment manager restores the fragments, so the first step is added
        // only on a fresh start.
        if (savedInstanceState == null) {
            goToInit();
        }
    }


    @Override
    public void onBackPressed() {
            // RESULT_OK is set only when fragments have put at least one extra into dataResult. An
            // Intent that is null, has no extras, or has empty extras sets no result here.
            if(dataResult != null && dataResult.getExtras() != null && !dataResult.getExtras().isEmpty()){
                setResult(Activity.RESULT_OK, dataResult);
            }
            // The flag is reset on every exit, whether or not a result was returned.
            Consts.hideMPSection = false;
            finish();
    }

    /*
     *
     * Métodos de control de autentificación
     *
     ********************************************************************************************* */

    public void goToInit() {
        // Adds the first verification fragment into the empty container. goToEnterNum uses replace
        // for the same fragment when returning to this step.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.vContainer, VerifyNumFragment.newInstance(true), TAG_VERIFY_NUM_FRAGMENT);
        transaction.addToBackStack(TAG_VERIFY_NUM_FRAGMENT);
        transaction.commit();
    }

    /**
     * Solicitar el número.
     */
    public void goToEnterNum() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replace swaps out the code-entry fragment if it is showing. The transaction is still
        // recorded under the same tag, so back-stack entries can repeat.
        transaction.replace(R.id.vContainer, VerifyNumFragment.newInstance(true), TAG_VERIFY_NUM_FRAGMENT);
        transaction.addToBackStack(TAG_VERIFY_NUM_FRAGMENT);
        transaction.commit();
    }

    public void closeActivity(){
        // Goes through onBackPressed so the result is delivered the same way as a back press.
        onBackPressed();
    }

    public void goToVerifyCodeManually(String phNum) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // phNum is handed to the code-entry fragment for the number being verified.
        transaction.replace(R.id.vContainer, AuthEnterCodeFragment.newInstance(phNum), TAG_VERIFY_CODE_FRAGMENT);
        transaction.addToBackStack(TAG_VERIFY_CODE_FRAGMENT);
        transaction.commit();
    }

    public Intent getResult() {
        // Created lazily, and every later call returns the same Intent, so extras from several
        // steps pile up in one result.
        if(dataResult == null)
            dataResult = new Intent();
        return dataResult;
    }
}
