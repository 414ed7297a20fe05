/*
 * Tests the version check run when Home starts. Each test sets the installed build number in the
 * package manager, starts Home, and waits for the dialog the check shows. Build 71 gets an
 * optional update offer, 69 a forced one, 65 a blocked notice, and 72 no dialog at all. The tests
 * also check the update icon on Home and the store link the forced dialog opens.
 */
package uy.ixtera.multimedios;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uy.ixtera.multimedios.HomeSetup.ctx;
import static uy.ixtera.multimedios.HomeSetup.idleUntil;

/** The stand-in's policy (data/catalog.json): 72 current, 70 the oldest allowed, 65 blocked. */
@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    /**
     * Set by start, so the assertions on the icon and the started activity read the Home of the
     * last start.
     */
    private HomeActivity home;

    /**
     * The version code is changed before Home is created, so the check started by Home reads the
     * build number given here.
     */
    private static HomeActivity installedAndStarted(int versionCode) {
        PackageInfo info = shadowOf(ctx().getPackageManager()).getInternalMutablePackageInfo(ctx().getPackageName());
        info.versionCode = versionCode;
        return HomeSetup.home().get();
    }

    /** Home started with this build installed; the dialog the version check shows. */
    private MaterialDialog start(int versionCode) {
        // The dialog from before is kept so the wait ends only on a new MaterialDialog, not on one
        // left by an earlier start.
        final Dialog before = ShadowDialog.getLatestDialog();
        home = installedAndStarted(versionCode);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != before);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** A dialog button is laid out only when it is visible and has a text. */
    private static boolean shows(MaterialDialog dialog, DialogAction button) {
        return dialog.getActionButton(button).getVisibility() == View.VISIBLE
                && dialog.getActionButton(button).getText().length() > 0;
    }

    private int updateIcon() {
        return home.findViewById(R.id.update_app).getVisibility();
    }

    @Test
    public void anOptionalUpdateIsOfferedUntilItIsInstalled() {
        HomeSetup.zone(1);
        // 71 is at or above 70, the oldest allowed, and below 72, the current build, so the update
        // is optional and both buttons show.
        MaterialDialog offer = start(71);
        assertEquals(ctx().getString(R.string.mapp_new_version), offer.getTitleView().getText().toString());
        assertEquals("Hay una nueva versión de la aplicación.", offer.getContentView().getText().toString());
        assertEquals(ctx().getString(R.string.m_btn_update), offer.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertTrue(shows(offer, DialogAction.NEGATIVE));
        assertEquals(View.VISIBLE, updateIcon());
        // Declining only closes the dialog; Home keeps running.
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(offer.isShowing());
        assertFalse(home.isFinishing());

        // With the current build installed the icon is hidden. The latest dialog is still the
        // earlier offer, which shows that no new dialog was opened.
        HomeActivity updated = installedAndStarted(72);
        idleUntil(() -> updated.findViewById(R.id.update_app).getVisibility() != View.VISIBLE);
        assertTrue(ShadowDialog.getLatestDialog() == offer);
    }

    @Test
    public void aForcedUpdateOnlyLeadsToTheStoreAndABlockedBuildStops() {
        HomeSetup.zone(1);
        // 69 is below the oldest allowed build, so only the update button shows and the dialog
        // cannot be cancelled.
        MaterialDialog forced = start(69);
        assertTrue(shows(forced, DialogAction.POSITIVE));
        assertFalse(shows(forced, DialogAction.NEGATIVE));
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.VISIBLE, updateIcon());
        // Updating opens the download link in a view intent and finishes Home.
        forced.getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=uy.ixtera.multiparking"), store.getData());
        assertTrue(home.isFinishing());

        // At 65 the build is blocked; the dialog has no buttons and cannot be cancelled, so the
        // app cannot be used.
        MaterialDialog blocked = start(65);
        assertEquals("Esta versión de la aplicación fue bloqueada.", blocked.getContentView().getText().toString());
        assertFalse(shows(blocked, DialogAction.POSITIVE));
        assertFalse(shows(blocked, DialogAction.NEGATIVE));
        assertFalse(shadowOf(blocked).isCancelable());
    }

    @Test
    public void thisAppsOwnStoreLinkOpensItsPage() throws Exception {
        HomeSetup.zone(1);
        // The backend's catalog field is private, so reflection changes the download link in
        // place; the finally block puts the old link back for the other tests.
        java.lang.reflect.Field catalog = backend.Store.class.getDeclaredField("catalog");
        catalog.setAccessible(true);
        JsonObject version = ((JsonObject) catalog.get(backend.BackendServer.store())).getAsJsonObject("version");
        String given = version.get("urlDescarga").getAsString();
        String own = "http://play.google.com/store/apps/details?id=uy.ixtera.multimedios";
        version.addProperty("urlDescarga", own);
        try {
            start(69).getActionButton(DialogAction.POSITIVE).performClick();
            // The intent must carry exactly the link the server gave, here the page of this app's
            // own package.
            assertEquals(Uri.parse(own), shadowOf(home).getNextStartedActivity().getData());
        } finally {
            version.addProperty("urlDescarga", given);
        }
    }
}
