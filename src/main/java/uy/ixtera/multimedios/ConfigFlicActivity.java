/*
 * Lets the user pair a Flic button and set, for each of its three press types (single click,
 * double click, hold), whether it is active, which stored plate it uses and how many minutes it
 * asks for. The configuration is one MyFlicButton read from SessionStore. Every edit changes that
 * object and writes the whole object back with SessionStore.setFlicButton. When no button is
 * stored, the screen shows default values, and the edit controls show a toast instead of saving.
 * Pairing goes through FlicScanWizard: its completion callback builds a new MyFlicButton from the
 * values on screen, stores it and attaches a MyFlicButtonAdapter listener to the hardware button.
 * Static fields let the static helpers reach the views and the configuration of the most recently
 * created instance.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.uk.rushorm.core.RushSearch;

import com.mautibla.utils.InputUtils;

import io.flic.poiclib.FlicButton;
import io.flic.poiclib.FlicManager;
import io.flic.poiclib.FlicScanWizard;

import java.util.Calendar;
import java.util.List;

import uy.ixtera.multimedios.adapters.MyFlicButtonAdapter;
import uy.ixtera.multimedios.adapters.PlateSpinnerAdapter;
import uy.ixtera.multimedios.model.Matricula;
import uy.ixtera.multimedios.model.MyFlicButton;
import uy.ixtera.multimedios.utils.Consts;
import uy.ixtera.multimedios.utils.MsgUtils;
import uy.ixtera.multimedios.utils.SessionStore;
import uy.ixtera.multimedios.utils.Utils;

public class ConfigFlicActivity extends AppCompatActivity implements ToolbarActivity, View.OnClickListener {

  private Toolbar vToolbar;
  /**
   * The most recently created instance. The static remove-dialog code uses it to clear the stored
   * configuration and this class's myFlicButton field after the user confirms.
   */
  public static Activity configActivity;
  /**
   * One progress dialog shared by the scan callbacks, which change its message as pairing moves
   * along and dismiss it at the end. It is created non-cancelable so a scan in progress cannot be
   * dismissed by tapping outside it.
   */
  public static ProgressDialog dialog;
  /**
   * Static so that showRemoveFlicsButton, which is static, can reset the label without an
   * instance.
   */
  private static TextView flic_actives_state;
  private Spinner  vSpinnerPlates, vSpinnerPlatesDobleClic, vSpinnerPlatesClicSostenido;
  private PlateSpinnerAdapter mPlatesAdapter, mPlatesAdapterDobleClic, mPlatesAdapterClicSostenido;
  /**
   * The plate currently selected in each of the three spinners. A newly paired button copies its
   * plate values from these fields.
   */
  private Matricula mDefault, mDefaultDobleClic, mDefaultClicSostenido;
  /**
   * Every stored plate, loaded once in onCreate and shared by all three adapters. Spinner
   * positions are found with indexOf on this list, so they depend on how Matricula defines
   * equality.
   */
  private List<Matricula> matriculas;
  private TextView vMins, vMinsDobleClic, vMinsClicSostenido;
  private Integer defaultMins;
  private ImageView vBtnAdd, vBtnAddDobleClic, vBtnSubDobleClic, vBtnSub, vBtnAddClicSostenido, vBtnSubClicSostenido;
  private static ImageView remove_flics;
  private Button vBtnLinkFlic, clic_activo, clic_inactivo, doble_clic_activo, doble_clic_inactivo, clic_sostenido_activo, clic_sostenido_inactivo;
  /**
   * The configuration being edited. It is null when no button is stored or after removal, and then
   * every edit branch in onClick only shows a toast.
   */
  private MyFlicButton myFlicButton;
  private static String TAG = "Flic";

  /**
   * Wiring order matters. The spinners and their adapters must exist before any selection is set,
   * and performButtons must assign the toggle Button fields before loadDefaultView or updateView
   * passes them to activateButton.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_config_flic);
    configActivity = this;
    // The dialog is built here, once per instance, and reused for every scan started from this
    // screen.
    dialog = new ProgressDialog(this);
    dialog.setCancelable(false);
    // The stored configuration is loaded before the spinner listeners are attached, because those
    // listeners write each selection into it.
    myFlicButton = SessionStore.getFlicButton(this);

    vToolbar = (Toolbar) findViewById(R.id.vAppBar);
    setSupportActionBar(vToolbar);
    getSupportActionBar().setTitle(null);
    vToolbar.setTitle(R.string.m_estaciona_al_toque);
    vToolbar.setLogo(null);

    vToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
    vToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
  }
    });

    // Spinner vehículo
    vSpinnerPlates = findViewById(R.id.vSpinnerPlates);
    vSpinnerPlatesDobleClic = findViewById(R.id.vSpinnerPlatesDobleClic);
    vSpinnerPlatesClicSostenido = findViewById(R.id.vSpinnerPlatesClicSostenido);
    // Loads all Matricula rows through the Rush ORM. If the list is empty, no spinner row is ever
    // selected and the plate fields stay null.
    matriculas = new RushSearch().find(Matricula.class);
    mPlatesAdapter = new PlateSpinnerAdapter(this, 0, matriculas);
    vSpinnerPlates.setAdapter(mPlatesAdapter);
    // Every selection, including the automatic ones made when the screen sets a position, records
    // the plate's value for single click. When a button is stored, the whole configuration is
    // saved again.
    vSpinnerPlates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        mDefault = mPlatesAdapter.getItem(position);
        if (myFlicButton!=null) {
          myFlicButton.setClickMatricula(mDefault.getVal());
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Same pattern for double click, with its own adapter over the shared plate list, so each
    // spinner's selection is independent.
    mPlatesAdapterDobleClic = new PlateSpinnerAdapter(this, 0, matriculas);
    vSpinnerPlatesDobleClic.setAdapter(mPlatesAdapterDobleClic);
    vSpinnerPlatesDobleClic.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        mDefaultDobleClic = mPlatesAdapterDobleClic.getItem(position);
        if (myFlicButton!=null) {
          myFlicButton.setDobleClickMatricula(mDefaultDobleClic.getVal());
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    // Same pattern for the hold press.
    mPlatesAdapterClicSostenido = new PlateSpinnerAdapter(this, 0, matriculas);
    vSpinnerPlatesClicSostenido.setAdapter(mPlatesAdapterClicSostenido);
    vSpinnerPlatesClicSostenido.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        mDefaultClicSostenido = mPlatesAdapterClicSostenido.getItem(position);
        if (myFlicButton!=null) {
          myFlicButton.setSostenidoClickMatricula(mDefaultClicSostenido.getVal());
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView) {
      }
    });

    Calendar strictTime = (Calendar) Calendar.getInstance().clone();
    strictTime.set(Calendar.HOUR_OF_DAY, Consts.START_HOUR);
    strictTime.set(Calendar.MINUTE, 0);
    strictTime.set(Calendar.SECOND, 0);
    // Each plus and minus image, for all three press types, is routed to this class's onClick and
    // handled by its view id.
    vBtnAdd = findViewById(R.id.vBtnAdd);
    vBtnSub = findViewById(R.id.vBtnSub);
    vBtnAdd.setOnClickListener(this);
    vBtnSub.setOnClickListener(this);
    vMins = findViewById(R.id.vMins);

    vBtnAddDobleClic = findViewById(R.id.vBtnAddDobleClic);
    vBtnSubDobleClic = findViewById(R.id.vBtnSubDobleClic);
    vBtnAddDobleClic.setOnClickListener(this);
    vBtnSubDobleClic.setOnClickListener(this);

    // The remove control is looked up before showRemoveFlicsButton runs, which needs both it and
    // flic_actives_state to be assigned.
    remove_flics = findViewById(R.id.remove_flics);
    remove_flics.setOnClickListener(this);

    vBtnAddClicSostenido = findViewById(R.id.vBtnAddClicSostenido);
    vBtnSubClicSostenido = findViewById(R.id.vBtnSubClicSostenido);
    vBtnAddClicSostenido.setOnClickListener(this);
    vBtnSubClicSostenido.setOnClickListener(this);

    vMinsClicSostenido = findViewById(R.id.vMinsClicSostenido);
    vMinsDobleClic = findViewById(R.id.vMinsDobleClic);
    flic_actives_state = findViewById(R.id.flic_actives_state);
    showRemoveFlicsButton(this);
    // Must come before loadDefaultView, which passes the toggle buttons found here to
    // activateButton.
    performButtons();

    loadDefaultView();

    // A stored configuration replaces the default values with its saved toggles, minutes and
    // plates.
    if (myFlicButton!=null) {
      updateView();
    } else {
      loadDefaultView();
    }
  }

  /**
   * Shows the remove control while FlicManager knows at least one button. Otherwise it hides the
   * control and resets the label to the "none" text. When buttons are known, the label is left as
   * it is.
   */
  public static void showRemoveFlicsButton(Context contextInit){

    if (FlicManager.getManager().getKnownButtons().size()>0){
      remove_flics.setVisibility(View.VISIBLE);
    } else {
      flic_actives_state.setText(contextInit.getString(R.string.m_any));
      remove_flics.setVisibility(View.GONE);
    }
  }
  /**
   * Puts the screen in its unpaired state: the name label is reset, the minutes show 60, 120 and
   * 180 for single, double and hold, each spinner moves to the default plate, and all three press
   * types are styled as inactive.
   */
  private void loadDefaultView() {
    flic_actives_state.setText(getString(R.string.m_any));
    defaultMins = SessionStore.getDefaultMins(this);
    InputUtils.setNum(vMins, 60);
    InputUtils.setNum(vMinsDobleClic, 120);
    InputUtils.setNum(vMinsClicSostenido, 180);

    mDefault = Matricula.getDefault(this);
    if (mDefault != null) {
      final int index = matriculas.indexOf(mDefault);
      vSpinnerPlates.setSelection(index);
      // The same selection is posted to run again after the work already queued on the view, so it
      // still holds once the spinner has finished its pending layout.
      vSpinnerPlates.post(new Runnable() {
        @Override
        public void run() {
          vSpinnerPlates.setSelection(index);
        }
      });
    }

    mDefaultDobleClic = Matricula.getDefault(this);
    if (mDefault != null) {
      final int index = matriculas.indexOf(mDefaultDobleClic);
      vSpinnerPlatesDobleClic.setSelection(index);
      vSpinnerPlatesDobleClic.post(new Runnable() {
        @Override
        public void run() {
          vSpinnerPlatesDobleClic.setSelection(index);
        }
      });
    }

    mDefaultClicSostenido = Matricula.getDefault(this);
    if (mDefault != null) {
      final int index = matriculas.indexOf(mDefaultClicSostenido);
      vSpinnerPlatesClicSostenido.setSelection(index);
      vSpinnerPlatesClicSostenido.post(new Runnable() {
        @Override
        public void run() {
          vSpinnerPlatesClicSostenido.setSelection(index);
        }
      });
    }

    // activateButton highlights its first argument, so here the inactive button of each pair is
    // the one shown as selected.
    activateButton(clic_inactivo, clic_activo);
    activateButton(doble_clic_inactivo, doble_clic_activo);
    activateButton(clic_sostenido_inactivo, clic_sostenido_activo);
  }

  /**
   * Re-reads the stored configuration each time the activity comes back from being stopped, so the
   * screen reflects what is in storage rather than the in-memory copy.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    myFlicButton = SessionStore.getFlicButton(this);
    if (myFlicButton!=null) {
      updateView();
    } else {
      loadDefaultView();
    }
  }

  /**
   * Requires myFlicButton to be non-null. It copies the name, the three active flags, the three
   * minute values and the three plates into the views. Each plate is looked up again by its stored
   * val.
   */
  private void updateView() {
    flic_actives_state.setText(myFlicButton.getName());

    if (myFlicButton.getClickActivo()) {
      activateButton(clic_activo, clic_inactivo);
    } else {
      activateButton(clic_inactivo, clic_activo);

    }
    if (myFlicButton.getDobleClickActivo()) {
      activateButton(doble_clic_activo, doble_clic_inactivo);
    } else {
      activateButton(doble_clic_inactivo, doble_clic_activo);
    }
    if (myFlicButton.getSostenidoClickActivo()) {
      activateButton(clic_sostenido_activo, clic_sostenido_inactivo);
    } else {
      activateButton(clic_sostenido_inactivo, clic_sostenido_activo);
    }


    InputUtils.setNum(vMins, myFlicButton.getClickMins());
    InputUtils.setNum(vMinsDobleClic, myFlicButton.getDobleClickMins());
    InputUtils.setNum(vMinsClicSostenido, myFlicButton.getSostenidoClickMins());

    // Finds the plate whose val column equals the stored single-click value. If no row matches,
    // the spinner keeps its current position.
    mDefault = new RushSearch().whereEqual("val", myFlicButton.getClickMatricula()).findSingle(Matricula.class);
    if (mDefault != null) {
      final int index = matriculas.indexOf(mDefault);
      vSpinnerPlates.setSelection(index);
      vSpinnerPlates.post(new Runnable() {
        @Override
        public void run() {
          vSpinnerPlates.setSelection(index);
        }
      });
    }

    mDefaultDobleClic = new RushSearch().whereEqual("val", myFlicButton.getDobleClickMatricula()).findSingle(Matricula.class);
    if (mDefaultDobleClic != null) {
      final int index = matriculas.indexOf(mDefaultDobleClic);
      vSpinnerPlatesDobleClic.setSelection(index);
      vSpinnerPlatesDobleClic.post(new Runnable() {
        @Override
        public void run() {
          vSpinnerPlatesDobleClic.setSelection(index);
        }
      });
    }

    mDefaultClicSostenido = new RushSearch().whereEqual("val", myFlicButton.getSostenidoClickMatricula()).findSingle(Matricula.class);
    if (mDefaultClicSostenido != null) {
      final int index = matriculas.indexOf(mDefaultClicSostenido);
      vSpinnerPlatesClicSostenido.setSelection(index);
      vSpinnerPlatesClicSostenido.post(new Runnable() {
        @Override
        public void run() {
          vSpinnerPlatesClicSostenido.setSelection(index);
        }
      });
    }

  }

  /**
   * Looks up the link button and the six on/off toggles and routes all their clicks to onClick.
   */
  private void performButtons() {
    vBtnLinkFlic = findViewById(R.id.vBtnLinkFlic);
    clic_activo = findViewById(R.id.clic_activo);
    clic_inactivo = findViewById(R.id.clic_inactivo);
    vBtnLinkFlic.setOnClickListener(this);
    clic_activo.setOnClickListener(this);
    clic_inactivo.setOnClickListener(this);

    doble_clic_activo = findViewById(R.id.doble_clic_activo);
    doble_clic_inactivo = findViewById(R.id.doble_clic_inactivo);
    doble_clic_activo.setOnClickListener(this);
    doble_clic_inactivo.setOnClickListener(this);

    clic_sostenido_activo = findViewById(R.id.clic_sostenido_activo);
    clic_sostenido_inactivo = findViewById(R.id.clic_sostenido_inactivo);
    clic_sostenido_activo.setOnClickListener(this);
    clic_sostenido_inactivo.setOnClickListener(this);


  }

  /**
   * Cancels the scan wizard so a scan started from this screen does not keep running after the
   * activity is destroyed.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    FlicManager.getManager().getScanWizard().cancel();
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
  }

  @Override
  public Toolbar getToolbar() {
    return null;
  }



  /**
   * Dispatches on the clicked view's id. Every editing branch follows the same rule: with a stored
   * button, it updates the view, changes the field and saves the whole configuration; without one,
   * it only shows the "do step 1 first" toast.
   */
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      // Starts pairing. The progress dialog stays up through the discovery, connection and
      // completion callbacks until onCompleted or onFailed dismisses it.
      case R.id.vBtnLinkFlic:
        dialog.setMessage(getString(R.string.scanning_button));
        dialog.show();
        FlicManager.getManager().getScanWizard().start(new FlicScanWizard.Callback() {
          @Override
          public void onDiscovered(FlicScanWizard scan, String bdAddr, int rssi, final boolean isPrivateMode, int revision) {
            // The message shown depends only on whether the discovered button reports private
            // mode; the address, signal strength and revision are not used.
            if (isPrivateMode) {
              dialog.setMessage(getString(R.string.found_private_button));

            } else {
              dialog.setMessage(getString(R.string.found_private_connnecting));
            }
          }
          @Override
          public void onBLEConnected(FlicScanWizard scan, String bdAddr) {
            dialog.setMessage(getString(R.string.connection_stablished));
          }
          // Builds a fresh configuration from what the screen shows. It replaces any stored one
          // and is then shown through updateView.
          @Override
          public void onCompleted(FlicScanWizard scan, final FlicButton button) {
            dialog.setMessage(getString(R.string.flic_added));
            if (button != null) {
              String UUID = button.getButtonUuid();
              String nombre =  button.getName();
              // Without stored plates no spinner row was ever selected, so the plates stay null
              // until one is chosen on this screen.
              String clickMatricula =  mDefault != null ? mDefault.getVal() : null;
              // Minutes are read from the text views, so a button paired straight away gets the
              // defaults of 60, 120 and 180.
              Integer clickMins =  InputUtils.getInt(vMins);
              String dobleClickMatricula =  mDefaultDobleClic != null ? mDefaultDobleClic.getVal() : null;
              Integer dobleClickMins =  InputUtils.getInt(vMinsDobleClic);
              String sostenidoClickMatricula =  mDefaultClicSostenido != null ? mDefaultClicSostenido.getVal() : null;
              Integer sostenidoClickMins =  InputUtils.getInt(vMinsClicSostenido);

              flic_actives_state.setText(nombre);
              // All three active flags are passed as false, so a newly paired button starts with
              // every press type switched off until the user turns them on.
              myFlicButton = new MyFlicButton(UUID, nombre, false, clickMatricula, clickMins, false,
                      dobleClickMatricula, dobleClickMins, false, sostenidoClickMatricula, sostenidoClickMins);
              SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
              // Shows the remove control, since FlicManager now knows a button.
              showRemoveFlicsButton(configActivity);
              updateView();
              // The listener is built with the application context rather than with this activity.
              button.addEventListener(new MyFlicButtonAdapter(getApplicationContext()));

            } else {
              Toast.makeText(ConfigFlicActivity.this, "Did not grab any button", Toast.LENGTH_SHORT).show();
            }
            // Runs whether or not a button was returned, so the dialog always closes after
            // completion.
            dialog.dismiss();
          }
          @Override
          public void onFailed(FlicScanWizard scan, int errorCode) {
            dialog.setCancelable(true);
            dialog.dismiss();

            // Codes 2 and 3 both open the shared Flic error dialog. Codes 0, 1 and 4 to 8 each
            // show their own message resource. Any other code only closes the progress dialog,
            // with no message.
            switch (errorCode){
              case 2:
                Utils.showFlicError(ConfigFlicActivity.this);
                break;
              case 3:
                Utils.showFlicError(ConfigFlicActivity.this);
                break;
              case 0:
                Utils.showError(getString(R.string.m_scanning_error), ConfigFlicActivity.this);
                break;
              case 1:
                Utils.showError(getString(R.string.m_bluetooth_off_flic_error), ConfigFlicActivity.this);
                break;
              case 4:
                Utils.showError(getString(R.string.m_timeout_flic_error), ConfigFlicActivity.this);
                break;
              case 5:
                Utils.showError(getString(R.string.m_bluetooth_timeout_flic_error), ConfigFlicActivity.this);
                break;
              case 6:
                Utils.showError(getString(R.string.m_cant_reach_backend_flic_error), ConfigFlicActivity.this);
                break;
              case 7:
                Utils.showError(getString(R.string.m_invalid_data_flic_error), ConfigFlicActivity.this);
                break;
              case 8:
                Utils.showError(getString(R.string.m_restart_bluetooth_feature_flic_error), ConfigFlicActivity.this);
                break;
            }
          }
        });
        break;
      // addMins returns the displayed value, which is unchanged if the limit stopped the step, and
      // that value is saved either way.
      case R.id.vBtnAdd:
        if (myFlicButton!=null) {
          myFlicButton.setClickMins(addMins(vMins));
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.vBtnSub:
        if (myFlicButton!=null) {
          myFlicButton.setClickMins(subMins(vMins));
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.vBtnAddDobleClic:
        if (myFlicButton!=null) {
          myFlicButton.setDobleClickMins(addMins(vMinsDobleClic));
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.vBtnSubDobleClic:
        if (myFlicButton!=null) {
          myFlicButton.setDobleClickMins(subMins(vMinsDobleClic));
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.vBtnAddClicSostenido:
        if (myFlicButton!=null) {
          myFlicButton.setSostenidoClickMins(addMins(vMinsClicSostenido));
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.vBtnSubClicSostenido:
        if (myFlicButton!=null) {
          myFlicButton.setSostenidoClickMins(subMins(vMinsClicSostenido));
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      // Each toggle highlights its own button, clears its partner, sets the matching flag and
      // saves.
      case R.id.clic_activo:
        if (myFlicButton!=null) {
          activateButton(clic_activo, clic_inactivo);
          myFlicButton.setClickActivo(true);
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.clic_inactivo:
        if (myFlicButton!=null) {
          activateButton(clic_inactivo, clic_activo);
          myFlicButton.setClickActivo(false);
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.doble_clic_activo:
        if (myFlicButton!=null) {
          activateButton(doble_clic_activo, doble_clic_inactivo);
          myFlicButton.setDobleClickActivo(true);
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.doble_clic_inactivo:
        if (myFlicButton!=null) {
          activateButton(doble_clic_inactivo, doble_clic_activo);
          myFlicButton.setDobleClickActivo(false);
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.clic_sostenido_inactivo:
        if (myFlicButton!=null) {
          activateButton(clic_sostenido_inactivo, clic_sostenido_activo);
          myFlicButton.setSostenidoClickActivo(false);
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.clic_sostenido_activo:
        if (myFlicButton!=null) {
          activateButton(clic_sostenido_activo, clic_sostenido_inactivo);
          myFlicButton.setSostenidoClickActivo(true);
          SessionStore.setFlicButton(ConfigFlicActivity.this, myFlicButton);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
      // Removal is offered only while a configuration is stored. The dialog itself forgets every
      // button known to FlicManager, not just this one.
      case R.id.remove_flics:
        if (myFlicButton!=null) {
          showRemoveFlics(this);
        } else {
          Toast.makeText(this, getString(R.string.m_paso_1_ejecutar),Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  /**
   * Opens a non-cancelable confirmation dialog built from its own layout. Accept disconnects and
   * forgets every button FlicManager knows, deletes the stored configuration, clears myFlicButton
   * on configActivity and then updates the remove control's visibility. Cancel only closes the
   * dialog. The static reach through configActivity assumes it holds a ConfigFlicActivity, which
   * onCreate sets.
   */
  public static void showRemoveFlics(Activity activity){
    View view = activity.getLayoutInflater().inflate(R.layout.m_dialog_remove_flics, null);
    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
    dialog.setCancelable(false);
    dialog.setView(view);
    final AlertDialog ad = dialog.show();
    Button aceptar = ad.findViewById(R.id.aceptar);
    Button cancelar = ad.findViewById(R.id.cancelar);
    aceptar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        List<FlicButton> knownFlicButtons = FlicManager.getManager().getKnownButtons();
        for (FlicButton knownFlicButton : knownFlicButtons) {
          // Any connection, or pending connection attempt, is ended before the button is
          // forgotten.
          knownFlicButton.disconnectOrAbortPendingConnection();
          FlicManager.getManager().forgetButton(knownFlicButton);

        }
        SessionStore.removeFlicButton(configActivity);
        ((ConfigFlicActivity) configActivity).myFlicButton = null;
        ad.dismiss();
        showRemoveFlicsButton(configActivity);
      }
    });
    cancelar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ad.dismiss();
      }
    });

  }
  /**
   * Styles a two-button on/off pair: b1 gets the green background with white text as the selected
   * choice, and b2 gets the white background with black text.
   */
  private void activateButton(Button b1, Button b2) {
    b1.setBackgroundResource(R.drawable.btn_default_green);
    b1.setTextColor(Color.parseColor("#ffffff"));
    b2.setBackgroundResource(R.drawable.btn_default_white);
    b2.setTextColor(Color.parseColor("#000000"));
  }

  /**
   * Reads the whole number shown in the view. If it is below Consts.BUY_MAX_MINS, it adds one
   * Consts.BUY_STEP_MINS and shows the result. Otherwise it shows a message naming the maximum and
   * leaves the text unchanged. For example, 60 becomes 60 plus one step.
   */
  private Integer addMins(TextView vMins) {
    Integer mins;
    mins = InputUtils.getInt(vMins);
    if (mins < Consts.BUY_MAX_MINS) {
      mins = mins + Consts.BUY_STEP_MINS;
      InputUtils.setNum(vMins, mins);
    } else {
      MsgUtils.showMsg(this, getString(R.string.m_max_time_selected) + Consts.BUY_MAX_MINS);
    }
    return mins;
  }

  /**
   * The mirror of addMins. While the value is above Consts.BUY_MIN_MINS, it subtracts one
   * Consts.BUY_STEP_MINS. Otherwise it shows the minimum in a message. It returns the value now
   * displayed in either case.
   */
  private Integer subMins(TextView vMins) {
    Integer mins;
    mins = InputUtils.getInt(vMins);
    if (mins > Consts.BUY_MIN_MINS) {
      mins = mins - Consts.BUY_STEP_MINS;
      InputUtils.setNum(vMins, mins);
    } else {
      MsgUtils.showMsg(this, getString(R.string.m_min_time_selected) + Consts.BUY_MIN_MINS);
    }

    return mins;
  }
}
