/*
 * Joins Volley's success and error listener types so one object can be passed for both.
 */
package uy.ixtera.multimedios.services;

import com.android.volley.Response;

public interface CallbackListener <T> extends Response.Listener<T>, Response.ErrorListener {	
}
