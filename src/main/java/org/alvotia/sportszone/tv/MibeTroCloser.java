/*
 * Tracks one full-screen ad at a time and gives the user a way out of it. prepare resets state and
 * registers activity callbacks. onAdShown arms a delayed timer, and either that timer or
 * onAdCompleted allows closing, which attaches a focusable CLOSE button over the newest ad window.
 * Lifecycle callbacks record every non-host activity seen while a host is set, so a user close can
 * try several reflective SDK close methods and then finish those activities. Until closing is
 * allowed, BACK-type keys are swallowed on the host so an early press does not quit the app. All
 * state is static and volatile, and view work is posted to the main looper through MAIN.
 */
package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Persistent CLOSE control for MibeTro interstitials.
 * After 5s (or on completion) a CLOSE button is attached to the ad decor view.
 * BACK is swallowed on the host until closeAllowed=true.
 */
public final class MibeTroCloser {

    private static final String TAG = "MibeTroAds";
    private static final int CLOSE_BUTTON_ID = 1510801861;
    /**
     * Time from onAdShown until closing is allowed automatically; it is only scheduled when
     * timedClose is true.
     */
    private static final long CLOSE_DELAY_MS = 5000L;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak references let finished ad activities be collected; every access synchronizes on the
     * list itself, because lifecycle callbacks and close handling both walk it.
     */
    private static final List<WeakReference<Activity>> AD_ACTIVITIES = new ArrayList<>();

    /**
     * Set once callbacks are registered, so repeated prepare calls never add a second set of
     * lifecycle callbacks.
     */
    private static volatile boolean lifecycleRegistered = false;
    private static volatile Activity hostActivity;
    private static volatile boolean adShowing = false;
    private static volatile boolean closeAllowed = false;
    /**
     * Guards tryCloseFromUser against re-entry while it is finishing activities; it is reset in a
     * finally block.
     */
    private static volatile boolean closing = false;
    private static volatile View closeButton;
    /**
     * When false, onAdShown posts no timer and only onAdCompleted can enable closing.
     */
    private static volatile boolean timedClose = true;

    private static final Runnable ALLOW_CLOSE = new Runnable() {
        @Override
        public void run() {
            // A timer that fires after the ad is gone does nothing.
            if (adShowing) {
                allowCloseNow("timer");
            }
        }
    };

    /**
     * Re-posts itself every 400 ms and pulls focus back to CLOSE if the ad UI takes it; it stops
     * by itself once the ad ends, closing is revoked or the button is removed.
     */
    private static final Runnable KEEP_CLOSE_FOCUSED = new Runnable() {
        @Override
        public void run() {
            View b = closeButton;
            if (!adShowing || !closeAllowed || b == null) {
                return;
            }
            try {
                b.bringToFront();
                if (!b.isFocused()) {
                    b.requestFocus();
                    Log.i(TAG, "CLOSE focus requested hasFocus=" + b.isFocused());
                }
            } catch (Throwable ignored) {
            }
            MAIN.postDelayed(this, 400L);
        }
    };

    private MibeTroCloser() {
    }

    public static boolean isAdShowing() {
        return adShowing;
    }

    /**
     * Must run before an ad is shown: it records the host that trackAdActivity requires and clears
     * flags, any leftover button and tracked activities from a previous ad.
     */
    public static void prepare(Activity activity, boolean withCloseControls) {
        hostActivity = activity;
        timedClose = withCloseControls;
        closeAllowed = false;
        adShowing = false;
        closing = false;
        removeCloseButton();
        clearAdActivities();
        registerLifecycle(activity);
    }

    public static void onAdShown() {
        adShowing = true;
        closeAllowed = false;
        // Cancelling first keeps at most one countdown pending; two onAdShown calls 2 s apart give
        // a single 5 s countdown from the second call.
        MAIN.removeCallbacks(ALLOW_CLOSE);
        if (timedClose) {
            MAIN.postDelayed(ALLOW_CLOSE, CLOSE_DELAY_MS);
        }
        Log.i(TAG, "Closer armed timedClose=" + timedClose);
    }

    public static void onAdCompleted() {
        // Ignored when no ad is showing, because allowCloseNow checks adShowing.
        allowCloseNow("completed");
    }

    /**
     * Resets flags and the button but keeps the host and the tracked activities; prepare clears
     * those.
     */
    public static void onAdGone() {
        adShowing = false;
        closeAllowed = false;
        closing = false;
        MAIN.removeCallbacks(ALLOW_CLOSE);
        removeCloseButton();
        Log.i(TAG, "Closer released");
    }

    /** Intercept BACK/close keys while an ad is showing. */
    public static boolean handleDispatchKey(KeyEvent event) {
        if (!adShowing || event == null) {
            // Returning false passes the key on to normal dispatch; true consumes it.
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        int key = event.getKeyCode();
        if (!isCloseKey(key)) {
            return false;
        }
        if (hasLiveAdActivity() && !hostLikelyHasFocus()) {
            // The ad activity has focus — let it handle the key
            return false;
        }
        // Before closing is allowed the key is consumed only when the host seems focused, so BACK
        // cannot exit the app while the ad is starting; otherwise it goes to whatever window has
        // focus.
        if (!closeAllowed) {
            if (hostLikelyHasFocus()) {
                Log.i(TAG, "BACK ignored until ad can close (keeping app from quitting)");
                return true;
            }
            return false;
        }
        Log.i(TAG, "BACK/close key — finishing ad activity");
        return tryCloseFromUser();
    }

    /**
     * Returns true whenever an ad is showing, even when it did nothing, so callers treat the click
     * or key as consumed.
     */
    public static boolean tryCloseFromUser() {
        if (!adShowing) {
            return false;
        }
        if (!closeAllowed) {
            Log.i(TAG, "Close requested too early");
            return true;
        }
        // Off the main thread it re-posts itself and reports true at once, because finishing
        // activities and removing views must run on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    tryCloseFromUser();
                }
            });
            return true;
        }
        if (closing) {
            return true;
        }
        closing = true;
        try {
            Activity host = hostActivity;
            Log.i(TAG, "Closing ad via finish() host=" + (host != null ? host.getClass().getSimpleName() : "null")
                    + " adActivities=" + liveAdActivityNames());
            // The SDK is asked first; the tracked activities are then finished anyway, whether or
            // not any SDK method was found.
            trySdkClose(host);
            finishAdActivities();
            removeCloseButton();
            adShowing = false;
            closeAllowed = false;
            MAIN.removeCallbacks(ALLOW_CLOSE);
            MibeTroHelper.notifyClosedByUser();
            Log.i(TAG, "Ad closed by user control");
            return true;
        } finally {
            // Clearing the guard in finally keeps a thrown exception from blocking every later
            // close.
            closing = false;
        }
    }

    /**
     * Cancels the pending timer, so a completion before 5 s does not run showCloseButton a second
     * time.
     */
    private static void allowCloseNow(String reason) {
        if (!adShowing) {
            return;
        }
        closeAllowed = true;
        MAIN.removeCallbacks(ALLOW_CLOSE);
        showCloseButton();
        Log.i(TAG, "Close allowed (" + reason + ")");
    }

    // --- ad activity tracking ---

    private static boolean isHost(Activity a) {
        if (a == null) {
            return false;
        }
        String name = a.getClass().getName();
        return name.contains("PythonActivity")
                || name.contains("MyRemoteActivity")
                || name.contains("ExoPlayerActivity")
                || name.contains("YouTubeEmbedActivity");
    }

    /**
     * Heuristic for whether key input is aimed at the host. A missing host counts as focused, so
     * keys are swallowed. With a live ad activity and an unfocused host window it returns false.
     * With no focused view it returns true only when no ad activity is live. Otherwise the focused
     * view's class name must contain "SDL" or "Python".
     */
    private static boolean hostLikelyHasFocus() {
        Activity host = hostActivity;
        if (host == null) {
            return true;
        }
        try {
            // With ad activities live and the host window unfocused, the ad is on top.
            if (hasLiveAdActivity() && !host.hasWindowFocus()) {
                return false;
            }
            View focus = host.getCurrentFocus();
            if (focus == null) {
                return !hasLiveAdActivity();
            }
            String fcls = focus.getClass().getName();
            return fcls.contains("SDL") || fcls.contains("Python");
        } catch (Throwable t) {
            // Any failure falls back to the same rule used when there is no focused view.
            return !hasLiveAdActivity();
        }
    }

    private static void registerLifecycle(Activity activity) {
        if (lifecycleRegistered || activity == null) {
            return;
        }
        try {
            Application app = activity.getApplication();
            if (app == null) {
                return;
            }
            // Registered on the Application, so the callbacks see every activity of the process,
            // including ones started by ad SDKs.
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity a, Bundle b) {
                    trackAdActivity(a);
                }

                @Override
                public void onActivityStarted(Activity a) {
                    trackAdActivity(a);
                }

                @Override
                public void onActivityResumed(Activity a) {
                    trackAdActivity(a);
                    // Re-attaches the button when an activity resumes, since showCloseButton
                    // removes the old one and picks the newest ad window again.
                    if (adShowing && closeAllowed) {
                        showCloseButton();
                    }
                }

                @Override
                public void onActivityPaused(Activity a) {
                }

                @Override
                public void onActivityStopped(Activity a) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity a, Bundle b) {
                }

                @Override
                public void onActivityDestroyed(Activity a) {
                    untrackAdActivity(a);
                }
            });
            lifecycleRegistered = true;
        } catch (Throwable t) {
            Log.w(TAG, "lifecycle register failed: " + t.getMessage());
        }
    }

    /**
     * Skips host activities and anything seen while no host is set; an activity reported by
     * several callbacks is added once, matched by identity.
     */
    private static void trackAdActivity(Activity a) {
        if (a == null || isHost(a)) {
            return;
        }
        if (hostActivity == null) {
            return;
        }
        synchronized (AD_ACTIVITIES) {
            for (WeakReference<Activity> ref : AD_ACTIVITIES) {
                if (ref.get() == a) {
                    return;
                }
            }
            AD_ACTIVITIES.add(new WeakReference<Activity>(a));
        }
        String name = a.getClass().getName();
        Log.i(TAG, "Tracking ad activity " + name);
        // Diagnostic log only.
        if (name.contains("MBReward") && timedClose) {
            Log.i(TAG, "Interstitial is playing in Mintegral MBRewardVideoActivity. "
                    + "That name is the player, not the Disable Ads reward.");
        }
    }

    /**
     * Also drops entries whose referent has been collected, so the list does not grow with dead
     * references.
     */
    private static void untrackAdActivity(Activity a) {
        synchronized (AD_ACTIVITIES) {
            Iterator<WeakReference<Activity>> it = AD_ACTIVITIES.iterator();
            while (it.hasNext()) {
                Activity cur = it.next().get();
                if (cur == null || cur == a) {
                    it.remove();
                }
            }
        }
    }

    private static void clearAdActivities() {
        synchronized (AD_ACTIVITIES) {
            AD_ACTIVITIES.clear();
        }
    }

    /**
     * An activity counts as live only while it is neither finishing nor destroyed.
     */
    private static boolean hasLiveAdActivity() {
        synchronized (AD_ACTIVITIES) {
            for (WeakReference<Activity> ref : AD_ACTIVITIES) {
                Activity a = ref.get();
                if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used only for logging; returns "none" when no referent remains.
     */
    private static String liveAdActivityNames() {
        StringBuilder sb = new StringBuilder();
        synchronized (AD_ACTIVITIES) {
            for (WeakReference<Activity> ref : AD_ACTIVITIES) {
                Activity a = ref.get();
                if (a == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(a.getClass().getSimpleName());
            }
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /**
     * A snapshot is taken under the lock, so finish() and logging run outside it. The list is
     * cleared afterwards even if some finish() calls threw.
     */
    private static void finishAdActivities() {
        List<Activity> snapshot = new ArrayList<>();
        synchronized (AD_ACTIVITIES) {
            for (WeakReference<Activity> ref : AD_ACTIVITIES) {
                Activity a = ref.get();
                if (a != null) {
                    snapshot.add(a);
                }
            }
        }
        for (Activity a : snapshot) {
            if (isHost(a)) {
                continue;
            }
            if (a.isFinishing()) {
                continue;
            }
            try {
                Log.i(TAG, "Finishing ad activity " + a.getClass().getName());
                a.finish();
            } catch (Throwable t) {
                Log.w(TAG, "finish ad activity failed: " + t.getMessage());
            }
        }
        clearAdActivities();
    }

    /**
     * Keeps the last live match in insertion order, which is the most recently tracked activity.
     */
    private static Activity latestAdActivity() {
        Activity latest = null;
        synchronized (AD_ACTIVITIES) {
            for (WeakReference<Activity> ref : AD_ACTIVITIES) {
                Activity a = ref.get();
                if (a != null && !a.isFinishing() && !a.isDestroyed()) {
                    latest = a;
                }
            }
        }
        return latest;
    }

    private static ViewGroup decorGroup(Activity a) {
        if (a == null || a.getWindow() == null) {
            return null;
        }
        View decor = a.getWindow().getDecorView();
        return decor instanceof ViewGroup ? (ViewGroup) decor : null;
    }

    /**
     * Reads the framework's internal list of window root views by reflection and scans from the
     * end, returning the last attached, visible ViewGroup. Any reflective failure is logged and
     * yields null.
     */
    private static View topDecorView() {
        try {
            Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
            Object wmg = wmgClass.getMethod("getInstance").invoke(null);
            Field f = wmgClass.getDeclaredField("mViews");
            f.setAccessible(true);
            Object listObj = f.get(wmg);
            if (!(listObj instanceof List)) {
                return null;
            }
            List<?> views = (List<?>) listObj;
            // Locks the framework list while reading it so its size and items are read together.
            synchronized (views) {
                for (int i = views.size() - 1; i >= 0; i--) {
                    View v = (View) views.get(i);
                    if (v instanceof ViewGroup && v.getWindowToken() != null && v.getVisibility() == View.VISIBLE) {
                        return v;
                    }
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "topDecorView failed: " + t.getMessage());
        }
        return null;
    }

    /**
     * Preference order: the newest live ad activity's decor, then the topmost window root, then
     * the host's decor; null when all three are missing.
     */
    private static ViewGroup findCloseParent() {
        ViewGroup parent = decorGroup(latestAdActivity());
        if (parent != null) {
            return parent;
        }
        View decor = topDecorView();
        if (decor instanceof ViewGroup) {
            return (ViewGroup) decor;
        }
        return decorGroup(hostActivity);
    }

    private static void showCloseButton() {
        // Posted to the main thread; the flags are checked again there because the ad may close
        // before the post runs.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!adShowing || !closeAllowed) {
                        return;
                    }
                    // Removing first keeps at most one CLOSE button attached across repeated
                    // calls.
                    removeCloseButton();
                    ViewGroup parent = findCloseParent();
                    if (parent == null) {
                        Log.w(TAG, "No decor to attach CLOSE button");
                        return;
                    }
                    // Lets descendants take focus, so the new button can be focused inside a decor
                    // that might otherwise block it.
                    parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                    Context ctx = parent.getContext();
                    Button b = buildCloseButton(ctx);
                    // The decor root is expected to be a FrameLayout, so gravity END|TOP places
                    // the button in the top corner on the end side.
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.END | Gravity.TOP);
                    int pad = dp(ctx, 18);
                    lp.setMargins(pad, pad, pad, pad);
                    parent.addView(b, lp);
                    b.bringToFront();
                    b.requestFocus();
                    closeButton = b;
                    MAIN.removeCallbacks(KEEP_CLOSE_FOCUSED);
                    // Restarts the focus loop for the new button, with one pending instance at a
                    // time.
                    MAIN.post(KEEP_CLOSE_FOCUSED);
                    Log.i(TAG, "CLOSE button attached parent=" + parent.getClass().getName()
                            + " ad=" + liveAdActivityNames());
                } catch (Throwable t) {
                    Log.w(TAG, "showCloseButton failed: " + t.getMessage());
                }
            }
        });
    }

    /**
     * Builds a button that both click and key presses route to tryCloseFromUser.
     */
    private static Button buildCloseButton(Context ctx) {
        Button b = new Button(ctx);
        b.setId(CLOSE_BUTTON_ID);
        b.setText("CLOSE");
        b.setAllCaps(true);
        b.setTextColor(Color.WHITE);
        b.setTextSize(18);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setContentDescription("Close advertisement");
        b.setMinWidth(dp(ctx, 120));
        b.setMinHeight(dp(ctx, 56));
        b.setPadding(dp(ctx, 22), dp(ctx, 12), dp(ctx, 22), dp(ctx, 12));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#CCFF00FF"));
        bg.setCornerRadius(dp(ctx, 8));
        bg.setStroke(dp(ctx, 2), Color.WHITE);
        b.setBackground(bg);
        b.setFocusable(true);
        b.setFocusableInTouchMode(true);
        b.setClickable(true);
        // setFocusedByDefault exists from API 26, so this code expects that API level or later.
        b.setFocusedByDefault(true);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryCloseFromUser();
            }
        });
        b.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                // Besides the close keys, D-pad center and both Enter keys activate CLOSE, for
                // remote controls that have no touch input.
                if (isCloseKey(keyCode) || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                        || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                    return tryCloseFromUser();
                }
                return false;
            }
        });
        return b;
    }

    /**
     * Stops the focus loop first and clears the field before detaching, so a focus pass that runs
     * in between sees no button.
     */
    private static void removeCloseButton() {
        MAIN.removeCallbacks(KEEP_CLOSE_FOCUSED);
        View button = closeButton;
        closeButton = null;
        if (button == null) {
            return;
        }
        try {
            ViewParent p = button.getParent();
            if (p instanceof ViewGroup) {
                ((ViewGroup) p).removeView(button);
            }
        } catch (Throwable t) {
            Log.w(TAG, "removeCloseButton failed: " + t.getMessage());
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 1.5, 22 dp gives 33 px, and at density 2.0,
     * 18 dp gives 36 px.
     */
    private static int dp(Context ctx, int value) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * Tries each name in order, first with the host as argument and then with no argument, and
     * stops at the first invocation that does not throw.
     */
    private static void trySdkClose(Activity host) {
        if (host == null) {
            return;
        }
        String[] candidates = new String[]{
                "closeInterstitial",
                "hideInterstitial",
                "dismissInterstitial",
                "destroyInterstitial",
                "closeAd",
                "hideAd",
                "dismissAd"
        };
        for (String method : candidates) {
            boolean ok = invokeSdk(method, host) || invokeSdk(method, null);
            if (ok) {
                Log.i(TAG, "SDK close via " + method);
                break;
            }
        }
    }

    /**
     * Any failure, whether the class or method is missing or the invocation throws, returns false,
     * so trySdkClose moves on to the next option.
     */
    private static boolean invokeSdk(String methodName, Activity host) {
        try {
            Class<?> cls = Class.forName("com.mibetro.ads.MibeTroAds");
            if (host != null) {
                Method m = cls.getMethod(methodName, Activity.class);
                m.invoke(null, host);
                return true;
            }
            Method m = cls.getMethod(methodName);
            m.invoke(null);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * BACK, Escape and gamepad B all count as close keys.
     */
    private static boolean isCloseKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_ESCAPE
                || keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }
}
