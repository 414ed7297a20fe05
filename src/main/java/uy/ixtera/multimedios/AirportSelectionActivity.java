/*
 * Lets the user choose between two airports and forwards the chosen airport activity's successful
 * result to its own caller. The Carrasco card opens AirportActivity at once. The Laguna card first
 * shows a progress dialog and asks the parking service whether Laguna is available. Only a body
 * with status 0 and available true opens LagunaAirportActivity; every other outcome, including
 * failures and exceptions, shows the same not-available message. onActivityResult tells the two
 * apart by request code and passes on RESULT_OK with data before finishing.
 */
package uy.ixtera.multimedios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uy.ixtera.multimedios.kotlin.model.IParkingAvailabilityResponse;
import uy.ixtera.multimedios.kotlin.service.RetrofitClientT2iParking;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Utils;

public class AirportSelectionActivity extends AppCompatActivity {

    private static final String TAG = "AirSelectionActivity";

    /**
     * Created once in initDialog and reused; it is shown before the availability request and
     * dismissed in either callback.
     */
    private ProgressDialog progressDialog = null;

    Toolbar toolbar;
    CardView mvdCardView, lagunaCardView;
    TextView backTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport_selection);
        initViews();
        // initDialog must run before onClick wires the listeners, since the Laguna listener uses
        // progressDialog.
        initDialog();
        setupToolbar();
        onClick();
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        mvdCardView = findViewById(R.id.selection_carrasco_cv);
        lagunaCardView = findViewById(R.id.selection_laguna_cv);
        backTv = findViewById(R.id.selection_back_tv);
    }

    private void initDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        // Back can close the dialog while the request is still running; the callback is not
        // cancelled and still acts on the response.
        progressDialog.setCancelable(true);
    }

    private void setupToolbar(){
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.m_logo_actionbar_2);
        ActionBar supportActionBar = getSupportActionBar();
        Objects.requireNonNull(supportActionBar).setTitle(null);
    }

    /**
     * The isShowing check stops a second tap from showing it again. Touches outside are blocked
     * only while it is up.
     */
    private void showProgressDialog(){
        if (!progressDialog.isShowing()){
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
        }
    }

    private void dismissProgressDialog(){
        if (progressDialog.isShowing()){
            progressDialog.dismiss();
            // Restores outside-touch cancelling that showProgressDialog turned off.
            progressDialog.setCanceledOnTouchOutside(true);
        }
    }

    private void onClick() {
        mvdCardView.setOnClickListener(view -> {
            Intent carrascoAirportIntent = new Intent(AirportSelectionActivity.this, AirportActivity.class);
            // The request code lets onActivityResult know which airport activity returned.
            startActivityForResult(carrascoAirportIntent, Consts.Requests.AIRPORT_MVD);
        });

        lagunaCardView.setOnClickListener(view -> {
            // The dialog goes up before the asynchronous call, and each callback path dismisses
            // it.
            showProgressDialog();
            isLagunaAvailable();
        });

        backTv.setOnClickListener(view -> onBackPressed());

    }

    private void isLagunaAvailable(){
        // enqueue runs the request off the main thread; Retrofit on Android delivers both
        // callbacks on the main thread, so they can touch views and start activities.
        RetrofitClientT2iParking.INSTANCE.getINSTANCE().isIParkingAvailable().enqueue(new Callback<IParkingAvailabilityResponse>() {
            @Override
            public void onResponse(Call<IParkingAvailabilityResponse> call, Response<IParkingAvailabilityResponse> response) {
                // Dismissed before any branch, so the dialog never outlives the response.
                dismissProgressDialog();
                try {
                    if (response.body() != null){
                        // Only status 0 together with available true counts as available; any
                        // other status or a false flag gives the same error as a missing body.
                        if ((response.body()).getStatus() == 0){
                            if ((response.body()).getAvailable()){
                                Intent lagunaAirportIntent = new Intent(AirportSelectionActivity.this, LagunaAirportActivity.class);
                                startActivityForResult(lagunaAirportIntent, Consts.Requests.AIRPORT_LGN);
                            } else {
                                Utils.showError(getString(R.string.laguna_no_available_msg), AirportSelectionActivity.
                                        this);
                            }
                        } else {
                            Utils.showError(getString(R.string.laguna_no_available_msg), AirportSelectionActivity.
                                    this);
                        }
                    } else {
                        Utils.showError(getString(R.string.laguna_no_available_msg), AirportSelectionActivity.
                                this);
                    }
                } catch (Exception e){
                    Utils.showError(getString(R.string.laguna_no_available_msg), AirportSelectionActivity.
                            this);
                    Log.i(TAG, "onResponse: "+ e.getMessage());
                }
            }
            @Override
            public void onFailure(Call<IParkingAvailabilityResponse> call, Throwable t) {
                // Network or conversion failures end the same way as an unavailable answer.
                dismissProgressDialog();
                Utils.showError(getString(R.string.laguna_no_available_msg), AirportSelectionActivity.
                        this);
                Log.i(TAG, "onFailure: "+t.getMessage());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches forward the result only for RESULT_OK with non-null data. Otherwise this
        // activity stays open so the user can pick again.
        if (requestCode == Consts.Requests.AIRPORT_MVD && resultCode == RESULT_OK){
            if (data != null){
                setResult(RESULT_OK, data);
                finish();
            }
        } else if (requestCode == Consts.Requests.AIRPORT_LGN && resultCode == RESULT_OK){
            if (data != null){
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
