// Stand-in for the io.flic.poiclib Bluetooth button SDK (not served by any registry): only what the app calls.
package io.flic.poiclib;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Pairs a new button. There is no scan: start() posts one task on the main looper that reports
 * onDiscovered (public mode), onBLEConnected and onCompleted with a new, connected button that the
 * manager then knows. onFailed is never called.
 */
public class FlicScanWizard {

    public static abstract class Callback {
        public abstract void onDiscovered(FlicScanWizard wizard, String bdAddr, int rssi, boolean isPrivateMode, int revision);

        public abstract void onBLEConnected(FlicScanWizard wizard, String bdAddr);

        public abstract void onCompleted(FlicScanWizard wizard, FlicButton button);

        public abstract void onFailed(FlicScanWizard wizard, int errorCode);
    }

    private final FlicManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    FlicScanWizard(FlicManager manager) {
        this.manager = manager;
    }

    /**
     * Cancels a scan still pending, then starts a new one.
     */
    public void start(final Callback callback) {
        cancel();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                Random random = new Random();
                String bdAddr = String.format(Locale.US, "02:00:00:%02X:%02X:%02X",
                        random.nextInt(256), random.nextInt(256), random.nextInt(256));
                callback.onDiscovered(FlicScanWizard.this, bdAddr, -50, false, 2);
                callback.onBLEConnected(FlicScanWizard.this, bdAddr);
                String uuid = UUID.randomUUID().toString().replace("-", "");
                FlicButton button = new FlicButton(uuid, "Botón " + bdAddr.substring(9).replace(":", ""), true);
                manager.addButton(button);
                callback.onCompleted(FlicScanWizard.this, button);
            }
        };
        handler.post(pending);
    }

    /**
     * Drops a scan that has not completed yet; its callback gets nothing more.
     */
    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
