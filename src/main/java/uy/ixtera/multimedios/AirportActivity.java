/*
 * Runs the airport parking purchase as fragments stacked in vContainer, behind a camera and
 * storage permission check. Once both permissions are held, the scan-instructions screen comes
 * first. From there, startAirportFragment, startPaymentSummaryFragment and doBuyAirport move the
 * flow on. A purchase goes through an optional large-amount dialog, then
 * ConfirmBuyAirportDialogFragment, then AirportBuyProcessFragment. When that fragment accepts the
 * ticket, its Intent becomes this activity's RESULT_OK result and the activity finishes. Back,
 * from the toolbar or the device, always finishes the whole activity instead of popping the
 * fragment stack.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import java.util.Calendar;
import java.util.Date;

import uy.ixtera.multimedios.dialogs.InformationDialogFragment;
import uy.ixtera.multimedios.fragments.AirportBuyProcessFragment;
import uy.ixtera.multimedios.fragments.AirportFragment;
import uy.ixtera.multimedios.fragments.AirportPaymentSummaryFragment;
import uy.ixtera.multimedios.fragments.ConfirmBuyAirportDialogFragment;
import uy.ixtera.multimedios.fragments.ScanInstructionsFragment;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;

public class AirportActivity extends AppCompatActivity implements ToolbarActivity {

    private Toolbar vToolbar;
    public static final String TAG = "AirportActivity";

    /**
     * Kept as a field so the button listeners created in createDialogConfirmAmount can dismiss it;
     * each call replaces it.
     */
    AlertDialog dialog;
    /**
     * Amounts at or above this value need the extra confirmation in createDialogConfirmAmount
     * before the normal confirm dialog.
     */
    float limitPrice = 2000;

    public static final int REQUEST_CODE_PERMISSIONS = 101;
    /**
     * Order matters: onRequestPermissionsResult reads the grant results by position, expecting
     * camera first and storage second.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };

    /**
     * Each of these tags is used as both the fragment tag and the back stack entry name.
     */
    public static final String VIEW_AIRPORT_FRAGMENT = "AIRPORT_FRAGMENT";
    public static final String VIEW_PAYMENT_SUMARY = "PAYMENT_SUMARY_FRAGMENT";
    public static final String VIEW_AIRPORT_BUY_PROCESS_FRAGMENT = "AIRPORT_BUY_PROCESS_FRAGMENT";
    public static final String VIEW_SCAN_INSTRUCTION_FRAGMENT = "SCAN_INSTRUCTION_FRAGMENT";

    /**
     * Both information dialogs share this tag.
     */
    public static final String VIEW_INFORMATION_DIALOG = "INFORMATION_DIALOG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airport);

        vToolbar = findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called; the
        // title is cleared so only the toolbar's own content shows.
        getSupportActionBar().setTitle(null);
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);

        // The arrow calls onBackPressed, which finishes the activity rather than going back one
        // fragment.
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The first screen is shown here only when both permissions are already held. Otherwise it
        // is shown from onRequestPermissionsResult once they are granted. A recreated activity
        // (rotation) gets its screens and back stack back from the fragment manager.
        if (allPermissionsGranted()) {
            if (savedInstanceState == null) {
                FragmentManager fragmentManager2 = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction2 = fragmentManager2.beginTransaction();
                ScanInstructionsFragment instructionFragment = ScanInstructionsFragment.newInstance();
                fragmentTransaction2.add(R.id.vContainer, instructionFragment, VIEW_SCAN_INSTRUCTION_FRAGMENT);
                fragmentTransaction2.addToBackStack(VIEW_SCAN_INSTRUCTION_FRAGMENT);
                fragmentTransaction2.commit();
            }
        } else {
            ActivityCompat.requestPermissions(
                    this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Uses add, not replace, so the new fragment is stacked over the current one in vContainer,
     * whose views stay underneath.
     */
    public void startAirportFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AirportFragment airportFragment = AirportFragment.newInstance();
        fragmentTransaction.add(R.id.vContainer, airportFragment, VIEW_AIRPORT_FRAGMENT);
        fragmentTransaction.addToBackStack(VIEW_AIRPORT_FRAGMENT);
        fragmentTransaction.commit();
    }

    /**
     * The arguments are handed unchanged to AirportPaymentSummaryFragment.newInstance, and the
     * fragment is stacked like the others.
     */
    public void startPaymentSummaryFragment(Calendar initCalendar, int minutesBuy, String priceData, String matricula, String idTicket){
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AirportPaymentSummaryFragment airportPaymentSummaryFragment = AirportPaymentSummaryFragment.newInstance(initCalendar, minutesBuy, priceData, matricula, idTicket);
        fragmentTransaction.add(R.id.vContainer, airportPaymentSummaryFragment, VIEW_PAYMENT_SUMARY);
        fragmentTransaction.addToBackStack(VIEW_PAYMENT_SUMARY);
        fragmentTransaction.commit();
    }

    /**
     * Shows the airport information title and text; showDialogTicketAlreadyPaid below differs only
     * in its strings.
     */
    public void showDialogInformation(){
        InformationDialogFragment informationDialogFragment = InformationDialogFragment.newInstance(getString(R.string.title_dialog_information_airport),
                getString(R.string.description_dialog_information_airport));
        informationDialogFragment.show(getSupportFragmentManager(), VIEW_INFORMATION_DIALOG);
    }

    public void showDialogTicketAlreadyPaid(){
        InformationDialogFragment informationDialogFragment = InformationDialogFragment.newInstance(getString(R.string.title_dialog_ticket_already_paid),
                getString(R.string.description_dialog_ticket_already_paid));
        informationDialogFragment.show(getSupportFragmentManager(), VIEW_INFORMATION_DIALOG);
    }

    /**
     * Picks the path by amount against limitPrice. With limitPrice 2000, an amount of 2000 or 2500
     * goes through createDialogConfirmAmount first. An amount of 1999.5 goes straight to
     * doBuyAirportConfirm.
     */
    public void doBuyAirport(final Fragment fragment, final Matricula matricula, final Calendar initCalendar, final int cantMinutos, final float amount,
                             final City city, String dataTime, String idTicket) {
        if (amount >= limitPrice){
            createDialogConfirmAmount(fragment, matricula, initCalendar, cantMinutos, amount, city, dataTime, idTicket);
        } else {
            doBuyAirportConfirm(fragment, matricula, initCalendar, cantMinutos, amount, city, dataTime, idTicket);
        }
    }

    /**
     * Only onConfirmBuy leads on to doBuyImpl. The other two callbacks take no action, so
     * cancelling leaves the current screen as it is.
     */
    public void doBuyAirportConfirm(final Fragment fragment, Matricula matricula, Calendar initCalendar, int cantMinutos, float amount,
                                    City city, String dataTime, String idTicket){
        ConfirmBuyAirportDialogFragment frag = ConfirmBuyAirportDialogFragment.newInstance(matricula,
                cantMinutos, initCalendar, amount, city, dataTime, idTicket);
        frag.setCallback(new ConfirmBuyAirportDialogFragment.ConfirmBuyAirportDialogListener() {
            @Override
            public void onConfirmPurchase(Matricula matricula, int cantMinutos, Date purchaseTime, float price,
                                          City cities) {
            }
            @Override
            public void onConfirmBuy(Matricula matricula, int cantMinutos, Calendar currentTime, float price,
                                     City city, String dataTime, String idTicket) {
                // The values come back from the dialog, so the time used is the dialog's
                // currentTime, not the initCalendar passed to doBuyAirportConfirm.
                doBuyImpl(fragment, matricula, cantMinutos, currentTime,price, city, dataTime, idTicket);
            }
            @Override
            public void onCancelPurchase() {
            }
        });
        frag.show(getSupportFragmentManager(), "CONFIRM_BUY_DIALOG");
    }

    /**
     * The listener is attached before the commit, so the buy-process fragment can report
     * acceptance as soon as it is running.
     */
    private void doBuyImpl(final Fragment fragment, Matricula matricula, int cantMinutos, Calendar currentTime, float price,
                           City city, String dateTime, String idTicket) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        AirportBuyProcessFragment airportBuyProcessFragment = AirportBuyProcessFragment.newInstance(matricula, cantMinutos, currentTime, price, city, dateTime, idTicket);
        airportBuyProcessFragment.setBuyProccessListener(new AirportBuyProcessFragment.AirportBuyProccessListener() {
            @Override
            public void onBuyTicketAccepted(Intent data) {
                // The fragment's Intent becomes this activity's result. AirportSelectionActivity
                // forwards it when it comes back under AIRPORT_MVD with RESULT_OK.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        fragmentTransaction.add(R.id.vContainer, airportBuyProcessFragment, VIEW_AIRPORT_BUY_PROCESS_FRAGMENT);
        fragmentTransaction.addToBackStack(VIEW_AIRPORT_BUY_PROCESS_FRAGMENT);
        fragmentTransaction.commit();
    }

    @Override
    public Toolbar getToolbar() {
        return vToolbar;
    }

    /**
     * Stops at the first permission not granted; true only when every entry of
     * REQUIRED_PERMISSIONS is held.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // Both permissions must be granted, and then the same first screen as in onCreate is
            // added.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ScanInstructionsFragment scanInstructionsFragment = ScanInstructionsFragment.newInstance();
                fragmentTransaction.add(R.id.vContainer, scanInstructionsFragment, VIEW_SCAN_INSTRUCTION_FRAGMENT);
                fragmentTransaction.addToBackStack(VIEW_SCAN_INSTRUCTION_FRAGMENT);
                fragmentTransaction.commit();
            } else {
                // If either is refused, a non-themed-out dialog is shown whose only button
                // finishes the activity, so the flow cannot go on without the permissions.
                new MaterialDialog.Builder(this)
                        .theme( Theme.LIGHT )
                        .contentColor ( Color.BLACK )
                        .title ( R.string.mapp_name )
                        .iconRes ( R.mipmap.m_ic_launcher )
                        .content( "Debes acceptar los permisos para hacer uso de la aplicacion" )
                        .positiveText( R.string.m_btn_aceptar )
                        .onPositive( new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick( @NonNull MaterialDialog dialog, @NonNull DialogAction which ) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back stack is never popped. Back at any step leaves the
        // flow, and the caller gets the default cancelled result unless setResult was already
        // called.
        finish();
    }

    /**
     * Shows the large-amount dialog from a custom layout. Only its two buttons can close it,
     * because it is not cancelable.
     */
    private void createDialogConfirmAmount(final Fragment fragment, final Matricula matricula, final Calendar initCalendar, final int cantMinutos, final float amount,
                                           final City city, String dataTime, String idTicket) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_confirm_huge_ticket_amount, null);
        Button positiveButton = (Button) dialogView.findViewById(R.id.huge_amount_positive_btn);
        Button negativeButton = (Button) dialogView.findViewById(R.id.huge_amount_negative_btn);
        builder.setView(dialogView);
        builder.setCancelable( false );
        dialog = builder.create();
        dialog.show();
        // The positive button dismisses this dialog and then opens the normal confirm dialog, so a
        // large amount is confirmed twice.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                doBuyAirportConfirm(fragment, matricula, initCalendar, cantMinutos, amount, city, dataTime, idTicket);
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only closes the dialog and leaves the current fragment as it was.
                dialog.dismiss();
            }
        });
    }
}
