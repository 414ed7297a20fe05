package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multiparking.SelectCityActivity;

/**
 * Entry of the parking module: sends the user to the step still missing — choosing a zone,
 * validating a phone — or home.
 */
public class T2ParkingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> next;
        if (SessionStore.getCity(this).isEmpty()) {
            next = SelectCityActivity.class;
        } else if (SessionStore.getAuthState(this) != AuthActivity.AuthState.VALIDATED) {
            next = AuthActivity.class;
        } else {
            next = HomeActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
