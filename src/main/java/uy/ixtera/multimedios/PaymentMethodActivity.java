/*
 * Shows the payment methods held in Consts.paymentMethods as a ListView backed by an
 * AdapterPayment. The toolbar carries the payment-method title, and its back arrow calls
 * onBackPressed. Once the list is set, the activity stores itself in Consts.paymentMethodActivity.
 */
package uy.ixtera.multimedios;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import uy.ixtera.multimedios.adapters.AdapterPayment;
import uy.ixtera.multimedios.utils.Consts;

public class PaymentMethodActivity  extends AppCompatActivity{

    private Toolbar vToolbar;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_method);


        // Configuración Toolbar
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        // Clearing the action bar title first lets the toolbar title set next take effect without
        // the activity label.
        getSupportActionBar().setTitle(null);

        vToolbar.setTitle(R.string.m_payment_method);
        vToolbar.setLogo(null);

        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The adapter receives whatever Consts.paymentMethods holds when onCreate runs.
        setAdapterList();
        // Publishes this instance in a static field so other classes can reach the running
        // activity.
        Consts.paymentMethodActivity = this;
    }

    private void setAdapterList(){
        AdapterPayment adapter = new AdapterPayment (this, Consts.paymentMethods);
        ListView listView = (ListView) findViewById(R.id.listview);
        listView.setAdapter(adapter);
    }
}
