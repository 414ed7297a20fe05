// Stand-in for the io.flic.poiclib Bluetooth button SDK (not served by any registry): only what the app calls.
package io.flic.poiclib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A paired button. There is no radio: connect() and disconnectOrAbortPendingConnection() only
 * report to the listeners, and fireButtonEvent() stands for a press.
 */
public class FlicButton {

    private final String buttonUuid;
    private final String name;
    private final List<FlicButtonAdapter> listeners = new CopyOnWriteArrayList<>();
    private boolean connected;

    FlicButton(String buttonUuid, String name, boolean connected) {
        this.buttonUuid = buttonUuid;
        this.name = name;
        this.connected = connected;
    }

    public String getButtonUuid() {
        return buttonUuid;
    }

    public String getName() {
        return name;
    }

    public void addEventListener(FlicButtonAdapter listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Reports onConnect then onReady to the listeners.
     */
    public void connect() {
        connected = true;
        for (FlicButtonAdapter listener : listeners) {
            listener.onConnect(this);
        }
        for (FlicButtonAdapter listener : listeners) {
            listener.onReady(this);
        }
    }

    /**
     * When connected, reports onDisconnect(button, 0, false) to the listeners.
     */
    public void disconnectOrAbortPendingConnection() {
        if (!connected) {
            return;
        }
        connected = false;
        for (FlicButtonAdapter listener : listeners) {
            listener.onDisconnect(this, 0, false);
        }
    }

    /**
     * Presses the button: every listener gets onButtonSingleOrDoubleClickOrHold at once, on the
     * calling thread (call it on the main thread, as listeners show toasts). Not queued, timeDiff 0.
     */
    public void fireButtonEvent(boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
        for (FlicButtonAdapter listener : listeners) {
            listener.onButtonSingleOrDoubleClickOrHold(this, false, 0, isSingleClick, isDoubleClick, isHold);
        }
    }
}
