// Stand-in for the io.flic.poiclib Bluetooth button SDK (not served by any registry): only what the app calls.
package io.flic.poiclib;

/**
 * Button event listener; every callback is a no-op until overridden.
 */
public class FlicButtonAdapter {

    public void onConnect(FlicButton button) {
    }

    public void onReady(FlicButton button) {
    }

    public void onDisconnect(FlicButton button, int flicError, boolean willReconnect) {
    }

    public void onConnectionFailed(FlicButton button, int status) {
    }

    public void onButtonSingleOrDoubleClickOrHold(FlicButton button, boolean wasQueued, int timeDiff,
                                                  boolean isSingleClick, boolean isDoubleClick, boolean isHold) {
    }
}
