package uy.ixtera.multimedios.services.actions;

/**
 * Envelope every action result shares: status 0 is success; otherwise errors holds the server's
 * text.
 */
public class BaseResult {
    public int status;
    public String errors;
    /**
     * The text shown for a failed status; filled in by the action, never read from the JSON.
     */
    public transient String error;

    public boolean isSuccess() {
        return status == 0;
    }
}
