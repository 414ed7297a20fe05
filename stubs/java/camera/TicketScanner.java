// Stand-in for the device's camera and code reader: a run presents the text of the ticket's code; read() returns what the camera sees.
package camera;

import android.content.Context;

/**
 * The ticket code's text is "<ticketId>;<yyyy-MM-dd HH:mm>;<plate>" (the plate part may be
 * missing or empty). Nothing in front of the camera: null.
 */
public class TicketScanner {

    public static String lastFrame;

    /** Puts a ticket with this code in front of the camera; null takes it away. */
    public static void present(String code) {
        lastFrame = code;
    }

    /** The code the camera reads now, or null when no ticket is in front of it. */
    public static String read(Context context) {
        return lastFrame;
    }
}
