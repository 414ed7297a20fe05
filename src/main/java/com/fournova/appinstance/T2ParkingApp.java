/*
 * Publishes the running application through a static instance, then onCreate runs the app's
 * initialisers and Firebase, and attaches a MyFlicButtonAdapter to every button the Flic manager
 * already knows. Network code shares one Volley queue, which is built on first use, adds requests
 * to it under a tag and cancels them by that tag.
 */
package com.fournova.appinstance;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;
import uy.ixtera.multimedios.adapters.MyFlicButtonAdapter;
import uy.ixtera.multimedios.utils.Utils;

/**
 * The application: owns the app-wide Volley queue and sets up the local database, Firebase and the
 * Flic button manager at start.
 */
public class T2ParkingApp extends Application {

    public static final String TAG = "T2ParkingApp";

    private static final String FLIC_APP_ID = "multiparking";
    private static final String FLIC_APP_SECRET = "multiparking-flic";

    private static T2ParkingApp instance;

    private RequestQueue mRequestQueue;

    public static synchronized T2ParkingApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the initialisers run, so code they reach can already call getInstance; before
        // onCreate it returns null.
        instance = this;

        Utils.rushInit(this);
        FirebaseApp.initializeApp(this);

        // Known buttons keep buying from their gestures after a restart.
        FlicManager.init(this, FLIC_APP_ID, FLIC_APP_SECRET);
        for (FlicButton button : FlicManager.getManager().getKnownButtons()) {
            button.addEventListener(new MyFlicButtonAdapter(this));
        }
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built on the application context, so the queue does not hold an activity.
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null tag and an empty tag both fall back to TAG.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever queued there is nothing to cancel, and no queue is built just to
        // cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }
}
