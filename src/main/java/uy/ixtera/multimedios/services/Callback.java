package uy.ixtera.multimedios.services;

import com.android.volley.VolleyError;

import uy.ixtera.multimedios.services.actions.BaseResult;

/**
 * Receives the outcome of one action. Volley delivers on the main thread: a result whose status is
 * not 0 is a business failure (onServiceOperationFail), anything the request could not get or read
 * is a failure (onFail), and the rest goes to onSuccess.
 */
public abstract class Callback<T> implements CallbackListener<T> {

	protected abstract void onSuccess(T result);

	/**
	 * br.error holds the text to show.
	 */
	protected abstract void onServiceOperationFail(BaseResult br);

	/**
	 * caught is a VolleyError, or a ServiceError when the action could not be sent.
	 */
	protected abstract void onFail(Throwable caught);

	@Override
	public void onResponse(T result) {
		if (result instanceof BaseResult && !((BaseResult) result).isSuccess()) {
			onServiceOperationFail((BaseResult) result);
		} else {
			onSuccess(result);
		}
	}

	/**
	 * A ServiceError carried as the cause is handed over on its own, so its message is shown as is.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		if (error.getCause() instanceof ServiceError) {
			onFail(error.getCause());
		} else {
			onFail(error);
		}
	}
}
