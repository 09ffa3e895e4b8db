package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Helper to check and request Android permissions needed by the app.
 */
public class PermissionHelper {
    private static final String TAG = "PermissionHelper";
    public static final int REQUEST_OVERLAY_PERMISSION = 1001;

    /**
     * Check if SYSTEM_ALERT_WINDOW (overlay) permission is granted.
     */
    public static boolean hasOverlayPermission(Context context) {
        // Settings.canDrawOverlays requires API 23 or higher.
        return Settings.canDrawOverlays(context);
    }

    /**
     * Request SYSTEM_ALERT_WINDOW permission by opening Settings.
     */
    public static void requestOverlayPermission(Activity activity) {
        // When permission is already granted, no Settings screen opens and no activity result will
        // arrive.
        if (!Settings.canDrawOverlays(activity)) {
            Log.i(TAG, "Requesting SYSTEM_ALERT_WINDOW permission");
            Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())
            );
            // The Settings screen returns no grant status. The caller must re-check through
            // checkOverlayPermissionResult using this request code.
            activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
        } else {
            Log.i(TAG, "Overlay permission already granted");
        }
    }

    /**
     * Called from Activity.onActivityResult to check if permission was granted.
     * @return true if permission is now granted
     */
    public static boolean checkOverlayPermissionResult(Activity activity, int requestCode) {
        // Any other request code gives false, which says nothing about the permission.
        if (requestCode == REQUEST_OVERLAY_PERMISSION) {
            return hasOverlayPermission(activity);
        }
        return false;
    }

    /**
     * Dispatch a KEYCODE_UNKNOWN (no-op) DOWN+UP pair into the Activity's DecorView.
     * Best-effort: any exception is swallowed.
     */
    public static void pokeUserActivity(Activity activity) {
        if (activity == null)
            return;
        try {
            View v = (activity.getWindow() != null) ? activity.getWindow().getDecorView() : null;
            if (v == null)
                return;
            // KeyEvent times use the uptimeMillis base. UP is stamped 1 ms after DOWN.
            long t = SystemClock.uptimeMillis();
            KeyEvent down = new KeyEvent(t, t,
                KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_UNKNOWN, 0);
            KeyEvent up = new KeyEvent(t, t + 1,
                KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_UNKNOWN, 0);
            // Sent through the DecorView, so the activity's own key handlers also receive
            // KEYCODE_UNKNOWN.
            v.dispatchKeyEvent(down);
            v.dispatchKeyEvent(up);
        } catch (Exception e) {
            Log.w(TAG, "pokeUserActivity: " + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }
}
