/*
 * Maps a Volley error object to a localized message resource. The message is picked from the first
 * matching error type, and the server and auth branches also look at the HTTP status.
 */
package uy.ixtera.multimedios.services;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;

import org.apache.http.HttpStatus;

import uy.ixtera.multimedios.R;

public class VolleyErrorHelper {
	
	/**
	 * Devuelve el mensaje de error
	 *
	 * @param error
	 * @param context
	 * @return msg
	 */
	public static String getMessage(Object error, Context context) {

		String msg;

		// Order matters: NoConnectionError is a subclass of NetworkError, so it must be checked
		// first or it would get the general network message.
		if(TimeoutError.class.isInstance(error)){
			msg = context.getString(R.string.m_service_error_timeout);
		}else if(NoConnectionError.class.isInstance(error)){
			msg = context.getString(R.string.m_service_error_no_connection);
		}else if(AuthFailureError.class.isInstance(error)){
			msg = VolleyErrorHelper.handleAuthError((AuthFailureError) error, context);
		}else if(ServerError.class.isInstance(error)){
			msg = VolleyErrorHelper.handleServerError((ServerError)  error, context);
		}else if(NetworkError.class.isInstance(error)){
			msg = context.getString(R.string.m_service_error_network);
		} else if(ParseError.class.isInstance(error)){
			msg = context.getString(R.string.m_service_error_parse);
		}else{
			msg = context.getString(R.string.m_service_error_unknown);
		}

		return msg;
	}

	/**
	 * True for NetworkError or any of its subclasses, including NoConnectionError.
	 */
	private static boolean isNetworkProblem(Object error) {
		return (error instanceof NetworkError) || (error instanceof NoConnectionError);
	}

	private static boolean isServerProblem(Object error) {
		return (error instanceof ServerError) || (error instanceof AuthFailureError);
	}

	private static String handleServerError(ServerError err,Context context) {
		// Any status other than 200 gives the server message, for example 500; a 200 or a null
		// error gives the unknown message.
		if(err != null && HttpStatus.SC_OK != err.networkResponse.statusCode ) {
          return context.getResources().getString(R.string.m_service_error_server);
		}

        return context.getResources().getString(R.string.m_service_error_unknown);
	}

	private static String handleAuthError(AuthFailureError err,Context context) {
		// Also checks that networkResponse exists; for example a 401 gives the auth message, while
		// a missing response gives the unknown message.
		if(err != null && err.networkResponse != null && HttpStatus.SC_OK != err.networkResponse.statusCode ) {
			return context.getResources().getString(R.string.m_service_error_auth);
		}

		return context.getResources().getString(R.string.m_service_error_unknown);
	}
}
