/*
 * Exercises the plates screen (MatriculasActivity) opened for a result from HomeActivity's menu:
 * adding, refusing, editing, deleting and choosing the default plate. The first test also checks
 * that the result reaches home's pages. HomeSetup.zone prepares the zone before HomeSetup.home
 * builds home, and the tests rely on it leaving exactly one stored plate, HomeSetup.plate. Helpers
 * act through the screen's views and toolbar menu and idle the main looper after each action, so
 * posted UI work has run before any assertion.
 */
package uy.ixtera.multimedios;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import co.uk.rushorm.core.RushSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import uy.ixtera.multimedios.fragments.BuyFragment;
import uy.ixtera.multimedios.fragments.HomeFragment;
import uy.ixtera.multimedios.model.Matricula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;

@RunWith(RobolectricTestRunner.class)
public class PlatesTest {

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Asserts that home starts MatriculasActivity for a result with request code 101, then builds
     * the screen from that same intent so it receives home's extras.
     */
    private static MatriculasActivity openPlates(HomeActivity home) {
        home.findViewById(R.id.vMenuOptMatriculas).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MatriculasActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(101, started.requestCode);
        MatriculasActivity plates = Robolectric.buildActivity(MatriculasActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        return plates;
    }

    private static ListAdapter list(MatriculasActivity plates) {
        return ((ListView) plates.findViewById(R.id.vList)).getAdapter();
    }

    /**
     * Fires the toolbar item directly, without showing the menu.
     */
    private static void menu(MatriculasActivity plates, int id) {
        plates.getToolbar().getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void openNew(MatriculasActivity plates) {
        plates.findViewById(R.id.vBtnAdd).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The plate and label typed in the open form, "save": the error shown, or null when it was stored. */
    private static String save(MatriculasActivity plates, String plate) {
        // The fields are looked up inside vContainer, the open form. The label is always
        // "trabajo", which the tests expect stored as "TRABAJO".
        View form = plates.findViewById(R.id.vContainer);
        type(form, R.id.vPlate, plate);
        type(form, R.id.vLabel, "trabajo");
        menu(plates, R.id.vMenuSave);
        TextView error = plates.findViewById(R.id.errorPlate);
        // A missing or hidden errorPlate view counts as success. A save that opens a dialog
        // instead, as in the Brazil test, also returns null.
        return error != null && error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static String add(MatriculasActivity plates, String plate) {
        openNew(plates);
        return save(plates, plate);
    }

    /**
     * Finds rows by stored value, which has no spaces (for example "SAB1234"), and clicks them
     * with a null view. If nothing matches, nothing is clicked and the screen is left as it was.
     */
    private static void edit(MatriculasActivity plates, String plate) {
        ListView list = plates.findViewById(R.id.vList);
        for (int i = 0; i < list.getCount(); i++) {
            if (plate.equals(((Matricula) list.getItemAtPosition(i)).getVal())) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Typed "SAB 1234" is stored as "SAB1234" with type AUTO and not selected. Once made the
     * default, it must appear on home's page and in the buy form's spinner.
     */
    @Test
    public void aNewPlateMadeTheDefaultReachesHomeAndTheBuyForm() {
        HomeSetup.zone(1);
        HomeActivity home = HomeSetup.home().get();
        MatriculasActivity plates = openPlates(home);
        assertEquals(1, list(plates).getCount());

        assertEquals(null, add(plates, "SAB 1234"));
        assertEquals(2, list(plates).getCount());
        Matricula added = (Matricula) list(plates).getItem(1);
        assertEquals("SAB1234", added.getVal());
        assertEquals("TRABAJO", added.lbl);
        assertEquals("AUTO", added.getTipoVehiculo());
        assertFalse(added.selected);

        // the radio button of the new row makes it the default
        list(plates).getView(1, null, plates.findViewById(R.id.vList)).findViewById(R.id.vBtnDefault).performClick();
        plates.onBackPressed();
        assertTrue(plates.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(plates).getResultCode());
        Intent result = shadowOf(plates).getResultIntent();
        assertTrue(result.getBooleanExtra("changesPlate", false));

        // Delivers the plates screen's result to home as the answer to its request.
        shadowOf(home).receiveResult(new Intent(home, MatriculasActivity.class), Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        assertEquals("SAB1234", Matricula.getDefault(ctx()).getVal());
        TextView shown = HomeSetup.page(home, HomeFragment.class).getView().findViewById(R.id.plateVal);
        // Home shows the plate with two spaces between letters and digits. The buy spinner lists
        // both plates and selects the new default.
        assertEquals("SAB  1234", shown.getText().toString());
        Spinner buyPlates = HomeSetup.page(home, BuyFragment.class).getView().findViewById(R.id.vSpinnerPlates);
        assertEquals(2, buyPlates.getCount());
        assertEquals("SAB1234", ((Matricula) buyPlates.getSelectedItem()).getVal());
    }

    /**
     * Checks the refusal messages, in order: empty, malformed, and a plate already stored. The
     * stored plate is retyped in lowercase with an extra space and is still recognised, so
     * matching ignores case and spacing.
     */
    @Test
    public void emptyMalformedAndStoredPlatesAreRefusedAndEachCountrysFormatIsTaken() {
        HomeSetup.zone(1);
        MatriculasActivity plates = openPlates(HomeSetup.home().get());
        openNew(plates);
        assertEquals(ctx().getString(R.string.m_plate_new_msg_empty_plate), save(plates, ""));
        assertEquals(ctx().getString(R.string.m_plate_new_msg_incorrec_format), save(plates, "12-AB"));
        assertEquals(ctx().getString(R.string.m_plate_new_msg_incorrec_format), save(plates, "ABCD 12"));
        assertEquals(ctx().getString(R.string.plate_already_stored), save(plates, HomeSetup.plate.toLowerCase().replace("ab", "ab ")));
        // None of the refused attempts was stored.
        assertEquals(1, new RushSearch().find(Matricula.class).size());
        // Back leaves the open form. The loop below opens a new form for each plate.
        plates.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Uruguay (old and new), Brazil (old and Mercosur), Argentina
        String[] taken = {"SAB 1234", "S 123456", "ABC-1234", "BRA2E19", "AB 123 CD"};
        for (String plate : taken) {
            // The plate is the assertion message, so a failure names the format that was refused.
            assertEquals(plate, null, add(plates, plate));
        }
        assertEquals(1 + taken.length, list(plates).getCount());
        // "AB 123 CD" is stored without spaces.
        assertNotNull(Matricula.find("AB123CD"));
    }

    /**
     * With the Brazil zone, the form shows the vehicle-type row and hides rlPadron. A first save
     * with no type opens a dialog and stores nothing. After a type is chosen, the save stores it.
     */
    @Test
    public void brazilAsksTheVehicleTypeAndShowsIt() {
        HomeSetup.zone("BR", 4);
        MatriculasActivity plates = openPlates(HomeSetup.home().get());
        openNew(plates);
        assertEquals(View.VISIBLE, plates.findViewById(R.id.tipoVehiculoRLayout).getVisibility());
        assertEquals(View.GONE, plates.findViewById(R.id.rlPadron).getVisibility());

        assertEquals(null, save(plates, "BRA2E19"));
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        assertNotNull(asked.findViewById(R.id.aceptar));
        assertNull(Matricula.find("BRA2E19"));
        asked.findViewById(R.id.aceptar).performClick();

        // The spinner's four entries start with "VACIO". Index 2 selects "MOTOCICLETA".
        Spinner types = plates.findViewById(R.id.vTipoVehiculoSpinner);
        assertEquals(Arrays.asList("VACIO", "AUTO", "MOTOCICLETA", "UTILITARIO"),
                Arrays.asList(types.getItemAtPosition(0), types.getItemAtPosition(1), types.getItemAtPosition(2), types.getItemAtPosition(3)));
        types.setSelection(2);
        assertEquals(null, save(plates, "BRA2E19"));
        assertEquals("MOTOCICLETA", Matricula.find("BRA2E19").getTipoVehiculo());
        View row = list(plates).getView(1, null, plates.findViewById(R.id.vList));
        // Row 1, the new plate, shows the vehicle-type icon.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iViewTypeVehicle).getVisibility());
    }

    /**
     * Editing the stored plate and saving it unchanged is not refused as a duplicate. The save
     * uppercases the label and keeps the plate selected.
     */
    @Test
    public void editingKeepsThePlateDeletingMovesTheDefaultAndTheLastOneStays() {
        HomeSetup.zone(1);
        MatriculasActivity plates = openPlates(HomeSetup.home().get());
        assertEquals(null, add(plates, "SAB 1234"));

        edit(plates, HomeSetup.plate);
        assertEquals(HomeSetup.plate, ((TextView) plates.findViewById(R.id.vPlate)).getText().toString());
        assertEquals(null, save(plates, HomeSetup.plate));
        assertEquals("TRABAJO", Matricula.find(HomeSetup.plate).lbl);
        assertTrue(Matricula.find(HomeSetup.plate).selected);

        edit(plates, HomeSetup.plate);
        // Deleting the default plate moves the default to the remaining "SAB1234" and marks its
        // row selected.
        menu(plates, R.id.vMenuDelete);
        assertEquals(1, list(plates).getCount());
        assertNull(Matricula.find(HomeSetup.plate));
        assertEquals("SAB1234", Matricula.getDefault(ctx()).getVal());
        assertTrue(((Matricula) list(plates).getItem(0)).selected);

        edit(plates, "SAB1234");
        menu(plates, R.id.vMenuDelete);
        // The last plate cannot be deleted. A toast explains this and the plate stays.
        assertEquals("Debes tener al menos una matr\u00edcula", ShadowToast.getTextOfLatestToast());
        assertNotNull(Matricula.find("SAB1234"));

        // Two presses are needed: the edit form is still open after the refused delete, and the
        // second press finishes the screen with changesPlate true.
        plates.onBackPressed();
        plates.onBackPressed();
        assertTrue(shadowOf(plates).getResultIntent().getBooleanExtra("changesPlate", false));
    }

    /**
     * The screen is built on its own, without home. After recreate it must still show the edit
     * message and keep the default checkbox hidden.
     */
    @Test
    public void aPlateBeingEditedStaysInEditModeWhenTheScreenIsRecreated() {
        HomeSetup.zone(1);
        ActivityController<MatriculasActivity> controller = Robolectric.buildActivity(MatriculasActivity.class).setup();
        ShadowLooper.idleMainLooper();
        edit(controller.get(), HomeSetup.plate);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MatriculasActivity plates = controller.get();
        assertEquals(ctx().getString(R.string.m_plate_detail_msg_edit), ((TextView) plates.findViewById(R.id.vMsg1)).getText().toString());
        assertEquals(View.GONE, plates.findViewById(R.id.vCheckDefault).getVisibility());
    }
}
