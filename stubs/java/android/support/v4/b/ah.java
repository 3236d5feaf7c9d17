// Stand-in for the Android support library (v4 NotificationCompat): the notification builder and
// its inbox style on the framework Notification.Builder.
package android.support.v4.b;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class ah {
    /** Notification builder. */
    public static class d {
        private final Notification.Builder builder;
        private f style;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Content intent. */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Small icon. */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Ticker text. */
        public d c(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** Time of the event. */
        public d a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Title. */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Ongoing. */
        public d a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Priority. */
        public d b(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Non-zero makes it ongoing. */
        public d c(int ongoing) {
            builder.setOngoing(ongoing != 0);
            return this;
        }

        /** Style (null: plain). */
        public d a(f style) {
            this.style = style;
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            builder.setStyle(style == null ? null : style.style);
            return builder.build();
        }
    }

    /** Inbox style. */
    public static class f {
        final Notification.InboxStyle style = new Notification.InboxStyle();

        /** Adds a line. */
        public f a(CharSequence line) {
            style.addLine(line);
            return this;
        }
    }
}
