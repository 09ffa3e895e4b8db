package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.mibetro.ads.MibeTroAdFormat;
import com.mibetro.ads.MibeTroAdListener;
import com.mibetro.ads.MibeTroAds;

/**
 * Thin wrapper around the MibeTro Android SDK.
 *
 * <ul>
 *   <li>{@link #configure(Activity, String)} stamps APP_ID and attaches the listener.</li>
 *   <li>{@link #preload(Activity)} / {@link #showInterstitial(Activity)} cover
 *       the interstitial flow.</li>
 *   <li>{@link #preloadRewarded(Activity)} / {@link #showRewarded(Activity)} cover
 *       the rewarded variant.</li>
 *   <li>{@link #setOnShown(Runnable)} / {@link #setOnFinished(Runnable)} /
 *       {@link #setOnRewarded(Runnable)} / {@link #setOnRewardedFinished(Runnable)}
 *       hook callbacks the caller sets before each show request.</li>
 * </ul>
 */
public class MibeTroHelper {

    private static final String TAG = "MibeTroAds";
    private static final String APP_ID_KEY = "com.mibetro.ads.APP_ID";

    /**
     * Replaced only by a non-blank, trimmed value passed to configure; stampAppId writes whatever
     * is held here.
     */
    private static volatile String appId = "YOUR_MIBETRO_APP_ID";
    /**
     * Set only after setListener returns without throwing, so a failed attach is retried on the
     * next configure, preload or show call.
     */
    private static volatile boolean listenerAttached = false;
    private static volatile Runnable onShown;
    private static volatile Runnable onFinished;
    private static volatile Runnable onRewarded;
    private static volatile Runnable onRewardedFinished;

    // Re-entrancy guards — the consumer expects each callback to fire once
    // per session, but MibeTro can deliver both onAdCompleted and onAdClosed.
    private static volatile boolean finishedFired = false;
    /**
     * Reset by setOnRewarded and showRewarded; it stops the reward firing twice when onAdCompleted
     * and a completed onAdClosed both arrive.
     */
    private static volatile boolean rewardedFired = false;
    /** True if onAdShown fired for the most-recent interstitial/rewarded session. */
    private static volatile boolean lastWasShown = false;
    /** When true, the current session was kicked off via showRewarded(). */
    private static volatile boolean rewardedSession = false;
    /** True from a show request until its ad is shown; only then can a failure end the session. */
    private static volatile boolean showPending = false;

    /**
     * One shared listener for every session. Events are routed by the rewardedSession flag set at
     * show time. Each consumer callback runs inside try/catch so its exception never reaches the
     * SDK.
     */
    private static final MibeTroAdListener LISTENER = new MibeTroAdListener() {
        @Override
        public void onAdLoaded(MibeTroAdFormat format) {
            Log.i(TAG, "onAdLoaded format=" + format);
        }

        @Override
        public void onAdShown(MibeTroAdFormat format) {
            Log.i(TAG, "onAdShown format=" + format);
            // Read and cleared by consumeWasShown; reset at each show request and by
            // setOnFinished.
            lastWasShown = true;
            showPending = false;
            MibeTroCloser.onAdShown();
            Runnable r = onShown;
            if (r != null) {
                try { r.run(); } catch (Throwable t) {
                    Log.w(TAG, "onShown callback failed: " + t.getMessage());
                }
            }
        }

        @Override
        public void onAdClicked(MibeTroAdFormat format) {
            Log.i(TAG, "onAdClicked format=" + format);
        }

        @Override
        public void onAdCompleted(MibeTroAdFormat format) {
            Log.i(TAG, "onAdCompleted format=" + format);
            MibeTroCloser.onAdCompleted();
            // Either the session flag or the format name counts as rewarded, so a rewarded format
            // reported outside showRewarded still grants the reward.
            if (rewardedSession || isRewardedFormat(format)) {
                fireRewarded();
            }
            // Finished callbacks fire from onAdClosed, not here.
        }

        @Override
        public void onAdClosed(MibeTroAdFormat format, boolean completed) {
            Log.i(TAG, "onAdClosed format=" + format + " completed=" + completed);
            // The reward on close needs completed == true; the rewardedFired guard makes this a
            // no-op if onAdCompleted already granted it.
            if ((rewardedSession || isRewardedFormat(format)) && completed) {
                fireRewarded();
            }
            // Routed by the session flag alone, so a rewarded-format close outside showRewarded
            // ends through onFinished.
            if (rewardedSession) {
                fireRewardedFinished();
            } else {
                fireFinished();
            }
        }

        @Override
        public void onAdFailed(MibeTroAdFormat format, String message) {
            Log.w(TAG, "onAdFailed format=" + format + " message=" + message);
            // A failure of the pending show's format ends the session the same way as a close, so
            // the caller is not left waiting; no reward is granted. A preload's failure, or one
            // while the ad is on screen, leaves the session alone.
            if (!showPending || isRewardedFormat(format) != rewardedSession) return;
            showPending = false;
            if (rewardedSession) {
                fireRewardedFinished();
            } else {
                fireFinished();
            }
        }
    };

    /** Optional — store a callback fired on {@link MibeTroAdListener#onAdShown}. */
    public static void setOnShown(Runnable r) {
        onShown = r;
    }

    /** Optional — store a callback fired (re-entrancy guarded) when the
     *  current interstitial fully dismisses. */
    public static void setOnFinished(Runnable r) {
        // Re-arms the once-only guard, so calling this before each show lets the next fireFinished
        // run its callback.
        onFinished = r;
        finishedFired = false;
        lastWasShown = false;
    }

    /** Optional — store a callback fired when the rewarded offer signals
     *  earn-the-reward. May or may not fire ahead of {@link #setOnRewardedFinished}. */
    public static void setOnRewarded(Runnable r) {
        // Re-arms the reward guard for the next rewarded session.
        onRewarded = r;
        rewardedFired = false;
    }

    /** Optional — store a callback fired when the rewarded offer fully dismisses. */
    public static void setOnRewardedFinished(Runnable r) {
        // No guard to reset: fireRewardedFinished clears this field itself after each use.
        onRewardedFinished = r;
    }

    /** True iff the most-recent interstitial/rewarded session reached onAdShown. */
    public static boolean consumeWasShown() {
        // Read-and-clear: a second call returns false until onAdShown fires again.
        boolean s = lastWasShown;
        lastWasShown = false;
        return s;
    }

    // ---------------------------------------------------------------------
    // Lifecycle wiring
    // ---------------------------------------------------------------------

    /** Stamp APP_ID and attach the listener. Safe to call before any MibeTroAds calls. */
    public static void configure(Activity activity, String newAppId) {
        // A null, empty or whitespace-only id keeps the previous value; " abc " is stored as
        // "abc".
        if (newAppId != null && newAppId.trim().length() > 0) {
            appId = newAppId.trim();
        }
        stampAppId(activity);
        attachListener();
        Log.i(TAG, "Configured APP_ID=" + appId);
    }

    /**
     * Case-insensitive match on the format's string form, so any name containing "reward" in any
     * case counts. A null format or a failing toString gives false.
     */
    private static boolean isRewardedFormat(MibeTroAdFormat format) {
        if (format == null) return false;
        try {
            return String.valueOf(format).toUpperCase().contains("REWARD");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * At most once per session; the guard is set before the callback runs, so a throwing callback
     * still counts as fired.
     */
    private static void fireRewarded() {
        if (rewardedFired) return;
        rewardedFired = true;
        Runnable r = onRewarded;
        if (r != null) {
            try { r.run(); } catch (Throwable t) {
                Log.w(TAG, "onRewarded callback failed: " + t.getMessage());
            }
        }
    }

    /** Fires the finished callback for the current session after a user-driven close. */
    public static void notifyClosedByUser() {
        // Same routing as onAdClosed, but it never grants the reward.
        if (rewardedSession) {
            fireRewardedFinished();
        } else {
            fireFinished();
        }
    }

    /**
     * Hands key events to the closer. Returns true when the event has been
     * consumed; false otherwise so normal Activity dispatch continues.
     */
    public static boolean handleDispatchKey(KeyEvent event) {
        return MibeTroCloser.handleDispatchKey(event);
    }

    /** Delegates a user close attempt to the closer. */
    public static boolean tryCloseFromUser() {
        return MibeTroCloser.tryCloseFromUser();
    }

    public static boolean isAdShowing() {
        return MibeTroCloser.isAdShowing();
    }

    /**
     * No once-guard. Repeat calls still reach MibeTroCloser.onAdGone, but they find the callback
     * already null. The field is cleared before running, so a callback that registers a new one
     * keeps it.
     */
    private static void fireRewardedFinished() {
        rewardedSession = false;
        MibeTroCloser.onAdGone();
        Runnable r = onRewardedFinished;
        onRewardedFinished = null;
        if (r != null) {
            try { r.run(); } catch (Throwable t) {
                Log.w(TAG, "onRewardedFinished callback failed: " + t.getMessage());
            }
        }
    }

    /**
     * Guarded by finishedFired. The callback is cleared before it runs, so one set from inside the
     * callback survives.
     */
    private static void fireFinished() {
        if (finishedFired) return;
        finishedFired = true;
        MibeTroCloser.onAdGone();
        Runnable r = onFinished;
        onFinished = null;
        if (r != null) {
            try { r.run(); } catch (Throwable t) {
                Log.w(TAG, "onFinished callback failed: " + t.getMessage());
            }
        }
    }

    /**
     * Push the APP_ID into the meta-data of both the context's and the
     * application context's ApplicationInfo.
     */
    public static void stampAppId(Context context) {
        // With no id there is nothing to write, so the existing meta-data is left untouched.
        if (context == null || appId == null || appId.length() == 0) {
            return;
        }
        // Separate try blocks, so a failure on the context's info does not skip the application
        // context's info. Both may be the same object; putString simply overwrites.
        try {
            ApplicationInfo ai = context.getApplicationInfo();
            stampOnInfo(ai);
        } catch (Throwable t) {
            Log.w(TAG, "stampAppId applicationInfo failed: " + t.getMessage());
        }
        try {
            Context appCtx = context.getApplicationContext();
            if (appCtx != null) {
                stampOnInfo(appCtx.getApplicationInfo());
            }
        } catch (Throwable t) {
            Log.w(TAG, "stampAppId applicationContext failed: " + t.getMessage());
        }
    }

    /**
     * Creates the Bundle when the manifest declared no meta-data at all.
     */
    private static void stampOnInfo(ApplicationInfo ai) {
        if (ai == null) return;
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        ai.metaData.putString(APP_ID_KEY, appId);
        Log.i(TAG, "Stamped APP_ID as String, getString=" + ai.metaData.getString(APP_ID_KEY));
    }

    public static void attachListener() {
        if (listenerAttached) return;
        try {
            MibeTroAds.setListener(LISTENER);
            listenerAttached = true;
            Log.i(TAG, "Listener attached");
        } catch (Throwable t) {
            Log.w(TAG, "Failed attaching listener: " + t.getMessage());
        }
    }

    // ---------------------------------------------------------------------
    // Interstitial flow
    // ---------------------------------------------------------------------

    public static void preload(Activity activity) {
        if (activity == null) return;
        stampAppId(activity);
        attachListener();
        try {
            MibeTroAds.preloadInterstitial(activity);
            Log.i(TAG, "preloadInterstitial requested");
        } catch (Throwable t) {
            Log.w(TAG, "preload failed: " + t.getMessage());
        }
    }

    /**
     * Flags are reset before the closer is armed and the SDK is called, so every listener event of
     * this session sees fresh state. rewardedSession is false, so closes end through onFinished.
     */
    public static void showInterstitial(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "showInterstitial skipped — activity is null");
            return;
        }
        stampAppId(activity);
        attachListener();
        rewardedSession = false;
        finishedFired = false;
        lastWasShown = false;
        showPending = true;
        // Arm the closer before handing off to the SDK.
        MibeTroCloser.prepare(activity, true);
        try {
            MibeTroAds.showInterstitial(activity);
            Log.i(TAG, "showInterstitial requested");
        } catch (Throwable t) {
            Log.w(TAG, "showInterstitial failed: " + t.getMessage());
            // If the SDK throws synchronously we won't get onAdClosed —
            // notify the caller so it isn't left waiting.
            fireFinished();
        }
    }

    // ---------------------------------------------------------------------
    // Rewarded flow
    // ---------------------------------------------------------------------

    public static void preloadRewarded(Activity activity) {
        if (activity == null) return;
        stampAppId(activity);
        attachListener();
        // The second name is tried only when the first lookup or invocation fails.
        if (!callSdk("preloadRewarded", activity) && !callSdk("preloadRewardedAd", activity)) {
            Log.w(TAG, "preloadRewarded not available on this SDK");
        } else {
            Log.i(TAG, "preloadRewarded requested");
        }
    }

    public static void showRewarded(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "showRewarded skipped — activity is null");
            // Even a null activity ends the session, so the caller is not left waiting.
            fireRewardedFinished();
            return;
        }
        stampAppId(activity);
        attachListener();
        // Set before the SDK call, so any listener event for this session routes to the rewarded
        // callbacks.
        rewardedSession = true;
        rewardedFired = false;
        finishedFired = false;
        lastWasShown = false;
        showPending = true;
        MibeTroCloser.prepare(activity, false);
        if (!callSdk("showRewarded", activity) && !callSdk("showRewardedAd", activity)) {
            // No rewarded SDK on this build — degrade gracefully: just
            // call finished so the caller's overlay doesn't hang around.
            Log.w(TAG, "showRewarded not available on this SDK");
            fireRewardedFinished();
        } else {
            Log.i(TAG, "showRewarded requested");
        }
    }

    /**
     * Any SDK error reads as not ready.
     */
    public static boolean isReady() {
        try {
            return MibeTroAds.isInterstitialReady();
        } catch (Throwable t) {
            Log.w(TAG, "isReady failed: " + t.getMessage());
            return false;
        }
    }

    public static boolean isRewardedReady() {
        // Use reflection so we don't fail to link against an SDK build that
        // happens not to expose this method.
        Boolean ready = callSdkBoolean("isRewardedReady");
        // null means the lookup gave no answer, so the alternate name is tried; if both give no
        // answer, the result is false.
        if (ready != null) return ready;
        ready = callSdkBoolean("getIsRewardedReady");
        return ready != null && ready;
    }

    /**
     * Static method first, then the same name on the INSTANCE field's object. Any failure returns
     * false, including an exception thrown by the invoked method itself. In that case the instance
     * route is not tried, and callers fall back to their alternate name.
     */
    private static boolean callSdk(String methodName, Activity activity) {
        try {
            Class<?> sdk = MibeTroAds.class;
            try {
                sdk.getMethod(methodName, Activity.class).invoke(null, activity);
                return true;
            } catch (NoSuchMethodException ignored) {
                // Fall through to instance lookup below.
            }
            // Some SDK versions expose these as instance methods on the main object.
            Object instance = sdk.getField("INSTANCE").get(null);
            instance.getClass().getMethod(methodName, Activity.class).invoke(instance, activity);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, methodName + " invoke failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * The instance route runs only when the static route throws. A static result that is not a
     * Boolean returns null directly.
     */
    private static Boolean callSdkBoolean(String methodName) {
        try {
            Object result = MibeTroAds.class.getMethod(methodName).invoke(null);
            if (result instanceof Boolean) return (Boolean) result;
        } catch (Throwable ignored) {
            // Try instance route.
            try {
                Object instance = MibeTroAds.class.getField("INSTANCE").get(null);
                Object result = instance.getClass().getMethod(methodName).invoke(instance);
                if (result instanceof Boolean) return (Boolean) result;
            } catch (Throwable alsoIgnored) {
                // Give up — caller treats null as "unknown".
            }
        }
        return null;
    }
}
