/*
 * onCreate builds the settings screen: most setup methods fill a widget from stored values and
 * attach a listener that writes the choice straight back through Rush models or SessionStore.
 * setDefaultMins and the spinner listeners also put change flags in the pending result intent.
 * platePos, phonePos and cityPos let each spinner listener ignore the callback for the position
 * already shown. The PIN buttons open SecurityActivity, and onResume redraws the PIN state, while
 * the user-data dialog and the add-card result reload the payment list through
 * updateDataSpinnerPhones. onBackPressed returns RESULT_OK only when some flag was set; otherwise
 * the caller sees RESULT_CANCELED.
 */
package uy.ixtera.multimedios;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import java.util.List;

import uy.ixtera.multimedios.adapters.CitySpinnerAdapter;
import uy.ixtera.multimedios.adapters.PhoneSpinnerAdapter;
import uy.ixtera.multimedios.adapters.PlateSpinnerAdapter;
import uy.ixtera.multimedios.model.City;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.Phone;
import uy.ixtera.multimedios.model.Pin;
import uy.ixtera.multimedios.model.UserDataMP;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.MsgUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

/**
 * Settings: default plate, minutes, phone or card and zone, the find-my-car option, the PIN, the
 * Flic button and the MercadoPago user data. Each change is stored at once; on leaving, the result
 * carries changesPlate / changesDefaultTime / changesPhone / changesCity for the settings that
 * changed (HomeActivity, request 103).
 */
public class ConfigActivity extends BaseActivity implements ToolbarActivity {

    /** CardActivity answers the add-card flow (Utils.runStep) under this request code. */
    private static final int REQUEST_NEW_CARD = 105;

    private Toolbar vToolbar;
    private Spinner vSpinnerPlates, vSpinnerPhones, vSpinnerCity;
    private TextView vMins, vState, vMail;
    private Button vBtnEnablePin, vBtnDisablePin;

    /**
     * The adapters hold the rows in spinner order, so a spinner position indexes them directly.
     */
    private PlateSpinnerAdapter mPlatesAdapter;
    private PhoneSpinnerAdapter mPhonesAdapter;
    private CitySpinnerAdapter mCityAdapter;

    /**
     * Position each spinner shows for the stored default. A spinner reports its current position
     * when it is laid out; only a different position is a change.
     */
    private int platePos, phonePos, cityPos;

    /**
     * Flags are only ever added, so a setting changed and then changed back still reports a
     * change.
     */
    private Intent result = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_activity_config);

        vToolbar = (Toolbar) findViewById(R.id.vAppBar);
        setSupportActionBar(vToolbar);
        getSupportActionBar().setTitle(null);
        vToolbar.setTitle("Configuración");
        vToolbar.setLogo(null);
        vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow goes through onBackPressed, so the result is set the same way
                // as with the system back key.
                onBackPressed();
            }
        });

        vSpinnerPlates = (Spinner) findViewById(R.id.vSpinnerPlates);
        vSpinnerPhones = (Spinner) findViewById(R.id.v_spinner_payment_method);
        vSpinnerCity = (Spinner) findViewById(R.id.v_spinner_city);
        vMins = (TextView) findViewById(R.id.vMins);
        vState = (TextView) findViewById(R.id.vState);
        vMail = (TextView) findViewById(R.id.vMail);
        vBtnEnablePin = (Button) findViewById(R.id.vBtnEnablePin);
        vBtnDisablePin = (Button) findViewById(R.id.vBtnDisablePin);

        // These need the views found above. The PIN state is not drawn here because onResume,
        // which runs after onCreate, draws it.
        setupPlates();
        setupMinutes();
        setupPhones();
        setupCities();
        setupMyCar();
        setupPin();

        Button vBtnLinkFlic = (Button) findViewById(R.id.vBtnLinkFlic);
        vBtnLinkFlic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ConfigActivity.this, ConfigFlicActivity.class));
            }
        });

        // With stored data the dialog edits it and calls updateDataSpinnerPhones; without, it
        // stores the data and goes on to add a card (request 105).
        Button vBtnUserData = (Button) findViewById(R.id.vBtnUserData);
        vBtnUserData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showAddMercadopagoMail(ConfigActivity.this, SessionStore.getEmailMercadopago(ConfigActivity.this), 1);
            }
        });
        showUserData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SecurityActivity may have registered, changed or removed the PIN.
        showPinState();
    }

    @Override
    public Toolbar getToolbar() {
        return vToolbar;
    }

    private void setupPlates() {
        final List<Matricula> matriculas = new RushSearch().find(Matricula.class);
        mPlatesAdapter = new PlateSpinnerAdapter(this, 0, matriculas);
        vSpinnerPlates.setAdapter(mPlatesAdapter);
        Matricula mDefault = Matricula.getDefault(this);
        // Position 0 is used when there is no default or it is not listed. The loop has no break,
        // so if several plates share the default's value the last one wins: with plates A, B, C
        // and default B, platePos becomes 1.
        platePos = 0;
        for (int i = 0; i < matriculas.size(); i++) {
            if (mDefault != null && matriculas.get(i).getVal().equals(mDefault.getVal())) {
                platePos = i;
            }
        }
        // Set before the listener is attached; the layout-time callback then reports platePos and
        // is ignored by the guard.
        vSpinnerPlates.setSelection(platePos);
        vSpinnerPlates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == platePos) return;
                platePos = position;
                Matricula selected = mPlatesAdapter.getItem(position);
                // Every selected plate is cleared before the chosen one is set. In the opposite
                // order the clearing loop would unset the chosen plate again when it is the same
                // stored row.
                for (Matricula m : new RushSearch().find(Matricula.class)) {
                    if (m.selected) {
                        m.selected = false;
                        m.save();
                    }
                }
                selected.selected = true;
                selected.save();
                result.putExtra("changesPlate", true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupMinutes() {
        vMins.setText(String.valueOf(SessionStore.getDefaultMins(this)));
        ImageView vBtnAdd = (ImageView) findViewById(R.id.vBtnAdd);
        ImageView vBtnSub = (ImageView) findViewById(R.id.vBtnSub);
        vBtnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the stored value, not the text on screen, so the display and the store
                // cannot drift apart.
                int mins = SessionStore.getDefaultMins(ConfigActivity.this);
                // The stored minutes stay between BUY_MIN_MINS and BUY_MAX_MINS. A step that would
                // cross a limit is refused with a message that ends with that limit.
                if (mins + Consts.BUY_STEP_MINS <= Consts.BUY_MAX_MINS) {
                    setDefaultMins(mins + Consts.BUY_STEP_MINS);
                } else {
                    MsgUtils.showMsg(ConfigActivity.this, getString(R.string.m_max_time_selected) + Consts.BUY_MAX_MINS);
                }
            }
        });
        vBtnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int mins = SessionStore.getDefaultMins(ConfigActivity.this);
                if (mins - Consts.BUY_STEP_MINS >= Consts.BUY_MIN_MINS) {
                    setDefaultMins(mins - Consts.BUY_STEP_MINS);
                } else {
                    MsgUtils.showMsg(ConfigActivity.this, getString(R.string.m_min_time_selected) + Consts.BUY_MIN_MINS);
                }
            }
        });
    }

    /**
     * The only path that changes the minutes here, used by the buttons and by a zone change.
     */
    private void setDefaultMins(int mins) {
        SessionStore.setDefaultMins(this, mins);
        vMins.setText(String.valueOf(mins));
        result.putExtra("changesDefaultTime", true);
    }

    /**
     * Phone accounts and cards, one row per number; phone accounts are left out in BR as in the
     * rest of the app (Utils.setupCountryPhones).
     */
    private void setupPhones() {
        final List<Phone> phones = Utils.setupCountryPhones(new RushSearch().groupBy("number").find(Phone.class), this);
        mPhonesAdapter = new PhoneSpinnerAdapter(this, 0, phones);
        vSpinnerPhones.setAdapter(mPhonesAdapter);
        Phone defaultPhone = Phone.getDefault();
        // indexOf uses Phone.equals; a default missing from the list gives -1, which Math.max
        // turns into 0, the first row.
        phonePos = defaultPhone != null ? Math.max(phones.indexOf(defaultPhone), 0) : 0;
        vSpinnerPhones.setSelection(phonePos);
        vSpinnerPhones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == phonePos) return;
                phonePos = position;
                String number = mPhonesAdapter.getItem(position).getNumber();
                // Goes through every stored Phone, not just the grouped rows, and compares numbers
                // ignoring case, so all rows with the chosen number turn selected and every other
                // row turns unselected; only rows whose flag differs are saved.
                for (Phone p : new RushSearch().find(Phone.class)) {
                    boolean selected = number.equalsIgnoreCase(p.getNumber());
                    if (p.selected != selected) {
                        p.setSelected(selected);
                        p.save();
                    }
                }
                // The purchase screens and the PIN lookup read the paying number from here.
                Utils.selectBuyPhoneNumber = number;
                // The session phone is what isPinEnabled looks up, so the PIN state is redrawn
                // right after it changes.
                SessionStore.setPhone(ConfigActivity.this, number);
                result.putExtra("changesPhone", true);
                showPinState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * The country's zones stored by the zone chooser. A disabled zone is refused as there.
     */
    private void setupCities() {
        final List<City> cities = Utils.getCities(SessionStore.getCountry(this));
        mCityAdapter = new CitySpinnerAdapter(this, 0, cities);
        vSpinnerCity.setAdapter(mCityAdapter);
        // When the stored city and zone match no row, City.getDefault is used, and a value not in
        // the list falls to position 0.
        City current = City.getCityZone(SessionStore.getCity(this), SessionStore.getZone(this), this);
        if (current == null) {
            current = City.getDefault();
        }
        cityPos = current != null ? Math.max(cities.indexOf(current), 0) : 0;
        vSpinnerCity.setSelection(cityPos);
        vSpinnerCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == cityPos) return;
                City city = mCityAdapter.getItem(position);
                // For a disabled zone the spinner goes back to cityPos; because cityPos did not
                // change, the guard ignores the callback that setSelection causes.
                if (!city.isHabilitado()) {
                    Utils.showDisabledZone(ConfigActivity.this);
                    vSpinnerCity.setSelection(cityPos);
                    return;
                }
                cityPos = position;
                City.setCitySelected(city.getCity(), city.getNombreZona());
                SessionStore.setCity(ConfigActivity.this, city.getCity());
                SessionStore.setZone(ConfigActivity.this, city.getNombreZona());
                SessionStore.setIdZone(ConfigActivity.this, city.getIdZona());
                // Same default the zone chooser gives: 60 minutes above zone 3, else 30.
                int mins = city.getIdZona() > 3 ? 60 : 30;
                // Only a real difference goes through setDefaultMins. For example, with 30 minutes
                // stored and zone 2 chosen, no changesDefaultTime flag is set, while zone 4 stores
                // 60 and sets it.
                if (mins != SessionStore.getDefaultMins(ConfigActivity.this)) {
                    setDefaultMins(mins);
                }
                result.putExtra("changesCity", true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupMyCar() {
        SwitchCompat vSwitchMyCar = (SwitchCompat) findViewById(R.id.vSwitchMyCar);
        // This option writes only to SessionStore and sets no change flag in the result.
        vSwitchMyCar.setChecked(SessionStore.getMyCarLocation(this));
        vSwitchMyCar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionStore.setMyCarLocation(ConfigActivity.this, isChecked);
            }
        });
    }

    /**
     * SecurityActivity extras: action true registers (changePin false) or changes (changePin true)
     * the PIN of the session phone; action false removes it.
     */
    private void setupPin() {
        vBtnEnablePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfigActivity.this, SecurityActivity.class);
                intent.putExtra("action", true);
                // With a PIN already enabled the same button changes it instead of registering
                // one.
                intent.putExtra("changePin", isPinEnabled());
                startActivity(intent);
            }
        });
        vBtnDisablePin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConfigActivity.this, SecurityActivity.class);
                intent.putExtra("action", false);
                intent.putExtra("changePin", false);
                startActivity(intent);
            }
        });
    }

    private boolean isPinEnabled() {
        // The PIN belongs to the session phone; with no stored Pin for it the PIN shows as
        // disabled.
        Pin pin = Pin.pinByPhone(SessionStore.getPhone(this));
        return pin != null && pin.isEnable();
    }

    private void showPinState() {
        if (isPinEnabled()) {
            vState.setText("PIN activado");
            vBtnEnablePin.setText(R.string.m_cambiarPIN);
            vBtnDisablePin.setVisibility(View.VISIBLE);
        } else {
            vState.setText("PIN desactivado");
            vBtnEnablePin.setText("Activar PIN");
            vBtnDisablePin.setVisibility(View.GONE);
        }
    }

    private void showUserData() {
        UserDataMP user = SessionStore.getEmailMercadopago(this);
        if (user != null) {
            // Name and surname on one line, the email on the next.
            vMail.setText(user.getName() + " " + user.getSurname() + "\n" + user.getEmail());
        } else {
            vMail.setText("Sin datos cargados");
        }
    }

    /**
     * Called by Utils.showAddMercadopagoMail once edited user data is stored: shows it and
     * reloads the phones and cards.
     */
    public void updateDataSpinnerPhones() {
        showUserData();
        // Builds a new adapter and recomputes phonePos from the stored default phone.
        setupPhones();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A card stored by CardActivity from here joins the list and becomes the default payment.
        if (requestCode == REQUEST_NEW_CARD) {
            // The count and the row at phonePos are taken before the reload and compared after it.
            // For example, 2 rows before and 3 after flags changesPhone, and so does the same
            // count with a different default row. The reload runs whatever resultCode CardActivity
            // gave.
            int countBefore = mPhonesAdapter.getCount();
            // An empty adapter has no row at phonePos to read.
            Phone shownBefore = countBefore > 0 ? mPhonesAdapter.getItem(phonePos) : null;
            updateDataSpinnerPhones();
            if (mPhonesAdapter.getCount() != countBefore
                    || (mPhonesAdapter.getCount() > 0 && !mPhonesAdapter.getItem(phonePos).equals(shownBefore))) {
                result.putExtra("changesPhone", true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Extras stay null until the first putExtra, so only a recorded change makes the result
        // RESULT_OK.
        if (result.getExtras() != null && !result.getExtras().isEmpty()) {
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
