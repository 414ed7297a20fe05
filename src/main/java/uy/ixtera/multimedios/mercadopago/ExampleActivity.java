/*
 * Activity whose only added behavior is clearing its image view's drawable in onDestroy.
 */
package uy.ixtera.multimedios.mercadopago;

import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import uy.ixtera.multimedios.R;

public class ExampleActivity extends AppCompatActivity {

    @Override
    public void onDestroy() {
        super.onDestroy();

        ImageView toDelete = (ImageView) findViewById(R.id.image);
        // findViewById yields null when no view has this id, and the clearing is then skipped.
        if (toDelete != null)
            toDelete.setImageDrawable(null);
    }
}
