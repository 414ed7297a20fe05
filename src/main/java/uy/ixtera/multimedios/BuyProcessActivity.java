/*
 * Hosts one BuyProcessFragment for a purchase described by intent extras: a taxi fare, a laguna
 * purchase with a parsed start date, or a parking purchase whose arguments depend on the build
 * flavor. When the fragment reports acceptance, the activity returns RESULT_OK with the fragment's
 * intent to its caller and finishes. Back presses are swallowed while it runs, and the toolbar is
 * exposed through ToolbarActivity.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import uy.ixtera.multimedios.fragments.BuyProcessFragment;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.AppUtils;

public class BuyProcessActivity extends AppCompatActivity implements ToolbarActivity{



    private Toolbar vToolbar;

    public static final String TAG_BUY_LOADING = "TAG_BUY_LOADING";
    private Double mLat;
    private Double mLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_buy_process);
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setTitle(null);
        BuyProcessFragment fragment = null;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The flags are checked in order, so the taxi path wins when both flags are true.
        boolean isTaxiPurchase = getIntent().getBooleanExtra("isTaxiPurchase",false);
        boolean isLagunaPurchase = getIntent().getBooleanExtra("isLagunaPurchase", false);
        if (isTaxiPurchase) {
            fragment = BuyProcessFragment.newInstance(getIntent().getStringExtra("taxiId"), getIntent().getStringExtra("costTaxi"), true);
        } else if (isLagunaPurchase) {
            try {
                Matricula plate = (Matricula) getIntent().getSerializableExtra("plate");
                // Missing minutes or cost extras default to 0.
                int minutes = getIntent().getIntExtra("minutes", 0);
                float cost = getIntent().getFloatExtra("cost", 0);
                City city = (City) getIntent().getSerializableExtra("city");
                String transactionId = getIntent().getStringExtra("transactionId");
                String initDateString = getIntent().getStringExtra("initDate");
                // initDate must match yyyy-MM-dd HH:mm:ss and is parsed in the device's default
                // locale. A missing extra makes requireNonNull throw, while a ParseException is
                // caught just below.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                fragment = BuyProcessFragment.newInstance(plate, minutes, cost, city, transactionId, sdf.parse(Objects.requireNonNull(initDateString)), true);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            Matricula plate = (Matricula) getIntent().getSerializableExtra("plate");
            // This path reads the duration from the "mins" key, while the laguna path uses
            // "minutes". Callers must use the key that matches the purchase type.
            int mins = getIntent().getIntExtra("mins", 0);
            Calendar time = (Calendar) getIntent().getSerializableExtra("time");
            float cost = getIntent().getFloatExtra("cost", 0);
            String plazaId = (String) getIntent().getSerializableExtra("plazaId");
            City city = (City) getIntent().getSerializableExtra("city");
            // The DondeEstaciono flavor uses the overload that also takes the mLat and mLng
            // coordinates.
            if (AppUtils.isDondeEstacionoFlavor()){
                fragment = BuyProcessFragment.newInstance(plate, mins, time, cost, plazaId, mLat, mLng, city);
            }
            else
                fragment = BuyProcessFragment.newInstance(plate, mins, time, cost, plazaId, city);
        }
        // The result intent comes from the fragment and is set before finish so that the caller
        // receives it together with RESULT_OK.
        fragment.setBuyProccessListener(new BuyProcessFragment.BuyProccessListener() {
            @Override
            public void onBuyTicketAccepted(Intent dataResult) {
                setResult(RESULT_OK, dataResult);
                finish();
            }
        });
        // The fragment is added under TAG_BUY_LOADING, which also names its back-stack entry.
        transaction.add(R.id.vContainer, fragment, TAG_BUY_LOADING);
        transaction.addToBackStack(TAG_BUY_LOADING);
        transaction.commit();
    }


    @Override
    public Toolbar getToolbar(){
        return vToolbar;
    }

    // Back navigation is disabled while the purchase is in progress
    @Override
    public void onBackPressed() {
    }

}
