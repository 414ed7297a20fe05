/*
 * Country chooser. A click on one of three buttons opens T2ParkingActivity, closes this screen and
 * stores that button's country code. onCreate sets the layout, gets the Firebase Analytics
 * instance and shows the toolbar logo alone.
 */
package uy.ixtera.multiparking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import uy.ixtera.multimedios.T2ParkingActivity;
import uy.ixtera.multimedios.utils.SessionStore;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, T2ParkingActivity.class);

        startActivity(intent);
        finish();
        // Each button stores its own code: go_mmp stores UY, go_buscapark BR and go_mp_argentina
        // AR. Any other view id stores nothing.
        switch (v.getId()) {
            case R.id.go_mmp:
                SessionStore.setCountry(getApplicationContext(), "UY");
                break;
            case R.id.go_buscapark:
                SessionStore.setCountry(getApplicationContext(), "BR");
                break;
            case R.id.go_mp_argentina:
                SessionStore.setCountry(getApplicationContext(), "AR");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar appBar = (Toolbar) findViewById(R.id.vAppBar);
        appBar.setLogo(R.drawable.logo_actionbar_multiparking);
        // Clearing the title and subtitle leaves only the logo on the toolbar.
        appBar.setTitle(null);
        appBar.setSubtitle(null);
    }
}
