/*
 * Lets a user set a new password with a security code. The screen reads the account mail from the
 * launching Intent and validates the code and both password fields. It then posts the new password
 * and the code as a JSON body to a remote reset operation, with the mail in the query string. A
 * progress indicator runs during the request. The response's validationSuccessfully flag and
 * status pick between a success dialog that closes the screen and an error dialog that keeps it
 * open. Holding the eye icons switches a field's input type while pressed.
 */
package uy.ixtera.multimedios;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.UrlStack;

public class PasswordRecovery extends AppCompatActivity implements View.OnClickListener{

    private Toolbar vToolbar;
    /**
     * Stays null when the launching Intent has no "mail" extra; then the greeting is not formatted
     * and the request URL carries the text "null".
     */
    private String mail = null;
    private ImageView show_vPassword,show_vRePassword;
    private TextInputLayout vCodigoSeguridadInput,vPasswordInput,vRePasswordInput;
    private EditText vCodigoSeguridad,vPassword,vRePassword;
    private Button vBtnChangepassword;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_password_recovery);

        // Must run before the greeting is formatted below, since that step reads mail.
        readExtras();

        // Configuración Toolbar
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        getSupportActionBar().setTitle(null);

        vToolbar.setTitle(R.string.m_change_password);
        vToolbar.setLogo(null);

        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        show_vPassword = (ImageView) findViewById(R.id.show_vPassword);
        show_vRePassword = (ImageView) findViewById(R.id.show_vRePassword);

        if (mail!=null){
            TextView msg =  (TextView) findViewById(R.id.vMsg1);
            // The mail is inserted into the m_msg_init format string.
            msg.setText ( String.format(getString(R.string.m_msg_init), mail));
        }
        vBtnChangepassword = findViewById(R.id.vBtnChangepassword);


        vPassword =  (EditText) findViewById(R.id.vPassword);
        vRePassword =  (EditText) findViewById(R.id.vRePassword);

        // The eye icon is visible only while the field holds text: typing "a" shows it, and
        // deleting back to empty hides it.
        vPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(vPassword.getText().toString()!=null){
                    if(vPassword.getText().toString().length()>0){
                        show_vPassword.setVisibility(View.VISIBLE);
                    }else{
                        show_vPassword.setVisibility(View.GONE);
                    }
                }else{
                    show_vPassword.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Mirrors the watcher above for the repeat field and its own eye icon.
        vRePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if(vRePassword.getText().toString()!=null){
                    if(vRePassword.getText().toString().length()>0){
                        show_vRePassword.setVisibility(View.VISIBLE);
                    }else{
                        show_vRePassword.setVisibility(View.GONE);
                    }
                }else{
                    show_vPassword.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        show_vPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        show_vRePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Mostrar la contraseña mientras se mantiene presionado el ícono
        show_vPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN sets the variation flag alone, without TYPE_CLASS_TEXT; ACTION_UP
                // restores the class-plus-password combination, which masks the text again.
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    vPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    vPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                // Returning false leaves the event unconsumed, so the view's own click handling
                // still receives it.
                return false;
            }
        });

        // Applies the same press-and-hold switch to the repeat field.
        show_vRePassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    vRePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    vRePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }

                return false;
            }
        });



        vCodigoSeguridad =  (EditText) findViewById(R.id.vCodigoSeguridad);
        vCodigoSeguridadInput =  (TextInputLayout) findViewById(R.id.vCodigoSeguridadInput);
        vPasswordInput =  (TextInputLayout) findViewById(R.id.vPasswordInput);
        vRePasswordInput =  (TextInputLayout) findViewById(R.id.vRePasswordInput);


        // The activity itself is the click listener; onClick dispatches by view id.
        vBtnChangepassword.setOnClickListener(this);


    }


    private void readExtras (){
        Bundle extras = getIntent().getExtras();
        // Extras can be absent when the activity is launched without them, leaving mail null.
        if (extras != null) {
            mail = extras.getString ("mail");
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }



    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.vBtnChangepassword:
                // The request is sent only when every field passes validate; otherwise the field
                // errors stay visible.
                if (validate()){
                    save();
                }
                break;
            default: break;
        }
    }

    private void save(){
        do_reiniciar_password();
    }


    /**
     * Builds and sends a single POST. The password and pin go in the JSON body and the encoded
     * mail goes in the query string, so two encodings apply. A new request queue is created on
     * every call.
     */
    private void do_reiniciar_password() {
        String password = InputUtils.getText(vPassword);
        String pin = InputUtils.getText(vCodigoSeguridad);

        String url = "https://platform.example/comun?operacion=reiniciarPassword"
                            + "&email=" + encodeParam(mail);
        Map<String, String> body = new HashMap<>();
        body.put("password", password);
        body.put("pin", pin);

        // The stack receives the context before the queue is built on top of it.
        UrlStack stack = new UrlStack();
        stack.setContext(this);
        RequestQueue requestQueue = Volley.newRequestQueue(this, stack);



        // Shared progress indicator; each response path below hides it before showing any dialog.
        final CShowProgress cShowProgress = CShowProgress.getInstance();
        cShowProgress.showProgress  (this);

        JsonObjectRequest jsObjRequest ;
        jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,  new JSONObject(body),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject textResponse) {
                        try {
                            JSONObject responseObject = textResponse.getJSONObject("response");
                            // getBoolean throws JSONException when the key is missing; the catch
                            // then only hides the progress and shows no dialog.
                            Boolean validationSuccessfully = responseObject.getBoolean("validationSuccessfully");

                            if (validationSuccessfully){
                                cShowProgress.hideProgress();
                                showSuccess(getString(R.string.m_password_change_success));
                            }else{
                                // getInt returns a primitive, so the boxed status is never null.
                                // Status 1 shows the server's errors text, status 2 a generic
                                // error, and any other value only hides the progress.
                                Integer status = responseObject.getInt("status");
                                cShowProgress.hideProgress();
                                if(status!=null){
                                    if(status==1){
                                        String errors = responseObject.getString("errors");
                                        showError(errors);
                                    }else if (status==2){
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
                // Replaces the default headers so the server receives and returns JSON.
                HashMap<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        // Each attempt may take up to 60000 ms (60 s), with Volley's default retry count and
        // backoff multiplier.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(jsObjRequest);
    }

    // Codifica un valor para usarlo como parámetro de la URL
    private static String encodeParam(String value) {
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }


    /**
     * Not cancelable, so the user must press accept, which finishes the activity after a
     * successful change.
     */
    private void showSuccess(String success) {

        new MaterialDialog.Builder(this)
                .title(R.string.mapp_name)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .iconRes(R.mipmap.m_ic_launcher)
                .content(success)
                .cancelable(false)
                .positiveText(R.string.m_btn_aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        finish();
                    }
                })
                .show();

    }
    /**
     * Cancelable by default; accepting only dismisses the dialog, so the user can correct the
     * fields and retry.
     */
    private void showError(String errors) {

        new MaterialDialog.Builder(this)
                .title(R.string.mapp_name)
                .theme(Theme.LIGHT)
                .contentColor(Color.BLACK)
                .iconRes(R.mipmap.m_ic_launcher)
                .content(errors)
                .positiveText(R.string.m_btn_aceptar)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }



    /**
     * All three checks run every time, so every field error appears at once instead of stopping at
     * the first. Example: password "abc" and repeat "abd" put the mismatch message on both layouts
     * and return false.
     */
    private boolean validate() {

        boolean ok = true;

        if (InputUtils.isEmpty(vPassword)) {
            vPasswordInput.setError(getString(R.string.m_ingresar_password));
            ok = false;
        } else {
            vPasswordInput.setError(null);
        }

        if (InputUtils.isEmpty(vRePassword)) {
            vRePasswordInput.setError(getString(R.string.m_repetir_password));
            ok = false;
        }else{
            // The match check runs only when both fields are non-empty, so an empty password is
            // reported as missing, not as a mismatch.
            if (!InputUtils.isEmpty(vPassword)) {
                String password = InputUtils.getText(vPassword);
                String repassword= InputUtils.getText(vRePassword);
                if(password.equals(repassword)){
                    vRePasswordInput.setError(null);
                }else{
                    vRePasswordInput.setError(getString(R.string.m_passwordnotmatch));
                    // The mismatch message also overwrites the password field's error, which the
                    // first check cleared.
                    vPasswordInput.setError(getString(R.string.m_passwordnotmatch));
                    ok = false;
                }
            }
        }

        // The security code is required independently of the password checks.
        if (InputUtils.isEmpty(vCodigoSeguridad)) {
            vCodigoSeguridadInput.setError(getString(R.string.m_ingresar_codigo_seguridad));
            ok = false;
        } else {
            vCodigoSeguridadInput.setError(null);
        }

        return ok;
    }

}
