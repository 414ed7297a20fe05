/*
 * Splash screen that prepares local state and, after a fixed delay, opens the next screen.
 * onCreate clears the cache directory and reads the stored first-run, app-init and version values.
 * It requests an FCM token when none is saved, keeps any notification extra in Consts, and starts
 * the Rush database before it schedules one delayed runnable. That runnable first migrates stored
 * records when the saved version differs from BuildConfig.VERSION_NAME. On a first run it then
 * seeds all cities and opens TermsActivity; otherwise it makes sure a default city exists, copies
 * it into SessionStore and opens T2ParkingActivity.
 */
package uy.ixtera.multiparking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import co.uk.rushorm.core.RushSearch;

import com.fournova.appinstance.SessionStoreAppInstance;
import com.fournova.appinstance.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import io.flic.poiclib.FlicButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uy.ixtera.multimedios.T2ParkingActivity;
import uy.ixtera.multimedios.adapters.MyFlicButtonAdapter;
import uy.ixtera.multimedios.model.Block;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Country;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;

public class InitSplashActivity extends AppCompatActivity {

    public static final String TAG = "InitSplashActivity";

    /**
     * These three are read once in onCreate and used later only by the delayed runnable, so they
     * hold the values stored when onCreate ran.
     */
    private Boolean firstRun;
    private String app_init;
    private String versionApp;

    /**
     * Registers a MyFlicButtonAdapter bound to this activity on the given button, so the button's
     * events reach that adapter.
     */
    public void listenerToButtonWithToast(FlicButton button) {
        button.addEventListener(new MyFlicButtonAdapter(InitSplashActivity.this));
    }

    /**
     * Delay before the routing runnable runs, in milliseconds: 3000 ms is three seconds.
     */
    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the cache is best effort: any failure is printed and startup continues.
        try {
            InitSplashActivity.deleteCache(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        firstRun = SessionStoreAppInstance.getFirstRun(this);
        app_init = SessionStoreAppInstance.getAppInit(this);
        versionApp  = SessionStoreAppInstance.getVersionApp(this);


        String token = SessionStore.getTokenFCM(this);

        // A token is requested only when none is stored, meaning the saved value is empty or the
        // marker string. The result arrives asynchronously. A failed task only logs and saves
        // nothing, so this check passes again on the next launch.
        if (token.isEmpty() || token.equals("noExist")) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            } else {

                                FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                                // Get new Instance ID token
                                String token = task.getResult().getToken();

                                SessionStore.setTokenFCM(InitSplashActivity.this, token);

                                // Log
                                Log.d(TAG, token);
                            }
                        }
                    });
        }

        // A tapped push notification carries its message: HomeActivity shows it once.
        if (getIntent().hasExtra("notification")) {
            Consts.notificationPush = getIntent().getStringExtra("notification");
        }

        // This static intent is the one the first-run branch of the runnable starts. It belongs to
        // the imported appinstance Utils, not the multimedios Utils used below.
        Utils.appMainActivity = new Intent(this, TermsActivity.class);

        setContentView(R.layout.activity_init_splash);


        // The Rush database must be ready before the runnable queries Matricula and City records.
        uy.ixtera.multimedios.utils.Utils.rushInit(this);


        // The no-argument Handler posts to the looper of the thread running onCreate, so the
        // runnable runs on the main thread after SPLASH_TIME_OUT.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Migration runs when no version is stored or the stored one differs from
                // VERSION_NAME. It ends by saving the current version, so it runs once per
                // upgrade.
                if (versionApp == null || versionApp.isEmpty() || !versionApp.equals(BuildConfig.VERSION_NAME)) {
                    List<Matricula> matriculas = new RushSearch().find(Matricula.class);
                    for (Matricula mat : matriculas) {
                        // Plates with no vehicle type get "AUTO"; plates that already have one are
                        // left as they are.
                        if (mat.getTipoVehiculo() == null || mat.getTipoVehiculo().isEmpty()) {
                            mat.setTipoVehiculo("AUTO");
                            mat.save();
                        }
                    }
                    // The zone id of the default city is read before the deletions below. It stays
                    // 0 when there is no default city.
                    City cActual = City.getDefault();
                    int idZone = 0;
                    if (cActual != null)
                        idZone = cActual.getIdZona();

                    List<City> cities = new RushSearch().find(City.class);
                    for (City city : cities) {
                        // Deletes cities whose zone id is 31, 32, 33 or 35; cities with zone 30 or
                        // 34, for example, are kept.
                        if (city.getIdZona() > 30 && city.getIdZona() < 34) {
                            city.delete();
                        } else if (city.getIdZona() == 35) {
                            city.delete();
                        }
                    }

                    // Zone id 4 or more gives 60 default minutes. Zone id 3 or less gives 30, and
                    // so does 0 when there is no default city.
                    if (idZone > 3) {
                        SessionStore.setDefaultMins(InitSplashActivity.this, 60);
                    }else{
                        SessionStore.setDefaultMins(InitSplashActivity.this, 30);
                    }

                    SessionStoreAppInstance.setVersionApp(InitSplashActivity.this, BuildConfig.VERSION_NAME);
                }

                // A first run or a missing app-init value seeds all cities and opens TermsActivity
                // through Utils.appMainActivity. finish takes the splash off the back stack.
                if (firstRun || app_init == null) {
                    uy.ixtera.multimedios.utils.Utils.setAllCities(InitSplashActivity.this);
                    startActivity(Utils.appMainActivity);
                    finish();
                }else {

                    if (app_init != null) {

                        List<City> cities = new RushSearch().find(City.class);
                        City city;
                        Country country;
                        if (cities != null) {
                            // With no default city, a stored Montevideo record is marked selected.
                            // Otherwise a UY country is reused and selected, or created if none is
                            // found, and a Montevideo city is created with one saved Block.
                            if (City.getDefault() == null) {
                                city = new RushSearch().whereEqual("city","Montevideo").findSingle(City.class);
                                if(city != null){
                                    city.setSelected(true);
                                    city.save();
                                }else {
                                    List<Country> countries = new RushSearch().whereEqual("country", "UY").groupBy("country").find(Country.class);
                                    if (countries != null && !countries.isEmpty()) {
                                        country = countries.get(0);
                                        country.setSelected(true);
                                    } else {
                                        country = new Country("UY", true);
                                    }

                                    country.save();

                                    List<Block> blocks = new ArrayList<>();
                                    Block block = new Block(30, 20.0F);
                                    block.save();
                                    blocks.add(block);

                                    city = new City("UY", "Montevideo", true, 0, "Montevideo", true, blocks);
                                    city.save();
                                }
                            }
                        }else {
                            // Same seeding as above, used when the city query returns null.
                            List<Country> countries = new RushSearch().whereEqual("country", "UY").groupBy("country").find(Country.class);
                            if (countries != null && !countries.isEmpty()) {
                                country = countries.get(0);
                                country.setSelected(true);
                            } else {
                                country = new Country("UY", true);
                            }

                            country.save();

                            List<Block> blocks = new ArrayList<>();
                            Block block = new Block(30, 20.0F);
                            block.save();
                            blocks.add(block);

                            city = new City("UY", "Montevideo", true, 0, "Montevideo", true, blocks);
                            city.save();
                        }

                        // Read again after any seeding, so SessionStore gets the city that was
                        // just selected or created.
                        city = City.getDefault();

                        SessionStore.setCountry(InitSplashActivity.this, city != null ? city.getCountry() : "UY");
                        SessionStore.setCity(InitSplashActivity.this, city.getCity());
                        SessionStore.setZone(InitSplashActivity.this, city.getNombreZona());
                        SessionStore.setIdZone(InitSplashActivity.this, city.getIdZona());

                        // Both recognised app-init values open T2ParkingActivity. For any other
                        // value this runnable starts no activity.
                        if (app_init.equalsIgnoreCase(SessionStoreAppInstance.DONDE_ESTACIONO)) {
                            startActivity(new Intent(InitSplashActivity.this, T2ParkingActivity.class));
                            finish();
                        } else if (app_init.equalsIgnoreCase(SessionStoreAppInstance.BUSCAPARK)) {
                            startActivity(new Intent(InitSplashActivity.this, T2ParkingActivity.class));
                            finish();
                        }
                    }
                }
            }
        }, SPLASH_TIME_OUT);
    }


    /**
     * Best effort: exceptions from the cache lookup or deletion are printed and dropped.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. It returns
     * false at the first child that fails and leaves the remaining children in place. It also
     * returns false for null or a path that is neither a file nor a directory. The cache root
     * itself is deleted last.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }

}
