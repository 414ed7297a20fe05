/*
 * Runs the main screen after sign-in: it restores the stored country and city into the local
 * database, builds the toolbar, the three-page tab pager and the side drawer, and checks the app
 * version with the server. Purchases start from the pager fragments and pass through
 * doBuyWithoutPlaza or doBuyWithConfirm to doBuyImpl, which opens the buy process screen. Screens
 * opened from the drawer report back through onActivityResult, which refreshes the live fragments
 * found by their pager tags. The activity shares itself through Consts.homeactivity and reads and
 * writes SessionStore preferences throughout. Logout deletes every local record, resets the
 * session flags and restarts the app's main activity.
 */
package uy.ixtera.multimedios;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import co.uk.rushorm.core.RushCore;
import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.exceptions.RushCoreNotInitializedException;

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
import com.fournova.appinstance.SessionStoreAppInstance;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import t2company.com.uy.drift.Drift;
import t2company.com.uy.drift.helpers.LoggerListener;

import uy.ixtera.multimedios.adapters.PlazasAdapter;
import uy.ixtera.multimedios.dao.MonthlySubscriptionDao;
import uy.ixtera.multimedios.dao.TicketDao;
import uy.ixtera.multimedios.fragments.BuyFragment;
import uy.ixtera.multimedios.fragments.ConfirmBuyDialogFragment;
import uy.ixtera.multimedios.fragments.FindMyCarFragment;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.model.Block;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Country;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.model.Plaza;
import uy.ixtera.multimedios.model.Ticket;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.services.ApiService;
import uy.ixtera.multimedios.services.AsyncCallback;
import uy.ixtera.multimedios.services.actions.GetPlazasResult;
import uy.ixtera.multimedios.utils.AppUtils;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.Logger;
import uy.ixtera.multimedios.utils.MaterialDialogUtils;
import uy.ixtera.multimedios.utils.MsgUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.UrlStack;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Hosts the pager fragments and serves as their coordinator: fragments call its public methods to
 * switch pages, open other screens, validate a purchase time and start a purchase.
 */
public class HomeActivity extends AbstractHomeBaseActivity {

    private static final String TAG = "HomeActivity";

    private FragmentManager mFragmentManager;
    /**
     * Kept so the update helpers can look up the fragments already created for each page, using
     * the tags that FragmentPagerAdapter gives them.
     */
    private MyPagerAdapter mMyAdapter;
    private ViewPager vPager;
    private TabLayout tabHost;
    private ImageView overflow;
    private DrawerLayout vDrawerLayout;
    private ImageView countryFlag;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Recomputed by checkUpdateState from stored preferences each time it runs, so it reflects the
     * last version answer that was saved.
     */
    private boolean needUpdate = false;
    private ImageView update_app;

    /**
     * The request codes tell the two permission answers apart in onRequestPermissionsResult; each
     * permission is requested on its own with its own code.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 0;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_ACCESS_FINE_LOCATION = 1;

    /**
     * Cached parking-space list: doBuyWithoutPlaza fetches it only while this is null and reuses
     * it for later purchases in the same activity.
     */
    public GetPlazasResult mResult;
    /**
     * Set when the user picks a space in the list dialog; doBuyImpl adds its id to the buy intent
     * only while it is non-null.
     */
    private Plaza mPlaza;

    /**
     * Setup order matters here: the static activity reference is set first because the preference
     * calls below use it as their context, and the pager adapter must exist before the version and
     * phone callbacks try to reach its fragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.m_activity_home);

        Consts.homeactivity = this;

        // Created once here and used only in doBuyImpl to read the last known location.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        Toolbar mainToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(mainToolbar);
        mainToolbar.setLogo(R.drawable.logo_actionbar_multiparking);

        /************************************************************************************************************************************/
        if (SessionStore.isPreferenceSet(Consts.homeactivity, "country")) {
            // A missing or empty stored country falls back to "UY", and that value is written back
            // so later reads see it.
            String country = SessionStore.getCountry(Consts.homeactivity);
            if (country == null || country.isEmpty()) {
                SessionStore.setCountry(this, "UY");
                country = "UY";
            }

            List <Country> countries = null;
            // RushSearch throws when the ORM was not initialized yet; it is initialized and the
            // same query is retried once, and a second failure propagates out of onCreate.
            try {
                countries = new RushSearch()
                .whereEqual("country", country)
                .groupBy("country")
                .find(Country.class);
            } catch (RushCoreNotInitializedException e) {
                Utils.rushInit(this);
                countries = new RushSearch()
                .whereEqual("country", country)
                .groupBy("country")
                .find(Country.class);
            }
            Country cc;
            // When no row matches the stored code, a new Country is built from it and is persisted
            // by the save below.
            if (countries.size() > 0) {
                cc = countries.get(0);
            }
            else {
                cc = new Country(country, true);
            }

            // Only one country stays selected: the previous default is cleared and saved before cc
            // is marked. Example: AR was selected and UY is stored, so AR is saved as not selected
            // and UY as selected.
            Country oldCountry = Country.getDefault();
            if (oldCountry != null) {
                oldCountry.setSelected(false);
                oldCountry.save();
            }
            cc.setSelected(true);
            cc.save();

            if (SessionStore.isPreferenceSet(Consts.homeactivity, "city")) {
                // When no city row is marked default yet, it is selected by the stored city and
                // zone names and read again. The row found is then written back to the
                // preferences, so the stored zone id matches it for validateBuy.
                City city = City.getDefault();

                if (city == null) {
                    City.setCitySelected(SessionStore.getCity(Consts.homeactivity), SessionStore.getZone(Consts.homeactivity));
                    city = City.getDefault();
                }

                //Save de idZone of de city preselected in sharedPref
                SessionStore.setCity(this, city.getCity());
                SessionStore.setZone(this, city.getNombreZona());
                SessionStore.setIdZone(this, city.getIdZona());
            }

            countryFlag = (ImageView) findViewById(R.id.countryFlag);

            // The code is compared case-insensitively: UY and AR have their own flags, and any
            // other code gets the remaining flag resource.
            if(SessionStore.getCountry(Consts.homeactivity).equalsIgnoreCase("Uy")){
                countryFlag.setImageResource(R.drawable.flaguy);
            }else if(SessionStore.getCountry(Consts.homeactivity).equalsIgnoreCase("AR")){
                countryFlag.setImageResource(R.drawable.flagar);
            }else{
                countryFlag.setImageResource(R.drawable.flagbr);
            }
        }else{
            // With no country preference the UY flag is shown, and the database is left untouched.
            countryFlag = (ImageView) findViewById(R.id.countryFlag);
            countryFlag.setImageResource(R.drawable.flaguy);
        }

        mainToolbar.setNavigationIcon(R.drawable.ic_menu_white_24dp);
        // The listener reads vDrawerLayout when it is clicked, so assigning that field further
        // down in onCreate is enough.
        mainToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!vDrawerLayout.isDrawerOpen(Gravity.START)) {
                    vDrawerLayout.openDrawer(Gravity.START);
                }
                else {
                    vDrawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        // The title and subtitle are cleared on both the toolbar and the action bar, so only the
        // logo and the menu icon show.
        mainToolbar.setTitle(null);
        mainToolbar.setSubtitle(null);

        getSupportActionBar().setTitle(null);

        // The same fragment manager is used by MyPagerAdapter.getActiveFragment to find the pages
        // by tag.
        mFragmentManager = getSupportFragmentManager();
        mMyAdapter = new MyPagerAdapter(mFragmentManager);
        vPager = (ViewPager) findViewById(R.id.vPager);
        vPager.setAdapter(mMyAdapter);

        update_app = (ImageView) findViewById(R.id.update_app);

        // Shows or hides the update icon from what an earlier version check stored, before the new
        // request below has answered.
        checkUpdateState();
        // The answer stores the pending update that checkUpdateState reads.
        doCheckVersion();
        // The phone lists are refreshed with the server's card switch.
        Utils.checkMercadoPagoActivo(this, new Runnable() {
            @Override
            public void run() {
                // Runs in the callback; fragments the pager has not created yet are skipped by
                // updatePhones, so an early answer refreshes nothing.
                updatePhones();
            }
        });

        tabHost = (TabLayout) findViewById(R.id.tabs);
        // Tab labels come from MyPagerAdapter.getPageTitle.
        tabHost.setupWithViewPager(vPager);

        vDrawerLayout = (DrawerLayout) findViewById(R.id.vDrawerLayout);
        vDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.m_primaryColorDark));

        TextView vMenuOptTickets = (TextView) findViewById(R.id.vMenuOptTickets);
        TextView vMenuOptMatriculas = (TextView) findViewById(R.id.vMenuOptMatriculas);
        TextView vMenuOptConfig = (TextView) findViewById(R.id.vMenuOptConfig);
        TextView vMenuOptTerms = (TextView) findViewById(R.id.vMenuOptTerms);
        TextView vMenuOptHelp = (TextView) findViewById(R.id.vMenuOptHelp);
        TextView vMenuOptSupport = (TextView) findViewById(R.id.vMenuOptSupport);
        TextView vMenuCloseSession = (TextView) findViewById(R.id.vMenuCloseSesion);
        final TextView vMenuOptMediosPago = (TextView) findViewById(R.id.vMenuOptmediosPago);

        // All eight drawer items share one listener, which closes the drawer and dispatches on the
        // clicked view's id.
        vMenuOptTickets.setOnClickListener(mNavDrawerListener);
        vMenuOptMatriculas.setOnClickListener(mNavDrawerListener);
        vMenuOptConfig.setOnClickListener(mNavDrawerListener);
        vMenuOptTerms.setOnClickListener(mNavDrawerListener);
        vMenuOptHelp.setOnClickListener(mNavDrawerListener);
        vMenuOptSupport.setOnClickListener(mNavDrawerListener);
        vMenuCloseSession.setOnClickListener(mNavDrawerListener);
        vMenuOptMediosPago.setOnClickListener(mNavDrawerListener);

        Logger.d(TAG, "Starting PushDispatcher service");

        // Request location permissions when neither has been granted
        if(!(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
            // Reached only when neither location permission is granted. Each permission is
            // requested only if it is missing and no rationale is due, which is the case on the
            // first request and after a permanent denial. A denial leaves the purchase flow
            // without location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_ACCESS_FINE_LOCATION);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) && !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                }
            }
        }
        // load version app
        TextView tv = findViewById(R.id.textview_version);
        // Looks up this app's own package; if that lookup fails, the version text is left as in
        // the layout.
        try {
            String versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            tv.setText(getString(R.string.version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A push message stored before this screen opened is shown once; showNotificationPushAlert
        // clears it afterwards.
        if (Consts.notificationPush != null) {
            showNotificationPushAlert();
        }

        // Setup drift
        setupDrift();
        // Registration follows setup, because the chat SDK must be set up before a user can be
        // registered.
        registerUserDrift();
    }
    /**
     * Updates the security provider before setting up the chat SDK, then sends the SDK's log
     * messages to logcat under a fixed tag.
     */
    private void setupDrift(){
        // Update google security provider
        updateAndroidSecurityProvider();
        // Setup conversations with drift
        Drift.Companion.setupDrift(this.getApplication(), "YOUR_DRIFT_EMBED_ID");
        // Optional logger
        Drift.Companion.setLoggerListener(new LoggerListener() {
            @Override
            public void logMessage(String message) {
                Log.d("DRIFT_SDK",message);
            }
        });
    }
    /**
     * ProviderInstaller.installIfNeeded can throw when Google Play services are missing or need
     * repair; any Throwable is logged and startup goes on with the current provider.
     */
    private void updateAndroidSecurityProvider(){
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (Throwable t) {
            t.printStackTrace();
            Log.e("SecurityException", "Google Play Services not available.");
        }

    }
    /**
     * Registers the stored payment-account user with the chat SDK, using first name plus space
     * plus surname as the full name; with no stored user data nothing is registered.
     */
    private void registerUserDrift(){
        UserDataMP userDataMP = SessionStore.getEmailMercadopago(this);
        if (userDataMP != null) {
            String email = userDataMP.getEmail();
            String firstName= userDataMP.getName();
            String lastName= userDataMP.getSurname();
            String fullName = firstName+" "+lastName ;
            // Register user in drift
            Drift.Companion.registerUser(fullName,email,firstName);
        }
    }
    private void showNotificationPushAlert() {

        // Shows the pending push text in a light-theme dialog with a single accept button that
        // only dismisses it.
        new MaterialDialog.Builder(this)
            .title(R.string.mapp_name)
            .theme(Theme.LIGHT)
            .contentColor(Color.BLACK)
            .iconRes(R.mipmap.m_ic_launcher)
            .content(Consts.notificationPush)
            .positiveText(R.string.m_btn_aceptar)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                    materialDialog.dismiss();
                }
            })
            .show();
        // Cleared right after show(), so a recreated activity does not show the same message
        // again.
        Consts.notificationPush = null;
    }

    /**
     * Result of permission dialogs
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant does nothing more here, and a denial only prints a message to standard output;
        // neither permission is asked for again in this screen.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    System.out.println(getString(R.string.m_access_rejected));
                }
                return;
            }case MY_PERMISSIONS_REQUEST_ACCESS_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                } else {
                    System.out.println(getString(R.string.m_access_rejected));
                }
                return;
            }
        }
    }

    /**
     * Shows the update icon only when AppUtils.isUpdateNeeded says so; INVISIBLE keeps the icon's
     * layout space. Clicking the icon runs this check again, which hides it once the stored state
     * no longer calls for an update.
     */
    private void checkUpdateState() {
        needUpdate = AppUtils.isUpdateNeeded(this);

        if (needUpdate) {
            update_app.setVisibility(View.VISIBLE);
            update_app.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkUpdateState();
                }
            });
        }
        else {
            update_app.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the app's versionCode, versionName and the literal "android" as GET query parameters.
     * A new Volley queue is built on each call with a UrlStack that carries this context. If the
     * package lookup fails, nothing is sent.
     */
    public void doCheckVersion(){
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        String URLFinal = "https://api.example/json/" + "actualizarVersionApp" + "?versionCode=" + packageInfo.versionCode + "&versionName=" + packageInfo.versionName + "&so=" + "android";
        UrlStack stack = new UrlStack();
        stack.setContext(this);
        RequestQueue requestQueue = Volley.newRequestQueue(this, stack);

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, URLFinal, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {


                        try {
                            // No "version" means no update pending: the else below clears what an
                            // earlier answer stored.
                            JSONObject jsonObject = response.optJSONObject("version");

                            // Three cases show a non-cancelable dialog. Blocked and not forced:
                            // message only, with no button, so the user cannot dismiss it. Forced
                            // and not blocked: only the Update button. Neither: Update or Later.
                            // When both flags are true, no dialog appears, but the values above
                            // are still stored.
                            if (jsonObject != null) {
                                final boolean bloqueada = jsonObject.getBoolean("bloqueada");
                                final boolean forzosa = jsonObject.getBoolean("forzosa");
                                final String mensaje = jsonObject.getString("mensaje");
                                final String bloqueada2 = "bloqueada";
                                SessionStore.setBloqueada(HomeActivity.this, bloqueada2);
                                final String forzosa2 = "forzosa";
                                SessionStore.setForzosa(HomeActivity.this, forzosa2);
                                final String mensajeUpdate = mensaje;
                                SessionStore.setMensajeUpdate(HomeActivity.this, mensajeUpdate);
                                if (bloqueada && !forzosa) {
                                    new MaterialDialog.Builder(HomeActivity.this)
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .title(R.string.mapp_new_version)
                                        .content(mensaje)
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .show();
                                }else if(!bloqueada && forzosa) {
                                    // The download URL is stored only in the two cases that offer
                                    // an Update button; the blocked case keeps whatever was stored
                                    // before.
                                    final String urlDescarga = jsonObject.getString("urlDescarga");
                                    final String urlDescargaUpdate = urlDescarga;
                                    SessionStore.setUrlDescarga(HomeActivity.this, urlDescargaUpdate);
                                    new MaterialDialog.Builder(HomeActivity.this)
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .title(R.string.mapp_new_version)
                                        .content(mensaje)
                                        .positiveText(R.string.m_btn_update)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                // goUpdateLink also finishes this activity, so
                                                // choosing Update leaves the home screen.
                                                goUpdateLink(urlDescarga);
                                            }

                                        })
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .show();
                                }else if(!bloqueada && !forzosa) {
                                    final String urlDescarga = jsonObject.getString("urlDescarga");
                                    final String urlDescargaUpdate = urlDescarga;
                                    SessionStore.setUrlDescarga(HomeActivity.this, urlDescargaUpdate);
                                    new MaterialDialog.Builder(HomeActivity.this)
                                        .theme(Theme.LIGHT)
                                        .contentColor(Color.BLACK)
                                        .title(R.string.mapp_new_version)
                                        .content(mensaje)
                                        .positiveText(R.string.m_btn_update)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                goUpdateLink(urlDescarga);
                                            }
                                        })
                                        .negativeText(R.string.m_btn_later)
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                                                materialDialog.dismiss();
                                            }
                                        })
                                        .cancelable(false)
                                        .canceledOnTouchOutside(false)
                                        .show();
                                }
                            }else{
                                // Empty strings stand for "no pending update", so the next
                                // checkUpdateState and later launches see the cleared state.
                                SessionStore.setBloqueada(HomeActivity.this, "");
                                SessionStore.setForzosa(HomeActivity.this,"");
                                SessionStore.setMensajeUpdate(HomeActivity.this , "");
                                SessionStore.setUrlDescarga(HomeActivity.this, "");
                            }
                            // Runs only when parsing succeeded. A missing key throws
                            // JSONException, which is swallowed, so the icon keeps its earlier
                            // state.
                            checkUpdateState();

                        } catch (JSONException e) {
                        }
                    }
                }, new Response.ErrorListener() {

            // Network and server errors are ignored, so the update icon stays as the stored state
            // set it.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            // Every request from this check sends JSON Accept and Content-Type headers, even
            // though the GET has no body.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Accept", "application/json");
                params.put("Content-Type", "application/json");

                return params;
            }
        };

        // Volley's policy: the first attempt waits 60000 ms, and the single retry waits 60000 +
        // 60000 × 1 = 120000 ms.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

        requestQueue.add(jsObjRequest);
    }

    private void goUpdateLink(String urlUpdate) {
            if(("http://play.google.com/store/apps/details?id=" + "uy.ixtera.multimedios").equals(urlUpdate) )
            {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlUpdate));
                startActivity(marketIntent);
            }else{
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + urlUpdate));
                startActivity(marketIntent);
            }

        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Builds three fixed pages: position 0 is HomeFragment, 1 is BuyFragment and 2 is
     * FindMyCarFragment. FragmentPagerAdapter keeps created pages in the fragment manager under
     * tags, and getActiveFragment rebuilds those tags to find them.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        private static final int FRAGMENT_1 = 0;
        private static final int FRAGMENT_2 = 1;
        private static final int FRAGMENT_3 = 2;

        public MyPagerAdapter( FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // A new instance is built only when the adapter has no fragment stored under that
            // page's tag; positions outside 0–2 return null.
            switch (position) {
                case FRAGMENT_1:
                    return HomeFragment.newInstance();
                case FRAGMENT_2:

                    return BuyFragment.newInstance();

                case FRAGMENT_3:
                    return FindMyCarFragment.newInstance();

                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case FRAGMENT_1:
                    return getString(R.string.m_tab_home);

                case FRAGMENT_2:
                    return getString(R.string.m_tab_buy_1);

                case FRAGMENT_3:
                    return getString(R.string.m_tab_find_my_car);

            }
            // Positions other than the three pages fall back to the base adapter's title.
            return super.getPageTitle(position);
        }

        /**
         * getItemId defaults to the position, so the tag for page 1 in a pager with id V is
         * "android:switcher:V:1". Returns null when that page has not been created yet, which
         * every caller checks for.
         */
        public Fragment getActiveFragment(ViewPager container, int position) {
            String name = makeFragmentName(container.getId(), getItemId(position));
            return mFragmentManager.findFragmentByTag(name);
        }

        // Same tag format FragmentPagerAdapter uses for the fragments it adds
        private String makeFragmentName(int viewId, long index) {
            return "android:switcher:" + viewId + ":" + index;
        }
    }


    public void showBuy() {
        // Moves the pager to position 2, the third page.
        vPager.setCurrentItem(2);
    }

    public void goToHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

    /**
     * The result comes back with the MATRICULAS code, and onActivityResult refreshes the plates
     * when the changesPlate extra is present.
     */
    public void goToMatriculas() {
        Intent intent = new Intent(this, MatriculasActivity.class);
        startActivityForResult(intent, Consts.Requests.MATRICULAS);
    }

    /**
     * The result comes back with the CONFIG code; onActivityResult checks four change extras and
     * refreshes each part that changed.
     */
    private void goToConfig() {
        Intent intent = new Intent(this, ConfigActivity.class);
        startActivityForResult(intent, Consts.Requests.CONFIG);
    }

    private void goToTerms() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms.example/es/terminosycondiciones.php"));
        startActivity(browserIntent);
    }

    public void goToHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    public void goToSupport() {
        Intent intent = new Intent(this, SupportActivity.class);
        startActivity(intent);
    }

    public void goToSucive() {
        Intent intent = new Intent(this, SuciveActivity.class);
        startActivity(intent);
    }
    /**
     * Opens the payment-methods screen; on return onActivityResult always refreshes the phone
     * lists, whatever the result code.
     */
    public void goToMediosPago() {
        Intent intent = new Intent(this, PhonesActivity.class);
        startActivityForResult(intent, Consts.Requests.PHONES);
    }

    /**
     * On RESULT_OK with data, the returned intent is passed to the home fragment's
     * updateTodayTickets.
     */
    public void goToAirportSelection() {
        Intent intent = new Intent(this, AirportSelectionActivity.class);
        startActivityForResult(intent, Consts.Requests.AIRPORT);
    }

    /**
     * Started from the given fragment, so the result goes to that fragment's onActivityResult.
     */
    public void goToMonthlySubscription(final Fragment currentFragment) {
        Intent intent = new Intent(this, MonthlySubscriptionActivity.class);
        currentFragment.startActivityForResult(intent, Consts.Requests.MONTHLY_SUBSCRIPTION);
    }

    /**
     * The drawer is closed before dispatching, so it is already closing when the next screen or
     * the logout dialog appears.
     */
    private View.OnClickListener mNavDrawerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            vDrawerLayout.closeDrawer(Gravity.LEFT);
            int id = view.getId();
            if (id == R.id.vMenuOptTickets) {
                goToHistory();
            } else if (id == R.id.vMenuOptMatriculas) {
                goToMatriculas();
            } else if (id == R.id.vMenuOptConfig) {
                goToConfig();
            } else if (id == R.id.vMenuOptTerms) {
                goToTerms();
            } else if (id == R.id.vMenuOptHelp) {
                goToHelp();
            } else if (id == R.id.vMenuOptSupport) {
                goToSupport();
            } else if (id == R.id.vMenuCloseSesion) {
                show_close_session_confirmation();
            } else if (id == R.id.vMenuOptmediosPago) {
                goToMediosPago();
            }
        }
    };

    /**
     * The confirmation cannot be dismissed by back or an outside touch; only its buttons close it.
     * Accept wipes the local session first and then logs out of the chat SDK; cancel only
     * dismisses the dialog.
     */
    private void show_close_session_confirmation() {

        MaterialDialog materialDialog = new MaterialDialog.Builder(this)
            .title(R.string.mapp_name)
            .theme(Theme.LIGHT)
            .contentColor(Color.BLACK)
            .cancelable(false)
            .negativeColor(Color.parseColor("#ff0000"))
            .iconRes(R.mipmap.m_ic_launcher)
            .content(getString(R.string.m_msg_confirm_close_session))
            .positiveText(R.string.m_btn_aceptar)
            .negativeText(R.string.m_btn_cancelar)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog seld_materialDialog, @NonNull DialogAction dialogAction) {
                    seld_materialDialog.dismiss();
                    goToCloseSession();
                    // On logout drift
                   Drift.Companion.logout();

                }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog deld_materialDialog, @NonNull DialogAction dialogAction) {
                    deld_materialDialog.dismiss();
                }
            })
            .show();

    }

    /**
     * The pin is looked up by the stored phone before clearSession wipes the preferences that hold
     * it. Records are then deleted type by type before the whole database is cleared, and flags,
     * globals and cached ticket and subscription lists are reset. Finally the app's main activity
     * is started and this one finishes.
     */
    private void goToCloseSession() {

        Pin pin = Pin.pinByPhone(SessionStore.getPhone(this));
        if (pin != null) {
            pin.delete();
        }

        List <Ticket> tickets = null;
        // Only this first query retries after initializing the ORM; once it has run, the later
        // queries find the ORM ready.
        try {
            tickets = new RushSearch().find(Ticket.class);
        } catch (RushCoreNotInitializedException e) {
            Utils.rushInit(this);
            tickets = new RushSearch().find(Ticket.class);
        }
        for (Ticket ticket : tickets) {
            ticket.delete();
        }

        List <Matricula> matriculas = null;
        matriculas = new RushSearch().find(Matricula.class);
        for (Matricula matricula : matriculas) {
            matricula.delete();
        }

        // Clean

        List <Phone> phones = null;
        phones = new RushSearch().find(Phone.class);
        for (Phone phone : phones) {
            phone.delete();
        }
        List <City> cities = null;
        cities = new RushSearch().find(City.class);
        for (City city : cities) {
            city.delete();
        }
        List <Country> countries = null;
        countries = new RushSearch().find(Country.class);
        for (Country country : countries) {
            country.delete();
        }
        List <Block> blocks = null;
        blocks = new RushSearch().find(Block.class);
        for (Block block : blocks) {
            block.delete();
        }

        // Clears whatever the per-type deletes above did not cover.
        RushCore.getInstance().clearDatabase();

        // The REINIT auth state and the pin flag are written before clearSession runs.
        SessionStore.setAuthState(this, AuthActivity.AuthState.REINIT);
        SessionStore.setPinState(this, true);
        SessionStoreAppInstance.setAppInit(this, null);
        SessionStore.setFlicButton(this, null);

        SessionStore.clearSession(this);

        //Clean global variables
        Consts.isMPActive = false;
        Consts.hideMPSection = false;

        // The in-memory ticket list is replaced with an empty one, so no tickets from the closed
        // session stay visible.
        TicketDao.setTickets(this, new ArrayList<Ticket>());
        MonthlySubscriptionDao.cleanMonthlySubscriptions(HomeActivity.this);

        Utils.setAllCities(this);

        // Starts the activity class that the app-instance helper registers as the app's entry
        // screen.
        startActivity(com.fournova.appinstance.Utils.appMainActivity);
        finish();
    }

    /**
     * Checks a purchase against the selected zone's hours on currentCal's own date. The start time
     * must fall within opening and closing time, both ends allowed. The purchase end may run past
     * closing by a grace period. Example: hours 10:00–18:00, start 17:50, 45 minutes: zone id 2
     * allows up to 18:30, so 18:35 is rejected; zone id 5 allows up to 19:00, so it passes.
     */
    public boolean validateBuy(Integer mins, Calendar currentCal) {
        Calendar start = (Calendar)currentCal.clone();
        Calendar end = (Calendar)currentCal.clone();

        // The zone comes from the stored zone id; when no city row has it, the user is asked to
        // pick a zone and false is returned.
        int idZona = SessionStore.getIdZone(HomeActivity.this);

        City city = null;
        List <City> result = new RushSearch().whereEqual("idZona", idZona).find(City.class);
        city = result.isEmpty() ? null : result.get(0) ;
        if (city == null) {
            MsgUtils.showMsg(this, "Elige una zona en Configuración");
            return false;
        }

        // Start and end are built from clones of currentCal, so only the time of day changes;
        // hours and minutes come from the zone's Date fields and seconds are set to zero.
        start.set(Calendar.HOUR_OF_DAY, city.getHoraInicio().getHours());
        start.set(Calendar.MINUTE, city.getHoraInicio().getMinutes());
        start.set(Calendar.SECOND, 0);
        end.set(Calendar.HOUR_OF_DAY, city.getHoraFin().getHours());
        end.set(Calendar.MINUTE, city.getHoraFin().getMinutes());
        end.set(Calendar.SECOND, 0);
        // before and after are strict, so a purchase exactly at opening or closing time passes
        // these two checks.
        if (currentCal.before(start)) {
            MsgUtils.showMsg(this, String.format(getString(R.string.m_buy_validate_hour_init_minium), Consts.SDF_HOUR_OF_DAY_MIN.format(start.getTime())));
            return false;
        }
        if (currentCal.after(end)) {
            MsgUtils.showMsg(this, String.format(getString(R.string.m_buy_validate_hour_init_maximun), Consts.SDF_HOUR_OF_DAY_MIN.format(end.getTime())));
            return false;
        }
        Calendar endTimeBuy = (Calendar)currentCal.clone();
        endTimeBuy.add(Calendar.MINUTE, mins);
        // Zones above 3 allow a purchase to run one hour past closing, the others half an hour
        Calendar maxEnd = (Calendar)end.clone();
        if (city.getIdZona() > 3) {
            maxEnd.add(Calendar.MINUTE, 60);
        } else {
            maxEnd.add(Calendar.MINUTE, 30);
        }

        if (endTimeBuy.after(maxEnd)) {
            // The message shows the closing time itself, not the closing time plus grace.
            MsgUtils.showMsg(this, String.format(getString(R.string.m_buy_validate_hour_time_invalid), Consts.SDF_HOUR_OF_DAY_MIN.format(end.getTime())));
            return false;
        }
        return true;
    }

    /**
     * Each request code is checked on its own. The change extras act as flags: only their presence
     * is tested, never their values.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Consts.Requests.MATRICULAS) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("changesPlate")) {
                    updatePlates();
                }
            }
        }
        if (requestCode == Consts.Requests.CONFIG) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("changesPlate")) {
                    updatePlates();
                }
                if (data != null && data.hasExtra("changesDefaultTime")) {
                    updateDefaultTime();
                }
                if (data != null && data.hasExtra("changesPhone")) {
                    updatePhones();
                }
                if (data != null && data.hasExtra("changesCity")) {
                    updateCity();
                }
            }
        }
        if (requestCode == Consts.Requests.PHONES) {
            // Runs before the result code is checked, so cancelling the payment-methods screen
            // still refreshes the phones.
            updatePhones();
            if (resultCode == RESULT_OK) {
                if (data != null && data.hasExtra("changesDefaultTime")) {
                    updateDefaultTime();
                }
            }
        }
        if (requestCode == Consts.Requests.AIRPORT) {
            if(resultCode == RESULT_OK){
                if (data != null) {
                    this.updateTodayTickets(data);
                }
            }
        }
        if(requestCode == Consts.Requests.MONTHLY_SUBSCRIPTION){
            if(resultCode == RESULT_OK){
                this.updateTodayMonthlySubscription();
            }
        }
    }

    /**
     * Each refresh helper below looks up the live fragments and skips any page that is not created
     * yet or is of another class; the class check matters because page positions differ by build
     * flavor.
     */
    private void updatePhones() {
        Fragment fragment = getHomeFragment();
        if (fragment != null && HomeFragment.class.isInstance(fragment)) {
            ((HomeFragment) fragment).setupPhones();
        }
        fragment = getBuyFragment();
        if (fragment != null && BuyFragment.class.isInstance(fragment)) {
            ((BuyFragment) fragment).setupDefaultPhone();
        }
    }

    private void updateCity() {
        // The flag is refreshed only for a non-empty country code; both pages then reload the
        // default city.
        if(SessionStore.getCountry(this) != null && !SessionStore.getCountry(this).isEmpty()){
            Utils.setFlag(SessionStore.getCountry(this), countryFlag);
        }
        Fragment fragment = getHomeFragment();
        if (fragment != null && HomeFragment.class.isInstance(fragment)) {
            ((HomeFragment) fragment).refreshDefaultCity(this);
        }
        fragment = getBuyFragment();
        if (fragment != null && BuyFragment.class.isInstance(fragment)) {
            ((BuyFragment) fragment).refreshDefaultCity();
        }
    }

    /**
     * Refreshes only the buy page's city, leaving the home page and the flag as they are.
     */
    public void updateCityPostBillingBlocks() {
        Fragment fragment = getBuyFragment();
        if (fragment != null && BuyFragment.class.isInstance(fragment)) {
            ((BuyFragment) fragment).refreshDefaultCity();
        }
    }

    private void updateDefaultTime() {
        Fragment fragment = getHomeFragment();
        if (fragment != null && HomeFragment.class.isInstance(fragment)) {
            ((HomeFragment) fragment).refreshDefaultTime();
        }
        fragment = getBuyFragment();
        if (fragment != null && BuyFragment.class.isInstance(fragment)) {
            ((BuyFragment) fragment).refreshDefaultTime();
        }
    }

    private void updatePlates() {
        Fragment fragment = getHomeFragment();
        if (fragment != null && HomeFragment.class.isInstance(fragment)) {
            ((HomeFragment) fragment).refreshPlates(this);
        }
        fragment = getBuyFragment();
        if (fragment != null && BuyFragment.class.isInstance(fragment)) {
            ((BuyFragment) fragment).refreshPlates();
        }
    }

    public void updateTodayTickets(Intent data) {
        Fragment fragment = getHomeFragment();
        if (fragment != null && HomeFragment.class.isInstance(fragment)) {
            ((HomeFragment) fragment).updateTodayTickets(data,this);
        }
    }

    public void updateTodayMonthlySubscription(){
        Fragment fragment = getHomeFragment();
        if (fragment != null && HomeFragment.class.isInstance(fragment)) {
            ((HomeFragment) fragment).loadCardMonthlySubscription(this);
        }
    }

    /**
     * In the flavor with a map page, that page is at position 0 and the home and buy pages move to
     * 1 and 2; in other flavors home is at 0, buy is at 1 and there is no map page.
     */
    private Fragment getMapFragment() {
        return AppUtils.isDondeEstacionoFlavor() ?  mMyAdapter.getActiveFragment(vPager, 0) : null;
    }

    public Fragment getHomeFragment() {
        return AppUtils.isDondeEstacionoFlavor() ?  mMyAdapter.getActiveFragment(vPager, 1) : mMyAdapter.getActiveFragment(vPager, 0);
    }

    private Fragment getBuyFragment() {
        return AppUtils.isDondeEstacionoFlavor() ?  mMyAdapter.getActiveFragment(vPager, 2) : mMyAdapter.getActiveFragment(vPager, 1);
    }

    /**
     * In the two flavors that use parking spaces, the user must pick a free space first; the space
     * list is fetched once and cached in mResult. Other flavors go straight to the confirmation
     * dialog. pricePerMin is not passed on; cost moves forward as the price.
     */
    public void doBuyWithoutPlaza(final Fragment currentFragment, final Matricula matrValue, final Calendar currentCal,
                                  final int mins, float pricePerMin, final float cost, final City city) {
        if (AppUtils.isDondeEstacionoFlavor() || AppUtils.isCntParkingFlavor()) {
            if (mResult == null) {
                // On success the result is cached before the selection runs, so later purchases
                // skip this request.
                ApiService.getPlazas(new AsyncCallback<GetPlazasResult>(this) {
                    @Override
                    protected void onSuccess(GetPlazasResult mResultDD) {
                        mResult = mResultDD;
                        doBuyWithoutPlazaImpl(currentFragment, matrValue, currentCal, mins, cost, city);
                    }
                });
            }
            else {
                doBuyWithoutPlazaImpl(currentFragment, matrValue, currentCal, mins, cost, city);
            }
        }
        else {
            doBuyWithConfirm(currentFragment, matrValue, currentCal, mins, cost, city);
        }
    }

    /**
     * With no free spaces, only a message is shown and no purchase starts. Otherwise a list dialog
     * shows the spaces; picking one stores it in mPlaza and opens the confirmation.
     */
    private void doBuyWithoutPlazaImpl(final Fragment currentFragment, final Matricula matrValue, final Calendar currentCal,
                                       final int mins, final float price, final City city) {
        List <Plaza> plazas = mResult.getFrees();
        if (plazas.isEmpty()) {
            MaterialDialogUtils.showAcceptMsg(this, R.string.m_buy_confirm_msg_non_plazas);
        }
        else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.adapter(new PlazasAdapter(this, plazas), new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                @Override
                public void onSelection(com.afollestad.materialdialogs.MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                    materialDialog.dismiss();
                    // Reads the chosen space from the tag on the row's name view, held by the
                    // row's ViewHolder tag.
                    mPlaza = (Plaza) ((PlazasAdapter.ViewHolder)view.getTag()).vPlazaName.getTag();
                    doBuyWithConfirm(currentFragment, matrValue, currentCal, mins, price, city);
                }
            });
            builder.title(R.string.m_buy_confirm_select_plaza_title);
            builder.dividerColor(getResources().getColor(R.color.m_primaryColor));
            builder.contentLineSpacing(2.0f);
            builder.show();
        }
    }

    /**
     * Shows the confirmation dialog under the tag CONFIRM_BUY_DIALOG; confirming passes the values
     * the dialog sends back, not the original arguments, on to doBuyImpl.
     */
    public void doBuyWithConfirm(final Fragment currentFragment, final Matricula matrValue, final Calendar currentCal, final int mins, float cost, City city) {
        ConfirmBuyDialogFragment fragment = ConfirmBuyDialogFragment.newInstance(matrValue, mins, currentCal, cost, city);
        fragment.setCallback(new ConfirmBuyDialogFragment.ConfirmBuyDialogListener() {
            @Override
            public void onConfirmBuy(Matricula plateValue, int minsValue, Calendar date, float cost, City city) {
                doBuyImpl(currentFragment, plateValue, minsValue, date, cost, city);
            }
        });
        fragment.show(getSupportFragmentManager(), "CONFIRM_BUY_DIALOG");
    }

    /**
     * Packs plate, minutes, start time, cost, city and, when a space was picked, its id into the
     * buy-process intent. The intent is started from the calling fragment, so the BUY_TICKET
     * result goes back to that fragment.
     */
    private void doBuyImpl(final Fragment currentFragment, final Matricula matrValue, final int minsValue, final Calendar currentCal, float cost, City city) {
        // Go to buy process confirm
        final Intent intent = new Intent(this, BuyProcessActivity.class);
        intent.putExtra("plate", matrValue);
        intent.putExtra("mins", minsValue);
        intent.putExtra("time", currentCal);
        intent.putExtra("cost", cost);
        intent.putExtra("city", city);
        if (mPlaza != null) {
            intent.putExtra("plazaId", mPlaza.id);
        }

        // The location lookup is done only when both fine and coarse permissions are granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            Task<Location> locationTask = fusedLocationClient.getLastLocation();
            // The listener is tied to this activity and adds lat and lng extras only when a last
            // known location exists; a null location adds nothing.
            locationTask.addOnSuccessListener(HomeActivity.this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        intent.putExtra("lat", location.getLatitude());
                        intent.putExtra("lng", location.getLongitude());
                    }
                }
            });
        }
        currentFragment.startActivityForResult(intent, Consts.Requests.BUY_TICKET);
    }

    /**
     * Uses the same flavor-dependent buy page position as getBuyFragment: 2 in the flavor with a
     * map page and 1 otherwise.
     */
    public void showBuyManual() {
        if (AppUtils.isDondeEstacionoFlavor()) {
            vPager.setCurrentItem(2);
        }
        else {
            vPager.setCurrentItem(1); // buy
        }
    }
}
