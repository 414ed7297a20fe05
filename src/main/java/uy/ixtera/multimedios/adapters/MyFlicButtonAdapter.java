/*
 * Turns a Flic gesture into a payment only after a run of server checks that pass data forward
 * through instance fields. The fetched start and end hours go into initTime and endTime, the
 * server time goes into serverTimeCalendar, and the gesture flags and button settings are kept for
 * the final payment call. The chain depends on that order, since the server-time step reads both
 * hour fields and the time check reads all three. Every request is a GET built the same way, with
 * its own Volley queue, JSON headers and retry policy, and the fetched blocks go into the shared
 * Consts.billingBlock list.
 */
package uy.ixtera.multimedios.adapters;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicButtonAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uy.ixtera.multimedios.R;
import uy.ixtera.multimedios.model.Block;
import uy.ixtera.multimedios.model.MyFlicButton;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Handles Flic button events. A press of an enabled gesture starts a chain of requests: billing
 * blocks, free day, start hour, end hour, server time, time check and then payment. Each step
 * starts only from the previous step's success, so any failure or empty answer ends the chain.
 * Each step's queue is stopped once its request is answered, so its threads end with it.
 */
public class MyFlicButtonAdapter extends FlicButtonAdapter{

    /**
     * Button settings, read from SessionStore again on each press; both the gesture checks and the
     * final payment call use them.
     */
    private MyFlicButton myFlicButton;
    /**
     * Gesture flags of the latest press, kept only to pass to Utils.PayFromFlic at the end of the
     * chain; each press overwrites them.
     */
    private boolean isSingleClick;
    private boolean isDoubleClick;
    private boolean isHold;
    private Context context;
    /**
     * Start hour from getHoraInicio; after checkServerTime it holds the server's date with this
     * hour and minute.
     */
    private Calendar initTime;
    /**
     * End hour from getHoraFin, moved onto the server's date the same way as initTime.
     */
    private Calendar endTime;
    /**
     * Server time from checkServerTime; every time comparison and the payment call use it as the
     * current moment.
     */
    private Calendar serverTimeCalendar;

    /**
     * The context is used for the session store, string resources, toasts and each Volley queue.
     */
    public MyFlicButtonAdapter(Context context) { this.context = context; }

    /**
     * The connection callbacks only pass through to the library's base handling and set no state
     * here.
     */
    @Override
    public void onConnect(FlicButton button) {
        super.onConnect(button);
    }

    @Override
    public void onReady(FlicButton button) {
        super.onReady(button);
    }

    @Override
    public void onDisconnect(FlicButton button, int flicError, boolean willReconnect) {
        super.onDisconnect(button, flicError, willReconnect);
    }

    @Override
    public void onConnectionFailed(FlicButton button, int status) {
        super.onConnectionFailed(button, status);
    }

    /**
     * Runs the chain only when Consts.homeactivity and the stored button are both set; otherwise
     * the press does nothing. Only one gesture is acted on, checked as single, then double, then
     * hold, and each needs its own enabled flag. For example, a double click with
     * getDobleClickActivo false shows a message and sends no request.
     */
    @Override
    public void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff, boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        super.onButtonSingleOrDoubleClickOrHold(button, wasQueued, timeDiff, isSingleClick, isDoubleClick, isHold);
        // Stored before any request because the payment step, several callbacks later, reads these
        // flags.
        this.isSingleClick = isSingleClick;
        this.isDoubleClick = isDoubleClick;
        this.isHold = isHold;
        myFlicButton = SessionStore.getFlicButton(context);
        if (Consts.homeactivity != null && myFlicButton != null) {
            if (isSingleClick) {
                if (myFlicButton.getClickActivo()) {
                    Toast.makeText(context, context.getString(R.string.flic_msg_pay), Toast.LENGTH_SHORT).show();
                    getBillingBlock();
                } else {
                    Toast.makeText(context, context.getString(R.string.one_click_not_activated), Toast.LENGTH_SHORT).show();
                }
            } else if (isDoubleClick) {
                if (myFlicButton.getDobleClickActivo()) {
                    Toast.makeText(context, context.getString(R.string.flic_msg_pay), Toast.LENGTH_SHORT).show();
                    getBillingBlock();
                } else {
                    Toast.makeText(context, context.getString(R.string.double_click_not_activated), Toast.LENGTH_SHORT).show();
                }
            } else if (isHold) {
                if (myFlicButton.getSostenidoClickActivo()) {
                    Toast.makeText(context, context.getString(R.string.flic_msg_pay), Toast.LENGTH_SHORT).show();
                    getBillingBlock();
                } else {
                    Toast.makeText(context, context.getString(R.string.held_click_not_activated), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * First step: loads the billing blocks and, on status 0, moves on to checkDiaGratis.
     */
    private void getBillingBlock(){
        String url = "https://api.example/operaciones/getDepartamentoBillingBlock" + "?departamento=montevideo";
        UrlStack stack = new UrlStack(); stack.setContext(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context,null);
        // Stops this one-off queue as soon as its single request finishes, whether it succeeded or
        // failed.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {@Override public void onResponse(JSONObject response) {
            try {
                // Status 0 is success, 1 carries an errors text to show, and 2 gets the generic
                // message; any other status ends the chain with nothing shown.
                Integer status = response.getInt("status");
                if (status == 0) {
                    JSONArray jsonArray = response.getJSONArray("response");
                    // Cleared first so the shared list holds only this answer's blocks and not
                    // those of an earlier press.
                    Consts.billingBlock.getBlocks().clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject objResult = jsonArray.getJSONObject(i);
                        // Each array element is mapped onto Block by Gson through its JSON text.
                        Block block = new Gson().fromJson(objResult.toString(), Block.class);
                        Consts.billingBlock.getBlocks().add(block);
                    }
                    checkDiaGratis();
                } else if (status == 1) {
                    String msg = response.getString("errors");
                    Utils.showError(msg, context);
                } else if (status == 2) {
                    Utils.showError(context.getString(R.string.m_service_error_unknown), context);
                }
            } catch (JSONException e){/* fail silently */}
        }},new Response.ErrorListener(){@Override public void onErrorResponse(VolleyError error) {
            Utils.showError(context.getString(R.string.m_service_error_unknown), context);
        }}){@Override public Map<String,String> getHeaders() throws AuthFailureError{
            // Every step sends these same two JSON headers.
            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Accept","application/json");
            headers.put("Content-Type","application/json");
            return headers;
        }};
        // A 60000 ms timeout, one retry and a backoff multiplier of 1. A request that never
        // answers is therefore tried twice at 60 s each, about two minutes, before the error
        // listener runs.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Second step: an empty response means the check passed, and the chain goes on to
     * checkStartTime. Any other text is shown as a toast and the chain stops there.
     */
    private void checkDiaGratis() {
        String url = "https://api.example/operaciones/checkDiaGratis";
        UrlStack stack = new UrlStack(); stack.setContext(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context, stack);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {@Override public void onResponse(JSONObject response) {
            try {
                Integer status = response.getInt("status");
                if (status == 0) {
                    String res = response.getString("response");
                    if (res.equalsIgnoreCase("")) {
                        checkStartTime();
                    } else {
                        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
                    }
                } else if (status == 1) {
                    String msg = response.getString("errors");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else if (status == 2) {
                    Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e){
                // Unlike the other steps, a malformed answer here is reported with the generic
                // message.
                Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
            }
        }},new Response.ErrorListener(){@Override public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
        }}){@Override public Map<String,String> getHeaders() throws AuthFailureError{
            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Accept","application/json");
            headers.put("Content-Type","application/json");
            return headers;
        }};
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Third step: reads the start hour; an empty answer ends the chain without a message.
     */
    private void checkStartTime() {
        String url = "https://api.example/operaciones/getHoraInicio";
        UrlStack stack = new UrlStack(); stack.setContext(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context, stack);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {@Override public void onResponse(JSONObject response) {
            try {
                Integer status = response.getInt("status");
                if (status == 0) {
                    String res = response.getString("response");
                    if (!res.equalsIgnoreCase("")) {
                        Date startTime = Utils.convertStringToDate(res);
                        // Only the hour and minute of this value are used later, when
                        // checkServerTime moves them onto the server's date.
                        initTime = Calendar.getInstance();
                        initTime.setTimeInMillis(startTime.getTime());
                        checkEndTime();
                    }
                } else if (status == 1) {
                    String msg = response.getString("errors");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else if (status == 2) {
                    Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e){/* fail silently */}
        }},new Response.ErrorListener(){@Override public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
        }}){@Override public Map<String,String> getHeaders() throws AuthFailureError{
            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Accept","application/json");
            headers.put("Content-Type","application/json");
            return headers;
        }};
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Fourth step: reads the end hour the same way checkStartTime reads the start hour, then asks
     * for the server time.
     */
    private void checkEndTime() {
        String url = "https://api.example/operaciones/getHoraFin";
        UrlStack stack = new UrlStack(); stack.setContext(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context, stack);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {@Override public void onResponse(JSONObject response) {
            try {
                Integer status = response.getInt("status");
                if (status == 0) {
                    String res = response.getString("response");
                    if (!res.equalsIgnoreCase("")) {
                        Date endTimeDate = Utils.convertStringToDate(res);
                        endTime = Calendar.getInstance();
                        endTime.setTimeInMillis(endTimeDate.getTime());
                        checkServerTime();
                    }
                } else if (status == 1) {
                    String msg = response.getString("errors");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else if (status == 2) {
                    Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {/* fail silently */}
        }},new Response.ErrorListener(){@Override public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
        }}){@Override public Map<String,String> getHeaders() throws AuthFailureError{
            HashMap<String,String> headers = new HashMap<String,String>();
            headers.put("Accept","application/json");
            headers.put("Content-Type","application/json");
            return headers;
        }};
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Fifth step: gets the server's current time, aligns both hour fields with it, then runs the
     * time check. It reads initTime and endTime, so it must only run after the two earlier steps
     * have set them.
     */
    private void checkServerTime() {
        String url = "https://api.example/operaciones/checkServerTime";
        UrlStack stack = new UrlStack(); stack.setContext(context);
        RequestQueue requestQueue = Volley.newRequestQueue(context, stack);
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() { @Override public void onResponse(JSONObject response) {
            try {
                Integer status = response.getInt("status");
                if (status == 0) {
                    String res = response.getString("response");
                    if (!res.equalsIgnoreCase("")) {
                        Date serverTime = Utils.convertStringToDate(res);
                        serverTimeCalendar = Calendar.getInstance();
                        serverTimeCalendar.setTimeInMillis(serverTime.getTime());
                        // Hour and minute are read before endTime is replaced below, because the
                        // replacement drops the old value. Example: an end of 18:00 and a server
                        // time of Tuesday 14:30:15 give endTime Tuesday 18:00:15, since seconds
                        // and milliseconds come from the server clone.
                        Integer endTimeHou = endTime.get(Calendar.HOUR_OF_DAY);
                        Integer endTimeMin = endTime.get(Calendar.MINUTE);
                        endTime = (Calendar) serverTimeCalendar.clone();
                        endTime.set(Calendar.HOUR_OF_DAY, endTimeHou);
                        endTime.set(Calendar.MINUTE, endTimeMin);
                        // initTime is moved onto the server's date the same way, so all three
                        // calendars share the server's date and seconds.
                        Integer initTimeHou = initTime.get(Calendar.HOUR_OF_DAY);
                        Integer initTimeMin = initTime.get(Calendar.MINUTE);
                        initTime = (Calendar) serverTimeCalendar.clone();
                        initTime.set(Calendar.HOUR_OF_DAY, initTimeHou);
                        initTime.set(Calendar.MINUTE, initTimeMin);
                        validateTimeConditions();
                    }
                } else if (status == 1) {
                    String msg = response.getString("errors");
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                } else if (status == 2) {
                    Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {/* fail silently */}
        }}, new Response.ErrorListener() {@Override public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, context.getString(R.string.m_service_error_unknown), Toast.LENGTH_SHORT).show();
        }}) {@Override public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
            return headers;
        }};
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        requestQueue.add(jsObjRequest);
    }

    /**
     * Last check before payment: it works only on weekdays and buys only when the server time lies
     * strictly between initTime and endTime. Example with a start of 10:00 and an end of 18:00:
     * 14:30 buys, 19:00 gets the invalid-hour message, and 08:00 gets the message with the allowed
     * range.
     */
    private void validateTimeConditions (){
        Integer currentDate = serverTimeCalendar.get(Calendar.DAY_OF_WEEK);
        // The DAY_OF_WEEK of the server time decides this, so Saturday and Sunday get only the
        // not-available message.
        if (currentDate != Calendar.SUNDAY && currentDate != Calendar.SATURDAY) {
            // Bounds of the server's day, 00:00 and 23:59, with the seconds carried over from the
            // server time.
            Calendar endMaxTime = (Calendar) serverTimeCalendar.clone();
            endMaxTime.set(Calendar.HOUR_OF_DAY, 23);
            endMaxTime.set(Calendar.MINUTE, 59);
            Calendar initMinTime = (Calendar) serverTimeCalendar.clone();
            initMinTime.set(Calendar.HOUR_OF_DAY, 0);
            initMinTime.set(Calendar.MINUTE, 0);
            // After the end hour but before 23:59 means it is too late to buy today.
            if (serverTimeCalendar.after(endTime) && serverTimeCalendar.before(endMaxTime)){
                Toast.makeText(context, context.getString(R.string.m_hour_invalid_to_buy), Toast.LENGTH_SHORT).show();
            } else if (serverTimeCalendar.after(initMinTime) && serverTimeCalendar.before(endTime)) {
                Calendar cal = (Calendar) serverTimeCalendar.clone();
                // Both comparisons are strict. Because the shifted calendars share the server's
                // seconds, a server time whose hour and minute equal the start hour, such as
                // 10:00, is not after initTime and gets the range message.
                if (cal.after(initTime) && cal.before(endTime)) {
                    beginBuyProcess();
                } else {
                    String msg = String.format(context.getString(R.string.m_buy_validate_hour_init_minium_end_maximun), Consts.SDF_HOUR_OF_DAY_MIN.format(initTime.getTime()), Consts.SDF_HOUR_OF_DAY_MIN.format(endTime.getTime()));
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached for times the branches above do not cover, such as a server time equal
                // to the end hour or after 23:59; these show the allowed range.
                String msg = String.format(context.getString(R.string.m_buy_validate_hour_init_minium_end_maximun), Consts.SDF_HOUR_OF_DAY_MIN.format(initTime.getTime()), Consts.SDF_HOUR_OF_DAY_MIN.format(endTime.getTime()));
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, context.getString(R.string.m_not_available_days), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Last step of the chain: passes the stored button, the gesture flags, the server time and the
     * shifted end time to Utils.PayFromFlic.
     */
    private void beginBuyProcess() {
        Utils.PayFromFlic(context,myFlicButton,isSingleClick,isDoubleClick,isHold,serverTimeCalendar, endTime);
    }
}
