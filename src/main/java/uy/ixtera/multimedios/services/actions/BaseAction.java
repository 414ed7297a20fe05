/*
 * Turns an action's base URL, operation and parameters into one Volley request whose outcome goes
 * to a Callback. get asks the subclass for these, reports a missing service or an unbuildable body
 * through cb.onErrorResponse without sending anything, and otherwise queues an ActionRequest under
 * the caller's tag. On the network thread ActionRequest reads the JSON into the result class and
 * fills in error for a failed status. Volley then hands the result to Callback.onResponse, or the
 * failure to Callback.onErrorResponse.
 */
package uy.ixtera.multimedios.services.actions;

import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.fournova.appinstance.T2ParkingApp;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.services.Callback;
import uy.ixtera.multimedios.services.IllegalEntityException;
import uy.ixtera.multimedios.services.JsonEntityHelper;
import uy.ixtera.multimedios.services.ServiceError;

/**
 * One call to the parking server. get builds the Volley request (GET with the parameters in the
 * query string, or POST with them as a JSON body), tags it and adds it to the app-wide queue; the
 * JSON answer is read into the result class.
 */
public abstract class BaseAction<T extends BaseResult> {

    private static final String TAG = "BaseAction";
    private static final String ENCODING = "UTF-8";
    private static final int TIMEOUT_MS = 60000;

    /**
     * The class Gson builds from the answer; it must match T, since the parsed object is returned
     * as T.
     */
    private final Class<T> resultClass;

    protected BaseAction(Class<T> resultClass) {
        this.resultClass = resultClass;
    }

    /**
     * Base URL ending in '/', from ServerConfig; null when there is no service for the phone or
     * city.
     */
    protected abstract String getBaseUrl();

    /**
     * Last path segment, the operation name.
     */
    protected abstract String getOperation();

    /**
     * Values are sent as text; null values are left out of a query string and sent as JSON null in
     * a body.
     */
    protected abstract Map<String, String> getParams();

    /**
     * Subclasses override this to send a body; any value other than GET is built like POST, with
     * the parameters as JSON.
     */
    protected int getMethod() {
        return Request.Method.GET;
    }

    /**
     * tag is set on the request and passed to the queue, so the caller can cancel by it. The early
     * returns call cb on the calling thread, before get returns.
     */
    public void get(String tag, Callback<T> cb) {
        T2ParkingApp app = T2ParkingApp.getInstance();
        String baseUrl;
        try {
            baseUrl = getBaseUrl();
        } catch (RuntimeException e) {
            // ServerConfig throws on a null city for ANTEL numbers
            Log.e(TAG, "getBaseUrl", e);
            baseUrl = null;
        }
        // A null URL and a thrown exception both end here; the ServiceError cause makes Callback
        // pass this message to onFail as is.
        if (baseUrl == null) {
            cb.onErrorResponse(new VolleyError(new ServiceError("No hay servicio disponible para este número en la ciudad seleccionada.")));
            return;
        }

        String url;
        byte[] body = null;
        Map<String, String> params = getParams();
        // getParams is called once, and both branches use that map. For GET, operation getPrecio
        // with deviceId=abc gives {base}getPrecio?deviceId=abc, with values percent-encoded by
        // Uri.Builder.
        if (getMethod() == Request.Method.GET) {
            Uri.Builder builder = Uri.parse(baseUrl + getOperation()).buildUpon();
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (param.getValue() != null) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            url = builder.build().toString();
        } else {
            url = baseUrl + getOperation();
            try {
                AbstractHttpEntity entity = new JsonEntityHelper().createEntity(params, ENCODING);
                body = EntityUtils.toByteArray(entity);
            } catch (IllegalEntityException | IOException e) {
                // A body that cannot be built or read reports the generic unknown-error text, and
                // no request is sent.
                cb.onErrorResponse(new VolleyError(new ServiceError(app.getString(R.string.m_service_error_unknown))));
                return;
            }
        }

        ActionRequest<T> request = new ActionRequest<>(getMethod(), url, body, resultClass,
                app.getString(R.string.m_service_error_unknown), cb);
        request.setTag(tag);
        // Each call reaches the server; answers are never served from Volley's cache.
        request.setShouldCache(false);
        // One retry after the first try; with backoff multiplier 1.0 Volley doubles the timeout
        // for it, so 60 s, then 120 s.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0f));
        app.addToRequestQueue(request, tag);
    }

    private static class ActionRequest<T extends BaseResult> extends Request<T> {

        private static final Gson GSON = new Gson();

        private final byte[] body;
        private final Class<T> resultClass;
        private final String defaultError;
        private final Callback<T> callback;

        ActionRequest(int method, String url, byte[] body, Class<T> resultClass, String defaultError, Callback<T> callback) {
            super(method, url, callback);
            this.body = body;
            this.resultClass = resultClass;
            this.defaultError = defaultError;
            this.callback = callback;
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=" + ENCODING;
        }

        @Override
        public byte[] getBody() {
            return body;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the Content-Type header, UTF-8 when the header names
                // none.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, ENCODING));
                T result = GSON.fromJson(json, resultClass);
                // Gson returns null for an empty body, which becomes a ParseError rather than a
                // null result.
                if (result == null) {
                    return Response.error(new ParseError(response));
                }
                // Filled here so onServiceOperationFail has text to show: status 2 with no errors
                // key gets the unknown-error string.
                if (!result.isSuccess()) {
                    result.error = result.errors != null ? result.errors : defaultError;
                }
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JsonParseException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(T result) {
            // Callback.onResponse then splits a failed status from a success.
            callback.onResponse(result);
        }
    }
}
