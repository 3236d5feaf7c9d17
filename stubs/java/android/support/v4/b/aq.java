// Stand-in for the Android support library (v4 NotificationManagerCompat): notify and cancel
// through the framework NotificationManager.
package android.support.v4.b;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class aq {
    private final NotificationManager manager;

    private aq(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static aq a(Context context) {
        return new aq(context);
    }

    /** Posts the notification under the id. */
    public void a(int id, Notification notification) {
        manager.notify(id, notification);
    }

    /** Removes the notification of the id. */
    public void a(int id) {
        manager.cancel(id);
    }
}
