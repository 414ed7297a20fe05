// Stand-in for the t2company.com.uy.drift chat service wrapper (not served by any registry): only what the app calls.
package t2company.com.uy.drift;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import t2company.com.uy.drift.helpers.LoggerListener;

/**
 * No chat service behind it: calls are remembered and logged (to the logger listener, if set,
 * and to logcat). showConversationActivity opens no screen.
 */
public class Drift {

    private static final String TAG = "Drift";

    public static final Companion Companion = new Companion();

    public static final class Companion {

        private Application application;
        private String embedId;
        private LoggerListener loggerListener;
        private String userEmail;
        private String userName;

        private Companion() {
        }

        public void setupDrift(Application application, String embedId) {
            this.application = application;
            this.embedId = embedId;
            log("setupDrift " + embedId);
        }

        public void setLoggerListener(LoggerListener loggerListener) {
            this.loggerListener = loggerListener;
        }

        public void registerUser(String fullName, String email, String firstName) {
            userName = fullName;
            userEmail = email;
            log("registerUser " + fullName + " <" + email + ">");
        }

        public void logout() {
            userName = null;
            userEmail = null;
            log("logout");
        }

        /**
         * Opens no screen: there is no conversation service here.
         */
        public void showConversationActivity(Context context) {
            log("showConversationActivity: no chat screen in this build (user " + userEmail + ")");
        }

        private void log(String message) {
            Log.i(TAG, message);
            if (loggerListener != null) {
                loggerListener.logMessage(message);
            }
        }
    }
}
