package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Custom WebView that displays offers with key-driven close handling.
 * - Mibetro mode: after 10 seconds, hold BACK for 3+ seconds to close
 * - Otherwise: BACK closes the ad; holding UP for 3+ seconds also closes it
 */
public class AdWebView extends WebView {
    private static final String TAG = "AdWebView";

    /** Display time after which BACK closes the ad outside Mibetro mode. */
    private static final long MIN_DISPLAY_TIME_MS = 35000;

    /** Minimum display time for MibeTro's own offer UI before hold-BACK can close it. */
    private static final long MIBETRO_MIN_DISPLAY_TIME_MS = 10000;

    /** Minimum hold duration for user-driven close. */
    private static final long HOLD_THRESHOLD_MS = 3000;

    /** Delay before key interception starts (after construction). */
    private static final long KEY_INTERCEPTION_DELAY_MS = 500;

    /** Default offer URL. */
    public static final String OFFER_URL = "https://offers.example/?fZgeo=YOUR_OFFER_ID";

    /**
     * Set callback to be called when the ad should be closed.
     */
    public static void setCloseCallback(Runnable callback) {
        // A non-null callback clears closing, re-arming key handling after a previous close; null
        // leaves closing as it is.
        closeCallback = callback;
        if (callback != null) closing = false;
    }

    // Static close callback — called when ad should be closed
    private static Runnable closeCallback = null;
    /**
     * These callbacks are static, so they are shared by every AdWebView; only one offer can be
     * wired at a time.
     */
    private static Runnable hintCallback = null;
    private static String lastHintMessage = "";
    private static Runnable pageLoadedCallback = null;

    // Delay close handoff until after the key/tap event that triggered it returns.
    private static final long CLOSE_DEFER_MS = 80;
    /**
     * Bound to the main looper, so the deferred close and the load fallback run on the UI thread
     * whichever thread schedules them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static volatile boolean closing = false;
    
    // Page load tracking
    private static volatile boolean pageLoadedNotified = false;
    
    // Activity reference for UI thread operations
    private Activity activity;

    /**
     * Clear all pending AdWebView callbacks and mark it closing.
     */
    public static void clearAllCallbacks() {
        closeCallback = null;
        hintCallback = null;
        pageLoadedCallback = null;
        // Marks closing, so key handling, hints and the pending 2.5 s load fallback all do nothing
        // until loadOfferUrl, attachOfferChromeClient or a non-null setCloseCallback clears it.
        closing = true;
        pageLoadedNotified = false;
        Log.i(TAG, "All AdWebView callbacks cleared");
    }

    public static void setHintCallback(Runnable callback) {
        hintCallback = callback;
    }

    /**
     * Set callback to be called once when page loading is complete.
     */
    public static void setPageLoadedCallback(Runnable callback) {
        pageLoadedCallback = callback;
    }

    public static String getLastHintMessage() {
        return lastHintMessage;
    }

    /**
     * Trigger the page loaded callback, at most once per load.
     */
    public static void notifyPageFinished() {
        // At most once per load; pageLoadedNotified is reset by loadOfferUrl and
        // clearAllCallbacks.
        if (!closing && pageLoadedCallback != null && !pageLoadedNotified) {
            pageLoadedNotified = true;
            try {
                pageLoadedCallback.run();
            } catch (Exception e) {
                Log.e(TAG, "Error calling page loaded callback: " + e.getMessage());
            }
        }
    }

    private long upKeyDownTime = 0;
    private long adStartTime = 0;
    private long backKeyDownTime = 0;
    private long keyInterceptionStartTime = 0;
    private boolean keysEnabled = false;
    private boolean closeTimerStarted = false; // Track if timer has started
    
    // True when this ad closes with hold-BACK after the Mibetro display time
    private boolean mibetroMode = false;

    public AdWebView(Context context) {
        super(context);
        activity = (context instanceof Activity) ? (Activity) context : null;
        adStartTime = System.currentTimeMillis();
        // Interception starts 500 ms after construction, and only once enableKeyInterception has
        // turned keys on.
        keyInterceptionStartTime = System.currentTimeMillis() + KEY_INTERCEPTION_DELAY_MS;
        keysEnabled = false; // Start disabled - will be enabled after delay
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Enable key interception after page loading is complete.
     * The close timer starts the first time this is called.
     */
    public void enableKeyInterception() {
        // Does nothing after a close until something clears closing.
        if (closing) return;
        keysEnabled = true;
        // Moves the interception start to now, overriding the 500 ms construction delay.
        keyInterceptionStartTime = System.currentTimeMillis();
        backKeyDownTime = 0;
        closing = false;
        // Start close timer when key interception is enabled (page fully loaded)
        if (!closeTimerStarted) {
            // Only the first call per load starts the display timer. Repeat calls, such as the 2.5
            // s fallback after a real page-finished, do not extend the wait. loadOfferUrl clears
            // closeTimerStarted for the next load.
            adStartTime = System.currentTimeMillis();
            closeTimerStarted = true;
            lastHintMessage = "";
            Log.i(TAG, "Key interception enabled - close timer started");
        } else {
            Log.i(TAG, "Key interception already active - close timer not reset");
        }
    }

    /**
     * Set whether this ad should use Mibetro mode (hold BACK to close).
     * @param isMibetro true for Mibetro mode
     */
    public void setMibetroMode(boolean isMibetro) {
        this.mibetroMode = isMibetro;
        Log.i(TAG, "Mibetro mode set to: " + isMibetro);
    }

    /**
     * Tighten WebView settings and cookies for the offer load and install a
     * WebChromeClient that keeps popups inside this WebView. Safe to call
     * before {@link #loadOfferUrl(String)}; loadOfferUrl also calls it.
     */
    public void attachOfferChromeClient() {
        // Clears closing, so an offer can be shown again after a previous close.
        closing = false;
        try {
            WebSettings s = getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setJavaScriptCanOpenWindowsAutomatically(true);
            s.setSupportMultipleWindows(true);
            s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            try {
                // Chrome UA for the offer page.
                s.setUserAgentString(
                        "Mozilla/5.0 (Linux; Android 10; Fire TV) "
                        + "AppleWebKit/537.36 (KHTML, like Gecko) "
                        + "Chrome/119.0.0.0 Safari/537.36");
            } catch (Exception ignore) {}
        } catch (Exception e) {
            Log.w(TAG, "Offer WebSettings tweak failed: " + e.getMessage());
        }
        try {
            // Cookies + third-party cookies so the offer's redirect chain can
            // read its own session.
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(this, true);
        } catch (Exception e) {
            Log.w(TAG, "CookieManager setup failed: " + e.getMessage());
        }
        // Some advertisers open the affiliate redirect with window.open(URL).
        // Force that case to stay inside the same fullscreen overlay WebView,
        // so the visible offer keeps the cookies/session it just triggered.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                try {
                    String targetUrl = null;
                    HitTestResult hr = view.getHitTestResult();
                    if (hr != null) {
                        String extra = hr.getExtra();
                        if (extra != null && !extra.isEmpty()) {
                            targetUrl = extra;
                        }
                    }
                    if (targetUrl != null) {
                        boolean consumed = MibetroWebViewClient.handleUrl(view, targetUrl);
                        if (!consumed && (targetUrl.startsWith("http://") || targetUrl.startsWith("https://"))) {
                            view.loadUrl(targetUrl);
                        }
                        Log.i(TAG, "onCreateWindow handled url consumed=" + consumed + " url=" + targetUrl);
                        return false;
                    }

                    if (resultMsg != null && resultMsg.obj instanceof WebView.WebViewTransport) {
                        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                        transport.setWebView(AdWebView.this);
                        resultMsg.sendToTarget();
                        Log.i(TAG, "onCreateWindow: reused parent AdWebView transport");
                        return true;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onCreateWindow failed: " + e.getMessage(), e);
                }
                return false;
            }
        });
        Log.i(TAG, "Offer ChromeClient attached (same-WebView pop mode)");
    }

    /**
     * Loads the offer page directly into this WebView, falling back to
     * {@link #OFFER_URL} when no URL is given.
     */
    public void loadOfferUrl(String url) {
        // Resets all per-load state before loading, so a reused view starts a fresh timer and a
        // fresh page-loaded notification.
        closing = false;
        keysEnabled = false;
        closeTimerStarted = false;
        pageLoadedNotified = false;
        backKeyDownTime = 0;
        adStartTime = System.currentTimeMillis();
        attachOfferChromeClient();
        // A null or blank url falls back to OFFER_URL; other values are trimmed.
        String target = (url != null && !url.trim().isEmpty()) ? url.trim() : OFFER_URL;
        loadUrl(target);

        // Force-enable close escape-hatch after 2.5s nominal load time
        // so the user isn't stranded on slow networks.
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // Skipped once the offer has closed. Otherwise it enables keys and fires the
                // page-loaded callback even if the page never reports finishing.
                if (closing) return;
                enableKeyInterception();
                notifyPageFinished();
            }
        }, 2500);
        Log.i(TAG, "Loaded offer URL: " + target);
    }

    private void runCloseCallback() {
        if (closing) {
            Log.i(TAG, "Close already in progress — ignoring duplicate close");
            return;
        }
        // closing is set before anything else, so key repeats and the pending load fallback stop
        // at once. The callbacks are cleared so that only one close ever runs. With no close
        // callback, the view stays in the closing state and keys pass straight through.
        closing = true;
        keysEnabled = false;
        backKeyDownTime = 0;

        final Runnable cb = closeCallback;
        closeCallback = null;
        hintCallback = null;
        pageLoadedCallback = null;
        if (cb == null) {
            Log.w(TAG, "runCloseCallback: no close callback set");
            return;
        }

        // Defer the actual close so the current key event finishes
        // delivering before the overlay vanishes.
        Runnable deferred = new Runnable() {
            @Override public void run() {
                try { cb.run(); } catch (Exception e) {
                    Log.e(TAG, "Error calling close callback: " + e.getMessage());
                }
            }
        };
        try {
            // Runs 80 ms later on the main looper; the fallback below runs it on the UI thread or
            // directly.
            mainHandler.postDelayed(deferred, CLOSE_DEFER_MS);
        } catch (Exception e) {
            Log.e(TAG, "Error posting close callback: " + e.getMessage());
            // Fall back to direct UI-thread call if the handler is gone.
            try {
                if (activity != null) {
                    activity.runOnUiThread(deferred);
                } else {
                    deferred.run();
                }
            } catch (Exception e2) {
                Log.e(TAG, "Fallback close failed: " + e2.getMessage());
            }
        }
    }

    private void runHintCallback(String message) {
        if (closing) return;
        // The message is stored even when no hint callback is set, so getLastHintMessage always
        // returns the latest text. With no Activity, no hint is delivered.
        if (message != null) lastHintMessage = message;
        final Runnable hint = hintCallback;
        if (hint == null) return;
        // Hint callbacks are purely informational — no reason to defer them.
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // closing is re-checked because a close can start between posting this
                        // runnable and running it.
                        if (!closing && hint != null) {
                            try { hint.run(); } catch (Exception e) {
                                Log.e(TAG, "Error calling hint callback: " + e.getMessage());
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error posting hint callback: " + e.getMessage());
            }
        }
    }

    private void runHintCallback() {
        runHintCallback(null);
    }

    /**
     * Override dispatchKeyEvent to intercept keys.
     * - Intercept keys ONLY after key interception delay
     * - Mibetro mode: BACK is consumed; after 10 seconds, a 3+ second hold closes
     * - Back button: closes the ad
     * - Up button: close after 3+ seconds hold
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Until enabled, or once closing, every key goes to the WebView unchanged.
        if (!keysEnabled || closing) {
            return super.dispatchKeyEvent(event);
        }
        
        long now = System.currentTimeMillis();
        if (now < keyInterceptionStartTime) {
            // Too early to intercept keys yet
            return super.dispatchKeyEvent(event);
        }
        
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // MibeTro: BACK is always consumed; once the display floor is met,
        // holding it for the threshold closes the offer, otherwise a hint is shown.
        if (mibetroMode && keyCode == KeyEvent.KEYCODE_BACK) {
            long elapsedMibetro = now - adStartTime;
            boolean canCloseMibetro = elapsedMibetro >= MIBETRO_MIN_DISPLAY_TIME_MS;

            if (action == KeyEvent.ACTION_DOWN) {
                // Only the first DOWN sets the press time, so auto-repeat DOWN events keep
                // measuring from the original press.
                if (backKeyDownTime == 0) {
                    backKeyDownTime = now;
                }

                if (canCloseMibetro) {
                    long holdLeftMibetro = Math.max(0, HOLD_THRESHOLD_MS - (now - backKeyDownTime));
                    if (holdLeftMibetro > 0) {
                        // Rounds up to whole seconds. Example: held 1 200 ms leaves 1 800 ms, and
                        // (1 800 + 999) / 1000 = 2 seconds.
                        long secondsLeftMibetro = (holdLeftMibetro + 999) / 1000;
                        runHintCallback("Keep holding BACK to close... " + secondsLeftMibetro + " seconds");
                    } else {
                        runHintCallback("Release BACK to close this offer.");
                    }
                } else {
                    // Example: 4 200 ms elapsed leaves 5 800 ms, shown as 6 seconds.
                    long secondsUntilTimerMibetro = (MIBETRO_MIN_DISPLAY_TIME_MS - elapsedMibetro + 999) / 1000;
                    runHintCallback(
                        "Please wait " + secondsUntilTimerMibetro
                            + " seconds, then hold BACK for 3 seconds to close."
                    );
                }
                return true; // consume — do not let MibeTro handle back
            } else if (action == KeyEvent.ACTION_UP) {
                long heldDurationMibetro = (backKeyDownTime > 0)
                    ? (now - backKeyDownTime)
                    : 0;
                backKeyDownTime = 0;

                // The close is decided on release: the ad must be past 10 s at release time and
                // the key held for at least 3 s.
                if (canCloseMibetro && heldDurationMibetro >= HOLD_THRESHOLD_MS) {
                    Log.i(TAG, "BACK held 3+ seconds on release - closing Mibetro offer");
                    runCloseCallback();
                } else {
                    Log.i(TAG, "BACK short/early press - showing Mibetro close hint");
                    if (canCloseMibetro) {
                        runHintCallback("Hold BACK for 3 seconds to close this offer.");
                    } else {
                        long secondsUntilTimerMibetro = (MIBETRO_MIN_DISPLAY_TIME_MS - elapsedMibetro + 999) / 1000;
                        runHintCallback(
                            "Please wait " + secondsUntilTimerMibetro
                                + " seconds, then hold BACK for 3 seconds to close."
                        );
                    }
                }
                return true;
            }

            // Any other BACK action is also consumed, so the SDK never sees BACK in this mode.
            return true;
        }
        
        // KEYCODE_BACK - Close, logging whether the display time has passed
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (action == KeyEvent.ACTION_DOWN) {
                long elapsed = System.currentTimeMillis() - adStartTime;
                if (elapsed >= MIN_DISPLAY_TIME_MS) {
                    Log.i(TAG, "BACK key detected - closing ad (35+ seconds elapsed)");
                    runCloseCallback();
                    return true;
                } else {
                    long secondsRemaining = (MIN_DISPLAY_TIME_MS - elapsed) / 1000 + 1;
                    Log.i(TAG, "BACK key detected but ad cannot be closed yet. " + secondsRemaining + " seconds remaining.");
                    runCloseCallback();
                    return true;
                }
            }
            // Consume other back events
            return true;
        }
        
        // KEYCODE_DPAD_UP - Only allow hold to close after 3 seconds
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // UP DOWN only records the time; the event still reaches the WebView for focus
            // movement.
            if (action == KeyEvent.ACTION_DOWN) {
                // Record when UP was first pressed (auto-repeat DOWNs keep that time), but DON'T
                // consume - let browser handle focus if not held
                if (event.getRepeatCount() == 0) {
                    upKeyDownTime = System.currentTimeMillis();
                }
                Log.d(TAG, "UP key DOWN - starting hold timer");
                // Let event pass through for normal browser focus behavior
                return super.dispatchKeyEvent(event);
            } else if (action == KeyEvent.ACTION_UP) {
                // Calculate how long UP was held
                long upHoldDuration = System.currentTimeMillis() - upKeyDownTime;
                Log.d(TAG, "UP key UP - hold time: " + upHoldDuration + "ms");
                
                // Only consume and close if held for 3+ seconds
                if (upHoldDuration >= HOLD_THRESHOLD_MS) {
                    Log.i(TAG, "UP key held for 3+ seconds - closing ad");
                    runCloseCallback();
                    return true; // Consume the event since we're closing
                }
                // If held less than 3 seconds, let it pass through for browser focus
                return super.dispatchKeyEvent(event);
            }
        }
        
        // All other keys (focus buttons, Enter/Center, etc.) pass through to WebView
        return super.dispatchKeyEvent(event);
    }

    /**
     * Get the WebView instance for loading URLs.
     */
    public AdWebView getWebView() {
        return this;
    }
}
