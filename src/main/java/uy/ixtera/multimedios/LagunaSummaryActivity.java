/*
 * Shows the parking ticket returned by the status check and lets the user confirm paying for it.
 * onCreate reads the IParkingStatusResponse extra, fills code, date, rate, amount and plate, and
 * shows elapsed time as rounded-up hours. It also fills a spinner with stored non-phone Phone
 * rows, whose selection is kept as the purchase number. The accept button opens
 * ConfirmBuyAirportDialogFragment with the minutes elapsed since the ticket date, and confirming
 * starts BuyProcessActivity for a result. A successful result with data is passed back to the
 * caller and closes this screen.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import uy.ixtera.multimedios.adapters.PhoneSpinnerAdapter;
import uy.ixtera.multimedios.fragments.ConfirmBuyAirportDialogFragment;
import uy.ixtera.multimedios.kotlin.model.IParkingStatusResponse;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

public class LagunaSummaryActivity extends AppCompatActivity {

    private static final String TAG = "LagunaSummaryActivity";
    Toolbar toolbar;
    TextView codeTv;
    TextView dateTimeTv;
    TextView timeTv;
    TextView priceTv;
    TextView costTv;
    TextView plateTv;
    Spinner spinner;
    Button acceptBtn;
    /**
     * Set once in getIParkingStatus and read by setupViews and every later handler.
     */
    IParkingStatusResponse iParkingStatus;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.activity_laguna_summary );

        initViews ();
        setupToolbar ();
        setupBackButton ();
        // Has to run before setupViews, which reads the ticket on its first line.
        getIParkingStatus ();
        setupViews ();
        setupSpinner ();
        onClick ();
    }

    private void initViews(){
        toolbar = findViewById ( R.id.laguna_sum_toolbar );
        codeTv = findViewById ( R.id.lgn_sum_code_tv );
        dateTimeTv = findViewById ( R.id.lgn_sum_date_time_tv );
        timeTv = findViewById ( R.id.lgn_sum_time_tv );
        priceTv = findViewById ( R.id.lgn_sum_price_tv );
        costTv = findViewById ( R.id.lgn_sum_cost_tv );
        plateTv = findViewById ( R.id.lgn_sum_plate_tv );
        spinner = findViewById ( R.id.lgn_sum_spinner );
        acceptBtn = findViewById ( R.id.lgn_sum_accept_btn );
    }

    private void setupToolbar(){
        setSupportActionBar ( toolbar );
        Objects.requireNonNull ( getSupportActionBar () )
                .setTitle ( getString ( R.string.laguna_summary_activity_title ) );
    }

    private void setupBackButton(){
        Drawable backIcon = getResources ().getDrawable ( R.drawable.ic_arrow_back_white_24dp );
        getSupportActionBar ().setHomeAsUpIndicator ( backIcon );
        getSupportActionBar ().setDisplayHomeAsUpEnabled ( true );
    }

    private void getIParkingStatus(){
        // Requires the extra that LagunaAirportActivity writes under this same key.
        iParkingStatus = getIntent ().getParcelableExtra ( "iParkingStatus" );
    }

    private void setupViews(){
        // The cast truncates the amount, so 125.9 shows as "125 $".
        String price = (int) iParkingStatus.getAmount () + " $";
        codeTv.setText ( iParkingStatus.getAlphaNumCode () );
        dateTimeTv.setText ( iParkingStatus.getDate () );
        priceTv.setText ( iParkingStatus.getRate () );
        costTv.setText ( price );
        plateTv.setText ( iParkingStatus.getPlate ());
        // The same call runs again when the confirm dialog is cancelled, so the hours then match
        // that moment.
        setTicketDuration ( iParkingStatus.getDate () );
    }

    private void setupSpinner(){
        // No grouping by number here, so every matching row becomes its own spinner entry.
        List<Phone> elems = new RushSearch ()
                .whereEqual ( "is_phone", false )
                .find ( Phone.class );

        PhoneSpinnerAdapter adapter = new PhoneSpinnerAdapter ( this , 0 , elems );
        spinner.setAdapter ( adapter );

        final Phone p = Phone.getDefault ();
        if (p != null) {
            // The default number goes to fastBuyPhoneNumber, while the listener below fills
            // selectBuyPhoneNumber.
            Utils.fastBuyPhoneNumber = p.getNumber ();

            // indexOf depends on Phone equality. A default missing from the list gives -1, which
            // max clamps to the first row.
            final int selection = Math.max ( elems.indexOf ( p ) , 0 );
            spinner.setSelection ( selection );
            // The same selection is posted to run again after the current UI work, once the
            // spinner has been laid out.
            spinner.post ( new Runnable() {
                @Override
                public void run() {
                    spinner.setSelection ( selection );
                }
            } );
        }

        // Android also calls this for the initial selection after layout, so a number is stored
        // even with no user tap.
        spinner.setOnItemSelectedListener ( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView <?> parent , View view , int position ,
                                        long id ) {
                Phone p = adapter.getItem ( position );
                // A null item fails here with a NullPointerException before anything is stored.
                Objects.requireNonNull ( p );
                Utils.selectBuyPhoneNumber = p.getNumber ();
                // The chosen number is kept both in Utils and in the session store.
                SessionStore.setPhone ( getBaseContext () , Utils.selectBuyPhoneNumber );
            }

            @Override
            public void onNothingSelected( AdapterView <?> parent ) {
            }
        } );
    }

    private void onClick(){
        acceptBtn.setOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                callOnConfirmPurchaseDialog ();
            }
        });
    }

    private void callOnConfirmPurchaseDialog(){
        //Get init time and time difference to calculate the minutes to buy.
        String sourceFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat ( sourceFormat, Locale.getDefault () );

        Date initialDate = null;
        Date currentDate = Calendar.getInstance ().getTime ();

        try {
            initialDate = simpleDateFormat.parse ( iParkingStatus.getDate () );

            if (initialDate != null) {
                // TimeUnit.convert truncates toward zero, so 95 minutes 40 seconds gives 95. The
                // value is negative if the ticket date is later than the device clock.
                long diffInMinutes = getDateDiff ( initialDate , currentDate , TimeUnit.MINUTES );

                // The plate comes from the displayed text; its other fields and its vehicle type
                // are empty.
                final Matricula plate = new Matricula(
                        plateTv.getText ().toString () , "" , false );
                plate.setTipoVehiculo ( "" );

                final float cost = iParkingStatus.getAmount ();

                // The parking name fills two City fields; the remaining arguments are constants
                // passed as they stand.
                final City airport = new City (
                        "UY",
                        iParkingStatus.getParking (),
                        false,
                        9,
                        iParkingStatus.getParking (),
                        true,
                        null );

                ConfirmBuyAirportDialogFragment dialog =
                        ConfirmBuyAirportDialogFragment.newInstance(
                                plate,
                                (int) diffInMinutes,
                                initialDate,
                                cost,
                                airport,
                                1);
                dialog.setCallback (
                        new ConfirmBuyAirportDialogFragment.ConfirmBuyAirportDialogListener() {
                            @Override
                            public void onConfirmBuy(Matricula plate, int minutes, Calendar initDate, float cost, City city, String transactionID, String phone) {

                            }

                            @Override
                            public void onConfirmPurchase(Matricula plate, int minutes, Date initDate, float cost, City city) {
                                // The extras use diffInMinutes and airport captured from the outer
                                // method, not the minutes and city passed to this callback.
                                // initDate is sent as the ticket's original string.
                                Intent activity = new Intent ( getBaseContext (),
                                                               BuyProcessActivity.class );
                                activity.putExtra ( "isLagunaPurchase" , true );
                                activity.putExtra ( "plate" , plate );
                                activity.putExtra ( "minutes" , (int) diffInMinutes );
                                activity.putExtra ( "cost" , cost );
                                activity.putExtra ( "city" , airport );
                                activity.putExtra ( "transactionId" ,
                                                    String.valueOf ( iParkingStatus.getTransactionId () ) );
                                activity.putExtra ( "initDate" , iParkingStatus.getDate () );
                                // A successful result under this request code comes back through
                                // onActivityResult.
                                startActivityForResult ( activity , Consts.Requests.AIRPORT_LGN_PURCHASE );
                            }

                            @Override
                            public void onCancelPurchase() {
                                // Recomputes the hours display from the current time.
                                setTicketDuration ( iParkingStatus.getDate () );
                            }
                        }
                );
                dialog.show ( getSupportFragmentManager () , "CONFIRM_BUY_DIALOG" );
            }
        }catch (Exception e){
            e.printStackTrace ();
        }
    }

    /**
     * Rounds elapsed time up to whole hours. 125 minutes gives 2 hours with a remainder of 5, so
     * "3 hrs.", while exactly 120 gives "2 hrs.". Minus 30 minutes gives "0 hrs.", since the
     * remainder is not positive. A parse failure leaves the text as it was.
     */
    private void setTicketDuration(String d1){
        String sourceFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat ( sourceFormat, Locale.getDefault () );

        Date initialDate = null;
        Date currentDate = Calendar.getInstance ().getTime ();

        try {
            initialDate = simpleDateFormat.parse ( d1 );

            if (initialDate != null) {
                long minutes = getDateDiff ( initialDate , currentDate , TimeUnit.MINUTES );
                int hours = (int) ( minutes / 60 );

                if((minutes % 60) > 0){
                    hours += 1;
                }

                timeTv.setText ( hours + " hrs." );
            }
        }catch (ParseException e){
            e.printStackTrace ();
        }
    }

    // Get difference between dates
    public static long getDateDiff( Date d1 , Date d2 , TimeUnit timeUnit ) {
        // Subtracts d1 from d2 in milliseconds and converts, truncating toward zero; the result is
        // negative when d2 is earlier than d1.
        long diffInMillies = d2.getTime () - d1.getTime ();
        return timeUnit.convert ( diffInMillies , TimeUnit.MILLISECONDS );
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , @Nullable Intent data ) {
        super.onActivityResult ( requestCode , resultCode , data );

        // Only RESULT_OK with data is forwarded; otherwise the summary stays open.
        if (requestCode == Consts.Requests.AIRPORT_LGN_PURCHASE && resultCode == RESULT_OK) {
            if (data != null) {
                // Hands BuyProcessActivity's result intent on unchanged, which
                // LagunaAirportActivity in turn forwards.
                setResult ( RESULT_OK , data );
                finish ();
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow closes the screen without setting a result.
        finish ();
        return true;
    }
}
