// Stand-in for the t2company.com.uy.drift chat service wrapper (not served by any registry): only what the app calls.
package t2company.com.uy.drift.helpers;

public interface LoggerListener {
    void logMessage(String message);
}
