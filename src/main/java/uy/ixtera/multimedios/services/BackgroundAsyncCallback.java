/*
 * Handles failures for calls made with no user-facing screen. Both failure hooks only write to the
 * log, through Log and then through Logger, and nothing is displayed.
 */
package uy.ixtera.multimedios.services;

import android.content.Context;
import android.util.Log;

import uy.ixtera.multimedios.services.actions.BaseResult;
import uy.ixtera.multimedios.utils.Logger;

/**
 * AsyncCallback que simplemente loguea
 */
public abstract class BackgroundAsyncCallback<T> extends Callback<T> {
	private static final String TAG = "AsyncCallback";
	
	Context context;

	public BackgroundAsyncCallback(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onServiceOperationFail(BaseResult br){
		Log.e(TAG,br.error);
		onError(br.error, null);
	}
	
	@Override
	protected void onFail(Throwable caught) {
		Log.e(TAG,caught.getMessage(),caught);
		// Every throwable goes through VolleyErrorHelper, so a ServiceError is logged with the
		// generic unknown-error text instead of its own message.
		onError(VolleyErrorHelper.getMessage(caught,context), caught);
	}


	public void onError(int msg) {
		String strMsg = context.getString(msg);
		onError(strMsg,null);
	}

	
	public void onError(String msg,Throwable t) {
		if(t!=null){
			Logger.e(TAG,msg,t);
		}else{
			Logger.e(TAG,msg);
		}
	}
	
	
	
}
