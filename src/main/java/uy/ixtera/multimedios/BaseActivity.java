package uy.ixtera.multimedios;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the module's screens that set their own toolbar as the action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
