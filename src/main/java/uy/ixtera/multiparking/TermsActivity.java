/*
 * Gate screen that requires acceptance of the terms before opening MainActivity. The acceptance
 * flag is stored in SessionStore. If the flag is already set, setupTerms hides the terms block and
 * forwards at once during creation. Otherwise the button checks the checkbox: when it is ticked,
 * it stores the flag and forwards; when it is not, it shows the terms block and a toast. A text
 * link opens the terms page in a browser.
 */
package uy.ixtera.multiparking;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import uy.ixtera.multimedios.utils.SessionStore;

public class TermsActivity extends AppCompatActivity {

    private Button accept;
    private RelativeLayout termsLinear;
    private CheckBox checkbox_accept_service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        // initViews must run before onClick, which attaches the listener to accept; setupTerms
        // assigns termsLinear and the checkbox, which that listener reads.
        initViews();
        setupTerms();
        onClick();
    }

    private void initViews() {
        accept = findViewById(R.id.terms_accept_button);
    }

    private void onClick() {
        accept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The stored flag is checked first, so a user who accepted earlier passes even if
                // the checkbox is unticked.
                if (SessionStore.getTermsAccepted(getApplicationContext())) {
                    goToNextActivity();
                } else if (checkbox_accept_service.isChecked()) {
                    SessionStore.setTermsAccepted(getApplicationContext(), true);
                    goToNextActivity();
                } else {
                    termsLinear.setVisibility(View.VISIBLE);
                    showToast(getApplicationContext(), R.string.m_no_accepted_terms);
                }
            }
        });
    }

    private void setupTerms() {
        termsLinear = findViewById(R.id.termsLinear);
        checkbox_accept_service = findViewById(R.id.checkbox_accept_service);
        if (SessionStore.getTermsAccepted(getApplicationContext())) {
            checkbox_accept_service.setChecked(true);
            termsLinear.setVisibility(View.GONE);
            // Forwarding happens inside onCreate, before this screen is ever shown.
            goToNextActivity();
        }

        TextView showpolicy = findViewById(R.id.showpolicy);
        showpolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToTerms();
            }
        });
    }

    /**
     * Static so any caller with a Context can show a short toast from a string resource id.
     */
    public static void showToast(Context context, int mensaje) {
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
    }

    private void goToTerms() {
        // Hands the page to whatever app handles ACTION_VIEW for the URL, usually a browser.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/es/app/terminosycondiciones.php"));
        startActivity(browserIntent);
    }

    private void goToNextActivity() {
        Intent i = new Intent(this, MainActivity.class);
        startActivity(i);
    }
}
