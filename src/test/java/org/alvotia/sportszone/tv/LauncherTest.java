/*
 * Robolectric tests of the launcher activity, the overlay permission helper and the synthetic key
 * pokes, each on a freshly set-up MyRemoteActivity.
 */
package org.alvotia.sportszone.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdanix.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Records the keys that reach the activity. */
    public static class KeyRecordingActivity extends MyRemoteActivity {
        /**
         * Keys are recorded before the base class sees them, so the list holds what arrived even
         * if the base class consumes it.
         */
        final List<String> keys = new ArrayList<>();

        /**
         * Calls super so that recording does not change how the activity handles the key.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            keys.add("down " + keyCode);
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            keys.add("up " + keyCode);
            return super.onKeyUp(keyCode, event);
        }
    }

    @Test
    public void launcherStartsWithExtrasAndPassesKeysOn() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MyRemoteActivity.class.getName(), launch.getComponent().getClassName());

        // The launch intent itself has no extras; the non-null extras after setup show that the
        // activity adds its own.
        assertNull(launch.getExtras());
        MyRemoteActivity activity = Robolectric.buildActivity(MyRemoteActivity.class, launch).setup().get();
        // Setup must also publish the activity in PythonActivity's static field.
        assertSame(activity, PythonActivity.mActivity);
        assertNotNull(activity.getIntent().getExtras());

        // BACK is only logged, so the base class finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayPermissionRequestAndResult() {
        MyRemoteActivity activity = Robolectric.buildActivity(MyRemoteActivity.class).setup().get();

        // With permission already granted, the request starts nothing. Only the request's own code
        // reads as a granted result; any other code, here 7, gives false.
        ShadowSettings.setCanDrawOverlays(true);
        PermissionHelper.requestOverlayPermission(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(PermissionHelper.checkOverlayPermissionResult(activity, PermissionHelper.REQUEST_OVERLAY_PERMISSION));
        assertFalse(PermissionHelper.checkOverlayPermissionResult(activity, 7));

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PermissionHelper.hasOverlayPermission(activity));
        // Without permission, the request opens the overlay settings for this package for a
        // result, and that result then reads as not granted.
        PermissionHelper.requestOverlayPermission(activity);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertFalse(PermissionHelper.checkOverlayPermissionResult(activity, PermissionHelper.REQUEST_OVERLAY_PERMISSION));
    }

    @Test
    public void pokeUserActivityDeliversUnknownKeyDownAndUp() {
        KeyRecordingActivity activity = Robolectric.buildActivity(KeyRecordingActivity.class).setup().get();
        // A down and an up with key code 0 must both reach the activity's key handlers.
        PermissionHelper.pokeUserActivity(activity);
        assertEquals(List.of("down 0", "up 0"), activity.keys);
    }
}
