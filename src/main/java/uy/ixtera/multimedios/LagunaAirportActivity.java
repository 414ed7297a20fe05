/*
 * Takes a parking code typed by the user, asks a parking status service about it and, on success,
 * opens the summary screen. onCreate binds views, prepares a progress dialog and the toolbar, and
 * checks that at least one stored non-phone Phone row exists; if none does, a blocking dialog
 * closes the screen. Only then are the click handlers installed. The next action sends an
 * IParkingStatus request built from device, user, token, code and current time. Its asynchronous
 * callback hides the dialog and either starts LagunaSummaryActivity for a result or shows an
 * error. A RESULT_OK with data from the summary is handed back to this activity's caller.
 */
package uy.ixtera.multimedios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uy.ixtera.multimedios.kotlin.model.IParkingStatus;
import uy.ixtera.multimedios.kotlin.model.IParkingStatusResponse;
import uy.ixtera.multimedios.kotlin.service.RetrofitClientT2iParking;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Installation;
import uy.ixtera.multimedios.utils.SessionStore;

public class LagunaAirportActivity extends AppCompatActivity {

    /**
     * Log tag for the messages written from the network callbacks.
     */
    private static final String TAG = "LagunaAirportActivity";
    Toolbar toolbar;
    EditText enterCodeEt;
    TextView backTv;
    TextView nextTv;
    /**
     * A single dialog is reused across requests; initDialog must create it before
     * showProgressDialog or dismissProgressDialog run.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView ( R.layout.activity_laguna_airport );
        
        initViews ();
        initDialog ();
        setupToolbar ();
        checkCards ();
        onClick ();
    }

    private void initViews(){
        toolbar = findViewById ( R.id.laguna_toolbar );
        enterCodeEt = findViewById ( R.id.laguna_enter_code_et );
        backTv = findViewById ( R.id.laguna_back_tv );
        nextTv = findViewById ( R.id.laguna_next_tv );
    }

    private void initDialog(){
        progressDialog = new ProgressDialog ( this );
        progressDialog.setMessage ( getString ( R.string.msg_loading ) );
        // Because it is cancelable, the back key can hide the dialog while the request continues;
        // the later dismiss then does nothing, since it checks isShowing.
        progressDialog.setCancelable ( true );
    }

    private void setupToolbar(){
        setSupportActionBar ( toolbar );
        toolbar.setLogo ( R.drawable.m_logo_actionbar_2 );
        Objects.requireNonNull ( getSupportActionBar () ).setTitle ( null );
    }

    private void showProgressDialog(){
        // The isShowing guard keeps a second tap from showing it twice, and outside touches are
        // blocked only while it is visible.
        if (!progressDialog.isShowing()) {
            progressDialog.show ();
            progressDialog.setCanceledOnTouchOutside ( false );
        }
    }

    private void dismissProgressDialog(){
        if (progressDialog.isShowing()) {
            progressDialog.dismiss ();
            // Turns outside-touch cancelling back on once hidden, undoing what showProgressDialog
            // set.
            progressDialog.setCanceledOnTouchOutside ( true );
        }
    }

    /**
     * Matching rows are grouped by number, so each stored number counts once. An empty result
     * opens a non-cancelable dialog whose button finishes this activity.
     */
    private void checkCards(){
        List <Phone> phoneList = new RushSearch ()
                .whereEqual ( "is_phone", false )
                .groupBy( "number" )
                .find ( Phone.class );
        if (phoneList.isEmpty ()){
            createDialogNoCardsAvailable ();
        }
    }

    private void onClick(){
        backTv.setOnClickListener ( v -> onBackPressed () );
        nextTv.setOnClickListener ( v -> {

            // Only an exactly empty field is rejected; a code made of spaces goes to the request
            // unchanged.
            if(enterCodeEt.getText ().toString ().equals ( "" )){
                Toast.makeText (
                        getBaseContext (),
                        getApplicationContext ().getString ( R.string.laguna_empty_code_msg ),
                        Toast.LENGTH_SHORT )
                .show ();
            }else{
                // The dialog stays up until one of the callbacks in checkStatus dismisses it.
                showProgressDialog ();
                checkStatus ();
            }
        } );
    }

    private void checkStatus(){
        // Session data supplies the user id, taken from the stored email, and the push token sent
        // with the request.
        UserDataMP usuario = SessionStore.getEmailMercadopago ( this );

        // The timestamp is the device's local time, written as year-month-day and 24-hour time to
        // the second.
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat ( pattern, Locale.getDefault () );

        String deviceId = Installation.id ( this );
        String userId = usuario.getEmail ();
        String deviceType = "android";
        String deviceToken = SessionStore.getTokenFCM ( this );
        String alphaNum = enterCodeEt.getText ().toString ();
        String date = simpleDateFormat.format ( Calendar.getInstance ().getTime () );

        IParkingStatus iParkingStatus = new IParkingStatus ( deviceId ,
                                                             userId ,
                                                             deviceType ,
                                                             deviceToken ,
                                                             alphaNum ,
                                                             date );

        // Retrofit on Android delivers these callbacks on the main thread, so they can touch
        // dialogs and start activities directly.
        RetrofitClientT2iParking.INSTANCE.getINSTANCE ().checkStatus ( iParkingStatus ).enqueue ( new Callback <IParkingStatusResponse>() {
            @Override
            public void onResponse( Call <IParkingStatusResponse> call , Response <IParkingStatusResponse> response ) {
                // A screen closed or rotated meanwhile has no window for the answer.
                if (isDestroyed ()) {
                    return;
                }

                // Dismissed before any branching, so every outcome below, including an exception,
                // leaves the dialog hidden.
                dismissProgressDialog ();

                try {
                    if (response.body () != null) {
                        // Only status 0 counts as success. Any other status, or a null body such
                        // as Retrofit gives for a non-2xx reply, shows the same error dialog.
                        if (response.body ().getStatus () == 0) {
                            goToLagunaSumActivity ( response.body () );
                        }else{
                            showError ( getString ( R.string.laguna_check_status_on_failure_title ) ,
                                        getString ( R.string.laguna_check_status_on_failure_hint ));
                        }
                    }else{
                        showError ( getString ( R.string.laguna_check_status_on_failure_title ) ,
                                    getString ( R.string.laguna_check_status_on_failure_hint ));
                    }
                }catch (Exception e){
                    showError ( getString ( R.string.laguna_check_status_on_failure_title ) ,
                                getString ( R.string.laguna_check_status_on_failure_hint ));
                    Log.i ( TAG , "onResponse: " + e.getMessage () );
                }
            }

            @Override
            public void onFailure( Call <IParkingStatusResponse> call , Throwable t ) {
                // Same guard as in onResponse: a destroyed activity must not show dialogs.
                if (isDestroyed ()) {
                    return;
                }
                dismissProgressDialog ();
                showError ( getString( R.string.laguna_check_status_on_failure_title ),
                            getString( R.string.laguna_check_status_on_failure_hint ) );
                Log.i ( TAG , "onFailure: " + t.getMessage () );
            }
        } );

    }

    private void goToLagunaSumActivity(IParkingStatusResponse iParking){
        Intent i = new Intent ( this , LagunaSummaryActivity.class );
        // LagunaSummaryActivity reads this back with getParcelableExtra under the same key, so
        // both keys must stay equal.
        i.putExtra ( "iParkingStatus" , iParking );
        // The request code lets onActivityResult pick out the summary's answer.
        startActivityForResult ( i , Consts.Requests.AIRPORT_LGN_SUMMARY );
    }

    private void showError( String title , String hint ) {
        new MaterialDialog.Builder ( this )
                .title ( title )
                .theme ( Theme.LIGHT )
                .contentColor ( Color.BLACK )
                .iconRes ( R.mipmap.m_ic_launcher )
                .content ( hint )
                .positiveText ( R.string.m_btn_aceptar )
                .onPositive ( new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick( MaterialDialog dialog , DialogAction which ) {
                        dialog.dismiss ();
                    }
                } )
                .show ();
    }

    private void createDialogNoCardsAvailable(){
        final View view = getLayoutInflater ().inflate ( R.layout.fragment_information_dialog, null );
        AlertDialog.Builder builder = new AlertDialog.Builder ( LagunaAirportActivity.this );
        // Not cancelable, so neither the back key nor an outside touch closes it; only the accept
        // button does, and it also finishes the activity.
        builder.setCancelable ( false );
        builder.setView ( view );
        AlertDialog dialog = builder.show ();

        TextView title = view.findViewById ( R.id.title );
        TextView description = view.findViewById ( R.id.description );

        title.setText ( getString( R.string.title_add_valid_payment ) );
        description.setText ( getString( R.string.description_add_valid_payment_airport ));

        // A transparent window background lets the inflated layout draw its own shape instead of
        // the default dialog background.
        Objects.requireNonNull ( dialog.getWindow () )
               .setBackgroundDrawable ( new ColorDrawable ( Color.TRANSPARENT ) );

        Button btnAccept = view.findViewById ( R.id.btn_accept );

        btnAccept.setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick( View v ) {
                dialog.dismiss ();
                // The screen closes without setting a result.
                LagunaAirportActivity.this.finish ();
            }
        } );
    }

    @Override
    protected void onDestroy() {
        // Hiding the dialog before super.onDestroy keeps its window from outliving the activity.
        dismissProgressDialog ();
        super.onDestroy ();
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , @Nullable Intent data ) {
        super.onActivityResult ( requestCode , resultCode , data );

        // Only a successful summary result that carries data is relayed. A cancel, or RESULT_OK
        // without data, leaves this screen open for another code.
        if (requestCode == Consts.Requests.AIRPORT_LGN_SUMMARY && resultCode == RESULT_OK) {
            if (data != null) {
                // Passes the summary's result intent on unchanged, then finishes, so both screens
                // close together.
                setResult ( RESULT_OK , data );
                finish ();
            }
        }
    }
}
