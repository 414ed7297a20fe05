/*
 * Home activity base whose getLastLocation always returns null unless a subclass overrides it.
 */
package uy.ixtera.multimedios;

import android.location.Location;

public class AbstractHomeBaseActivity extends BaseActivity {

    public AbstractHomeBaseActivity() {
    }

    public Location getLastLocation(){
        return null;
    }
}
