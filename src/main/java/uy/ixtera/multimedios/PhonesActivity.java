/*
 * Shows the saved Phone records in a two-column grid where the user can add or delete entries, and
 * reports any change back to the calling screen. Before the grid is built, setupGalleryAdapter
 * makes sure the shared payment-method list in Consts is filled. If it is empty, the list is
 * fetched from MercadoPago, with a fallback to the copy cached in SessionStore; setupGallery then
 * queries the database and binds the adapter. State is shared through static fields in Consts and
 * Utils, and changes are collected in a lazily created result Intent that is returned when the
 * screen closes.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.uk.rushorm.core.RushSearch;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mercadopago.adapters.ErrorHandlingCallAdapter;
import com.mercadopago.core.MercadoPago;
import com.mercadopago.model.ApiException;
import com.mercadopago.model.PaymentMethod;
import com.mercadopago.util.ApiUtil;
import com.mercadopago.util.LayoutUtil;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import uy.ixtera.multimedios.adapters.GalleryAdapter;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

public class PhonesActivity extends AppCompatActivity implements ToolbarActivity, Toolbar.OnMenuItemClickListener {

    /**
     * Created on demand by getResult; onBackPressed returns it only if at least one extra was put
     * on it.
     */
    public Intent dataResult;
    public GalleryAdapter mAdapter;

    private Toolbar vToolbar;
    private FloatingActionButton vBtnAdd;
    private RecyclerView recyclerView;

    /**
     * Backs both the adapter and the position lookups in the tap listener and deleteOnAdapter;
     * setupGallery replaces it with a fresh query result each time.
     */
    private List<Phone> phones = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_phones);

        // Publishes this instance through a static field so other code can reach the live screen.
        Consts.phonesActivity = this;

        setUpMenuActions();

        vBtnAdd = (FloatingActionButton) findViewById(R.id.vBtnAdd);
        vBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPhoneAction();
            }
        });

        // onResume and onRestart call setupGalleryAdapter again, so the grid picks up changes made
        // on other screens.
        setupGalleryAdapter();
    }

    private void addPhoneAction() {
        // Clears any card under edit so the flow that follows starts a new entry.
        Consts.cardMPToEdit = null;
        // For country "BR", the flow goes to step 2 when MercadoPago email data is already stored,
        // or asks for that email first. Other countries pick a payment method to add.
        if(SessionStore.getCountry(getApplicationContext()).equals("BR")) {
            UserDataMP userData = SessionStore.getEmailMercadopago(this);
            Consts.newCardMP = true;
            if (userData != null) {
                Utils.runStep2(PhonesActivity.this);
            } else {
                Utils.showAddMercadopagoMail(this, null, 1);
            }
        }else{
            Utils.showSelectPaymentMethodToAdd(PhonesActivity.this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful NEW_PHONES result carrying "newPhoneAdded" reloads the grid and flags
        // "changesPhone" for the caller.
        if (requestCode == Consts.Requests.NEW_PHONES) {
            if (resultCode == RESULT_OK && data != null) {
                if (data.hasExtra("newPhoneAdded")) {
                    setupGalleryAdapter();
                    getResult().putExtra("changesPhone", true);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        setupGalleryAdapter();
    }

    public void closeActivity() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Drops the shared delete selection so it does not carry over to the next visit.
        Utils.listPhonesToDelete = new ArrayList<>();
        // With no extras, no result is set, so the caller gets Activity's default RESULT_CANCELED.
        if (dataResult != null && dataResult.getExtras() != null && !dataResult.getExtras().isEmpty()) {
            setResult(RESULT_OK, dataResult);
        }
        finish();
    }

    public void setUpMenuActions() {
        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        vToolbar.setTitle(R.string.m_phones_ab_title);
        vToolbar.setLogo(null);
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        vToolbar.inflateMenu(R.menu.m_phones);
        vToolbar.setOnMenuItemClickListener(this);
    }

    public void notifyDataChanged() {
        getResult().putExtra("changesPhone", true);
    }

    public void setupGallery() {
        // When MercadoPago is not active, only rows with is_phone true are listed. Grouping by
        // number yields one entry per number.
        if(!Consts.isMPActive)
            phones = new RushSearch().whereEqual("is_phone",true ).groupBy("number").find(Phone.class);
        else
            phones = new RushSearch().groupBy("number").find(Phone.class);

        Log.i("TAG", "setupGallery: "+phones.toString());

        mAdapter = new GalleryAdapter(this, phones);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Two columns per row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getApplicationContext(), 2);
        // set LayoutManager to RecyclerView
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        // A tap stores the tapped Phone in Utils.actualPhone, indexed into the same list the
        // adapter shows. A long press does nothing here.
        recyclerView.addOnItemTouchListener(new GalleryAdapter.RecyclerTouchListener(getApplicationContext(), recyclerView, new GalleryAdapter.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                Utils.actualPhone = phones.get(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    /**
     * On success, keeps only the supported methods, stores them in Consts and the SessionStore
     * cache, then builds the grid. On failure, it builds the grid from the cache only if the
     * "PaymentMethods" preference is set, and shows the no-connection message when offline.
     */
    public void getPaymentMethodsAsync(String merchantPublicKey, final Activity mActivity) {

        new MercadoPago.Builder()
                .setContext(mActivity)
                .setPublicKey(merchantPublicKey)
                .build()
                .getPaymentMethods()
                .enqueue(new ErrorHandlingCallAdapter.MyCallback<List<PaymentMethod>>() {
                    @Override
                    public void success(Response<List<PaymentMethod>> response) {
                        // Assigning Consts.paymentMethods here means later setupGalleryAdapter
                        // calls skip the network request.
                        Consts.paymentMethods = Utils.getSupportedPaymentMethods(response.body());
                        SessionStore.setPaymentMethods(mActivity, Consts.paymentMethods);
                        Log.i("TAG", "getPaymentMethodsAsync: "+Consts.paymentMethods.toString());
                        setupGallery();
                    }

                    @Override
                    public void failure(ApiException apiException) {
                        if(SessionStore.isPreferenceSet(mActivity, "PaymentMethods")) {
                            Consts.paymentMethods = SessionStore.getPaymentMethods(mActivity);
                            setupGallery();
                        }

                        if (!ApiUtil.checkConnection(mActivity)) {
                            LayoutUtil.showRefreshLayout(mActivity);
                            Toast.makeText(mActivity, mActivity.getString(com.mercadopago.R.string.mpsdk_no_connection_message), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    private void setupGalleryAdapter() {
        String country = SessionStore.getCountry(this);
        // The fetch runs only while the shared list is null or empty, and the public key used
        // depends on the stored country.
        if (Consts.paymentMethods == null || Consts.paymentMethods.isEmpty()) {
            if (country.equals("BR")) {
                getPaymentMethodsAsync("YOUR_MERCADOPAGO_BR_PUBLIC_KEY", PhonesActivity.this);
            } else {
                getPaymentMethodsAsync("YOUR_MERCADOPAGO_PUBLIC_KEY", PhonesActivity.this);
            }
        } else {
            setupGallery();
        }
    }
    private void deleteOnAdapter() {
        // Deletion is refused when nothing is selected, or when the selection count equals the
        // number of listed phones, so at least one stays. With 3 phones, selecting 3 shows a
        // message, while selecting 2 deletes those 2. The check compares counts only.
        if (Utils.listPhonesToDelete.size() == 0) {
            Toast.makeText(PhonesActivity.this, getString(R.string.seleccioneElementos), Toast.LENGTH_SHORT).show();
        } else if (Utils.listPhonesToDelete.size() == phones.size()) {
            Toast.makeText(PhonesActivity.this, getString(R.string.noPosibleDeleteAction), Toast.LENGTH_SHORT).show();
        } else {
            for (int i = 0; i < Utils.listPhonesToDelete.size(); i++) {
                Utils.listPhonesToDelete.get(i).delete();
            }
            // The selection is reset before reloading so the rebuilt grid starts with nothing
            // marked.
            Utils.listPhonesToDelete = new ArrayList<>();
            setupGalleryAdapter();
            // Marks the result so the caller knows the phone list changed.
            getResult().putExtra("changesPhone", true);
        }
    }

    private void editCardPayment() {

    }

    public Intent getResult() {
        if (dataResult == null) {
            dataResult = new Intent();
        }
        return dataResult;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        // A matched save item returns false, so only delete reports the click as handled.
        if (id == R.id.vMenuSave) {

        } else if (id == R.id.vMenuDelete) {
            deleteOnAdapter();
            return true;
        }
        return false;
    }

    @Override
    public Toolbar getToolbar() {
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupGalleryAdapter();
    }
}
