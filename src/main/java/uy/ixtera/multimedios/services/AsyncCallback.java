/*
 * Handles failures for calls whose errors the user must see. Two failure paths feed one onError
 * routine: a result that carries an error text (onServiceOperationFail) and a thrown error
 * (onFail). onError shows a modal dialog when the context is an Activity and a Toast otherwise.
 * Subclasses react after the user dismisses the dialog by overriding onServiceOperationFailOK.
 */
package uy.ixtera.multimedios.services;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.VolleyError;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.services.actions.BaseResult;

/**
 * AsyncCallback que encapsula el manejo de errores 
 */
public abstract class AsyncCallback<T> extends Callback<T> {
	private static final String TAG = "AsyncCallback";

	/**
	 * Used to resolve string resources and to build the dialog or Toast, so it must stay valid
	 * until the callback fires.
	 */
	Context context;

	public AsyncCallback(Context context) {
		this.context = context;
	}
	/**
	 * Logs the result's error text and shows it; pressing the positive button leads to
	 * onServiceOperationFailOK.
	 */
	@Override
	protected void onServiceOperationFail(BaseResult br){
		Log.e(TAG,br.error);
		onError(br.error, new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				onServiceOperationFailOK();
			}
		});
	}
	
	/**
	 * Empty by default. It runs when the positive button is pressed and also when the dialog is
	 * cancelled.
	 */
	protected void onServiceOperationFailOK(){}
	
	@Override
	protected void onFail(Throwable caught) {
		Log.e(TAG,"onFail "+caught.getMessage(),caught);

		// Stays null for any throwable that is neither a VolleyError nor a ServiceError, and that
		// null is passed on as the dialog content.
		String msg = null;
		if(VolleyError.class.isInstance(caught)){
			msg = VolleyErrorHelper.getMessage(caught, context);
		}else if(ServiceError.class.isInstance(caught)){
			ServiceError serviceError = (ServiceError) caught;
			msg = serviceError.getMessage();
		}


		onError(msg, new MaterialDialog.ButtonCallback() {
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				onServiceOperationFailOK();
			}
		});
	}

	/**
	 * Turns a string resource id into text and then follows the same display path as the String
	 * overload.
	 */
	public void onError(int msg, MaterialDialog.ButtonCallback btnCB ){
		String strMsg = context.getString(msg);
		onError(strMsg,btnCB);
	}
	
	public void onError(String msg,MaterialDialog.ButtonCallback btnCB) {

		// Any other exception thrown while building or showing the dialog also ends in the Toast.
		try {
			// Falla si el contexto no es una Activity y se muestra un Toast en su lugar
			Activity activity = (Activity) context;
			new MaterialDialog.Builder(context)
					.title(R.string.mapp_name)
					.theme(Theme.LIGHT)
					.contentColor(Color.BLACK)
					.iconRes(R.mipmap.m_ic_launcher)
					.content(msg)
					.positiveText(R.string.m_btn_aceptar)
					.callback(btnCB)
					.cancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// A back press or an outside touch reaches the same hook as the
							// positive button.
							onServiceOperationFailOK();
						}
					})
					.show();
		}catch (Exception e){
			Toast.makeText(context,msg, Toast.LENGTH_SHORT).show();
		}
	}
}
