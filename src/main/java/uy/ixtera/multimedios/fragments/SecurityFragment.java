/*
 * Drives a screen where the user turns on PIN sign-in by entering an email, a password typed twice
 * and a numeric PIN, or skips the step by leaving the checkbox off. Field listeners update icons
 * and eye buttons as the user types, and a button click runs validate, then posts the registration
 * with Volley, then stores the PIN locally in savePin and hands control to AuthActivity.goToHome.
 * A dialog path collects an email for the password-reset request and opens PasswordRecovery when
 * the server accepts it. The title pane shrinks and grows through the titleHeight and titleSize
 * animator setters as the soft keyboard appears and hides.
 */
package uy.ixtera.multimedios.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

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
import com.mautibla.utils.KeyboadUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.AuthActivity;
import uy.ixtera.multimedios.PasswordRecovery;
import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.utils.CShowProgress;
import uy.ixtera.multimedios.utils.MaterialDialogUtils;
import uy.ixtera.multimedios.utils.Patterns;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.SoftKeyboardManager;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

public class SecurityFragment extends Fragment implements View.OnClickListener,
        SoftKeyboardManager.SoftKeyboardListener,TextView.OnEditorActionListener {

		/**
		 * Input views looked up in onCreateView; onActivityCreated and every handler dereference
		 * them, so they must not be used before the view is inflated.
		 */
		private EditText vEmail;
		private EditText vPassword;
		private EditText vRePassword;
		private EditText vPIN;

		private RelativeLayout vPaneTitle;
		private TextView vTitle;
		private TextView vMsg1;

		/**
		 * Eye icons shown only while their matching field holds text.
		 */
		private ImageView show_vPassword;
		private ImageView show_vRePassword;
		private ImageView show_vPINInput;
		/**
		 * Checkbox that decides whether the button registers a PIN or skips straight to home.
		 */
		private CheckBox enable;
		private TextView forgot_password_textview;

		/**
		 * Wrappers that carry the per-field error messages set by validate and cleared by
		 * enableFields.
		 */
		private TextInputLayout vEmailInput;
		private TextInputLayout vPasswordInput;
		private TextInputLayout vRePasswordInput;
		private TextInputLayout vPINInput;

    private Button vBtnEnablePin;

    public static SecurityFragment newInstance() {
        return new SecurityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every lookup below assumes m_fragment_security contains each of these ids; a missing one
        // would give a null view and fail at the first listener call.
        View v = inflater.inflate(R.layout.m_fragment_security, container, false);
				vPaneTitle = (RelativeLayout)v. findViewById(R.id.vPaneTitle);
				vBtnEnablePin = (Button)v.findViewById(R.id.vBtnEnablePin);
				vEmail = (EditText)v. findViewById(R.id.vEmail);

				// Live feedback on the email format: a non-matching address shows the clear icon
				// and a matching one shows the check icon. When the field is emptied the branch is
				// skipped, so whichever icon was last set stays in place.
				vEmail.addTextChangedListener(new TextWatcher(){
						public  void onTextChanged(CharSequence s, int start, int before, int count)
						{
								if(!InputUtils.isEmpty(vEmail)){
										if(!Patterns.EMAIL_ADDRESS.matcher(InputUtils.getText(vEmail)).matches())
												vEmail.setCompoundDrawablesWithIntrinsicBounds(null,null,(getResources().getDrawable(R.drawable.ic_action_clear)),null);
										else
												vEmail.setCompoundDrawablesWithIntrinsicBounds(null,null,(getResources().getDrawable(R.drawable.ic_action_check)),null);
								}
						}
						public  void afterTextChanged(Editable s)
						{

						}
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{

						}
				});
				vTitle = (TextView)v.findViewById(R.id.vTitle);
				vMsg1 = (TextView)v.findViewById(R.id.vMsg1);
				show_vPassword = (ImageView)v. findViewById(R.id.show_vPassword);
				show_vRePassword = (ImageView)v. findViewById(R.id.show_vRePassword);
				vPassword = (EditText)v. findViewById(R.id.vPassword);
				vRePassword = (EditText)v. findViewById(R.id.vRePassword);
				// Shows the eye icon only while the password field is non-empty, for example
				// typing one character makes it visible and deleting it hides it again.
				vPassword.addTextChangedListener(new TextWatcher(){


						public  void onTextChanged(CharSequence s, int start, int before, int count)
						{
								if (vPassword.getText().toString() != null) {
										if(vPassword.getText().toString().length() > 0)
												show_vPassword.setVisibility(View.VISIBLE);
										else
												show_vPassword.setVisibility(View.GONE);
								}else
										show_vPassword.setVisibility(View.GONE);

						}
						public  void afterTextChanged(Editable s)
						{

						}
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{

						}
				});



				// Same visibility rule as the password watcher, applied to the repeat-password eye
				// icon.
				vRePassword.addTextChangedListener(new TextWatcher(){
						public  void onTextChanged(CharSequence s, int start, int before, int count)
						{

								if (vRePassword.getText().toString() != null) {

										if(vRePassword.getText().toString().length() > 0)
												show_vRePassword.setVisibility(View.VISIBLE);
										else
												show_vRePassword.setVisibility(View.GONE);
								} else
										show_vPassword.setVisibility(View.GONE);

						}
						public  void afterTextChanged(Editable s)
						{

						}
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{

						}
				});

				// Click handlers left empty; the touch listeners below do the work and return
				// false, so the touch is not consumed and this click handler still receives the
				// event.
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

				// Reveal the text while the eye icon is pressed, hide it again on release
				show_vPassword
								.setOnTouchListener(new View.OnTouchListener() {
										public boolean onTouch(View v, MotionEvent event) {
												if (event.getAction() == MotionEvent.ACTION_DOWN) {
														vPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
												} else if (event.getAction() == MotionEvent.ACTION_UP) {
														vPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
												}
												return false;
										}
								});

				show_vRePassword
								.setOnTouchListener(new View.OnTouchListener() {
										public boolean onTouch(View v, MotionEvent event) {
												if (event.getAction() == MotionEvent.ACTION_DOWN) {
														vRePassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
												} else if (event.getAction() == MotionEvent.ACTION_UP) {
														vRePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
												}
												return false;
										}
								});


				 // The PIN field gets the same eye-icon touch behaviour and visibility watcher as
				 // the two password fields.
				 vPIN = (EditText)v. findViewById(R.id.vPIN);
		 	show_vPINInput = (ImageView) v.findViewById(R.id.show_vPINInput);

		 	show_vPINInput.setOnClickListener(new View.OnClickListener() {
			 	@Override
			 	public void onClick(View view) {

			 	}
		 	});

			show_vPINInput
								.setOnTouchListener(new View.OnTouchListener() {
										public boolean onTouch(View v, MotionEvent event) {
												if (event.getAction() == MotionEvent.ACTION_DOWN) {
														vPIN.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
												} else if (event.getAction() == MotionEvent.ACTION_UP) {
														vPIN.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
												}
												return false;
										}
								});

				vPIN.addTextChangedListener(new TextWatcher(){
						public  void onTextChanged(CharSequence s, int start, int before, int count)
						{

								if (vPIN.getText().toString() != null) {
										if(vPIN.getText().toString().length() > 0)
												show_vPINInput.setVisibility(View.VISIBLE);
										else
												show_vPINInput.setVisibility(View.GONE);
								} else
										show_vPINInput.setVisibility(View.GONE);

						}
						public  void afterTextChanged(Editable s)
						{

						}
						public void beforeTextChanged(CharSequence s, int start, int count, int after)
						{

						}
				});


				vEmailInput = (TextInputLayout)v.findViewById(R.id.vEmailInput);
				vPasswordInput = (TextInputLayout)v.findViewById(R.id.vPasswordInput);
				vRePasswordInput = (TextInputLayout)v.findViewById(R.id.vRePasswordInput);
				vPINInput = (TextInputLayout)v.findViewById(R.id.vPINInput);
				enable = (CheckBox)v.findViewById(R.id.enable);
				forgot_password_textview = (TextView)v.findViewById(R.id.forgot_password_textview);
		 		// Routed to this fragment's onClick, which opens the reset-email dialog.
		 		forgot_password_textview.setOnClickListener(this);

				// The fields follow the checkbox only when it changes; until then they keep the
				// enabled state given by the layout.
				enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								enableFields(isChecked);
						}
				});

        vBtnEnablePin.setOnClickListener(this);

		return v;
    }
	/**
	 * Toggles all four inputs together; when disabling, it also clears every wrapper error so
	 * messages from an earlier validate do not linger on fields the user can no longer edit.
	 */
	public void enableFields(boolean isChecked) {
			if (isChecked)
			{
					vPassword.setEnabled(true);
					vEmail.setEnabled(true);
					vRePassword.setEnabled(true);
					vPIN.setEnabled(true);
			}
			else
			{
					vEmail.setEnabled(false);
					vPassword.setEnabled(false);
					vRePassword.setEnabled(false);
					vPIN.setEnabled(false);
					vEmailInput.setError(null);
					vPasswordInput.setError(null);
					vRePasswordInput.setError(null);
					vPINInput.setError(null);
			}
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
				// Registered here rather than in onCreateView, which works only because
				// onCreateView has already assigned these fields by the time this runs.
				vEmail.setOnEditorActionListener(this);
				vPassword.setOnEditorActionListener(this);
				vRePassword.setOnEditorActionListener(this);
				vPIN.setOnEditorActionListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With the checkbox on, the request is sent only if every field passes validate; with it
        // off, no request is made, the PIN state flag is set to true and the user goes straight
        // home. The cast requires the host activity to be an AuthActivity.
        if (id == R.id.vBtnEnablePin) {
				if (enable.isChecked()){
						if(this.validate())
							commonPinService();
				}else {
						SessionStore.setPinState(getActivity(),true);
						((AuthActivity) getActivity()).goToHome();
				}
        } else if (id == R.id.forgot_password_textview) {
						 doEnterMail();
        }
    }


		/**
		 * Posts the email in the query string, run through Uri.encode, and the password as a JSON
		 * body {"password": ...}, then reacts to the server's response object. A progress
		 * indicator is shown before the request is queued and each callback path hides it.
		 */
		private void  commonPinService()
	{

        String url = "https://api.example/comun?operacion=registrarUsuarioPin";
        url = url + "&email="+ Uri.encode(InputUtils.getText(vEmail));
        Map<String, String> body = new HashMap<String, String>();
        body.put("password", InputUtils.getText(vPassword));

        UrlStack sslSocket = new UrlStack();
        sslSocket.setContext(this.getActivity());

        // A fresh request queue is built for each call, using a UrlStack bound to the current
        // activity.
        RequestQueue requestQueue = Volley.newRequestQueue(this.getActivity(), sslSocket);
			final CShowProgress cShowProgress = CShowProgress.getInstance();

			cShowProgress.showProgress(this.getActivity());

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
                new JSONObject(body), new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject jsonResponse = response.getJSONObject("response");
                    boolean ok = jsonResponse.getBoolean("validationSuccessfully");
										Integer status = jsonResponse.getInt("status");
                    // Success needs both validationSuccessfully true and status 0 before
                    // registerPin stores the PIN and navigates; success with any other status only
                    // hides the progress. On failure, statuses 1 and 3 show the server's errors
                    // text, 2 shows the generic message, and any other status shows nothing.
                    if (ok) {
											if((status!= null) && (status == 0))
												registerPin();
											cShowProgress.hideProgress();
                    } else {
			    cShowProgress.hideProgress();
			    if (status != null) {
                        	if (status == 1) {
                            	String errores = jsonResponse.getString("errors");
                                showError(errores);
                        	} else if (status == 2) {
                            	showError(getString(R.string.m_service_error_unknown));
                        	}  else if (status == 3) {
                            	String errores = jsonResponse.getString("errors");
                                showError(errores);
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
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Accept", "application/json");
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        // Sixty-second socket timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        
        requestQueue.add(jsonObjReq);
    }


	/**
	 * Shows a non-cancelable dialog that asks for the reset email, so only its two buttons can
	 * close it.
	 */
	private void doEnterMail() {
		
		
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		final View dialoglayout = inflater.inflate(R.layout.m_mensajemail, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(false);

		builder.setView(dialoglayout);
		final AlertDialog ad = builder.show();

		Button imageButtoncontinuar = (Button) dialoglayout
				.findViewById(R.id.imageButtoncontinuar);
		imageButtoncontinuar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// This local wrapper refers to the dialog's own field and hides the fragment's
				// vEmailInput within this handler.
				TextInputLayout vEmailInput = (TextInputLayout) dialoglayout.findViewById(R.id.vMailInput);
				EditText vMail = (EditText) dialoglayout.findViewById(R.id.vMail);


				// An empty or badly formed address sets an error and leaves the dialog open; only
				// a matching address starts the reset request and dismisses the dialog.
				if (InputUtils.isEmpty(vMail)) {
					vEmailInput.setError(getString(R.string.m_empty_field));

				} else if (!Patterns.EMAIL_ADDRESS
						.matcher(InputUtils.getText(vMail)).matches()) {
					vEmailInput.setError(getString(R.string.m_formato_correo_incorrecto));

				} else{
					do_reset_password(InputUtils.getText(vMail));
					ad.dismiss();

				}

			}

		});

		Button imageButtoncancel = (Button) dialoglayout
				.findViewById(R.id.imageButtoncancelar);
		imageButtoncancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				ad.dismiss();

			}

		});

	}

	/**
	 * Asks the server to start a password reset for the given email, sent in the query string with
	 * no request body. Progress, timeout and error handling follow the same shape as
	 * commonPinService.
	 */
	private void do_reset_password(final String email) {

		String url = "https://api.example/comun?operacion=olvidePassword";
		url = url + "&email="+ Uri.encode(email);

		UrlStack sslSocket = new UrlStack();
		sslSocket.setContext(this.getActivity());

		RequestQueue requestQueue = Volley.newRequestQueue(this.getActivity(), sslSocket);
		final CShowProgress cShowProgress = CShowProgress.getInstance();

		cShowProgress.showProgress(this.getContext());

		JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url,
				null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject jsonResponse = response.getJSONObject("response");
					boolean ok = jsonResponse.getBoolean("validationSuccessfully");

					// On success the recovery screen opens first and the progress is hidden
					// afterwards; status is read only on failure, where 1 shows the server's
					// errors, 2 the generic message, and other values nothing.
					if (ok) {
						go_to_reiniciar_password(email);
						cShowProgress.hideProgress();
					} else {
						Integer status = jsonResponse.getInt("status");
						cShowProgress.hideProgress();
						if (status != null) {
							if (status == 1) {
								String errores = jsonResponse.getString("errors");
								showError(errores);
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

			/**
			 * Passing some request headers
			 * */
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Content-Type", "application/json");
				return headers;
			}
		};

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		requestQueue.add(jsonObjReq);

	}

	/**
	 * Passes the address under the "mail" extra so PasswordRecovery can read it.
	 */
	public void go_to_reiniciar_password(String mail)
	{

		Intent i = new Intent(getContext(), PasswordRecovery.class);
		i.putExtra("mail", mail);
		startActivity(i);


	}


	/**
	 * Single-button dialog used for every server or network error on this screen; the accept
	 * button just dismisses it.
	 */
	private void showError(String msg)
	{
		new MaterialDialog.Builder(this.getContext())
				.title(R.string.mapp_name)
				.theme(Theme.LIGHT)
				.contentColor(Color.BLACK)
				.iconRes(R.mipmap.m_ic_launcher)
				.content(msg)
				.positiveText(R.string.m_btn_aceptar)
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction action) {
						dialog.dismiss();
					}
				})
				.show();
	}
	
	
    /**
     * Target of the titleSize animations; the value is in pixels, which is why the animators
     * convert sp through Utils.spToPx.
     */
    public void setTitleSize(float value) {
        vTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
    }

    /**
     * Target of the titleHeight animations; the animated float is truncated to an int and a new
     * layout pass is requested so the pane resizes on each frame.
     */
    public void setTitleHeight(float value) {
        vPaneTitle.getLayoutParams().height = (int) value;
        vPaneTitle.requestLayout();
    }



	/**
	 * Must run only after the server has accepted the registration, because it writes the PIN
	 * locally and leaves this screen.
	 */
	private void registerPin()
	{
		 savePin(); 
		
		 ((AuthActivity)getActivity()).goToHome();
	}
	
	

	/**
	 * Reuses the Pin stored for the session's phone number, or creates one when none exists, then
	 * marks it enabled and saves email, PIN and phone. Integer.valueOf throws on non-numeric text,
	 * which is why onClick reaches this only after validate has accepted the PIN as an integer.
	 */
	private void savePin()
	{
			String phoneNumber = SessionStore.getPhone(getActivity());
			Pin pin = Pin.pinByPhone(phoneNumber);
			if (pin == null)
				pin = new Pin();
			pin.setEnable(true);
			pin.setMail(InputUtils.getText(vEmail));
			pin.setPin(Integer.valueOf(InputUtils.getText(vPIN)));
			pin.setPhone(phoneNumber);
			pin.save();
	}
	
    /**
     * Runs every check without stopping early, so each invalid field shows its own error in one
     * pass, and returns false if any check failed.
     */
    private boolean validate() {
        boolean ok = true;

				if (InputUtils.isEmpty(vEmail)) {
						vEmailInput.setError(getString(R.string.m_ingresar_mail));
						ok = false;
				} else if (!Patterns.EMAIL_ADDRESS
								.matcher(InputUtils.getText(vEmail)).matches()) {
						vEmailInput.setError(getString(R.string.m_formato_correo_incorrecto));
						ok = false;
				} else
						vEmailInput.setError(null);


				if (InputUtils.isEmpty(vPassword)) {
						vPasswordInput.setError(getString(R.string.m_ingresar_password));
						ok = false;
				} else
						vPasswordInput.setError(null);

				// The match test runs only when both password fields hold text. equalsIgnoreCase
				// is used, so "Secret1" and "secret1" count as matching; on mismatch both wrappers
				// get the not-match error.
				if (InputUtils.isEmpty(vRePassword)) {
						vRePasswordInput.setError(getString(R.string.m_repetir_password));
						ok = false;
				}else if (!InputUtils.isEmpty(vPassword)) {
						if (InputUtils.getText(vPassword).equalsIgnoreCase(InputUtils.getText(vRePassword))) {
								vRePasswordInput.setError(null);
						} else {
								vRePasswordInput.setError(getString(R.string.m_passwordnotmatch));
								vPasswordInput.setError(getString(R.string.m_passwordnotmatch));
								ok = false;
						}
				}


				// A non-integer PIN is reported through an accept dialog rather than the field
				// error, and the field error is cleared in both cases.
				if (InputUtils.isEmpty(vPIN)) {
						vPINInput.setError(getString(R.string.m_ingresar_pin));
						ok = false;
				} else {

						if(!InputUtils.isInteger(vPIN)) {
							MaterialDialogUtils.showAcceptMsg(getActivity(), R.string.m_verify_code_msg_not_number);
							ok = false;
						}

						vPINInput.setError(null);
				}

        return ok;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

	/**
	 * The four animators drive the setTitleHeight and setTitleSize setters by property name:
	 * height goes between Utils.dpToPx(140) and Utils.dpToPx(56), text size between
	 * Utils.spToPx(20) and Utils.spToPx(16), each over 200 ms.
	 */
	public ObjectAnimator colapseTitle() {
		return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(140), Utils
				.dpToPx(56)).setDuration(200);
	}
	public ObjectAnimator expandTitle() {
		return ObjectAnimator.ofFloat(this, "titleHeight", Utils.dpToPx(56), Utils.dpToPx
				(140)).setDuration(200);
	}
	public ObjectAnimator colapseTextSize() {
		return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(20), Utils.spToPx
				(16)).setDuration(200);
	}
	public ObjectAnimator expandTextSize() {
		return ObjectAnimator.ofFloat(this, "titleSize", Utils.spToPx(16), Utils.spToPx
				(20)).setDuration(200);
	}
	/**
	 * Adds the collapse animators to the keyboard listener's set so the title shrinks while the
	 * keyboard is showing.
	 */
	@Override
	public void onShowSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
		animatorBuilder.with(colapseTitle());
		animatorBuilder.with(colapseTextSize());
	}
	/**
	 * Reverses the collapse when the keyboard hides, restoring the 140dp pane and the 20sp title.
	 */
	@Override
	public void onHideSoftKeyboard(AnimatorSet.Builder animatorBuilder) {
		animatorBuilder.with(expandTitle());
		animatorBuilder.with(expandTextSize());
	}

		/**
		 * Every branch does the same thing, hiding the keyboard for all four fields. Returning
		 * true consumes the action, so the IME action does not move focus on to the next field.
		 */
		@Override
		public boolean onEditorAction(TextView v, final int actionId, final KeyEvent event) {
			int id = v.getId();
			if (id == R.id.vEmail) {
					KeyboadUtils.hideSoftKeyboard(getActivity(), vEmail, vPassword, vRePassword, vPIN);
			} else if (id == R.id.vPassword) {
					KeyboadUtils.hideSoftKeyboard(getActivity(), vEmail, vPassword, vRePassword, vPIN);
			} else if (id == R.id.vRePassword) {
					KeyboadUtils.hideSoftKeyboard(getActivity(), vEmail, vPassword, vRePassword, vPIN);
			} else if (id == R.id.vPIN) {
					KeyboadUtils.hideSoftKeyboard(getActivity(), vEmail, vPassword, vRePassword, vPIN);
			} else {
					KeyboadUtils.hideSoftKeyboard(getActivity(), vEmail, vPassword, vRePassword, vPIN);
			}
			return true;
		}

}
