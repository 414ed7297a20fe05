/*
 * Hosts the monthly-subscription purchase flow in a single container. onCreate places the
 * subscription fragment, and doBuyConfirm opens a confirmation dialog. A confirmed purchase pushes
 * a buy-process fragment, and when that fragment accepts, its Intent goes back to the caller with
 * RESULT_OK and the activity finishes. Both fragments are added on top of each other and recorded
 * on the back stack, yet back navigation finishes the whole activity instead of popping them. The
 * toolbar is exposed through getToolbar for hosted fragments.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Calendar;

import uy.ixtera.multimedios.fragments.ConfirmBuyDialogFragment;
import uy.ixtera.multimedios.fragments.MonthlySubscriptionBuyProcessFragment;
import uy.ixtera.multimedios.fragments.MonthlySubscriptionFragment;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;

public class MonthlySubscriptionActivity extends AppCompatActivity implements ToolbarActivity {

    /**
     * Each tag is used both as the fragment tag and as the back-stack entry name, so
     * findFragmentByTag or popBackStack can address that step.
     */
    public static final String VIEW_BUY_SUBSCRIPTION_FRAGMENT = "BUY_SUBSCRIPTION_FRAGMENT";
    public static final String VIEW_SUBSCRIPTION_BUY_PROCESS_FRAGMENT = "VIEW_SUBSCRIPTION_BUY_PROCESS_FRAGMENT";

    private Toolbar vToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_monthly_subscription);

        vToolbar = findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        // Clearing the action bar title keeps the toolbar from showing the default activity label.
        getSupportActionBar().setTitle(null);

        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed, which here finishes the activity rather than popping
                // a fragment.
                onBackPressed();
            }
        });

        // After a recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Uses add rather than replace because the container starts empty; later steps are
            // stacked above this fragment.
            transaction.add(R.id.vContainer, MonthlySubscriptionFragment.newInstance(), VIEW_BUY_SUBSCRIPTION_FRAGMENT);
            transaction.addToBackStack(VIEW_BUY_SUBSCRIPTION_FRAGMENT);
            transaction.commit();
        }
    }

    /**
     * Minutes are always passed as 0 for a monthly subscription. currentFragment is only carried
     * through to doBuyImpl, and the values sent to doBuyImpl are the ones the dialog reports back
     * on confirm, not the ones given here.
     */
    public void doBuyConfirm(final Fragment currentFragment, Matricula m, Calendar calendar, float siniestroCost, City city) {
        ConfirmBuyDialogFragment dialogFragment = ConfirmBuyDialogFragment.newInstance(m, 0, calendar, siniestroCost, city, ConfirmBuyDialogFragment.DIALOG_MONTHLY_SUBSCRIPTION);
        dialogFragment.setCallback(new ConfirmBuyDialogFragment.ConfirmBuyDialogListener() {
            @Override
            public void onConfirmBuy(Matricula matricula, int minutes, Calendar calendar, float siniestroCost, City city) {
                doBuyImpl(currentFragment, matricula, minutes, calendar, siniestroCost, city);
            }
        });

        // Shown through the activity's fragment manager under its own tag, so it is separate from
        // the back-stack tags above.
        dialogFragment.show(getSupportFragmentManager(), "CONFIRM_BUY_DIALOG");
    }

    private void doBuyImpl(final Fragment currentFragment, Matricula m, int minutes, Calendar calendar, float siniestroCost, City city) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        MonthlySubscriptionBuyProcessFragment fragment = MonthlySubscriptionBuyProcessFragment.newInstance(m, minutes, calendar, siniestroCost, city);
        // The listener is set on the instance, not passed through newInstance arguments.
        fragment.setBuyProccessListener(new MonthlySubscriptionBuyProcessFragment.MonthlySubscriptionBuyProcessListener() {
            @Override
            public void onBuyTicketAccepted(Intent result) {
                // The caller receives the Intent produced by the buy-process fragment, and finish
                // then closes the whole flow at once.
                setResult(RESULT_OK, result);
                finish();
            }
        });
        // The subscription fragment stays underneath; add is used, not replace.
        transaction.add(R.id.vContainer, fragment, VIEW_SUBSCRIPTION_BUY_PROCESS_FRAGMENT);
        transaction.addToBackStack(VIEW_SUBSCRIPTION_BUY_PROCESS_FRAGMENT);
        transaction.commit();
    }

    /**
     * implementation of {@link ToolbarActivity#getToolbar()}
     */
    @Override
    public Toolbar getToolbar() {
        // Null until onCreate has run.
        return vToolbar;
    }

    @Override
    public void onBackPressed() {
        // Overrides the default back-stack pop, so any back press leaves the flow without setting
        // a result.
        finish();
    }
}
