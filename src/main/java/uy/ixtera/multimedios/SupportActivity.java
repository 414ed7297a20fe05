/*
 * Shows a support screen with two contact routes: a chat conversation through the Drift library
 * and an email composed by a mail app the user picks. Chat opens only when
 * SessionStore.getEmailMercadopago returns a value; otherwise a dialog that cannot be dismissed by
 * tapping outside explains why and can start the add-email flow in Utils. onCreate sets up the
 * toolbar, looks up the two cards and then attaches their listeners, in that order.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import t2company.com.uy.drift.Drift;

import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

public class SupportActivity extends AppCompatActivity {

    private CardView chatButton;
    private CardView emailButton;
    /**
     * Holds this activity so the anonymous dialog callback can pass it on; inside that callback, a
     * plain this refers to the callback.
     */
    private SupportActivity supportActivity;

    private Toolbar vToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        supportActivity = this;

        initToolbar();
        initViews();
        // Must follow initViews, because the listeners attach to the cards found there and the
        // fields are still null before it.
        onClickListener();
    }

    private void initToolbar() {
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);

        setSupportActionBar(vToolbar);
        getSupportActionBar().setTitle(null);
        vToolbar.setTitle(R.string.text_title_support_activity);
        vToolbar.setSubtitle(null);
        vToolbar.setLogo(null);
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        chatButton = findViewById(R.id.chat_button);
        emailButton = findViewById(R.id.email_button);
    }

    private void onClickListener(){
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isThereUserInfo();
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailSupport();
            }
        });
    }

    /**
     * A null stored email is the only case that blocks chat and shows the dialog instead.
     */
    private void isThereUserInfo(){
        if (SessionStore.getEmailMercadopago(this) != null){
            initDrift();
        } else {
            showUserInfoNeededDialog();
        }
    }

    public void initDrift(){
        Drift.Companion.showConversationActivity(this);
    }

    private void sendEmailSupport(){
        String email = getString(R.string.email_support);
        String subject = getString(R.string.subject_email_support);
        String titleChooser = getString(R.string.text_title_chooser_email_support);
        // ACTION_SENDTO with a mailto: URI limits the choice to apps that handle mailto links; the
        // address goes in as a one-element array, as EXTRA_EMAIL expects.
        Intent intent = new Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, new String [] {email})
                .putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser asks the user each time rather than using a default app, under the title
        // from titleChooser.
        startActivity(Intent.createChooser(intent, titleChooser));
    }

    // Dialogos que se ultilizan
    private void showUserInfoNeededDialog() {
        new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .backgroundColorRes(R.color.m_white)
                .title(getString(R.string.info_needed_dialog_title))
                .content(getString(R.string.info_needed_dialog_hint))
                .cancelable(false)
                .positiveText(getString(R.string.dialog_error_message_positive_btn_txt))
                .negativeText(getString(R.string.dialog_error_message_negative_btn_txt))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // The dialog is dismissed before the add-email flow starts, using the
                        // activity held in supportActivity.
                        Utils.showAddMercadopagoMail(supportActivity, null, 2);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

}
