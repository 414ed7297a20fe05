package uy.ixtera.multimedios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uy.ixtera.multimedios.fragments.MatriculasFragment;
import uy.ixtera.multimedios.fragments.PlateDetailFragment;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.utils.FragmentUtils;

/**
 * Activity that contain the list of configured plates and the details of the selected plate.
 *
 * There are two fragments in this activity,
 * <ul>
 *     <li> MatriculasFragment, where you can check the configured plates and add new plates.</li>
 *     <li> PlatesDetailFragment, where you can check the selected plate data and modify its data.</li>
 * </ul>
 *
 * @see MatriculasFragment
 * @see PlateDetailFragment
 */

public class MatriculasActivity extends AppCompatActivity implements ToolbarActivity {
    public static final String TAG_PLATES = "TAG_PLATES";
    public static final String TAG_PLATE_DETAIL = "TAG_PLATE_DETAIL";


    private Toolbar vToolbar;
    private Intent dataResult;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        setContentView ( R.layout.m_activity_matriculas );

        vToolbar = ( Toolbar ) findViewById ( R.id.vAppBar );
        setSupportActionBar ( vToolbar );

        // The action bar title ends up null, because the call before the fragment setup overrides
        // the title set earlier.
        vToolbar.setTitle ( "" );
        vToolbar.setSubtitle ( null );

        getSupportActionBar ().setTitle ( R.string.m_plate_plates_ab_title );
        vToolbar.setNavigationIcon ( R.drawable.ic_arrow_back_white_24dp );
        vToolbar.setNavigationOnClickListener ( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                onBackPressed ();
            }
        } );

        getSupportActionBar ().setTitle ( null );

        // The list is added only on first creation. After recreation the fragment manager restores
        // it.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager ();
            FragmentTransaction ft = fm.beginTransaction ();

            ft.add ( R.id.vContainer, MatriculasFragment.newInstance (),
                    TAG_PLATES );
            // Named TAG_PLATES so backToMatriculas can pop back to this entry.
            ft.addToBackStack ( TAG_PLATES );
            ft.commit ();
        }
    }

    @Override
    public Toolbar getToolbar() {
        return vToolbar;
    }

    /**
     * This method manage the navigation to the detail plate fragment.
     * In this activity, if you press to go back in the PlateDetailFragment, MatriculasFragment appears.
     *
     * @see PlateDetailFragment
     * @see MatriculasFragment
     */
    public void goToPlateDetail( Matricula m ) {

        FragmentManager fm = getSupportFragmentManager ();
        FragmentTransaction ft = fm.beginTransaction ();

        // Replaces the list, so back pops this entry and shows the list again.
        ft.replace ( R.id.vContainer , PlateDetailFragment.newInstance ( m ) ,
                TAG_PLATE_DETAIL );
        ft.addToBackStack ( null );
        ft.commit ();
    }

    /**
     * This method manage the navigation to the detail plate fragment.
     * In this activity, if you press to go back in the PlateDetailFragment, MatriculasFragment appears.
     *
     * @see PlateDetailFragment
     * @see MatriculasFragment
     */
    public void goToNewPlate() {
        FragmentManager fm = getSupportFragmentManager ();
        FragmentTransaction ft = fm.beginTransaction ();

        // A null plate opens the detail screen in new plate mode.
        ft.replace ( R.id.vContainer, PlateDetailFragment.newInstance ( null ),
                TAG_PLATE_DETAIL );
        ft.addToBackStack ( TAG_PLATE_DETAIL );
        ft.commit ();
    }

    @Override
    public void onBackPressed() {
        // The result is set only when fragments have put extras into getResult.
        if (dataResult != null && dataResult.getExtras () != null
                && !dataResult.getExtras ().isEmpty ()) {
            setResult ( RESULT_OK, dataResult );
        }
        // At the list, finish instead of popping, because popping the first entry would leave an
        // empty container.
        if(TAG_PLATES.equalsIgnoreCase( FragmentUtils.peekTag( this ) )){
            finish ();
        }else{
            super.onBackPressed();
        }
    }


    public void backToMatriculas() {
        FragmentUtils.backToTag( this, TAG_PLATES );
    }

    /**
     * Created on first use. The same Intent is returned every time, so extras from several
     * fragments build up until back is pressed.
     */
    public Intent getResult() {
        if(dataResult == null){
            dataResult = new Intent (  );
        }
        return dataResult;
    }
}
