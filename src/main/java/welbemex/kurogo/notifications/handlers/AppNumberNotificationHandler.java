/*
 * Placeholder handler whose canHandle returns false, so the caller's branch never runs.
 */
package welbemex.kurogo.notifications.handlers;

public class AppNumberNotificationHandler {
    public static final String TAG = MessageNotificationHandler.class.getSimpleName();

    public static boolean canHandle() {
        return false;
    }
}
