// Stand-in for the io.flic.poiclib Bluetooth button SDK (not served by any registry): only what the app calls.
package io.flic.poiclib;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the known (paired) buttons. After init() they are stored in the preferences file
 * "flic_stand_in" (one "uuid\tname" entry each), so they are known again after a restart.
 */
public class FlicManager {

    private static final String PREFS_FILE = "flic_stand_in";
    private static final String KEY_BUTTONS = "buttons";

    private static FlicManager manager;

    private final Context context;
    private final List<FlicButton> knownButtons = new ArrayList<>();
    private final FlicScanWizard scanWizard = new FlicScanWizard(this);

    private FlicManager(Context context) {
        this.context = context;
        if (context != null) {
            Set<String> stored = prefs().getStringSet(KEY_BUTTONS, null);
            if (stored != null) {
                for (String entry : stored) {
                    String[] parts = entry.split("\t", 2);
                    knownButtons.add(new FlicButton(parts[0], parts.length > 1 ? parts[1] : "", false));
                }
            }
        }
    }

    /**
     * Creates the manager, loading the stored buttons. The app id and secret are not checked.
     */
    public static synchronized void init(Context context, String appId, String appSecret) {
        manager = new FlicManager(context.getApplicationContext());
    }

    /**
     * Without init() a manager that stores nothing is created.
     */
    public static synchronized FlicManager getManager() {
        if (manager == null) {
            manager = new FlicManager(null);
        }
        return manager;
    }

    /**
     * A copy, so buttons can be forgotten while iterating it.
     */
    public List<FlicButton> getKnownButtons() {
        return new ArrayList<>(knownButtons);
    }

    public FlicScanWizard getScanWizard() {
        return scanWizard;
    }

    public void forgetButton(FlicButton button) {
        if (knownButtons.remove(button)) {
            save();
        }
    }

    void addButton(FlicButton button) {
        knownButtons.add(button);
        save();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    private void save() {
        if (context == null) {
            return;
        }
        Set<String> entries = new HashSet<>();
        for (FlicButton button : knownButtons) {
            entries.add(button.getButtonUuid() + "\t" + button.getName());
        }
        prefs().edit().putStringSet(KEY_BUTTONS, entries).apply();
    }
}
