package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

public class ReportService extends Service {
    private static final String CHANNEL_ID = "ReportServiceChannel";
    private static final int VERSION_RETRY_DELAY = 30 * 1000; // 30 seconds in milliseconds
    private static final int PING_SUCCESS_DELAY = 2 * 60 * 1000; // 2 minutes in milliseconds
    private static final int PING_RETRY_DELAY = 10 * 1000; // 10 seconds in milliseconds
    /**
     * Three failed reads in retryVersionCheck end the process: two retries 30 s apart, then
     * terminateCleanly.
     */
    private static final int MAX_VERSION_RETRIES = 3;
    /**
     * Failures before the ping loop backs off. Failures 1 and 2 retry after 10 s; the third resets
     * the count and waits the 2 minute delay.
     */
    private static final int MAX_PING_RETRIES = 3;
    /**
     * Also the wait between inactivity checks, so the first check comes 10 minutes after the timer
     * starts.
     */
    private static final int INACTIVITY_TIMEOUT = 10 * 60 * 1000; // 10 minutes in milliseconds
    // 3 hours — if the player is running but untouched for this long, treat
    // the app as closed and stop pinging.
    private static final int PLAYER_UNATTENDED_TIMEOUT = 3 * 60 * 60 * 1000;
    private static final int PLAYER_UNATTENDED_CHECK = 60 * 1000; // check every minute

    private String appVersion = null;
    private Handler handler;
    private Runnable pingRunnable;
    private APIClient apiClient;
    private int versionRetryCount = 0; // Track version check retry attempts
    private int pingRetryCount = 0; // Track ping retry attempts

    // Singleton state to prevent duplicate instances
    private static ReportService instance = null;
    private static boolean isServiceRunning = false;
    private static Handler inactivityHandler = null;
    private static Runnable inactivityRunnable = null;
    /**
     * Zero means the inactivity timer has never started, and playerLeftUnattended treats that as
     * not unattended.
     */
    private static long lastActivityTime = 0;
    // Set once the app has been asked to quit; the background and focus
    // timers do nothing while it is set.
    public static boolean appQuitRequested = false;
    // --- Background detection via the activity lifecycle ---
    private static boolean backgroundWatcherInstalled = false;
    private static Handler backgroundHandler = null;
    private static Runnable backgroundQuitRunnable = null;
    /**
     * Time of the first pause since the last start or resume, and zero while on screen. The advert
     * grace window and the background quit delay are both measured from it.
     */
    private static long backgroundedAtMs = 0;
    /**
     * Also used as the focus-loss delay and as the re-check interval while an advert is up.
     */
    private static final long BACKGROUND_QUIT_DELAY_MS = 4 * 1000;
    // How long a showing advert may hold off the background quit.
    private static final long AD_BACKGROUND_GRACE_MS = 3 * 60 * 1000;
    private static Runnable focusQuitRunnable = null;
    private static boolean windowHasFocus = true;
    // --- Foreground screen tracking ---
    // Whether the last resumed activity is one of the players.
    private static boolean foregroundIsPlayer = false;
    // Track both resumed and started counts so we can recover if lifecycle
    // callbacks are missed.
    private static int resumedActivities = 0;
    private static int startedActivities = 0;
    /**
     * Both flags stay false until the first callback of their kind. Until then a stop or pause
     * resets its count to zero instead of decrementing it.
     */
    private static boolean sawActivityStart = false;

    private static boolean sawActivityResume = false;

    /**
     * forceStop and stopPingingForUpdate clear both fields together. onDestroy clears them only
     * for the live instance.
     */
    public static boolean isRunning() {
        return isServiceRunning && instance != null;
    }

    public static ReportService getInstance() {
        return instance;
    }

    // Force stop service instance (for cleanup)
    public static void forceStop() {
        // isRunning turns false at once, before onDestroy runs.
        if (instance != null) {
            Log.i("ReportService", "Force stopping service instance: " + instance.hashCode());
            instance.stopSelf();
            instance = null;
            isServiceRunning = false;
        }
    }

    // Persist the quit request so a restarted service sees it and shuts down
    // instead of resuming the ping loop. commit() writes synchronously.
    public static void markQuitRequested(Context ctx) {
        try {
            // Falls back to the running instance's context. With neither, only the in-memory flag
            // is set, and a restarted process will not see the quit.
            Context appContext = ctx != null ? ctx : (instance != null ? instance.getApplicationContext() : null);
            if (appContext != null) {
                // The flag must be on disk before terminateCleanly calls System.exit, which is why
                // commit is used rather than apply.
                appContext.getSharedPreferences("ReportPrefs", MODE_PRIVATE)
                        .edit().putBoolean("appQuitRequested", true).commit();
            }
            appQuitRequested = true;
            Log.i("ReportService", "appQuitRequested persisted = true");
        } catch (Exception e) {
            Log.e("ReportService", "markQuitRequested failed: " + e.getMessage());
        }
    }

    // Stop pinging entirely, persistently.
    public static void stopPingingForUpdate() {
        try {
            Log.w("ReportService", "Stopping pings due to update required (426)");
            // With no live instance nothing happens here, not even the persisted flag.
            if (instance != null) {
                markQuitRequested(instance);
                // Cancel the pending ping now rather than leaving it to onDestroy, which runs
                // later on the same main looper.
                if (instance.handler != null && instance.pingRunnable != null) {
                    instance.handler.removeCallbacks(instance.pingRunnable);
                    instance.pingRunnable = null;
                }
                instance.stopForeground(true);
                instance.stopSelf();
                instance = null;
                isServiceRunning = false;
            }
        } catch (Exception e) {
            Log.e("ReportService", "stopPingingForUpdate failed: " + e.getMessage());
        }
    }

    // Persists the quit, stops the service and exits the process.
    private static void terminateCleanly(String reason) {
        try {
            Log.i("ReportService", "terminateCleanly: " + reason);
            // System.exit below runs even when no instance exists.
            if (instance != null) {
                markQuitRequested(instance);
                instance.stopForeground(true);
                instance.stopSelf();
                instance = null;
                isServiceRunning = false;
            }
            // Fully stop the process so nothing keeps pinging / drawing.
            System.exit(0);
        } catch (Exception e) {
            Log.e("ReportService", "terminateCleanly failed: " + e.getMessage());
            // Reached only if one of the steps above throws.
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception ignored) {}
        }
    }

    // Static method to force cleanup of any orphaned service instances
    public static void forceCleanupOldInstances(Context context) {
        try {
            Log.i("ReportService", "Force cleanup of old instances requested...");
            
            // Send a STOP intent to any old service instances
            Intent cleanupIntent = new Intent(context, ReportService.class);
            cleanupIntent.setAction("STOP");
            
            // Start multiple times to ensure all instances get the STOP intent
            for (int i = 0; i < 5; i++) {
                // Every STOP goes to the same service component. Each one arrives in
                // onStartCommand, which shuts down on that action.
                context.startService(cleanupIntent);
            }
            
            Log.i("ReportService", "Force cleanup completed - sent STOP intents to all instances");
        } catch (Exception e) {
            Log.e("ReportService", "Error during force cleanup: " + e.getMessage());
        }
    }

    public static void startInactivityTimer() {
        try {
            System.out.println("[INACTIVITY] Starting inactivity timer...");
            Log.i("ReportService", "Starting inactivity timer...");
            if (inactivityHandler == null) {
                inactivityHandler = new Handler(Looper.getMainLooper());
            }
            
            // Remove existing runnable
            if (inactivityRunnable != null) {
                // Restarting replaces the pending check, so only one chain is ever queued.
                inactivityHandler.removeCallbacks(inactivityRunnable);
            }
            
            // Reset last activity time to now
            lastActivityTime = System.currentTimeMillis();
            
            inactivityRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Checks run in priority order: background, advert, player, then idle
                        // time. An advert or a player keeps the chain alive without looking at
                        // idle time.
                        long timeSinceLastActivity = System.currentTimeMillis() - lastActivityTime;
                        System.out.println("[INACTIVITY] Checking inactivity - time since last activity: " + timeSinceLastActivity + "ms");
                        Log.i("ReportService", "Checking inactivity - time since last activity: " + timeSinceLastActivity + "ms");
                        // 1. Truly backgrounded => stop pinging.
                        if (shouldQuitBecauseBackground()) {
                            Log.i("ReportService", "App is in the background — stopping pings");
                            APIClient.leaveAppBecauseBackground("inactivity while backgrounded");
                            return;
                        }
                        // 2. An advert is on screen => it is not inactivity.
                        if (MibeTroCloser.isAdShowing()) {
                            // An advert defers the check by a full timeout, with no upper bound
                            // here.
                            inactivityHandler.postDelayed(this, INACTIVITY_TIMEOUT);
                            return;
                        }
                        // 3. Player in front with no input for an extended
                        //    period => close as if backgrounded.
                        if (isPlayerInFront()) {
                            if (playerLeftUnattended()) {
                                Log.i("ReportService", "Player left running with no input — stopping pings");
                                APIClient.leaveAppBecauseBackground("player left running");
                                return;
                            }
                            // While a player is up the chain polls every minute, so the 3 hour
                            // limit is caught within a minute of passing.
                            inactivityHandler.postDelayed(this, PLAYER_UNATTENDED_CHECK);
                            return;
                        }
                        // 4. Otherwise the original inactivity timeout.
                        if (timeSinceLastActivity >= INACTIVITY_TIMEOUT) {
                            System.out.println("[INACTIVITY] App inactive for " + timeSinceLastActivity + "ms - terminating app");
                            Log.i("ReportService", "App inactive for " + timeSinceLastActivity + "ms - terminating app");
                            APIClient.leaveAppBecauseBackground("inactivity timeout");
                            return;
                        }
                        // Reposts a full timeout, not the remainder, so a quit can come up to
                        // about 20 minutes after the last input. For example, input at minute 9 is
                        // 1 minute old at the minute-10 check; the next check at minute 20 finds
                        // it 11 minutes old and quits.
                        inactivityHandler.postDelayed(this, INACTIVITY_TIMEOUT);
                    } catch (Exception e) {
                        Log.e("ReportService", "Error in inactivity timer: " + e.getMessage());
                    }
                }
            };
            
            // Start the timer
            inactivityHandler.postDelayed(inactivityRunnable, INACTIVITY_TIMEOUT);
            System.out.println("[INACTIVITY] Inactivity timer started - will check every " + INACTIVITY_TIMEOUT + "ms");
            Log.i("ReportService", "Inactivity timer started - will check every " + INACTIVITY_TIMEOUT + "ms");
        } catch (Exception e) {
            Log.e("ReportService", "Error starting inactivity timer: " + e.getMessage());
        }
    }

    // The player is running in the foreground but the user has not touched
    // anything for PLAYER_UNATTENDED_TIMEOUT => treat the app as closed.
    public static boolean playerLeftUnattended() {
        // Also false when the timer never started and lastActivityTime is still 0.
        if (!isPlayerInFront() || lastActivityTime <= 0) {
            return false;
        }
        // 3 hours is 10,800,000 ms, which fits in an int.
        return (System.currentTimeMillis() - lastActivityTime) >= PLAYER_UNATTENDED_TIMEOUT;
    }

    // True while either player session is active. On any failure it answers
    // "not playing".
    private static boolean isPlayerInFront() {
        try {
            // Each player is checked in its own try, so a failure in one still lets the other
            // answer.
            if (ExoPlayerActivity.isPlayerSessionActive()) {
                return true;
            }
        } catch (Exception ignored) {}
        try {
            if (YouTubeEmbedActivity.isPlayerSessionActive()) {
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    public static void resetInactivityTimer() {
        try {
            // Only moves the timestamp. The queued check is not rescheduled and reads the new
            // value when it next runs.
            lastActivityTime = System.currentTimeMillis();
            System.out.println("[INACTIVITY] Inactivity timer reset - last activity: " + lastActivityTime);
            Log.i("ReportService", "Inactivity timer reset - last activity: " + lastActivityTime);
        } catch (Exception e) {
            Log.e("ReportService", "Error resetting inactivity timer: " + e.getMessage());
        }
    }
    
    // Method to check if ExoPlayer is currently active
    public static boolean isExoPlayerActive(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Looks only at the top task and compares the full class name. A renamed or moved
                // player class reads as not active.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                if (!taskInfo.isEmpty()) {
                    return taskInfo.get(0).topActivity.getClassName().equals("org.alvotia.sportszone.tv.ExoPlayerActivity");
                }
            }
        } catch (Exception e) {
            Log.w("ReportService", "Error checking ExoPlayer activity: " + e.getMessage());
        }
        return false;
    }
    
    // Method to handle a home button press immediately
    public static void handleHomeButtonPress(Context context) {
        try {
            Log.i("ReportService", "Home button — stopping player and pings");
            APIClient.leaveAppBecauseBackground("home button");
        } catch (Exception e) {
            Log.e("ReportService", "Error handling home button press: " + e.getMessage());
        }
    }
    // ---------------- Background detection ----------------

    // Watches the activity lifecycle so that pinging is stopped once no
    // activity of the app stays on screen.
    public static void installBackgroundWatcher(Context context) {
        // Installs once per process, since the flag is static.
        if (backgroundWatcherInstalled || context == null) {
            return;
        }
        Context appCtx = context.getApplicationContext();
        // Lifecycle callbacks can only be registered on the Application. Any other context makes
        // this a no-op and leaves the flag unset for a later call.
        if (!(appCtx instanceof Application)) {
            return;
        }
        backgroundWatcherInstalled = true;
        backgroundHandler = new Handler(Looper.getMainLooper());
        backgroundQuitRunnable = new Runnable() {
            @Override
            public void run() {
                // A screen resumed during the delay, or a quit already under way, cancels this
                // run.
                if (appQuitRequested || resumedActivities > 0) {
                    return;
                }
                // While an advert is showing, wait it out — bounded by the
                // grace window.
                if (MibeTroCloser.isAdShowing()
                        && backgroundedAtMs > 0
                        && (System.currentTimeMillis() - backgroundedAtMs)
                                < AD_BACKGROUND_GRACE_MS) {
                    Log.i("ReportService", "Advert still up — delaying quit");
                    if (backgroundHandler != null) {
                        // Re-checks every 4 s. Because the grace window counts from the first
                        // pause, an advert stops holding the quit 3 minutes after it.
                        backgroundHandler.postDelayed(this, BACKGROUND_QUIT_DELAY_MS);
                    }
                    return;
                }
                Log.i("ReportService", "Nothing on screen — stopping player and pings");
                APIClient.leaveAppBecauseBackground("app in background");
            }
        };

        ((Application) appCtx).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {
                sawActivityStart = true;
                // A start and a resume both clear the background timestamp and any pending
                // background or focus quit.
                startedActivities++;
                cancelBackgroundQuit();
                cancelFocusQuit();
            }

            @Override
            public void onActivityResumed(Activity activity) {
                sawActivityResume = true;
                resumedActivities++;
                // Remember whether a player is on screen.
                foregroundIsPlayer = activity instanceof ExoPlayerActivity
                        || activity instanceof YouTubeEmbedActivity;
                // Clearing backgroundedAtMs here starts a fresh grace window on the next pause.
                cancelBackgroundQuit();
                cancelFocusQuit();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // If resume callbacks were missed, recover the count so we do
                // not keep stale high counts.
                if (!sawActivityResume) {
                    resumedActivities = 0;
                } else {
                    resumedActivities = Math.max(0, resumedActivities - 1);
                }
                // Moving between two activities pauses one before resuming the next. The 4 s delay
                // lets that resume cancel the quit.
                if (resumedActivities == 0) {
                    scheduleBackgroundQuit();
                }
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityStopped(Activity activity) {
                if (!sawActivityStart) {
                    startedActivities = 0;
                } else {
                    startedActivities = Math.max(0, startedActivities - 1);
                }
                // A stop schedules a quit only when nothing is started or resumed. Rescheduling
                // keeps the backgroundedAtMs of the first pause.
                if (startedActivities == 0 && resumedActivities == 0) {
                    scheduleBackgroundQuit();
                }
            }

            @Override public void onActivityDestroyed(Activity activity) {}
        });
        Log.i("ReportService", "Background watcher installed");
    }

    // True once the app has sat with no resumed activity for the quit delay
    // — i.e. real background, not a brief pause mid-launch.
    public static boolean shouldQuitBecauseBackground() {
        if (!backgroundWatcherInstalled || appQuitRequested) {
            return false;
        }
        // With no resume seen yet the app is still launching, so it never quits at this point.
        if (!sawActivityResume) {
            return false;
        }
        // Never quit while an advert is showing, within the grace window.
        if (MibeTroCloser.isAdShowing()
                && backgroundedAtMs > 0
                && (System.currentTimeMillis() - backgroundedAtMs)
                        < AD_BACKGROUND_GRACE_MS) {
            return false;
        }
        if (resumedActivities > 0) {
            return false;
        }

        // For example, paused at time t, this returns true from t + 4000 ms on.
        return backgroundedAtMs > 0
                && (System.currentTimeMillis() - backgroundedAtMs) >= BACKGROUND_QUIT_DELAY_MS;
    }

    private static void scheduleBackgroundQuit() {
        if (appQuitRequested || backgroundHandler == null || backgroundQuitRunnable == null) {
            return;
        }
        // Keep the time of the FIRST pause so repeated pauses do not push
        // the grace window back forever.
        if (backgroundedAtMs == 0) {
            backgroundedAtMs = System.currentTimeMillis();
        }
        // Each pause or stop pushes the posted run back 4 s, but the timestamp stays.
        backgroundHandler.removeCallbacks(backgroundQuitRunnable);
        backgroundHandler.postDelayed(backgroundQuitRunnable, BACKGROUND_QUIT_DELAY_MS);
    }

    private static void cancelBackgroundQuit() {
        // Zero means on screen, and the next pause starts a new grace window.
        backgroundedAtMs = 0;
        if (backgroundHandler != null && backgroundQuitRunnable != null) {
            backgroundHandler.removeCallbacks(backgroundQuitRunnable);
        }
    }

    private static void cancelFocusQuit() {
        if (backgroundHandler != null && focusQuitRunnable != null) {
            backgroundHandler.removeCallbacks(focusQuitRunnable);
        }
    }

    // Window-focus signal: losing focus for the quit delay also means the
    // app is gone.
    public static void noteWindowFocus(boolean hasFocus) {
        windowHasFocus = hasFocus;
        // Created here too, so focus reports work even before installBackgroundWatcher has run.
        if (backgroundHandler == null) backgroundHandler = new Handler(Looper.getMainLooper());
        if (focusQuitRunnable == null) {
            focusQuitRunnable = new Runnable() {
                @Override public void run() {
                    // Focus may have come back after this was posted, so the flag is read at run
                    // time.
                    if (appQuitRequested || windowHasFocus) return;
                    // A non-player screen that is still resumed keeps the
                    // app open.
                    if (!foregroundIsPlayer && resumedActivities > 0) {
                        Log.i("ReportService", "Player focus lost but the menu is up — staying open");
                        return;
                    }
                    // Unlike the background quit, this wait has no grace limit. It re-checks every
                    // 4 s for as long as the advert is up.
                    if (MibeTroCloser.isAdShowing()) {
                        // An advert holds the focus; check again later.
                        if (backgroundHandler != null) {
                            backgroundHandler.postDelayed(this,
                                    BACKGROUND_QUIT_DELAY_MS);
                        }
                        return;
                    }
                    Log.i("ReportService", "Player lost the screen — stopping pings");
                    APIClient.leaveAppBecauseBackground("window lost focus");
                }
            };
        }
        // Any change of focus cancels the pending run, and only a loss posts a new one. Regaining
        // focus within 4 s keeps the app open.
        backgroundHandler.removeCallbacks(focusQuitRunnable);
        if (!hasFocus) {
            backgroundHandler.postDelayed(focusQuitRunnable, BACKGROUND_QUIT_DELAY_MS);
        }
    }

    private void cleanupOldServiceInstances() {
        try {
            // Once cleanup has run for a given app version, skip it for that
            // same version.
            String ver = APIClient.getCurrentAppVersion();
            SharedPreferences prefs = getSharedPreferences("ReportPrefs", MODE_PRIVATE);
            String lastCleaned = prefs.getString("lastCleanupVersion", "");
            // A null version never matches and is never stored, so cleanup runs on every create
            // while the version is unknown.
            if (ver != null && ver.equals(lastCleaned)) {
                Log.i("ReportService", "Cleanup already done for version " + ver + ", skipping...");
                return;
            }

            Log.i("ReportService", "Checking for old service instances to clean up...");

            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

                int reportServiceCount = 0;
                for (ActivityManager.RunningServiceInfo service : services) {
                    if (service.service.getClassName().equals("org.alvotia.sportszone.tv.ReportService")) {
                        reportServiceCount++;
                        Log.i("ReportService", "Found ReportService instance: " + service.service.getClassName() +
                                " (PID: " + service.pid + ", UID: " + service.uid + ")");
                    }
                }

                if (reportServiceCount > 1) {
                    Log.w("ReportService", "Found " + reportServiceCount + " ReportService instances running! Cleaning up old instances...");

                    // Send explicit STOP intents to the running instances
                    Intent stopIntent = new Intent(this, ReportService.class);
                    stopIntent.setAction("STOP");
                    // One STOP per entry found. startService routes them all to the same
                    // component.
                    for (int i = 0; i < reportServiceCount; i++) {
                        startService(stopIntent);
                    }
                    Log.i("ReportService", "Sent STOP intents to " + reportServiceCount + " old service instances");

                    // Give old instances a moment to stop, then mark cleanup
                    // done for this version so the next relaunch skips it.
                    try {
                        // Blocks the thread that called onCreate for 1 s.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    if (ver != null) {
                        prefs.edit().putString("lastCleanupVersion", ver).apply();
                        Log.i("ReportService", "Marked cleanup as done for version " + ver);
                    }
                } else if (reportServiceCount == 1) {
                    Log.i("ReportService", "Found 1 ReportService instance - this is normal");
                    // Single instance is healthy — record it so we don't rescan.
                    if (ver != null) {
                        prefs.edit().putString("lastCleanupVersion", ver).apply();
                    }
                } else {
                    Log.i("ReportService", "No existing ReportService instances found");
                    if (ver != null) {
                        prefs.edit().putString("lastCleanupVersion", ver).apply();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ReportService", "Error during old service cleanup: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Check if service is already running to prevent duplicates
        if (isServiceRunning && instance != null) {
            Log.w("ReportService", "Service already running! Destroying duplicate instance.");
            // Returns before instance is set, so the live service keeps its state. This
            // duplicate's onDestroy leaves that state alone because instance != this.
            stopSelf();
            return;
        }
        
        // Clean up any old service instances that might be running
        cleanupOldServiceInstances();
        
        instance = this;
        isServiceRunning = true;
        handler = new Handler(Looper.getMainLooper());
        createNotificationChannel();

        // Start the service in the foreground to prevent it from being killed,
        // as a dataSync foreground service on Android Q and later.
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("SportsZone")
                .setContentText("SportsZone App Online")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .build();

        // From Q on, a foreground service type is passed. dataSync must be declared for this
        // service in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Notification id 1 is the one stopForeground(true) removes.
            startForeground(1, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(1, notification);
        }

        // Watch for the app going to the background.
        installBackgroundWatcher(this);
        
        Log.i("ReportService", "Service created and running in foreground. Instance: " + this.hashCode());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("ReportService", "onStartCommand called. Instance: " + this.hashCode() + ", isServiceRunning: " + isServiceRunning);
        
        // The user already quit: a restarted service must not resume pinging;
        // shut down instead.
        boolean quitPersisted = getSharedPreferences("ReportPrefs", MODE_PRIVATE)
                .getBoolean("appQuitRequested", false);
        Log.i("ReportService", "Persisted quit flag: " + quitPersisted);
        // The persisted flag wins over any action or extras. Once it is set, every later start
        // stops here, and this class never sets it back to false.
        if (quitPersisted || "STOP".equals(intent != null ? intent.getAction() : null)) {
            Log.i("ReportService", "Quit confirmed. Shutting down.");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // Check if another instance is already running
        if (isServiceRunning && instance != null && instance != this) {
            Log.w("ReportService", "Another service instance is already running! Stopping this duplicate.");
            stopSelf();
            return START_NOT_STICKY;
        }
        
        // Each start that carries a version restarts the inactivity timer. startReporting ignores
        // repeats once the ping loop exists.
        if (intent != null && intent.hasExtra("APP_VERSION")) {
            appVersion = intent.getStringExtra("APP_VERSION");
            Log.i("ReportService", "Received app version from intent: " + appVersion);
            
            // Update APIClient's current version so version checks use the correct version
            APIClient.updateAppVersion(appVersion);
            
            // Start reporting immediately with the provided version
            startReporting();
            
            // Start inactivity timer to close app after 10 minutes of inactivity
            startInactivityTimer();
        } else {
            // A start without the APP_VERSION extra (e.g. a sticky restart)
            // would ping with a stale version — shut down instead.
            Log.w("ReportService", "No APP_VERSION in intent (likely sticky restart) — shutting down to avoid stale version pings");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        // Sticky only when a version came in. A sticky restart arrives with a null intent and is
        // shut down above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // This won't be used as we are not binding to the service.
    }

    @Override
    public void onDestroy() {
        Log.i("ReportService", "Service destroying. Instance: " + this.hashCode());
        
        // A duplicate's destroy must not clear the live instance's state.
        if (instance == this) {
            instance = null;
            isServiceRunning = false;
            Log.i("ReportService", "Singleton state cleared.");
        }
        
        // Ensure the ping loop never outlives the service.
        if (handler != null && pingRunnable != null) {
            handler.removeCallbacks(pingRunnable);
            Log.i("ReportService", "Ping runnable removed.");
        }
        
        super.onDestroy();
        Log.i("ReportService", "Service destroyed.");
    }

    private void createNotificationChannel() {
        // Safe to repeat on every create, since registering an existing channel id again is
        // allowed.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Report Service Channel", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void retryVersionCheck() {
        // Counted before the check, so the third failed read ends the process.
        versionRetryCount++;
        Log.i("ReportService", "Retry attempt " + versionRetryCount + " of " + MAX_VERSION_RETRIES);
        
        // Try to read version again
        appVersion = APIClient.getCurrentAppVersion();
        
        if (appVersion != null) {
            Log.i("ReportService", "Successfully read version on retry: " + appVersion);
            startReporting();
        } else {
            if (versionRetryCount >= MAX_VERSION_RETRIES) {
                // Max retries reached - terminate the app
                Log.e("ReportService", "CRITICAL: Failed to get app version after " + MAX_VERSION_RETRIES + " attempts! Terminating app.");
                // terminateCleanly persists the quit, so later starts shut down in onStartCommand.
                terminateCleanly("version unavailable");
            } else {
                // Still not available, retry again
                Log.w("ReportService", "Version still not available - will retry in " + (VERSION_RETRY_DELAY/1000) + " seconds");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryVersionCheck();
                    }
                }, VERSION_RETRY_DELAY);
            }
        }
    }

    private void startReporting() {
        // PREVENT MULTIPLE CALLS - only start reporting once
        if (pingRunnable != null) {
            Log.w("ReportService", "Reporting already started! Ignoring duplicate call.");
            return;
        }
        
        // apiClient is created at most once per service object. After stopPingingForUpdate clears
        // pingRunnable, this branch is skipped and only the warning is logged.
        if (apiClient == null && appVersion != null) {
            Log.i("ReportService", "Starting reporting with version: " + appVersion);
            apiClient = new APIClient(this, System.getProperty("report.server.url", "https://report-server.example"), appVersion);
            
            pingRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Check if we have a valid version before proceeding
                        if (APIClient.getCurrentAppVersion() == null) {
                            Log.w("ReportService", "Version not available during ping - will retry in " + (PING_RETRY_DELAY/1000) + " seconds");
                            // Shares pingRetryCount with the exception path below.
                            pingRetryCount++;
                            if (pingRetryCount < MAX_PING_RETRIES) {
                                handler.postDelayed(this, PING_RETRY_DELAY);
                            } else {
                                Log.e("ReportService", "Max retries reached for version check - will retry in 2 minutes");
                                pingRetryCount = 0; // Reset retry counter for next cycle
                                handler.postDelayed(this, PING_SUCCESS_DELAY);
                            }
                            return;
                        }

                        Log.i("ReportService", "[PING] Attempting to send ping to API server...");
                        long startTime = System.currentTimeMillis();
                        // An exception here skips the counter reset and the message check and goes
                        // to the retry path.
                        sendPingWithRetry();
                        long endTime = System.currentTimeMillis();
                        Log.i("ReportService", "[PING] Ping attempt completed in " + (endTime - startTime) + "ms");
                        
                        // Reset retry counter on success
                        pingRetryCount = 0;
                        
                        // Check for messages after successful ping
                        try {
                            // Only logged. A failure here does not count as a ping failure.
                            int unreadCount = APIClient.getUnreadMessagesCount();
                            Log.i("ReportService", "Checking for messages, unread count: " + unreadCount);
                        } catch (Exception e) {
                            Log.e("ReportService", "Error checking messages: " + e.getMessage());
                        }
                        
                        handler.postDelayed(this, PING_SUCCESS_DELAY);
                    } catch (Exception e) {
                        Log.e("ReportService", "[PING ERROR] Exception in ping runnable: " + e.getMessage());
                        e.printStackTrace();
                        
                        // For example, failures 1 and 2 retry after 10 s; failure 3 resets the
                        // count and waits 2 minutes, so the pattern repeats every cycle.
                        pingRetryCount++;
                        if (pingRetryCount < MAX_PING_RETRIES) {
                            Log.w("ReportService", "[PING RETRY] Retrying ping in " + (PING_RETRY_DELAY/1000) + " seconds (attempt " + pingRetryCount + "/" + MAX_PING_RETRIES + ")");
                            handler.postDelayed(this, PING_RETRY_DELAY);
                        } else {
                            Log.e("ReportService", "[PING] Max retries reached - will retry in 2 minutes");
                            pingRetryCount = 0; // Reset retry counter for next cycle
                            handler.postDelayed(this, PING_SUCCESS_DELAY);
                        }
                    }
                }
            };

            // The first ping runs on the next main-looper turn, without delay.
            handler.post(pingRunnable);
            Log.i("ReportService", "[PING] Reporting scheduled - first ping will be sent immediately. Instance: " + this.hashCode());
        } else {
            Log.w("ReportService", "Cannot start reporting - apiClient or appVersion not ready. apiClient: " + (apiClient != null) + ", appVersion: " + appVersion);
        }
    }
    
    private void sendPingWithRetry() {
        // Thrown so the loop's catch counts it as a failed ping.
        if (apiClient == null) {
            Log.e("ReportService", "[PING] apiClient is null - cannot send ping!");
            throw new RuntimeException("apiClient is null");
        }
        
        try {
            // A single attempt. Retry timing lives in the ping loop, which is why the exception is
            // rethrown.
            apiClient.sendPing();
            Log.i("ReportService", "[PING] Ping sent successfully");
        } catch (Exception e) {
            Log.e("ReportService", "[PING] Error sending ping: " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }
}
