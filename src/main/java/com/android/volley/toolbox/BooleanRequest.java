// Stands for the BooleanRequest the app names in Volley's toolbox package, which no Volley release ships.
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;

/**
 * Sends a JSON text body and reads the answer text with Boolean.valueOf ("true" or anything else).
 */
public class BooleanRequest extends Request<Boolean> {

    private static final String PROTOCOL_CHARSET = "utf-8";
    /**
     * getBody encodes the body in utf-8 and this value is sent as its Content-Type, so the server
     * decodes it with the same charset.
     */
    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=" + PROTOCOL_CHARSET;

    /**
     * Guards mListener, which cancel clears and deliverResponse reads; the two calls can come from
     * different threads.
     */
    private final Object mLock = new Object();
    private Response.Listener<Boolean> mListener;
    private final String mRequestBody;

    public BooleanRequest(int method, String url, String requestBody, Response.Listener<Boolean> listener,
            Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    @Override
    public void cancel() {
        // With the listener cleared, a response already parsed but not yet delivered is dropped,
        // and the listener and whatever it references can be released.
        super.cancel();
        synchronized (mLock) {
            mListener = null;
        }
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        String text;
        try {
            // The charset comes from the Content-Type header, and Volley falls back to ISO-8859-1
            // when none is named; an unknown charset name drops to the platform default.
            text = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            text = new String(response.data);
        }
        // Boolean.valueOf ignores case and never fails: a body of TRUE with spaces around it trims
        // to true, while "1" or "yes" give false.
        return Response.success(Boolean.valueOf(text.trim()), HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Boolean response) {
        Response.Listener<Boolean> listener;
        synchronized (mLock) {
            // The listener is copied under the lock and called outside it, so the callback never
            // runs while holding mLock; null after cancel means nothing is delivered.
            listener = mListener;
        }
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        try {
            // With a null body the request is sent without body bytes.
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", mRequestBody, PROTOCOL_CHARSET);
            return null;
        }
    }
}
