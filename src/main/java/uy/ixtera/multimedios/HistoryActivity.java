/*
 * Hosts the transaction history list in a toolbar screen. onCreate sets up a toolbar whose
 * navigation arrow calls onBackPressed, and on a fresh start adds HistoryFragment to the
 * container. Back, from either the arrow or the system key, finishes the whole activity rather
 * than popping the fragment back stack.
 */
package uy.ixtera.multimedios;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uy.ixtera.multimedios.fragments.HistoryFragment;

/**
 * Activity that contain transactions history.
 *
 */

public class HistoryActivity extends AppCompatActivity implements ToolbarActivity {
    /**
     * Serves both as the fragment tag and as the name of its back stack entry.
     */
    public static final String TAG_HISTORY_LIST = "TAG_HISTORY_LIST";
    private Toolbar vToolbar;


    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.m_activity_history );

        vToolbar = (Toolbar)findViewById ( R.id.vAppBar );
        setSupportActionBar ( vToolbar );

        // The title is cleared, so the bar shows only the navigation arrow set next.
        getSupportActionBar ().setTitle ( null );
        vToolbar.setNavigationIcon ( R.drawable.ic_arrow_back_white_24dp );
        vToolbar.setNavigationOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick( View v ) {
                onBackPressed ();
            }
        } );

        // The list is added and pushed under its tag, once: after a recreation the fragment
        // manager restores it.
        if ( savedInstanceState == null ) {
            FragmentManager fm = getSupportFragmentManager ();
            FragmentTransaction ft = fm.beginTransaction ();

            ft.add ( R.id.vContainer, HistoryFragment.newInstance (),
                    TAG_HISTORY_LIST );
            ft.addToBackStack ( TAG_HISTORY_LIST );
            ft.commit ();
        }

    }

    @Override
    public void onBackPressed() {
        // Finishing directly skips the back stack; popping the single list entry first would leave
        // the container empty with the screen still open.
        finish ();
    }

    @Override
    public Toolbar getToolbar() {
        // Exposes the toolbar to code that reaches this activity through ToolbarActivity.
        return vToolbar;
    }
}
