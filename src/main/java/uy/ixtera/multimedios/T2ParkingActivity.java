package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;
import uy.ixtera.multiparking.SelectCityActivity;

/**
 * Entry of the parking module: sends the user to the step still missing — choosing a zone,
 * validating a phone — or home.
 */
public class T2ParkingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SessionStore.getCity(this).isEmpty()) {
            open(SelectCityActivity.class);
        } else if (SessionStore.getAuthState(this) != AuthActivity.AuthState.VALIDATED) {
            // The sign-up starts at the payment choice only with the server's card switch on: it is
            // asked first, and the sign-up opens with the answer or an error.
            Utils.checkMercadoPagoActivo(this, new Runnable() {
                @Override
                public void run() {
                    open(AuthActivity.class);
                }
            });
        } else {
            open(HomeActivity.class);
        }
    }

    private void open(Class<?> next) {
        startActivity(new Intent(this, next));
        finish();
    }
}
