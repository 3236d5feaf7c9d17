// Stand-in for the Android support library (v4 ContextCompat/ActivityCompat): runtime permissions
// on the framework calls.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a {
    /** Checks a permission for this process: PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
