/*
 * Lets the signed-in user register, change or remove a PIN tied to their email and password, and
 * request a password reset by email. onCreate reads two boolean extras first, and those flags
 * decide which fields appear, which checks validate() makes, which remote operation
 * commonPinService() posts and how savePin() updates the local Pin record for the session phone.
 * The button path runs from onClick to validate(), then save() and commonPinService(), whose
 * success callback calls savePin() and closes the screen. The forgotten-password link opens a
 * dialog that leads to do_reset_password() and, on success, to the recovery screen. Both requests
 * share the CShowProgress singleton and report failures through showError().
 */
package uy.ixtera.multimedios;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputLayout;
import com.mautibla.utils.InputUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialprogressbar.IndeterminateHorizontalProgressDrawable;

import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.Patterns;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;

public class SecurityActivity extends AppCompatActivity implements View.OnClickListener{

    /*Toolbar*/
    private Toolbar vToolbar;
    private ProgressDialog progressDialog;

    /**
     * Set only by readExtras from the "action" and "changePin" extras, and both stay false when
     * the intent has no extras. action false means removal mode, action true with changePin false
     * means first registration, and both true means changing an existing PIN.
     */
    private boolean action, changePin;
    private TextInputLayout vPasswordInput,vEmailInput,vRePasswordInput,vPINInput;
    private EditText vEmail, vPassword, vRePassword, vPIN;
    private Button vBtnEnablePin;
    private boolean onServiceRequest = false;

    private RelativeLayout data_container;
    private IndeterminateHorizontalProgressDrawable indeterminateDrawable = null;
    private ImageView show_vPassword;
    private ImageView show_vRePassword;
    private ImageView show_vPINInput;
    private TextView forgot_password_textview;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_security);

        // Must run before the layout logic below, because the action and changePin checks near the
        // end of onCreate read the flags it sets.
        readExtras();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

         /*setup Toolbar*/
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        getSupportActionBar().setTitle(null);
        vToolbar.setTitle(R.string.m_seguridad);
        vToolbar.setLogo(null);

        //back arrow closes the screen
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        data_container = (RelativeLayout) findViewById(R.id.data_container);
        show_vPassword = (ImageView) findViewById(R.id.show_vPassword);
        show_vRePassword = (ImageView) findViewById(R.id.show_vRePassword);
        forgot_password_textview = (TextView) findViewById(R.id.forgot_password_textview);
        forgot_password_textview.setOnClickListener(this);

        vBtnEnablePin = (Button) findViewById(R.id.vBtnEnablePin);

        vEmail = (EditText) findViewById(R.id.vEmail);
        vPassword = (EditText) findViewById(R.id.vPassword);
        vRePassword = (EditText) findViewById(R.id.vRePassword);

        // Shows the reveal icon only while the password field holds text, and hides it again once
        // the field is emptied.
        vPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
              if( vPassword.getText().toString()!=null){
                  if( vPassword.getText().toString().length()>0){
                      show_vPassword.setVisibility(View.VISIBLE);
                  }else{
                      show_vPassword.setVisibility(View.INVISIBLE);
                  }
              }else{
                  show_vPassword.setVisibility(View.INVISIBLE);
              }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        vRePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if( vRePassword.getText().toString()!=null){
                    if( vRePassword.getText().toString().length()>0){
                        show_vRePassword.setVisibility(View.VISIBLE);
                    }else{
                        show_vRePassword.setVisibility(View.INVISIBLE);
                    }
                }else{
                    show_vPassword.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // An empty click listener still marks the icon clickable, so the view consumes ACTION_DOWN
        // and keeps receiving the ACTION_UP that the touch listener below needs to mask the text
        // again.
        show_vPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        show_vRePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Press-and-hold reveal: on ACTION_DOWN the input type keeps only the password variation
        // without TYPE_CLASS_TEXT, and on ACTION_UP it returns to the text class plus the password
        // variation, which masks the field. Returning false lets the view's own touch handling,
        // and with it the click listener above, continue.
        show_vPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                    //show password
                    vPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if(ev.getAction() == MotionEvent.ACTION_UP) {
                    //hide password
                    vPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                return false;
            }
        });

        // Same press-and-hold handling as for the first password field, relying on the same empty
        // click listener to keep ACTION_UP arriving.
        show_vRePassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                    //show password
                    vRePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if(ev.getAction() == MotionEvent.ACTION_UP) {
                    //hide password
                    vRePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                return false;
            }
        });

        vPIN = (EditText) findViewById(R.id.vPIN);
        vEmailInput = (TextInputLayout) findViewById(R.id.vEmailInput);
        show_vPINInput = (ImageView) findViewById(R.id.show_vPINInput);
        show_vPINInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Same press-and-hold handling for the PIN field; its empty click listener just above
        // keeps the release event coming.
        show_vPINInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent ev) {
                if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                    //show password
                    vPIN.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if(ev.getAction() == MotionEvent.ACTION_UP) {
                    //hide password
                    vPIN.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                return false;
            }
        });

        // Unlike the password icons, the PIN icon uses GONE when the field is empty, so it gives
        // up its layout space instead of only turning invisible.
        vPIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if( vPIN.getText().toString()!=null){
                    if( vPIN.getText().toString().length()>0){
                        show_vPINInput.setVisibility(View.VISIBLE);
                    }else{
                        show_vPINInput.setVisibility(View.GONE);
                    }
                }else{
                    show_vPINInput.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        vPasswordInput = (TextInputLayout) findViewById(R.id.vPasswordInput);
        vRePasswordInput = (TextInputLayout) findViewById(R.id.vRePasswordInput);
        vPINInput = (TextInputLayout) findViewById(R.id.vPINInput);

        // In removal mode only email and password are asked for: the repeat and PIN fields are
        // hidden and the button becomes the disable action. The red background is applied only
        // from Lollipop on, since Context.getDrawable(int) needs API 21.
        if (!action) {
            show_vRePassword.setVisibility(View.GONE);
            vRePasswordInput.setVisibility(View.GONE);
            vPINInput.setVisibility(View.GONE);
            vBtnEnablePin.setText(getString(R.string.m_inhabilitarPin));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                vBtnEnablePin.setBackground(getDrawable(R.drawable.btn_default_red_material));
            }
        }

        // Change mode keeps every field and only relabels the button; registration keeps the
        // layout's default label.
        if (action && changePin) {
            vBtnEnablePin.setText(getString(R.string.m_cambiarPIN));
        }


        vBtnEnablePin.setOnClickListener(this);
    }

    /**
     * With no extras both flags keep their false default, which puts the screen into removal mode.
     */
    private void readExtras(){
        Bundle extras = getIntent().getExtras();
        if( extras!=null){
            action = extras.getBoolean("action");
            changePin = extras.getBoolean("changePin");
        }
    }

    /**
     * Finishes the activity directly; the toolbar back arrow also routes here.
     */
    @Override
    public void onBackPressed() {
        finish();
        return;
    }

    @Override
    public void onClick(View v) {
        // Both clickable views route here: the main button sends a request only after validate()
        // passes, and the forgotten-password link opens the email dialog.
        switch(v.getId()){
            case R.id.vBtnEnablePin:
                if( validate()){
                    save();
                }
            break;
            case R.id.forgot_password_textview:
                doEnterMail();
                break;
        }

    }


   /**
    * Builds a non-cancelable dialog, so it closes only through its two buttons. Continue checks
    * the entered address for emptiness and then against the email pattern, showing the error
    * inline and leaving the dialog open; only a valid address starts do_reset_password and
    * dismisses the dialog.
    */
   private void doEnterMail(){
       final View dialoglayout = getLayoutInflater().inflate(R.layout.m_mensajemail, null);

       final AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setCancelable(false);
       builder.setView(dialoglayout);
       final AlertDialog ad = builder.show();

       Button continuar = (Button) dialoglayout.findViewById(R.id.imageButtoncontinuar);
       continuar.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               TextInputLayout mail = (TextInputLayout)dialoglayout.findViewById(R.id.vMailInput);
               EditText _mail = (EditText) dialoglayout.findViewById(R.id.vMail);
               if (InputUtils.isEmpty(_mail)) {
                   mail.setError(getString(R.string.m_empty_field));
               }else if (!Patterns.EMAIL_ADDRESS.matcher(InputUtils.getText(_mail)).matches()) {
                   mail.setError(getString(R.string.m_formato_correo_incorrecto));
               }else{
                  do_reset_password(InputUtils.getText(_mail));
                   ad.dismiss();
               }
           }
       });


       Button cancelar = (Button) dialoglayout.findViewById(R.id.imageButtoncancelar);
       cancelar.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               ad.dismiss();
           }
       });
   }

    // Encodes a value for use as a URL query parameter
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Posts the email as a query parameter with no body, on a new Volley queue built per call with
     * UrlStack as its HTTP stack. The reply must hold a "response" object: validationSuccessfully
     * true opens the recovery screen, otherwise status 1 shows the server's "errors" text, status
     * 2 a generic message, and any other status nothing. Every exit, including a JSON failure or a
     * network error, hides the progress indicator.
     */
    private void do_reset_password(final String mail){
        String url_to_call = "https://platform.example/comun?operacion=olvidePassword&email=" + encodeParam(mail);
        UrlStack urlStack = new UrlStack();
        urlStack.setContext(this);
        RequestQueue requestQueue = Volley.newRequestQueue(this, urlStack);
        final CShowProgress cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress(this);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url_to_call, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            JSONObject _response = response.getJSONObject("response");
                            Boolean isValidationSuccessfully = _response.getBoolean("validationSuccessfully");

                            if( isValidationSuccessfully){
                                go_to_reiniciar_password(mail);
                                cShowProgress.hideProgress();
                            }else {
                                // getInt throws JSONException when status is absent, which lands
                                // in the catch below and only hides the progress, with no message.
                                Integer status = _response.getInt("status");
                                cShowProgress.hideProgress();
                                if (status != null) {
                                    if (status == 1) {
                                        String error_msg = _response.getString("errors");
                                        showError(error_msg);
                                    } else if (status == 2) {
                                        showError(getString(R.string.m_service_error_unknown));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            cShowProgress.hideProgress();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cShowProgress.hideProgress();
                showError(getString(R.string.m_service_error_unknown));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // A 60-second timeout, one retry and a backoff multiplier of 1, so the retry's timeout
        // grows to 60000 + 60000 × 1 = 120000 ms.
        jsObjRequest.setRetryPolicy(
                new DefaultRetryPolicy(60000,1,1)
        );
        requestQueue.add(jsObjRequest);
    }

    /**
     * Passes the address on as the "mail" extra and finishes this screen, so going back from the
     * recovery screen does not return here.
     */
    public void go_to_reiniciar_password(String mail){
        Intent i = new Intent(SecurityActivity.this,PasswordRecovery.class);
        i.putExtra("mail",mail);
        startActivity(i);
        finish();
    }

    public String mailformater(String mail){
        String inicial = mail.substring(0, 2);
        String ends[] = mail.substring(2, mail.length()).split("@");
        String stars = "";
        for (int j = 0; j < ends[0].length(); j++) stars += "*";
        inicial += stars;
        inicial += mail.substring(mail.indexOf("@"), mail.length());
        return inicial;
    }

    /**
     * Checks every field without stopping at the first failure, so all errors show at once, and
     * clears each field's error once it passes. The repeat and PIN checks run only when action is
     * true, matching the fields hidden in removal mode.
     */
    private boolean validate(){
        boolean valid = true;

        if (InputUtils.isEmpty(vEmail)) {
            vEmailInput.setError(getString(R.string.m_ingresar_mail));
            valid = false;
        }else if (!Patterns.EMAIL_ADDRESS.matcher(InputUtils.getText(vEmail)).matches()) {
            vEmailInput.setError(getString(R.string.m_formato_correo_incorrecto));
            valid = false;
        }else {
            vEmailInput.setError(null);
        }

        if (InputUtils.isEmpty(vPassword)) {
            vPasswordInput.setError(getString(R.string.m_ingresar_password));
            valid = false;
        } else {
            vPasswordInput.setError(null);
        }



        if (action) {
            if (InputUtils.isEmpty(vRePassword)) {
                vRePasswordInput.setError(getString(R.string.m_repetir_password));
                valid = false;
            } else if (!InputUtils.isEmpty(vPassword)) {
                if (InputUtils.getText(vPassword).equalsIgnoreCase(InputUtils.getText(vRePassword))) {
                    vRePasswordInput.setError(null);
                } else {
                    vRePasswordInput.setError(getString(R.string.m_passwordnotmatch));
                    vPasswordInput.setError(getString(R.string.m_passwordnotmatch));
                    valid = false;
                }
            }



            if (InputUtils.isEmpty(vPIN)) {
                vPINInput.setError(getString(R.string.m_ingresar_pin));
                valid = false;
            } else {
                vPINInput.setError(null);
            }
        }

        return valid;
    }

    /**
     * The button path enters here and delegates straight to commonPinService.
     */
    private void save(){
        commonPinService();
    }

    private void disablePin(){
        Pin p = Pin.pinByPhone(SessionStore.getPhone(this));
        if (p != null) {
            p.setEnable(false);
            p.save();
            finish();
        }
    }

    /**
     * Picks the operation from the flags: "autenticarUsuarioPin" when changing,
     * "registrarUsuarioPin" when registering and "desregistrarUsuarioPin" in removal mode. The
     * email goes in the query string and the password in a JSON body under "password". The PIN
     * typed here is not sent; savePin writes it only locally after the server accepts.
     */
    private void commonPinService(){
        String email = InputUtils.getText(vEmail);
        String password = InputUtils.getText(vPassword);
        String DO_REQUEST = "";
        if(action){
            if(changePin){
                DO_REQUEST = "autenticarUsuarioPin";
            }else{
                DO_REQUEST = "registrarUsuarioPin";
            }
        }else{
            DO_REQUEST = "desregistrarUsuarioPin";
        }

        String url = "https://platform.example/comun?operacion="+DO_REQUEST+"&email="+encodeParam(email) ;
        Map<String, String> body = new HashMap<String, String>();
        body.put("password", password);
        UrlStack urlStack = new UrlStack();
        urlStack.setContext(this);
        RequestQueue requestQueue = Volley.newRequestQueue(this, urlStack);
        // A final copy lets the anonymous listener compare the operation name when handling status
        // 3.
        final String finalDO_REQUEST = DO_REQUEST;
        final CShowProgress cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress(this);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(body),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            JSONObject _response = response.getJSONObject("response");
                            Boolean isValidationSuccessfully = _response.getBoolean("validationSuccessfully");
                            // status is read before the success flag is checked, so a reply
                            // without status goes to the catch even when validation succeeded, and
                            // nothing is saved.
                            Integer status = _response.getInt("status");

                            if(isValidationSuccessfully){

                                // Local state changes only on success with status 0; success with
                                // any other status just hides the progress and leaves the screen
                                // open.
                                if(status==0){
                                    savePin();
                                }
                                cShowProgress.hideProgress();

                            }else{
                                cShowProgress.hideProgress();
                                if (status != null) {

                                    if (status == 1) {
                                        String error_msg = _response.getString("errors");

                                        showError(error_msg);

                                    } else if (status == 2) {
                                        showError(getString(R.string.m_service_error_unknown));
                                    }else if(status == 3){

                                        // Status 3 shows the server text only for registration;
                                        // for the other two operations it produces no message.
                                        if( finalDO_REQUEST.equalsIgnoreCase("registrarUsuarioPin")){
                                            String error_msg = _response.getString("errors");
                                            showError(error_msg);
                                        }

                                    }
                                }
                            }
                        } catch (JSONException e) {
                            cShowProgress.hideProgress();

                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                cShowProgress.hideProgress();

                showError(getString(R.string.m_service_error_unknown));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(
                new DefaultRetryPolicy(60000,1,1)
        );
        requestQueue.add(jsObjRequest);

    }

    /**
     * Modal message with the app name as title and one accept button that dismisses it, used for
     * both server-supplied and generic errors.
     */
    private void showError(String message) {
        new MaterialDialog.Builder(SecurityActivity.this)
                .title(R.string.mapp_name)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .iconRes(R.mipmap.m_ic_launcher)
                .content(message)
                .positiveText(getString(R.string.m_btn_aceptar))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Updates the local Pin record keyed by the session phone to match the operation just
     * accepted. Change mode needs an existing record, registration creates one if missing, and
     * removal marks it disabled. The screen finishes only after a save, so a missing record in
     * change or removal mode leaves it open.
     */
    private void savePin() {
        String phone = SessionStore.getPhone(SecurityActivity.this);
        Pin p = Pin.pinByPhone(phone);

        if (action) {
            if (changePin) {
                if (p != null) {
                    // Integer.valueOf throws NumberFormatException if the PIN text is not a plain
                    // integer such as "12a4", and a leading zero is lost, so "0123" is stored as
                    // 123.
                    p.setPin(Integer.valueOf(InputUtils.getText(vPIN)));
                    p.setEnable(true);
                    p.setMail(InputUtils.getText(vEmail));
                    p.save();
                    finish();
                }
            } else {
                if (p == null) p = new Pin();
                p.setEnable(true);
                p.setPhone(phone);
                p.setPin(Integer.valueOf(InputUtils.getText(vPIN)));
                p.setMail(InputUtils.getText(vEmail));
                p.save();
                finish();
            }
        } else {
            if (p != null) {
                p.setEnable(false);
                p.setMail(InputUtils.getText(vEmail));
                p.save();
                finish();
            }
        }
    }

}
