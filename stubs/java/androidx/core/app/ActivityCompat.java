// Stand-in for androidx.core.app.ActivityCompat (androidx core is served only as an AAR).
// Only the calls the app makes; each hands on to the Android framework.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ActivityCompat {

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Whether the activity should explain the permission before asking again (never before API 23). */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    /** Asks the user for the permissions; the answer reaches activity.onRequestPermissionsResult.
     *  Before API 23 permissions are granted at install, and there is nothing to ask. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
