package org.alvotia.sportszone.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.NetworkSecurityPolicy;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Three player slots exist: player for the single-stream and local-recording paths, and
 * playerLeft/playerRight for multi-stream. onCreate returns from whichever branch it takes, so a
 * given launch fills either player or the left/right pair, never both.
 */
public class ExoPlayerActivity extends AppCompatActivity {
    private static final String TAG = "ExoPlayerActivity";

    private static final long PLAYBACK_GRACE_MS = 45_000L;

    private ExoPlayer player;
    private PlayerView mainPlayerView;
    /**
     * Refers to the same TextView as bufferingOverlay in onCreate. It is assigned before onCreate
     * branches, and the HLS load listener in applyPlayback writes progress text into it.
     */
    private TextView statusOverlay;
    /**
     * offlineHandler and offlineRunnable are created only on the single-stream path in onCreate.
     * applyPlayback checks both for null, so multi-stream players get no offline timer, and
     * onDestroy wraps its removeCallbacks in a try block for the same reason.
     */
    private Handler offlineHandler;
    private Runnable offlineRunnable;
    /**
     * Set from the HLS decision in applyPlayback only for the main player (updateDefaultLayout
     * true). The STATE_READY handler reads it to decide whether chat may open by itself, so
     * progressive streams never auto-open chat.
     */
    private boolean isLiveStream = false;
    /**
     * Holds either the last playback error code name or the latest HLS load progress text. While
     * buffering before the first READY, the overlay shows it under "Stream Loading".
     */
    private String playbackStatus = "";
    
    // Track previous activity for accurate heartbeat reporting
    private String previousActivity = "";
    /**
     * Volatile because the probe thread and the OkHttp interceptor threads read it. When true,
     * clearWatchingReport skips its reset, the probe loop stops, queued playback starts are
     * dropped, and header forcing is skipped.
     */
    private volatile boolean isDestroying = false;

    /** Lifecycle flags used by isPlayerSessionActive(). */
    private volatile boolean activityStarted = false;
    /**
     * Set true in onResume and cleared in both onPause and onStop. isPlayerSessionActive therefore
     * reports false whenever the activity is paused, even if it is still visible.
     */
    private volatile boolean activityResumed = false;

    /** The running player, used by finishActiveInstance() and isPlayerSessionActive(). */
    private static volatile ExoPlayerActivity activeInstance;
    private static volatile long sessionOpenedAtMs = 0L;

    // Chat related components
    private WebView chatWebView;
    private boolean chatVisible = false;
    /**
     * Set only by hideChatOverlay, which is reached from the UP key, and reset by showChatOverlay.
     * While true, the STATE_READY handler will not reopen chat by itself.
     */
    private boolean userManuallyClosedChat = false;
    /**
     * Stays "main" unless onCreate derives an ID from the title or URL of a non-intro stream. It
     * is embedded into the chat page script, where it becomes part of the WebSocket path.
     */
    private String streamRoomId = "main";

    /** Multi-stream (side by side, PiP, close stream). */
    private LinearLayout rootLayout;
    private LinearLayout splitLayout;
    private PlayerView playerViewLeft;
    private PlayerView playerViewRight;
    private FrameLayout leftContainer;
    private FrameLayout rightContainer;
    private ExoPlayer playerLeft;
    private ExoPlayer playerRight;
    /**
     * 0 means the left player and 1 the right. The focused player is the only one with volume and
     * the only highlighted container, and split mode restores this index when the layout is
     * rebuilt.
     */
    private int focusedPlayerIndex = 0;

    /**
     * True when STREAM_URL_2 is present and non-empty. onCreate then forces chat off, and
     * onKeyDown routes the D-pad to the options menu and to audio focus.
     */
    private boolean isMultiStream = false;
    private LinearLayout optionsList;
    /**
     * The order of the views matches the case numbers in applyOptionSelection, so the list and the
     * switch must change together.
     */
    private ArrayList<TextView> optionViews;
    /**
     * Index of the highlighted menu row. onKeyDown clamps it between 0 and optionViews.size() - 1.
     */
    private int optionIndex = 0;
    /**
     * optionsEnabled turns true at the end of setupMultiStream and false for good in closeStream.
     * Once one stream has been closed, UP can no longer reopen the menu.
     */
    private boolean optionsVisible = false;
    private boolean optionsEnabled = false;
    /**
     * Replaces the contents of the video container in multi-stream mode. setLayoutMode and
     * showSingleStream clear its children and rebuild them on every change.
     */
    private FrameLayout multistreamRoot;
    private FrameLayout optionsOverlay;
    private TextView multistreamHint;
    /**
     * Holds "split", "left_pip" or "right_pip", as written by setLayoutMode.
     */
    private String layoutMode = "split";

    /**
     * Kept in step with the PlayerView controller through its visibility listener.
     * dispatchKeyEvent uses it to spend the first key press on showing the controls, and
     * onBackPressed uses it to hide the controls before exiting.
     */
    private boolean controllerVisible = false;

    /** Mibetro offer overlay (player prompt / multistream). */
    private Handler mibetroHandler;
    /**
     * The single pending retry. schedulePlayerMibetroRetry cancels it before posting a new one, so
     * at most one retry is queued at a time.
     */
    private Runnable mibetroRetryRunnable;
    /**
     * A non-null prompt or offer overlay means it is on screen. dispatchKeyEvent, onKeyDown and
     * onBackPressed then hand every key to handleMibetroOverlayKeyEvent.
     */
    private FrameLayout mibetroPromptOverlay;
    private FrameLayout mibetroOfferOverlay;
    private AdWebView mibetroWebView;
    private TextView mibetroPromptOpenButton;
    private TextView mibetroPromptDismissButton;
    private TextView mibetroOfferHint;
    /**
     * 0 selects the open button and 1 the dismiss button. Enter clicks whichever is selected.
     */
    private int mibetroPromptFocusIndex = 0;
    /**
     * True during the 500 ms between choosing to open the offer and the offer overlay being added.
     * It blocks a second open and stops the retry tick from fetching again.
     */
    private boolean mibetroOfferOpening = false;
    /**
     * Wall-clock time of the first page-loaded callback, or 0 before any load. It decides whether
     * a hold on BACK may close the offer, and which cooldown kind is written on close.
     */
    private long mibetroPageLoadedAt = 0L;
    /**
     * Wall-clock deadline set when the offer closes. BACK events before it are swallowed by
     * dispatchKeyEvent, onKeyDown and onBackPressed.
     */
    private long mibetroSuppressBackUntilMs = 0L;
    /**
     * Time of the first BACK down while the offer is shown, or 0 when no press is being tracked.
     * Key repeats keep the first value, so the hold time is measured from the initial press.
     */
    private long mibetroActivityBackDownMs = 0L;

    private static final boolean LEGACY_MIBETRO_OFFER_ENABLED = false;

    /**
     * The file holds one line: the kind ("dismiss" or "open"), a space, then the next allowed time
     * in epoch seconds as a decimal. A legacy line holds only the seconds.
     */
    private static final String MIBETRO_COOLDOWN_FILE = "mibetro_next_prompt_time.txt";
    // Post-close ignore window only. Cooldowns are stored in MIBETRO_COOLDOWN_FILE.
    private static final long MIBETRO_POST_CLOSE_BACK_SUPPRESS_MS = 5_000L;
    private static final long MIBETRO_DISMISS_COOLDOWN_MS = 60_000L;
    /**
     * 60 × 60,000 = 3,600,000 ms, which is one hour.
     */
    private static final long MIBETRO_OPEN_COOLDOWN_MS = 60 * 60_000L;
    /**
     * 10 minutes. Delays above it count as "open" cooldowns when no kind is given, and legacy bare
     * timestamps with no more than this much time left are read as "dismiss".
     */
    private static final long MIBETRO_OPEN_COOLDOWN_THRESHOLD_MS = 10 * 60_000L;
    private static final String MIBETRO_COOLDOWN_KIND_DISMISS = "dismiss";
    private static final String MIBETRO_COOLDOWN_KIND_OPEN = "open";
    private static final long MIBETRO_PLAYER_PROMPT_DELAY_MS = 15_000L;

    /**
     * Snapshot of the cooldown file. A kind of null with nextAllowedMs 0 means no cooldown is
     * recorded.
     */
    private static final class MibetroCooldownState {
        final long nextAllowedMs;
        final String kind;
        final long remainingMs;

        MibetroCooldownState(long nextAllowedMs, String kind) {
            this.nextAllowedMs = nextAllowedMs;
            this.kind = kind;
            // Computed once at construction and clamped at 0. For example, a nextAllowedMs 30 s in
            // the future gives remainingMs 30,000, and one in the past gives 0.
            this.remainingMs = Math.max(0L, nextAllowedMs - System.currentTimeMillis());
        }
    }

    /**
     * Result of probeStream: the final URL after redirects, the sniffed HLS and MPEG-TS flags, the
     * HTTP status, and the response content type and scheme.
     */
    private static final class StreamProbe {
        final String playbackUrl;
        final boolean hls;
        final boolean mpegTs;
        final int status;
        final String contentType;
        final String scheme;

        StreamProbe(
                String playbackUrl,
                boolean hls,
                boolean mpegTs,
                int status,
                String contentType,
                String scheme) {
            this.playbackUrl = playbackUrl;
            this.hls = hls;
            this.mpegTs = mpegTs;
            this.status = status;
            // Null content types and schemes become empty strings, so logging and later checks
            // need no null tests.
            this.contentType = contentType == null ? "" : contentType;
            this.scheme = scheme == null ? "" : scheme;
        }
    }

    /**
     * applyDefaultPlaybackHeaders and the onCreate header checks match these constants as plain
     * substrings of the stream URL. isHlsUrl repeats the host literal with a "/playlist" suffix.
     */
    private static final String SDPUPPY_HOST = "playlist-host.example";
    private static final String EMBED_REFERER = "https://embedsports.top/";
    private static final String EMBED_ORIGIN = "https://embedsports.top";
    /**
     * Desktop browser User-Agent. It is sent whenever applyDefaultPlaybackHeaders runs, and also
     * when STREAM_SKIP_DEFAULT_REFERER is "1".
     */
    private static final String BROWSER_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/149.0.0.0 Safari/537.36";
    private static final String SOURCE_TWO_REFERER = "https://hamis.romponalis.st/";
    private static final String SOURCE_TWO_ORIGIN = "https://hamis.romponalis.st";
    private static final String REFOOTY_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/151.0.0.0 Safari/537.36 Edg/151.0.0.0";
    private static final String REFOOTY_ORIGIN = "https://refooty.com";

    /**
     * Both substrings must be present and the test is case-sensitive. A URL with
     * "/playlist?id=1&embed=2" matches, while "/playlist.m3u8?embed=1" does not, because it lacks
     * "/playlist?".
     */
    private static boolean isNeminatorPlaylistUrl(String url) {
        return url != null && url.contains("/playlist?") && url.contains("embed=");
    }

    /**
     * Case-insensitive substring test. When it matches, applyDefaultPlaybackHeaders sends no
     * Referer or Origin.
     */
    private static boolean looksLikeCdnLiveTvUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.contains("cdnlivetv.tv") || lower.contains("api.cdnlivetv.tv");
    }

    /**
     * Case-insensitive. A match changes the headers (Origin only, Sec-Fetch-*, Edge User-Agent)
     * and wraps the data source in PngTsUnwrappingDataSource.
     */
    private static boolean looksLikeRefootyUrl(String url) {
        if (url == null) return false;
        return url.toLowerCase().contains("refooty.com");
    }

    /**
     * Any one of these lowercase substrings is enough. A match selects the Source Two Referer and
     * Origin in applyDefaultPlaybackHeaders.
     */
    private static boolean looksLikeSourceTwoUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        return u.contains("romponalis")
                || u.contains("phantemlis")
                || u.contains("premiumtv/")
                || u.contains("dlhd.")
                || u.contains("dlive.sx")
                || u.contains("assetrage");
    }

    /** True when the intent's Referer or Origin header points at the Source Two embed. */
    private boolean intentRequestsSourceTwoHeaders() {
        // Reads only the primary-slot extras, never the "_2" variants, so a second multi-stream
        // URL is judged by the first slot's headers here.
        String intentReferer = getIntent().getStringExtra("STREAM_HEADER_REFERER");
        String intentOrigin = getIntent().getStringExtra("STREAM_HEADER_ORIGIN");
        if (intentReferer != null && intentReferer.toLowerCase().contains("romponalis")) return true;
        if (intentOrigin != null && intentOrigin.toLowerCase().contains("romponalis")) return true;
        return false;
    }

    /**
     * Reads the volatile field once into a local, so the null check and finish() act on the same
     * instance even if another thread changes the field.
     */
    public static void finishActiveInstance() {
        ExoPlayerActivity instance = activeInstance;
        if (instance != null && !instance.isFinishing()) {
            instance.finish();
        }
    }

    /**
     * All five conditions must hold, so the result is false while the activity is paused or
     * stopped, finishing, or already in onDestroy.
     */
    public static boolean isPlayerSessionActive() {
        ExoPlayerActivity instance = activeInstance;
        return instance != null
                && !instance.isFinishing()
                && !instance.isDestroying
                && instance.activityStarted
                && instance.activityResumed;
    }

    private boolean hasActivePlayback() {
        return playerIsActive(player) || playerIsActive(playerLeft) || playerIsActive(playerRight);
    }

    /**
     * Only BUFFERING and READY count. A paused player in READY counts as active, while IDLE (for
     * example after an error) and ENDED do not.
     */
    private static boolean playerIsActive(ExoPlayer p) {
        if (p == null) return false;
        int state = p.getPlaybackState();
        return state == Player.STATE_BUFFERING || state == Player.STATE_READY;
    }

    /** Header extra for a stream slot; multi-stream slot 2 uses STREAM_HEADER_*_2. */
    private String headerExtra(String baseName, boolean second) {
        // For slot 2, a non-empty "<name>_2" extra wins; otherwise the base extra is used. For
        // example, an empty STREAM_HEADER_REFERER_2 falls back to STREAM_HEADER_REFERER.
        if (second) {
            String slot2 = getIntent().getStringExtra(baseName + "_2");
            if (slot2 != null && !slot2.isEmpty()) return slot2;
        }
        return getIntent().getStringExtra(baseName);
    }

    /** Refooty: drop any Referer and use the Edge User-Agent. */
    private void stripRefootyReferer(Map<String, String> headers, String url) {
        // Every header builder calls this last, so it also removes a Referer added by intent
        // overrides. It removes both capitalizations because HashMap keys are case-sensitive, and
        // it replaces any User-Agent, including one from the intent.
        if (!looksLikeRefootyUrl(url)) return;
        headers.remove("Referer");
        headers.remove("referer");
        headers.put("User-Agent", REFOOTY_USER_AGENT);
    }

    /**
     * STREAM_HEADER_* intent extras override the default headers.
     * The Referer override is skipped for refooty URLs.
     */
    private void applyIntentHeaderOverrides(Map<String, String> headers, String url) {
        // A URL is treated as slot 2 only when it equals STREAM_URL_2 exactly. If both slots hold
        // the same URL, both players get the slot-2 header extras.
        boolean secondStream = false;
        String urlTwo = getIntent().getStringExtra("STREAM_URL_2");
        if (url != null && urlTwo != null && !urlTwo.isEmpty() && url.equals(urlTwo)) {
            secondStream = true;
        }
        String ua = headerExtra("STREAM_HEADER_USER_AGENT", secondStream);
        String referer = headerExtra("STREAM_HEADER_REFERER", secondStream);
        String origin = headerExtra("STREAM_HEADER_ORIGIN", secondStream);
        if (ua != null && !ua.isEmpty()) {
            headers.put("User-Agent", ua);
        }
        // The Referer override is skipped for URLs matched by looksLikeRefootyUrl.
        // stripRefootyReferer would remove it later anyway.
        if (referer != null && !referer.isEmpty() && !looksLikeRefootyUrl(url)) {
            headers.put("Referer", referer);
        }
        if (origin != null && !origin.isEmpty()) {
            headers.put("Origin", origin);
        }
        if ((ua != null && !ua.isEmpty())
                || (referer != null && !referer.isEmpty())
                || (origin != null && !origin.isEmpty())) {
            Log.d(TAG, "Applied STREAM_HEADER_* overrides: UA/Referer/Origin from intent");
        }
    }

    /**
     * Get user ID for WebSocket connection
     */
    private String getChatUserId() {
        // Reads user_config.ini as INI text. A "[name]" line starts a section, and only key=value
        // lines under [User] are checked. The first user_id returns at once, even with an empty
        // value. With no file or no key, the result is "android_" plus ANDROID_ID; on any
        // exception it is "android_" plus the current millis, which differs per call.
        try {
            // Read user ID from user_config.ini
            String configPath = getFilesDir().getAbsolutePath() + "/user_config.ini";
            File configFile = new File(configPath);
            Log.d(TAG, "Looking for user_config.ini at: " + configPath);
            Log.d(TAG, "Config file exists: " + configFile.exists());
            if (configFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                String line;
                String currentSection = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        currentSection = line.substring(1, line.length() - 1);
                        Log.d(TAG, "Found section: " + currentSection);
                    } else if (currentSection != null && currentSection.equals("User") && line.contains("=")) {
                        // The split limit of 2 keeps any "=" inside the value. For example,
                        // "user_id=a=b" yields "a=b".
                        String[] parts = line.split("=", 2);
                        if (parts.length == 2) {
                            String key = parts[0].trim();
                            String value = parts[1].trim();
                            if (key.equals("user_id")) {
                                reader.close();
                                Log.d(TAG, "Found user_id in user_config.ini: " + value);
                                return value;
                            }
                        }
                    }
                }
                reader.close();
                Log.w(TAG, "No user_id found in config file");
            }
            
            // Fallback to Android ID if user_config.ini not available
            Log.w(TAG, "Using Android ID as fallback for user_id");
            return "android_" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            Log.w(TAG, "Failed to get user ID: " + e.getMessage());
            return "android_" + System.currentTimeMillis();
        }
    }
    
    /**
     * Get username for chat WebSocket connection
     */
    private String getUsername() {
        // Tries three username files in order, and the first whose first line is non-blank wins.
        // Next it looks for chat_username under [User] in user_config.ini, where an empty value
        // becomes "StreamUser". "StreamUser" is also returned when nothing is found or an
        // exception occurs.
        try {
            // Read username from chat_username.txt
            String[] possiblePaths = {
                getFilesDir().getAbsolutePath() + "/chat_username.txt",
                getExternalFilesDir(null) + "/chat_username.txt",
                getFilesDir().getAbsolutePath() + "/../chat_username.txt"
            };
            
            for (String chatUsernamePath : possiblePaths) {
                File chatUsernameFile = new File(chatUsernamePath);
                Log.d(TAG, "Looking for username file at: " + chatUsernamePath);
                Log.d(TAG, "Username file exists: " + chatUsernameFile.exists());
                if (chatUsernameFile.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(chatUsernameFile));
                    String username = reader.readLine();
                    reader.close();
                    if (username != null && !username.trim().isEmpty()) {
                        Log.d(TAG, "Found username in chat_username.txt: " + username.trim());
                        return username.trim();
                    } else {
                        Log.w(TAG, "Username file exists but is empty or null");
                    }
                }
            }
            
            // Fallback to user_config.ini chat_username
            String configPath = getFilesDir().getAbsolutePath() + "/user_config.ini";
            File configFile = new File(configPath);
            Log.d(TAG, "Looking for config file at: " + configPath);
            Log.d(TAG, "Config file exists: " + configFile.exists());
            if (configFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                String line;
                String currentSection = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        currentSection = line.substring(1, line.length() - 1);
                        Log.d(TAG, "Found section: " + currentSection);
                    } else if (currentSection != null && currentSection.equals("User") && line.contains("=")) {
                        String[] parts = line.split("=", 2);
                        if (parts.length == 2) {
                            String key = parts[0].trim();
                            String value = parts[1].trim();
                            if (key.equals("chat_username")) {
                                reader.close();
                                Log.d(TAG, "Found username in user_config.ini: " + value);
                                return value.isEmpty() ? "StreamUser" : value;
                            }
                        }
                    }
                }
                reader.close();
                Log.w(TAG, "No chat_username found in config file");
            }
            
            // Final fallback
            Log.w(TAG, "No username found, using default: StreamUser");
            return "StreamUser";
        } catch (Exception e) {
            Log.w(TAG, "Failed to get username: " + e.getMessage());
            return "StreamUser";
        }
    }

    /**
     * Show the chat panel next to the video and load the chat page.
     */
    private void showChatOverlay() {
        // The chat panel works only when chatWebView exists (chat enabled and not a local
        // recording) and the root has a child 1. Each call reloads the whole page, so each showing
        // opens a new WebSocket and requests history again.
        Log.d(TAG, "showChatOverlay called - chatVisible: " + chatVisible + ", userManuallyClosedChat: " + userManuallyClosedChat);
        if (chatWebView == null) {
            Log.d(TAG, "Chat not available (recording playback or chat disabled)");
            return;
        }
        if (chatVisible) {
            Log.d(TAG, "Chat already visible, returning");
            return;
        }

        chatVisible = true;

        if (rootLayout != null) {
            Log.d(TAG, "Root layout child count: " + rootLayout.getChildCount());

            if (rootLayout.getChildCount() > 1) {
                View chatContainer = rootLayout.getChildAt(1);
                chatContainer.setVisibility(View.VISIBLE);
                // Video and chat take 0.7 and 0.3 of the width (see applyVideoChatSplit).
                applyVideoChatSplit(true);

                String userId = getChatUserId();
                Log.d(TAG, "Chat connection details - Room ID: " + streamRoomId + ", User ID: " + userId);

                // createChatInterface calls getChatUserId again, so the page's user ID comes from
                // that second call, not from the one logged above.
                String chatHtml = createChatInterface();
                Log.d(TAG, "Loading chat HTML - length: " + chatHtml.length());
                // Loads the generated HTML as a string, with android_asset as the base URL for any
                // relative references in the page.
                chatWebView.loadDataWithBaseURL("file:///android_asset/", chatHtml, "text/html", "UTF-8", null);

                // Focuses the input 2 s after the load starts. The page's own onload handler waits
                // 1 s before focusing and connecting, so this attempt comes after it.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Request focus and force input focus after chat overlay is shown
                            chatWebView.requestFocus();
                            Log.d(TAG, "WebView focus requested");
                            
                            // Try to focus the input element directly
                            String focusInputScript = "var input = document.getElementById('messageInput'); " +
                                "console.log('showChatOverlay - Input element found:', input); " +
                                "if(input) { " +
                                "  console.log('showChatOverlay - Input properties:', input.type, input.id, input.placeholder); " +
                                "  input.focus(); " +
                                "  input.click(); " +
                                "  console.log('showChatOverlay - Input focused and clicked'); " +
                                "} else { " +
                                "  console.log('showChatOverlay - Input not found'); " +
                                "}";
                            chatWebView.evaluateJavascript(focusInputScript, null);
                            Log.d(TAG, "Forced input focus after chat overlay shown");
                        } catch (Exception e) {
                            Log.w(TAG, "Failed to force input focus: " + e.getMessage());
                        }
                    }
                }, 2000L);

                // Clears the manual-close flag so the STATE_READY handler may open chat again
                // later.
                userManuallyClosedChat = false;
                Log.d(TAG, "Chat overlay shown for room: " + streamRoomId);
            } else {
                Log.e(TAG, "Root layout doesn't have enough children: " + rootLayout.getChildCount());
            }
        } else {
            Log.e(TAG, "Root layout is null!");
        }
    }

    /**
     * Hide chat overlay
     */
    private void hideChatOverlay() {
        // Only hides the container. The page and its WebSocket stay loaded until the next
        // showChatOverlay replaces the page or onDestroy destroys the WebView.
        if (!chatVisible) return;
        if (chatWebView == null) {
            Log.d(TAG, "Chat not available to hide");
            return;
        }
        
        chatVisible = false;
        userManuallyClosedChat = true; // Mark that user manually closed chat
        
        if (rootLayout != null && rootLayout.getChildCount() > 1) {
            View chatContainer = rootLayout.getChildAt(1);
            chatContainer.setVisibility(View.GONE);
            applyVideoChatSplit(false);
            Log.d(TAG, "Chat overlay hidden by user");
        }
    }

    /**
     * Both children get width 0 and a weight. Open gives video 0.7 and chat 0.3, so video takes
     * 70% of the width. Closed gives video 1.0 while chat is GONE, and a GONE child takes no
     * space, so video fills the row.
     */
    private void applyVideoChatSplit(boolean chatOpen) {
        if (rootLayout == null || rootLayout.getChildCount() == 0) return;
        try {
            View videoContainer = rootLayout.getChildAt(0);
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, chatOpen ? 0.7f : 1.0f));
            if (rootLayout.getChildCount() > 1) {
                View chatContainer = rootLayout.getChildAt(1);
                chatContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
            }
            rootLayout.requestLayout();
        } catch (Exception e) {
            Log.w(TAG, "applyVideoChatSplit failed: " + e.getMessage());
        }
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeJsString(String value) {
        // String.valueOf turns null into "null". Backslashes are escaped first so later escapes
        // are not doubled, and "<" becomes \x3c so a value containing "</script>" cannot end the
        // script block. For example, O'Neil becomes O\'Neil.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("<", "\\x3c");
    }

    /**
     * Create HTML for the live chat interface
     */
    private String createChatInterface() {
        // Builds a self-contained page: CSS, markup, then a script with username, roomId and
        // userId inlined as escaped single-quoted literals. The script connects over WebSocket,
        // renders messages and system notices, and exposes focus helpers that the Java side calls
        // through evaluateJavascript.
        String userId = getChatUserId();
        String username = getUsername();
        Log.d(TAG, "Creating chat interface with username: " + username);
        
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>");
        html.append("<html>");
        html.append("<head>");
        html.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no'>");
        html.append("<style>");
        html.append("body { margin: 0; padding: 0; background: #000; color: #fff; font-family: Arial, sans-serif; overflow: hidden; position: fixed; width: 100%; height: 100%; }");
        html.append(".chat-container { height: 100vh; display: flex; flex-direction: column; position: relative; }");
        html.append(".chat-header { background: #333; padding: 8px; text-align: center; font-weight: bold; font-size: 14px; flex-shrink: 0; }");
        html.append(".chat-messages { flex: 1; overflow-y: auto; padding: 8px; background: #111; scroll-behavior: smooth; }");
        html.append(".chat-input-container { background: #333; padding: 8px; flex-shrink: 0; display: flex; flex-direction: column; }");
        html.append(".chat-input { width: 100%; padding: 8px; background: #555; color: #fff; border: none; border-radius: 5px; font-size: 14px; box-sizing: border-box; margin-bottom: 5px; }");
        html.append(".chat-input:focus { outline: none; border: 2px solid #663399; }");
        html.append(".send-button { padding: 8px 15px; background: #663399; color: #fff; border: none; border-radius: 5px; font-size: 14px; cursor: pointer; align-self: flex-end; }");
        html.append(".send-button:hover { background: #7a3fa8; }");
        html.append(".message { margin: 5px 0; padding: 5px; background: #222; border-radius: 5px; font-size: 12px; word-wrap: break-word; }");
        html.append(".username { color: #663399; font-weight: bold; }");
        html.append(".timestamp { color: #666; font-size: 0.8em; }");
        html.append(".status { color: #ff9900; font-style: italic; }");
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");
        html.append("<div class='chat-container'>");
        // The header text and the user count span are the only page elements updated after load,
        // the latter by updateUserCount.
        html.append("<div class='chat-header'>Stream Chat (UP to open, LEFT then UP to close) - <span id='userCount'>Users: 0</span></div>");
        html.append("<div class='chat-messages' id='messages'></div>");
        html.append("<div class='chat-input-container'>");
        html.append("<input type='text' id='messageInput' class='chat-input' placeholder='Type message...' autocomplete='off' tabindex='1'>");
        html.append("<button onclick='sendMessage()' class='send-button' tabindex='2'>Send</button>");
        html.append("</div>");
        html.append("</div>");
        html.append("<script>");
        html.append("var ws = null;");
        // Each value passes through escapeJsString, so quotes, newlines or "</script>" in a
        // username cannot break out of the literal.
        html.append("var username = '").append(escapeJsString(username)).append("';");
        html.append("var roomId = '").append(escapeJsString(streamRoomId)).append("';");
        html.append("var userId = '").append(escapeJsString(userId)).append("';");
        html.append("var historyLoaded = false;");
        html.append("var receivedMessages = new Set();");
        html.append("var isConnected = false;");
        html.append("console.log('Chat interface loaded - Room:', roomId, 'User:', userId, 'Username:', username);");
        html.append("function connectChat() {");
        html.append("  if (isConnected) {");
        html.append("    console.log('Already connected, skipping connection attempt');");
        html.append("    return;");
        html.append("  }");
        html.append("  try {");
        html.append("    console.log('Attempting to connect to WebSocket...');");
        html.append("    if (typeof WebSocket === 'undefined') {");
        html.append("      addSystemMessage('WebSocket not supported in this browser');");
        html.append("      return;");
        html.append("    }");
        // roomId and userId are appended to the path and query without URL encoding. Room IDs from
        // generateStreamRoomId contain only lowercase letters, digits, underscores and an optional
        // minus sign.
        html.append("    var wsUrl = 'wss://chat-host.example/ws/' + roomId + '?user_id=' + userId;");
        html.append("    console.log('WebSocket URL:', wsUrl);");
        html.append("    addSystemMessage('Connecting to chat...');");
        html.append("    ws = new WebSocket(wsUrl);");
        html.append("    ws.onopen = function() {");
        html.append("      console.log('WebSocket connected successfully');");
        html.append("      isConnected = true;");
        html.append("      addSystemMessage('Connected to stream chat');");
        html.append("      if (ws.readyState === WebSocket.OPEN) {");
        // The username is sent first. History is requested 500 ms later, and historyLoaded is set
        // only after that request goes out, so a reconnect on the same page does not request it
        // twice.
        html.append("        ws.send(JSON.stringify({type: 'set_username', username: username}));");
        html.append("        console.log('Sent username to server:', username);");
        html.append("        if (!historyLoaded) {");
        html.append("          setTimeout(function() {");
        html.append("            if (ws.readyState === WebSocket.OPEN) {");
        html.append("              ws.send(JSON.stringify({type: 'request_history'}));");
        html.append("              console.log('Requested message history (first time)');");
        html.append("              historyLoaded = true;");
        html.append("            }");
        html.append("          }, 500);");
        html.append("        } else {");
        html.append("          console.log('History already loaded, skipping request');");
        html.append("        }");
        html.append("      }");
        html.append("    };");
        html.append("    ws.onmessage = function(event) {");
        html.append("      console.log('Received message:', event.data);");
        html.append("      try {");
        html.append("        var data = JSON.parse(event.data);");
        // Handles server messages of type message, history, error, username_set and user_count.
        // Other types are ignored, and unparseable data is logged to the console.
        html.append("        if (data.type === 'message') {");
        html.append("          addMessage(data.username, data.message, data.timestamp);");
        html.append("        } else if (data.type === 'history') {");
        html.append("          console.log('Received history with', data.messages.length, 'messages');");
        html.append("          var messagesDiv = document.getElementById('messages');");
        // A history reply clears both the list and the duplicate set, so replayed messages are
        // drawn once without being skipped as duplicates.
        html.append("          messagesDiv.innerHTML = '';");
        html.append("          receivedMessages.clear();");
        html.append("          for (var i = 0; i < data.messages.length; i++) {");
        html.append("            var msg = data.messages[i];");
        html.append("            addMessage(msg.username, msg.message, msg.timestamp);");
        html.append("          }");
        html.append("        } else if (data.type === 'error') {");
        html.append("          addSystemMessage('Error: ' + data.message);");
        html.append("        } else if (data.type === 'username_set') {");
        html.append("          console.log('Username set successfully');");
        html.append("        } else if (data.type === 'user_count') {");
        html.append("          console.log('User count update:', data.count);");
        html.append("          updateUserCount(data.count);");
        html.append("        }");
        html.append("      } catch (e) {");
        html.append("        console.log('Error parsing message:', e, 'Raw data:', event.data);");
        html.append("      }");
        html.append("    };");
        // A close only marks the socket disconnected. Only onerror schedules connectChat again,
        // 5000 ms later.
        html.append("    ws.onclose = function(event) {");
        html.append("      console.log('WebSocket closed:', event.code, event.reason);");
        html.append("      isConnected = false;");
        html.append("      addSystemMessage('Disconnected from chat');");
        html.append("    };");
        html.append("    ws.onerror = function(error) {");
        html.append("      console.log('WebSocket error:', error);");
        html.append("      isConnected = false;");
        html.append("      addSystemMessage('Connection error - check server logs');");
        html.append("      setTimeout(function() {");
        html.append("        console.log('Attempting to reconnect...');");
        html.append("        connectChat();");
        html.append("      }, 5000);");
        html.append("    };");
        html.append("  } catch (e) {");
        html.append("    console.log('Failed to connect to chat:', e);");
        html.append("    addSystemMessage('Failed to connect to chat: ' + e.message);");
        html.append("  }");
        html.append("}");
        html.append("function escapeHtml(text) {");
        html.append("  var div = document.createElement('div');");
        // Setting textContent and reading innerHTML turns <, > and & into entities, so message
        // text is shown as text, not markup.
        html.append("  div.textContent = String(text);");
        html.append("  return div.innerHTML;");
        html.append("}");
        html.append("function addMessage(username, message, timestamp) {");
        // Messages with the same username, text and timestamp count as duplicates and are drawn
        // once.
        html.append("  var messageId = username + ':' + message + ':' + timestamp;");
        html.append("  if (receivedMessages.has(messageId)) {");
        html.append("    console.log('Skipping duplicate message:', messageId);");
        html.append("    return;");
        html.append("  }");
        html.append("  receivedMessages.add(messageId);");
        html.append("  var messagesDiv = document.getElementById('messages');");
        html.append("  var messageDiv = document.createElement('div');");
        html.append("  messageDiv.className = 'message';");
        // Messages from "siteowner" or "admin", in any case, show the username in red.
        html.append("  var isAdmin = username.toLowerCase() === 'siteowner' || username.toLowerCase() === 'admin';");
        html.append("  var usernameColor = isAdmin ? '#ff0000' : '#663399';");
        html.append("  messageDiv.innerHTML = '<span class=\"username\" style=\"color: ' + usernameColor + ';\">' + escapeHtml(username) + '</span>: ' + escapeHtml(message) + '<br><span class=\"timestamp\">' + escapeHtml(timestamp) + '</span>';");
        html.append("  messagesDiv.appendChild(messageDiv);");
        html.append("  messagesDiv.scrollTop = messagesDiv.scrollHeight;");
        html.append("}");
        html.append("function updateUserCount(count) {");
        html.append("  var userCountElement = document.getElementById('userCount');");
        html.append("  if (userCountElement) {");
        html.append("    userCountElement.textContent = 'Users: ' + count;");
        html.append("  }");
        html.append("}");
        html.append("function addSystemMessage(message) {");
        html.append("  var messagesDiv = document.getElementById('messages');");
        html.append("  var messageDiv = document.createElement('div');");
        html.append("  messageDiv.className = 'message';");
        html.append("  messageDiv.style.color = '#663399';");
        html.append("  messageDiv.innerHTML = '<em>' + escapeHtml(message) + '</em>';");
        html.append("  messagesDiv.appendChild(messageDiv);");
        html.append("  messagesDiv.scrollTop = messagesDiv.scrollHeight;");
        html.append("}");
        // Sends only a non-empty trimmed message over an open socket. Otherwise it adds a "Not
        // connected to chat" notice and leaves the input unchanged.
        html.append("function sendMessage() {");
        html.append("  var input = document.getElementById('messageInput');");
        html.append("  var message = input.value.trim();");
        html.append("  if (message && ws && ws.readyState === WebSocket.OPEN) {");
        html.append("    try {");
        html.append("      ws.send(JSON.stringify({type: 'message', message: message}));");
        html.append("      input.value = '';");
        html.append("      input.focus();");
        html.append("    } catch (e) {");
        html.append("      console.log('Error sending message:', e);");
        html.append("      addSystemMessage('Failed to send message');");
        html.append("    }");
        html.append("  } else {");
        html.append("    console.log('Cannot send message - ws:', ws, 'readyState:', ws ? ws.readyState : 'null');");
        html.append("    addSystemMessage('Not connected to chat');");
        html.append("  }");
        html.append("}");
        html.append("function handleKeyPress(event) {");
        html.append("  if (event.key === 'Enter') {");
        html.append("    sendMessage();");
        html.append("    event.preventDefault();");
        html.append("  }");
        html.append("}");
        html.append("function handleFocus() {");
        html.append("  console.log('Input focused');");
        html.append("}");
        html.append("function handleBlur() {");
        html.append("  console.log('Input blurred');");
        html.append("}");
        html.append("function forceFocusInput() {");
        html.append("  console.log('forceFocusInput called');");
        html.append("  var input = document.getElementById('messageInput');");
        html.append("  console.log('Input element found:', input);");
        html.append("  if (input) {");
        html.append("    console.log('Input element properties:', input.type, input.id, input.placeholder);");
        html.append("    input.focus();");
        html.append("    input.click();");
        html.append("    console.log('Input focus forced from Java');");
        html.append("    return true;");
        html.append("  } else {");
        html.append("    console.log('Input element not found - checking all elements');");
        html.append("    var allInputs = document.querySelectorAll('input');");
        html.append("    console.log('All input elements found:', allInputs.length);");
        html.append("    for (var i = 0; i < allInputs.length; i++) {");
        html.append("      console.log('Input ' + i + ':', allInputs[i].id, allInputs[i].type);");
        html.append("    }");
        html.append("    return false;");
        html.append("  }");
        html.append("}");
        // On load the page adds key and focus listeners, then after 1 s focuses the input and
        // calls connectChat.
        html.append("window.onload = function() {");
        html.append("  console.log('Page loaded, attempting to connect...');");
        html.append("  addSystemMessage('Chat interface loaded successfully');");
        html.append("  var input = document.getElementById('messageInput');");
        html.append("  console.log('Input element found on load:', input);");
        html.append("  if (input) {");
        html.append("    console.log('Input element properties:', input.type, input.id, input.placeholder);");
        html.append("    input.addEventListener('keypress', handleKeyPress);");
        html.append("    input.addEventListener('focus', handleFocus);");
        html.append("    input.addEventListener('blur', handleBlur);");
        html.append("  } else {");
        html.append("    console.log('ERROR: Input element not found on page load!');");
        html.append("  }");
        html.append("  setTimeout(function() {");
        html.append("    var input = document.getElementById('messageInput');");
        html.append("    if (input) {");
        html.append("      console.log('Attempting to focus input...');");
        html.append("      input.focus();");
        html.append("      input.click();");
        html.append("      console.log('Input focused and clicked, now attempting WebSocket connection...');");
        html.append("    } else {");
        html.append("      console.log('ERROR: Input element still not found after timeout!');");
        html.append("    }");
        html.append("    connectChat();");
        html.append("  }, 1000);");
        html.append("};");
        // Made global so the Java side can call forceFocusInput from evaluateJavascript.
        html.append("window.forceFocusInput = forceFocusInput;");
        html.append("console.log('forceFocusInput function made globally available');");
        html.append("window.focusInputFallback = function() {");
        html.append("  var input = document.getElementById('messageInput');");
        html.append("  if (input) {");
        html.append("    input.focus();");
        html.append("    input.click();");
        html.append("    console.log('Input focus via fallback');");
        html.append("    return true;");
        html.append("  }");
        html.append("  return false;");
        html.append("};");
        html.append("</script>");
        html.append("</body>");
        html.append("</html>");
        
        return html.toString();
    }

    /**
     * Order of checks: any non-Home key down resets the inactivity timer; a Home key down reports
     * leaving and is not consumed; BACK inside the post-close window is swallowed; an open offer
     * overlay takes every key. If the player view exists and its controls are hidden, the first
     * non-BACK press only shows them and is consumed, so onKeyDown sees keys only once the
     * controls are up.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home: report leaving so pings stop while the player is backgrounded.
        boolean isHomeKey = event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_HOME;
        if (event != null && event.getAction() == KeyEvent.ACTION_DOWN && !isHomeKey) {
            ReportService.resetInactivityTimer();
        }
        // Returning false leaves the Home key to the system after the leave report.
        if (isHomeKey && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "Home pressed in player — stopping playback and pings");
            APIClient.leaveAppBecauseBackground("player home key");
            return false;
        }
        if (shouldSuppressMibetroBack(event)) {
            Log.d(TAG, "Suppressing BACK after Mibetro close");
            return true;
        }
        if (mibetroPromptOverlay != null || mibetroOfferOverlay != null) {
            return handleMibetroOverlayKeyEvent(event);
        }

        // Only key downs reach the controller check, so key ups always go on to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.d(TAG, "dispatchKeyEvent - keyCode: " + keyCode + ", controllerVisible: " + controllerVisible + ", mainPlayerView: " + (mainPlayerView != null));
            
            if (mainPlayerView != null) {
                // Controls hidden: the first press (except BACK) only shows them and is consumed.
                if (!controllerVisible && keyCode != KeyEvent.KEYCODE_BACK) {
                    Log.d(TAG, "Showing controls from dispatchKeyEvent");
                    mainPlayerView.showController();
                    return true;
                }
                // Controls are visible, let the event propagate normally
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch down counts as user activity for the inactivity timer.
        if (ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            ReportService.resetInactivityTimer();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (shouldSuppressMibetroBack(event)) {
            Log.d(TAG, "Suppressing onKeyDown BACK after Mibetro close");
            return true;
        }
        if (mibetroPromptOverlay != null || mibetroOfferOverlay != null) {
            return handleMibetroOverlayKeyEvent(event);
        }
        Log.d(TAG, "onKeyDown called - keyCode: " + keyCode + ", controllerVisible: " + controllerVisible);

        if (keyCode == KeyEvent.KEYCODE_HOME) {
            Log.i(TAG, "Home pressed in player — stopping playback and pings");
            APIClient.leaveAppBecauseBackground("player home key");
            return false;
        }

        // With the menu open: UP/DOWN move the highlight, CENTER/ENTER applies it and BACK closes
        // the menu, while other keys fall through to the handling below. With the menu closed: UP
        // opens it and LEFT/RIGHT move audio focus. Since both branches consume UP, the chat
        // toggle below is never reached in multi-stream mode.
        if (isMultiStream) {
            if (optionsVisible) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    optionIndex = Math.max(0, optionIndex - 1);
                    updateOptionsHighlight();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Clamped at the last row. With six options, DOWN on index 5 stays at 5, and
                    // UP on index 0 stays at 0.
                    optionIndex = Math.min(optionViews.size() - 1, optionIndex + 1);
                    updateOptionsHighlight();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                    applyOptionSelection();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    toggleOptionsMenu();
                    return true;
                }
            } else {
                // When options are hidden, UP shows options, LEFT/RIGHT switch audio focus
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    toggleOptionsMenu();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    setFocusedPlayer(0);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    setFocusedPlayer(1);
                    return true;
                }
            }
        }

        // In single-stream mode, UP toggles chat. When chatWebView is null, showChatOverlay
        // returns early and the two delayed scripts below throw inside their try blocks, which
        // only log.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            Log.d(TAG, "UP arrow key pressed - chatVisible: " + chatVisible);
            if (chatVisible) {
                // Chat is visible: UP closes it
                hideChatOverlay();
            } else {
                // Show chat overlay
                showChatOverlay();
                
                // Try multiple approaches to force focus on the input
                // First attempt after 500ms
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Try to find and focus the input element directly
                            String focusInputScript = "var input = document.getElementById('messageInput'); " +
                                "console.log('UP key - Input element found:', input); " +
                                "if(input) { " +
                                "  console.log('UP key - Input properties:', input.type, input.id, input.placeholder); " +
                                "  input.focus(); " +
                                "  input.click(); " +
                                "  console.log('UP key - Input focused and clicked'); " +
                                "} else { " +
                                "  console.log('UP key - Input not found, checking all inputs'); " +
                                "  var allInputs = document.querySelectorAll('input'); " +
                                "  console.log('UP key - All inputs found:', allInputs.length); " +
                                "}";
                            chatWebView.evaluateJavascript(focusInputScript, null);
                            Log.d(TAG, "First focus attempt after UP key press");
                        } catch (Exception e) {
                            Log.w(TAG, "Failed first focus attempt after UP key: " + e.getMessage());
                        }
                    }
                }, 500L);
                
                // Second attempt after 1500ms with different approach
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Try forcefully focusing the input element
                            String forceFocusScript = "if (typeof forceFocusInput === 'function') { forceFocusInput(); } else { console.log('forceFocusInput not available after UP key, using fallback'); var input = document.getElementById('messageInput'); if(input) { input.focus(); input.click(); console.log('UP key - Fallback focus successful'); } else { console.log('UP key - Fallback focus failed - no input found'); } }";
                            chatWebView.evaluateJavascript(forceFocusScript, null);
                            Log.d(TAG, "Second focus attempt after UP key press");
                        } catch (Exception e) {
                            Log.w(TAG, "Failed second focus attempt after UP key: " + e.getMessage());
                        }
                    }
                }, 1500L);
            }
            return true;
        }
        // BACK finishes the activity here directly, skipping onBackPressed. onDestroy then does
        // the stream-finished flag and the previous-activity restore.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Check if intro is in progress before allowing back press
            String url = getIntent().getStringExtra("STREAM_URL");
            // Intro playback is recognised throughout the class by the substring "intro_kivy.mp4"
            // in STREAM_URL. While it plays, BACK does nothing.
            boolean isIntro = (url != null && url.contains("intro_kivy.mp4"));
            if (isIntro) {
                Log.d(TAG, "Intro in progress — BACK blocked");
                return true;
            }
            finish();
            return true;
        }
        Log.d(TAG, "Key pressed: " + keyCode + " (not handled)");
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Forwards window focus changes to ReportService.
        ReportService.noteWindowFocus(hasFocus);
    }

    /**
     * Probes only http(s) URLs accepted by looksLikeVipPlayback whose path ends in ".ts".
     * Uri.getPath excludes the query, so a path ending "/1.ts?token=x" still qualifies, while one
     * ending ".m3u8" does not.
     */
    private boolean shouldProbeContent(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        if (lower.startsWith("file:") || lower.contains("intro_kivy.mp4")) return false;
        if (!(lower.startsWith("http://") || lower.startsWith("https://"))) return false;
        if (!looksLikeVipPlayback(url)) return false;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return path != null && path.toLowerCase().endsWith(".ts");
    }

    private boolean looksLikeVipPlayback(String url) {
        // A STREAM_IS_VIP extra of "1" makes every URL count as VIP. Otherwise the test is two
        // lowercase substrings of the URL.
        if ("1".equals(getIntent().getStringExtra("STREAM_IS_VIP"))) return true;
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.contains("a1xs.vip") || lower.contains("a1x1");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.i(TAG, "User left the player (Home) — stopping playback and pings");
        APIClient.leaveAppBecauseBackground("player home");
    }

    @Override protected void onStart() {
        // The flag is set before super.onStart, so the state is in place before any callback that
        // super might trigger.
        activityStarted = true;
        super.onStart();
    }

    @Override protected void onStop() {
        // Clears both flags, since a stopped activity is also no longer resumed, then drops the
        // watching report.
        activityStarted = false;
        activityResumed = false;
        super.onStop();
        clearWatchingReport();
    }

    /**
     * Skipped while finishing or destroying, because the exit paths report previousActivity
     * instead and this would overwrite it. Otherwise it reports "Main Screen" with an empty title
     * and pings on a new thread, off the main thread.
     */
    private void clearWatchingReport() {
        if (isDestroying || isFinishing()) return;
        try {
            APIClient.setCurrentActivity("Main Screen");
            APIClient.setStreamTitle("");
            new Thread(new Runnable() {
                @Override public void run() {
                    try { APIClient.sendImmediatePing(); } catch (Exception ignored) {}
                }
            }).start();
            Log.i(TAG, "Player left the screen — cleared Watching Stream");
        } catch (Exception ignored) {}
    }

    @Override protected void onPause() {
        // A pause drops the watching report, and onResume sends it again, so every pause/resume
        // cycle switches the reported activity away and back.
        activityResumed = false;
        super.onPause();
        clearWatchingReport();
    }

    @Override protected void onResume() {
        activityResumed = true;
        super.onResume();
        // The update check comes first, so a resumed player with a pending update closes without
        // reporting that it is watching.
        if (APIClient.isUpdateRequired()) {
            Log.w(TAG, "Update required on resume — closing player");
            exitBecauseUpdateRequired();
            return;
        }
        try {
            String url = getIntent() != null ? getIntent().getStringExtra("STREAM_URL") : null;
            String title = getIntent() != null ? getIntent().getStringExtra("STREAM_TITLE") : null;
            reportWatchingIfLiveStream(url, title);
        } catch (Exception ignored) {}
    }

    @Override protected void onDestroy() {
        // Clears the static instance only if it still points here, so a newer player that
        // registered itself in its own onCreate is not erased by this one's late destroy.
        if (activeInstance == this) {
            activeInstance = null;
        }
        // Pending offer retries, update polling and the update receiver are removed before
        // super.onDestroy, so none of them fires into a dying activity.
        try { cancelPlayerMibetroRetry(); } catch (Exception ignored) {}
        try {
            if (updateCheckHandler != null && updateCheckRunnable != null) {
                updateCheckHandler.removeCallbacks(updateCheckRunnable);
            }
        } catch (Exception ignored) {}
        try {
            if (updateRequiredReceiver != null) {
                unregisterReceiver(updateRequiredReceiver);
                updateRequiredReceiver = null;
            }
        } catch (Exception ignored) {}
        super.onDestroy();
        Log.d(TAG, "Player destroyed");
        // Set here as well for destroys that did not pass through onBackPressed or releaseAndExit,
        // such as BACK handled in onKeyDown. The interceptor and the probe thread stop touching
        // requests from here on.
        isDestroying = true;

        // Mark stream as finished so ad can be triggered
        String url = getIntent().getStringExtra("STREAM_URL");
        // Any non-intro stream is marked finished.
        if (url != null && !url.contains("intro_kivy.mp4")) {
            APIClient.setStreamFinished(true);
            Log.d(TAG, "Stream finished - ad will be triggered");
        }

        // Close chat WebSocket connection before destroying
        if (chatWebView != null && chatVisible) {
            try {
                String closeScript = "if (ws && ws.readyState === WebSocket.OPEN) { ws.close(); }";
                chatWebView.evaluateJavascript(closeScript, null);
                Log.d(TAG, "Closed WebSocket connection");
            } catch (Exception e) {
                Log.w(TAG, "Failed to close WebSocket: " + e.getMessage());
            }
        }
        // The chat page and its scripts end with the player.
        if (chatWebView != null) {
            ((ViewGroup) chatWebView.getParent()).removeView(chatWebView);
            // The WebView is removed from its parent before destroy().
            chatWebView.destroy();
        }

        // Restore the previous activity and report it with an immediate ping
        try {
            APIClient.setCurrentActivity(previousActivity);
            APIClient.setStreamTitle(""); // Clear stream title
            new Thread(new Runnable() {
                @Override public void run() { 
                    try { 
                        APIClient.sendImmediatePing(); 
                        Log.d(TAG, "onDestroy - sent immediate ping to restore activity: " + previousActivity);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to send immediate ping on destroy: " + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w(TAG, "Failed to set activity on destroy: " + e.getMessage());
        }
        
        // offlineHandler exists only on the single-stream path. In the other paths this call
        // throws a NullPointerException, which the try block absorbs.
        try { offlineHandler.removeCallbacks(offlineRunnable); } catch (Exception ignored) {}
        try {
            // removeCallbacksAndMessages(null) drops every pending runnable on the offer handler,
            // including the delayed offer load. hidePlayerMibetroOffer also runs when no offer is
            // shown, and like any close it writes a cooldown entry.
            if (mibetroHandler != null) mibetroHandler.removeCallbacksAndMessages(null);
            hidePlayerMibetroOffer();
        } catch (Exception ignored) {}
        // All three slots are released, since the path taken at launch decides which ones exist.
        if (player != null) {
            player.release();
            player = null;
        }
        if (playerLeft != null) {
            playerLeft.release();
            playerLeft = null;
        }
        if (playerRight != null) {
            playerRight.release();
            playerRight = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() < mibetroSuppressBackUntilMs) {
            Log.d(TAG, "Suppressing onBackPressed after Mibetro close");
            return;
        }
        if (mibetroPromptOverlay != null || mibetroOfferOverlay != null) {
            // A synthetic BACK down dismisses the prompt. For the offer it only records the start
            // of a press, because no matching ACTION_UP follows.
            handleMibetroOverlayKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            return;
        }
        // Check if intro is in progress before allowing back press
        String url = getIntent().getStringExtra("STREAM_URL");
        boolean isIntro = (url != null && url.contains("intro_kivy.mp4"));
        if (isIntro) {
            Log.d(TAG, "Intro in progress — BACK blocked");
            return; // Block back press during intro
        }
        // With the controls visible, the first BACK only hides them, and a second BACK exits.
        if (mainPlayerView != null && controllerVisible) {
            mainPlayerView.hideController();
            Log.d(TAG, "Back: hiding player controls first");
            return;
        }
        // Set before super.onBackPressed so the later onPause/onStop calls skip
        // clearWatchingReport and do not overwrite the previousActivity report sent below.
        isDestroying = true;
        // Mark stream as finished for ad tracking
        if (url != null && !url.contains("intro_kivy.mp4")) {
            APIClient.setStreamFinished(true);
            Log.d(TAG, "Stream finished (back pressed) - ad will be triggered");
        }

        // Restore the previous activity and report it with an immediate ping
        APIClient.setCurrentActivity(previousActivity);
        APIClient.setStreamTitle(""); // Clear stream title
        new Thread(new Runnable() {
            @Override public void run() { 
                try { 
                    APIClient.sendImmediatePing(); 
                    Log.d(TAG, "onBackPressed - sent immediate ping to restore activity: " + previousActivity);
                } catch (Exception e) {
                    Log.w(TAG, "Failed to send immediate ping on back press: " + e.getMessage());
                }
            }
        }).start();
        
        super.onBackPressed();
    }

    /**
     * The same finish flag and previous-activity restore as onBackPressed. It releases only the
     * single-stream player before finishing, and onDestroy releases the rest.
     */
    private void releaseAndExit() {
        Log.d(TAG, "Exiting player");
        isDestroying = true;
        // Mark stream as finished for ad tracking
        String url = getIntent().getStringExtra("STREAM_URL");
        if (url != null && !url.contains("intro_kivy.mp4")) {
            APIClient.setStreamFinished(true);
            Log.d(TAG, "Stream finished (releaseAndExit) - ad will be triggered");
        }
        
        // Restore the previous activity and report it with an immediate ping
        try {
            APIClient.setCurrentActivity(previousActivity);
            APIClient.setStreamTitle(""); // Clear stream title
            new Thread(new Runnable() {
                @Override public void run() { 
                    try { 
                        APIClient.sendImmediatePing(); 
                        Log.d(TAG, "releaseAndExit - sent immediate ping to restore activity: " + previousActivity);
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to send immediate ping on exit: " + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception e) {
            Log.w(TAG, "Failed to set activity on exit: " + e.getMessage());
        }
        
        if (player != null) { player.release(); player = null; }
        finish();
    }

    /**
     * Deprecation is suppressed for setSystemUiVisibility, which sets the immersive full-screen
     * flags below.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any early finish, so even an aborted launch is visible to
        // finishActiveInstance until onDestroy clears it.
        activeInstance = this;
        sessionOpenedAtMs = System.currentTimeMillis();

        // Do not even start the player if an update is required
        if (APIClient.isUpdateRequired()) {
            Log.w(TAG, "Update required — refusing to start ExoPlayerActivity");
            finish();
            return;
        }

        // --- RETRIEVE VERSION, FALLING BACK TO THE VERSION FILE ---
        String appVersion = APIClient.getCurrentAppVersion();
        if (appVersion == null) {
            // Try to read from internal app storage early
            try {
                File versionFile = new File(getFilesDir(), "app_version.txt");
                if (versionFile.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(versionFile));
                    String line = reader.readLine();
                    reader.close();
                    if (line != null && !line.trim().isEmpty()) {
                        appVersion = line.trim();
                        APIClient.updateAppVersion(appVersion);
                        Log.d(TAG, "Read app version from file: " + appVersion);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to read version file: " + e.getMessage());
            }
        }
        
        if (appVersion == null) {
            Log.e(TAG, "CRITICAL: Could not resolve app version. Cannot start ExoPlayerActivity.");
            finish();
            return;
        }

        // Report watching immediately.
        reportWatchingIfLiveStream(
                getIntent() != null ? getIntent().getStringExtra("STREAM_URL") : null,
                getIntent() != null ? getIntent().getStringExtra("STREAM_TITLE") : null);
        ReportService.resetInactivityTimer();
        
        // Start ReportService with the resolved version
        Intent reportIntent = new Intent(this, ReportService.class);
        // ReportService receives the resolved version as the APP_VERSION extra.
        reportIntent.putExtra("APP_VERSION", appVersion);
        startService(reportIntent);
        Log.d(TAG, "Started ReportService with version: " + appVersion);
        // Two routes can close the player for a required update: a broadcast and a 15 s poll.
        // onDestroy removes both.
        registerUpdateRequiredReceiver();
        startUpdateRequiredPolling();

        // Immersive sticky mode hides the status and navigation bars, and a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );

        // Main container - horizontal orientation for video/chat split layout
        rootLayout = new LinearLayout(this);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Child order is a contract: index 0 is the video container and index 1, if present, the
        // chat container. showChatOverlay, hideChatOverlay, applyVideoChatSplit and
        // setupLocalRecordingPlayback all reach the chat panel by index 1.
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setBackgroundColor(Color.BLACK);

        // Video container (left side)
        FrameLayout videoContainer = new FrameLayout(this);
        videoContainer.setBackgroundColor(Color.BLACK);
        // Width 0 with weight 1.0 lets LinearLayout share the row by weight when chat is opened.
        videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        PlayerView playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        // Keeps the last frame on screen while the player is reset and prepared again, for example
        // during error recovery.
        playerView.setKeepContentOnPlayerReset(true);
        // The controls hide themselves 3 s after the last interaction.
        playerView.setControllerShowTimeoutMs(3000);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            controllerVisible = (visibility == View.VISIBLE);
        });
        mainPlayerView = playerView;
        videoContainer.addView(playerView);
        
        // Status overlay for buffering/errors
        TextView bufferingOverlay = new TextView(this);
        bufferingOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        bufferingOverlay.setGravity(Gravity.CENTER);
        // ARGB 0x33000000 is black at alpha 0x33 = 51/255, roughly 20% opacity, so video stays
        // visible behind the text.
        bufferingOverlay.setBackgroundColor(0x33000000);
        bufferingOverlay.setText("Stream Loading");
        bufferingOverlay.setTextColor(Color.WHITE);
        bufferingOverlay.setTextSize(24);
        bufferingOverlay.setVisibility(View.VISIBLE); // Show immediately
        bufferingOverlay.setTag("bufferingOverlay"); // Add tag for identification
        statusOverlay = bufferingOverlay;
        videoContainer.addView(bufferingOverlay);

        // Get intent extras
        String url = getIntent().getStringExtra("STREAM_URL");
        String url2 = getIntent().getStringExtra("STREAM_URL_2");
        isMultiStream = url2 != null && !url2.isEmpty();
        // The offer handler is created here. Before this point cancelPlayerMibetroRetry and
        // schedulePlayerMibetroRetry see null and do nothing.
        mibetroHandler = new Handler(Looper.getMainLooper());
        previousActivity = getIntent().getStringExtra("PREVIOUS_ACTIVITY");
        if (previousActivity == null) previousActivity = "Main Screen"; // Fallback
        
        // Check if this is a local recording file
        boolean isLocalFile = "1".equals(getIntent().getStringExtra("IS_LOCAL_RECORDING")) || 
                             (url != null && url.startsWith("file://"));
        
        // Get stream chat enabled setting from intent
        String streamChatEnabledStr = getIntent().getStringExtra("STREAM_CHAT_ENABLED");
        // Chat is on when the extra is missing or equals "true" in any case. For example, "TRUE"
        // enables it, while "1" or "yes" disables it.
        boolean streamChatEnabled = streamChatEnabledStr == null || "true".equals(streamChatEnabledStr.toLowerCase());
        
        // Force disable chat for multistream mode
        if (isMultiStream) {
            streamChatEnabled = false; // Disable chat for multistream
        }
        
        // Force disable chat for local file playback
        if (isLocalFile) {
            streamChatEnabled = false; // Disable chat for local file playback
        }
        
        Log.d(TAG, "Stream URL: " + url);
        if (isMultiStream) Log.d(TAG, "Stream URL 2: " + url2);
        Log.d(TAG, "Previous Activity: " + previousActivity);
        Log.d(TAG, "Stream Chat Enabled: " + streamChatEnabled);
        Log.d(TAG, "Is Local Recording: " + isLocalFile);

        // Chat container - only show if chat is enabled AND not a local file playback
        FrameLayout chatContainer = null;
        // chatWebView is created only here. On every other path it stays null, and each chat
        // method returns early on that null.
        if (!isLocalFile && streamChatEnabled) {
            chatContainer = new FrameLayout(this);
            chatContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 0.3f));
            chatContainer.setBackgroundColor(Color.BLACK);
            // Starts hidden and takes no width until showChatOverlay makes it visible.
            chatContainer.setVisibility(View.GONE);
            
            // Chat WebView
            chatWebView = new WebView(this);
            chatWebView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            WebSettings chatSettings = chatWebView.getSettings();
            chatSettings.setJavaScriptEnabled(true);
            chatSettings.setDomStorageEnabled(true);
            chatSettings.setAllowFileAccess(true);
            chatSettings.setAllowContentAccess(true);
            chatSettings.setLoadWithOverviewMode(true);
            chatSettings.setUseWideViewPort(true);
            chatSettings.setBuiltInZoomControls(false);
            chatSettings.setDisplayZoomControls(false);
            chatSettings.setSupportZoom(false);
            chatSettings.setDefaultTextEncodingName("utf-8");
            chatSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            chatSettings.setMediaPlaybackRequiresUserGesture(false);
            chatSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            chatSettings.setSupportMultipleWindows(true);
            chatSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            chatSettings.setAllowUniversalAccessFromFileURLs(true);
            chatSettings.setAllowFileAccessFromFileURLs(true);
            
            // Add JavaScript console logging for debugging
            chatWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Log.d(TAG, "WebView Console: " + consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                    // Returning true marks console messages as handled after copying them to
                    // logcat.
                    return true;
                }
            });
            
            chatWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Swallow sportschat:// links from the chat interface
                    if (url.startsWith("sportschat://")) {
                        return true;
                    }
                    if (url.startsWith("wss://") || url.startsWith("ws://")) {
                        // WebSocket connections should be handled normally
                        return false;
                    }
                    return false;
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    // After every page load, two more focus attempts run, at 500 ms and 1500 ms.
                    // The second prefers the page's forceFocusInput.
                    Log.d(TAG, "WebView page finished loading");
                    // Focus the input field after page loads
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Focus on the message input
                                view.evaluateJavascript("var input = document.getElementById('messageInput'); if(input) { input.focus(); input.click(); console.log('Input focused from onPageFinished'); }", null);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to focus input in onPageFinished: " + e.getMessage());
                            }
                        }
                    }, 500L);
                    
                    // Try again after a longer delay
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.evaluateJavascript("if (typeof forceFocusInput === 'function') { forceFocusInput(); } else { console.log('forceFocusInput not available in onPageFinished, using fallback'); var input = document.getElementById('messageInput'); if(input) { input.focus(); input.click(); } }", null);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed second focus attempt: " + e.getMessage());
                            }
                        }
                    }, 1500L);
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "WebView error: " + errorCode + " - " + description + " for URL: " + failingUrl);
                }
            });
            chatContainer.addView(chatWebView);
            Log.d(TAG, "Chat container created and configured");
        } else {
            Log.d(TAG, "Chat container NOT created - isLocalFile: " + isLocalFile + ", streamChatEnabled: " + streamChatEnabled);
        }

        // Children are added in index order (video, then chat), which sets up the index-1 contract
        // above.
        rootLayout.addView(videoContainer);
        if (chatContainer != null) {
            rootLayout.addView(chatContainer);
        }

        // The content view is set before branching, so every path draws into rootLayout.
        setContentView(rootLayout);

        // Local playback needs a non-null URL. It returns before the room ID, headers and
        // listeners of the single-stream path.
        if (isLocalFile && url != null) {
            setupLocalRecordingPlayback(videoContainer, url);
            return;
        }

        // The multi-stream branch hides chat and builds its own players, leaving player, the
        // offline timer and the error recovery below unset.
        if (isMultiStream) {
            setupMultiStream(videoContainer, chatContainer, url, url2);
            return;
        }

        if (url != null) {
            Log.d(TAG, "Stream URL analysis:");
            Log.d(TAG, "  - Contains .m3u8: " + url.toLowerCase().contains(".m3u8"));
            Log.d(TAG, "  - Contains .m3u: " + url.toLowerCase().contains(".m3u"));
            Log.d(TAG, "  - Contains rr.strmd.top: " + url.contains("rr.strmd.top"));
            Log.d(TAG, "  - Contains secure: " + url.contains("secure"));
            Log.d(TAG, "  - Contains playlist.m3u8: " + url.contains("playlist.m3u8"));
            Log.d(TAG, "  - URL length: " + url.length());
        }

        // Initialize chat parameters
        String streamTitle = getIntent().getStringExtra("STREAM_TITLE");
        
        // The intro never gets a room, so streamRoomId stays "main" for it.
        if (url != null && !url.contains("intro_kivy.mp4")) {
            // Generate room ID from stream title only (no timestamp to allow multiple users in same room)
            streamRoomId = generateStreamRoomId(url, streamTitle);
            Log.d(TAG, "Generated stream room ID: " + streamRoomId + " from title: " + streamTitle);
        }

        // Buffers at least 15 s and at most 120 s; playback starts after 3 s of buffer and resumes
        // after 7 s following a rebuffer. With the byte target unset and time given priority,
        // these durations rule instead of a size cap.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 120000, 3000, 7000)
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);

        Map<String, String> requestHeaders = new HashMap<>();
        // Embed streams are the URLs accepted by isNeminatorPlaylistUrl or those containing the
        // SDPUPPY_HOST substring.
        boolean isEmbedStream = isNeminatorPlaylistUrl(url) || (url != null && url.contains(SDPUPPY_HOST));
        boolean useCustomHeaders = url != null && (isEmbedStream
                || looksLikeSourceTwoUrl(url)
                || intentRequestsSourceTwoHeaders()
                || url.contains("rr.strmd.top")
                || url.contains("secure")
                || url.contains("playlist.m3u8")
                || url.toLowerCase().contains(".m3u8")
                || url.contains("a1xs.vip")
                || url.contains("a1x1"));

        Log.d(TAG, "Header detection:");
        Log.d(TAG, "  - useCustomHeaders: " + useCustomHeaders);
        Log.d(TAG, "  - sourceTwo: " + (looksLikeSourceTwoUrl(url) || intentRequestsSourceTwoHeaders()));
        Log.d(TAG, "  - Contains rr.strmd.top: " + (url != null && url.contains("rr.strmd.top")));
        Log.d(TAG, "  - Contains secure: " + (url != null && url.contains("secure")));
        Log.d(TAG, "  - Contains playlist.m3u8: " + (url != null && url.contains("playlist.m3u8")));
        Log.d(TAG, "  - Contains a1xs.vip: " + (url != null && url.contains("a1xs.vip")));
        Log.d(TAG, "  - Contains a1x1: " + (url != null && url.contains("a1x1")));

        if (useCustomHeaders) {
            applyDefaultPlaybackHeaders(requestHeaders, url);
            Log.d(TAG, "Using custom headers for Source Two or M3U channel");
        } else {
            requestHeaders.put("User-Agent", "ExoPlayer");
            requestHeaders.put("Accept", "*/*");
            Log.d(TAG, "Using default headers");
        }

        // Layering order: defaults, then intent overrides, then the fixed Accept-Language and
        // Connection, then stripRefootyReferer last. For example, an intent Referer survives
        // unless the URL matches looksLikeRefootyUrl, in which case it is dropped again.
        applyIntentHeaderOverrides(requestHeaders, url);
        requestHeaders.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        requestHeaders.put("Connection", "keep-alive");
        stripRefootyReferer(requestHeaders, url);

        // Use OkHttp if available, else DefaultHttpDataSource
        HttpDataSource.Factory upstreamFactory = tryBuildOkHttpFactory(requestHeaders);
        if (upstreamFactory != null) {
            // using OkHttpDataSource.Factory
            Log.d(TAG, "Using OkHttpDataSource.Factory with headers: " + requestHeaders.toString());
        } else {
            upstreamFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(30000)
                    .setUserAgent(requestHeaders.get("User-Agent"))
                    .setDefaultRequestProperties(requestHeaders);
            Log.i(TAG, "Playback HTTP stack: DefaultHttpDataSource allowCrossProtocolRedirects=true");
            Log.d(TAG, "Using DefaultHttpDataSource.Factory with headers: " + requestHeaders.toString());
        }
        // Adds the payload-unwrapping and playlist-rewriting layers for matching hosts. Other URLs
        // get the upstream factory unchanged.
        final DataSource.Factory dataSourceFactory = wrapForPlayback(upstreamFactory, url);

        offlineHandler = new Handler(Looper.getMainLooper());
        // A one-element array so the anonymous runnable and listener can change the flag.
        final boolean[] firstFrameSeen = {false};

        // applyPlayback posts this 15 s after it starts a stream. If READY has not been seen by
        // then, the overlay switches to the offline text.
        offlineRunnable = new Runnable() {
            @Override public void run() {
                if (!firstFrameSeen[0]) {
                    bufferingOverlay.setVisibility(View.VISIBLE);
                    bufferingOverlay.setText("Stream Offline, Try Another Source!");
                }
            }
        };

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int playbackState) {
                String stateName;
                switch (playbackState) {
                    case Player.STATE_BUFFERING: stateName = "BUFFERING"; break;
                    case Player.STATE_READY: stateName = "READY"; break;
                    case Player.STATE_ENDED: stateName = "ENDED"; break;
                    case Player.STATE_IDLE: stateName = "IDLE"; break;
                    default: stateName = "UNKNOWN";
                }
                long bufferedPosition = player.getBufferedPosition();
                Log.d(TAG, "Playback state: " + stateName +
                        " | Position: " + player.getCurrentPosition() +
                        " | Buffered: " + bufferedPosition + " / " + player.getDuration());
                // READY clears the overlay and the offline timer. It also shows the controls if
                // playing, and may open chat for a live non-intro stream unless the user closed
                // it.
                if (playbackState == Player.STATE_READY) {
                    firstFrameSeen[0] = true;
                    bufferingOverlay.setVisibility(View.GONE);
                    offlineHandler.removeCallbacks(offlineRunnable);

                    // Show controls once playback starts
                    if (mainPlayerView != null && player.isPlaying()) {
                        mainPlayerView.showController();
                        Log.d(TAG, "Live stream: playback started, controls shown with auto-hide");
                    }

                    // url is non-null whenever READY fires, since applyPlayback returns before
                    // prepare when the URL is missing.
                    if (isLiveStream && !url.contains("intro_kivy.mp4")) {
                        // Check if chat is enabled before showing automatic overlay
                        boolean chatEnabled = isStreamChatEnabled();
                        if (chatEnabled) {
                            // Only show automatically if user hasn't manually closed it
                            if (!userManuallyClosedChat) {
                                Log.d(TAG, "Attempting to show chat overlay - isLiveStream: " + isLiveStream + ", streamChatEnabled: " + chatEnabled + ", userManuallyClosedChat: " + userManuallyClosedChat);
                                showChatOverlay();
                            } else {
                                Log.d(TAG, "Chat overlay not shown - user manually closed chat");
                            }
                        } else {
                            Log.d(TAG, "Chat overlay not shown - stream chat disabled");
                        }
                    } else {
                        Log.d(TAG, "Chat overlay not shown - isLiveStream: " + isLiveStream + ", isIntro: " + url.contains("intro_kivy.mp4"));
                    }
                    maybeSchedulePlayerMibetroPrompt(url, isLocalFile);

                } else if (playbackState == Player.STATE_BUFFERING) {
                    bufferingOverlay.setVisibility(View.VISIBLE);
                    if (firstFrameSeen[0]) {
                        bufferingOverlay.setText("Buffering...");
                    } else if (playbackStatus != null && !playbackStatus.isEmpty()) {
                        bufferingOverlay.setText("Stream Loading\n" + playbackStatus);
                    } else {
                        bufferingOverlay.setText("Stream Loading");
                    }
                } else if (playbackState == Player.STATE_IDLE) {
                    bufferingOverlay.setVisibility(View.VISIBLE);
                    bufferingOverlay.setText("Stream Offline, Try Another Source!");
                } else if (playbackState == Player.STATE_ENDED) {
                    bufferingOverlay.setVisibility(View.VISIBLE);
                    bufferingOverlay.setText("Stream Offline, Try Another Source!");
                }
            }

            // Every error shows its code name. The player is then restarted in place: from IDLE,
            // the default position (the live edge for live streams) is prepared again; otherwise
            // it seeks to the current position. play() follows in both cases, and nothing limits
            // how many times this repeats.
            @Override public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "Playback error: " + error.getErrorCodeName());
                Log.e(TAG, "Details: " + error.getMessage(), error);
                if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                        || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED
                        || error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                        || error.errorCode == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED) {
                    Log.e(TAG, "Decoder failed to start after the stream opened. This is the device decoder, not the panel redirect.");
                }
                // Stored so the BUFFERING branch keeps showing the error name until an HLS load
                // replaces it with progress text.
                playbackStatus = error.getErrorCodeName();
                bufferingOverlay.setVisibility(View.VISIBLE);
                bufferingOverlay.setText("Stream Loading\n" + playbackStatus);
                try {
                    // Check if player is in IDLE state before trying full recovery
                    int playerState = player.getPlaybackState();
                    if (playerState == Player.STATE_IDLE) {
                        // Player is fully idle — re-prepare the same stream instead of restarting.
                        Log.d(TAG, "Player idle — re-preparing stream");
                        player.seekToDefaultPosition();
                        player.prepare();
                    } else {
                        // Player not idle — keep prepared media, just seek to the current position
                        Log.d(TAG, "Player ready — skipping full reset");
                        player.seekTo(player.getCurrentPosition());
                    }
                    // Always call play() to resume playback
                    player.play();
                } catch (Exception reEx) {
                    Log.e(TAG, "Recovery failed: " + reEx.getMessage(), reEx);
                }
            }
        });

        // true lets applyPlayback set isLiveStream and controller use from its HLS decision for
        // this player.
        beginPlayback(player, playerView, url, dataSourceFactory, upstreamFactory, true);
    }

    /**
     * Scans user_config.ini for a [VIP] section (case-insensitive) and returns on the first line
     * there starting with vip_authenticated; the value must equal "true" in any case. A missing
     * file, a missing key or a read error gives false, which allows the offer.
     */
    private boolean isVipAuthenticatedForAds() {
        try {
            File configFile = new File(getFilesDir(), "user_config.ini");
            if (!configFile.exists()) return false;
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            String line;
            boolean inVipSection = false;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equalsIgnoreCase("[VIP]")) {
                    inVipSection = true;
                    continue;
                }
                // Any other section header ends the VIP section. The [VIP] line itself has already
                // continued past this check.
                if (line.startsWith("[") && line.endsWith("]")) {
                    inVipSection = false;
                }
                // startsWith also matches longer keys with this prefix, so the first such line
                // decides.
                if (inVipSection && line.toLowerCase().startsWith("vip_authenticated")) {
                    reader.close();
                    String[] parts = line.split("=", 2);
                    return parts.length == 2
                            && parts[1].trim().equalsIgnoreCase("true");
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.w(TAG, "[MIBETRO PLAYER] Failed reading VIP state: " + e.getMessage());
        }
        return false;
    }

    /**
     * A missing, empty or unparseable file yields (0, null), which means no cooldown.
     */
    private MibetroCooldownState readMibetroCooldownState() {
        try {
            File file = new File(getFilesDir(), MIBETRO_COOLDOWN_FILE);
            if (!file.exists()) return new MibetroCooldownState(0L, null);
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            reader.close();
            if (line == null || line.trim().isEmpty()) return new MibetroCooldownState(0L, null);

            String[] parts = line.trim().split("\\s+");
            String kind = MIBETRO_COOLDOWN_KIND_OPEN;
            double seconds;
            // New format: a known kind word, then seconds. For example, "dismiss 1234.5" gives a
            // dismiss kind with nextAllowedMs 1,234,500.
            if (parts.length >= 2 && (MIBETRO_COOLDOWN_KIND_DISMISS.equals(parts[0])
                    || MIBETRO_COOLDOWN_KIND_OPEN.equals(parts[0]))) {
                kind = parts[0];
                seconds = Double.parseDouble(parts[1]);
            } else {
                // Legacy format: a bare timestamp; infer the kind from the remaining time.
                seconds = Double.parseDouble(parts[0]);
                long remainingMs = (long) (seconds * 1000.0) - System.currentTimeMillis();
                if (remainingMs <= MIBETRO_OPEN_COOLDOWN_THRESHOLD_MS) {
                    kind = remainingMs > 0 ? MIBETRO_COOLDOWN_KIND_DISMISS : null;
                }
            }

            // Seconds are converted to ms and truncated toward zero.
            long nextAllowedMs = (long) (seconds * 1000.0);
            return new MibetroCooldownState(nextAllowedMs, kind);
        } catch (Exception ignored) {
            return new MibetroCooldownState(0L, null);
        }
    }

    private long readMibetroNextPromptTimeMs() {
        return readMibetroCooldownState().nextAllowedMs;
    }

    private void writeMibetroCooldownMs(long delayMs) {
        // With no kind given, the kind is inferred from the delay (see the overload below).
        writeMibetroCooldownMs(delayMs, null);
    }

    private void writeMibetroCooldownMs(long delayMs, String kind) {
        try {
            if (kind == null) {
                // Delays above 10 min count as "open" and shorter ones as "dismiss". For example,
                // 60,000 gives dismiss and 3,600,000 gives open.
                kind = delayMs > MIBETRO_OPEN_COOLDOWN_THRESHOLD_MS
                        ? MIBETRO_COOLDOWN_KIND_OPEN
                        : MIBETRO_COOLDOWN_KIND_DISMISS;
            }
            // A dismiss never replaces a running one-hour open cooldown, so dismissing or failing
            // during that hour does not shorten it.
            if (MIBETRO_COOLDOWN_KIND_DISMISS.equals(kind) && hasOpenOfferCooldown()) {
                Log.i(TAG, "[MIBETRO PLAYER] Keeping open-offer cooldown; ignoring dismiss overwrite");
                return;
            }
            File file = new File(getFilesDir(), MIBETRO_COOLDOWN_FILE);
            // Stored as fractional epoch seconds: (now + delay) / 1000.
            double nextPromptSeconds = (System.currentTimeMillis() + delayMs) / 1000.0;
            // FileWriter truncates the file, so it always holds one line.
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(kind + " " + nextPromptSeconds);
            writer.close();
            Log.i(TAG, "[MIBETRO PLAYER] Cooldown written kind=" + kind + " ms=" + delayMs);
        } catch (Exception e) {
            Log.w(TAG, "[MIBETRO PLAYER] Failed writing cooldown: " + e.getMessage());
        }
    }

    private boolean hasOpenOfferCooldown() {
        MibetroCooldownState state = readMibetroCooldownState();
        // True only while time remains and the stored kind is "open". Legacy entries with more
        // than 10 min left also count.
        return state.remainingMs > 0 && MIBETRO_COOLDOWN_KIND_OPEN.equals(state.kind);
    }

    private void maybeSchedulePlayerMibetroPrompt(String playbackUrl, boolean isLocalFile) {
        // The player ad prompt is disabled.
    }

    private void cancelPlayerMibetroRetry() {
        if (mibetroHandler != null && mibetroRetryRunnable != null) {
            mibetroHandler.removeCallbacks(mibetroRetryRunnable);
        }
        // The reference is cleared even when nothing was posted, so a later schedule starts fresh.
        mibetroRetryRunnable = null;
    }

    private void schedulePlayerMibetroRetry(long delayMs) {
        // No retry is queued while finishing or destroying, for VIP users, during an open
        // cooldown, or before the handler exists.
        if (isFinishing() || isDestroying || isVipAuthenticatedForAds()) return;
        if (hasOpenOfferCooldown()) {
            Log.i(TAG, "[MIBETRO PLAYER] Open-offer cooldown active — not scheduling retry");
            return;
        }
        if (mibetroHandler == null) return;
        cancelPlayerMibetroRetry();
        // Delays below 1 s are raised to 1 s. For example, 0 becomes 1000 and 60,000 stays 60,000.
        long retryDelayMs = Math.max(1000L, delayMs);
        // Each tick re-checks the guards. If more than 1 s of a dismiss cooldown remains, it waits
        // that time plus 250 ms; for example, 40,000 ms left reschedules in 40,250 ms. With no
        // overlay open and none opening, it fetches the offer; otherwise it retries in 60 s.
        Runnable retry = new Runnable() {
            @Override public void run() {
                mibetroRetryRunnable = null;
                if (isFinishing() || isDestroying || isVipAuthenticatedForAds()) return;
                if (hasOpenOfferCooldown()) {
                    Log.i(TAG, "[MIBETRO PLAYER] Open-offer cooldown still active on retry tick");
                    return;
                }
                MibetroCooldownState state = readMibetroCooldownState();
                if (state.remainingMs > 1000L && MIBETRO_COOLDOWN_KIND_DISMISS.equals(state.kind)) {
                    schedulePlayerMibetroRetry(state.remainingMs + 250L);
                    return;
                }
                if (mibetroPromptOverlay == null && mibetroOfferOverlay == null && !mibetroOfferOpening) {
                    fetchMibetroOfferForPlayer();
                    return;
                }
                schedulePlayerMibetroRetry(MIBETRO_DISMISS_COOLDOWN_MS);
            }
        };
        mibetroRetryRunnable = retry;
        mibetroHandler.postDelayed(retry, retryDelayMs);
        Log.i(TAG, "[MIBETRO PLAYER] Next prompt retry in " + retryDelayMs + "ms");
    }

    private void fetchMibetroOfferForPlayer() {
        String offerUrl = "https://ytohimselfashel.com/?fZgeo=MIBETRO_PUBLISHER_ID";
        Log.i(TAG, "[MIBETRO PLAYER] Offer URL ready: " + offerUrl);
        showPlayerMibetroPrompt(offerUrl);
    }

    private TextView makeMibetroPromptButton(String text) {
        TextView button = new TextView(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(20);
        button.setGravity(Gravity.CENTER);
        button.setPadding(24, 16, 24, 16);
        return button;
    }

    /**
     * The selected button gets the brighter purple and the other the darker one. Any index other
     * than 0 or 1 dims both.
     */
    private void setMibetroPromptFocus(int index) {
        mibetroPromptFocusIndex = index;
        if (mibetroPromptOpenButton != null) {
            mibetroPromptOpenButton.setBackgroundColor(index == 0
                    ? Color.rgb(145, 45, 210)
                    : Color.rgb(90, 25, 130));
        }
        if (mibetroPromptDismissButton != null) {
            mibetroPromptDismissButton.setBackgroundColor(index == 1
                    ? Color.rgb(145, 45, 210)
                    : Color.rgb(90, 25, 130));
        }
    }

    /**
     * Refuses to stack overlays and respects VIP status and the open cooldown. The overlay is
     * added with addContentView, so it sits on top of rootLayout, and the panel is 78% of the
     * screen width; for example, 1920 px gives 1497 px.
     */
    private void showPlayerMibetroPrompt(final String offerUrl) {
        if (isFinishing() || isDestroying || mibetroPromptOverlay != null || mibetroOfferOverlay != null
                || isVipAuthenticatedForAds() || hasOpenOfferCooldown()) return;

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.argb(220, 20, 0, 35));
        FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(36, 30, 36, 30);
        panel.setBackgroundColor(Color.argb(245, 40, 0, 65));
        FrameLayout.LayoutParams panelLp = new FrameLayout.LayoutParams(
                (int) (getResources().getDisplayMetrics().widthPixels * 0.78),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText("Advertising Partner Offer");
        title.setTextColor(Color.rgb(255, 0, 255));
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 18);
        panel.addView(title);

        TextView body = new TextView(this);
        body.setText("Open offer from our advertising partners?\n\n"
                + "If you open the offer, you will not be shown any more ads for 1 hour.\n"
                + "If you dismiss, you will be asked again in 1 minute.");
        body.setTextColor(Color.WHITE);
        body.setTextSize(17);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, 0, 0, 22);
        panel.addView(body);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        mibetroPromptOpenButton = makeMibetroPromptButton("Open Offer");
        mibetroPromptDismissButton = makeMibetroPromptButton("Dismiss");
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        buttonLp.setMargins(10, 0, 10, 0);
        buttons.addView(mibetroPromptOpenButton, buttonLp);
        buttons.addView(mibetroPromptDismissButton, buttonLp);
        panel.addView(buttons);

        overlay.addView(panel, panelLp);
        addContentView(overlay, overlayLp);
        mibetroPromptOverlay = overlay;
        // Dismiss starts focused, so an immediate Enter dismisses.
        setMibetroPromptFocus(1);

        mibetroPromptOpenButton.setOnClickListener(v -> openPlayerMibetroOffer(offerUrl));
        mibetroPromptDismissButton.setOnClickListener(v -> dismissPlayerMibetroPrompt());
        Log.i(TAG, "[MIBETRO PLAYER] Prompt shown over player");
    }

    /**
     * Removes the prompt, writes a 60 s dismiss cooldown (kept out if an open cooldown is running)
     * and queues the next retry 60 s ahead.
     */
    private void dismissPlayerMibetroPrompt() {
        if (mibetroPromptOverlay != null) {
            try {
                ((ViewGroup) mibetroPromptOverlay.getParent()).removeView(mibetroPromptOverlay);
            } catch (Exception ignored) {}
            mibetroPromptOverlay = null;
            mibetroPromptOpenButton = null;
            mibetroPromptDismissButton = null;
        }
        writeMibetroCooldownMs(MIBETRO_DISMISS_COOLDOWN_MS,
                MIBETRO_COOLDOWN_KIND_DISMISS);
        schedulePlayerMibetroRetry(MIBETRO_DISMISS_COOLDOWN_MS);
        Log.i(TAG, "[MIBETRO PLAYER] Prompt dismissed; will ask again in 1 minute");
    }

    /**
     * Ignored if an offer is already opening or shown. The prompt is removed at once, and the
     * WebView overlay follows 500 ms later, with mibetroOfferOpening blocking a second open in
     * between.
     */
    private void openPlayerMibetroOffer(final String offerUrl) {
        if (mibetroOfferOpening || mibetroOfferOverlay != null) return;
        if (mibetroPromptOverlay != null) {
            try {
                ((ViewGroup) mibetroPromptOverlay.getParent()).removeView(mibetroPromptOverlay);
            } catch (Exception ignored) {}
            mibetroPromptOverlay = null;
            mibetroPromptOpenButton = null;
            mibetroPromptDismissButton = null;
        }
        mibetroOfferOpening = true;
        mibetroHandler.postDelayed(new Runnable() {
            @Override public void run() {
                showPlayerMibetroOfferWebView(offerUrl);
            }
        }, 500);
    }

    /**
     * Builds a black full-screen overlay holding an AdWebView and a hint bar. It registers the
     * static close, hint and page-loaded callbacks, adds the overlay, and loads the URL 750 ms
     * later. Any exception clears the opening flag and treats the attempt as a dismiss.
     */
    private void showPlayerMibetroOfferWebView(final String offerUrl) {
        try {
            FrameLayout overlay = new FrameLayout(this);
            overlay.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            mibetroWebView = new AdWebView(this);
            mibetroWebView.setMibetroMode(true);
            WebSettings settings = mibetroWebView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(true);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            mibetroWebView.setWebViewClient(new MibetroWebViewClient());
            mibetroWebView.attachOfferChromeClient();
            mibetroWebView.setFocusable(true);
            mibetroWebView.setFocusableInTouchMode(true);
            overlay.addView(mibetroWebView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            mibetroOfferHint = new TextView(this);
            mibetroOfferHint.setText("Advertising partner offer loading... Once loaded, wait 10 seconds then hold "
                    + "BACK for 3 seconds to close.");
            mibetroOfferHint.setTextColor(Color.WHITE);
            mibetroOfferHint.setTextSize(14);
            mibetroOfferHint.setGravity(Gravity.CENTER);
            mibetroOfferHint.setBackgroundColor(Color.argb(210, 25, 0, 45));
            mibetroOfferHint.setPadding(20, 10, 20, 10);
            FrameLayout.LayoutParams hintLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            hintLp.setMargins(0, 0, 0, 24);
            overlay.addView(mibetroOfferHint, hintLp);

            // The callbacks are static on AdWebView, so they are global. hidePlayerMibetroOffer
            // clears them with clearAllCallbacks.
            AdWebView.setCloseCallback(new Runnable() {
                @Override public void run() {
                    hidePlayerMibetroOffer();
                }
            });
            AdWebView.setHintCallback(new Runnable() {
                @Override public void run() {
                    updatePlayerMibetroCloseHint();
                }
            });
            AdWebView.setPageLoadedCallback(new Runnable() {
                @Override public void run() {
                    // Only the first load counts. Later loads in the same WebView do not restart
                    // the 10 s wait.
                    if (mibetroPageLoadedAt > 0) return;
                    mibetroPageLoadedAt = System.currentTimeMillis();
                    if (mibetroOfferHint != null) {
                        mibetroOfferHint.setText("Offer loaded. After 10 seconds, hold BACK for 3 seconds to close.");
                    }
                    Log.i(TAG, "[MIBETRO PLAYER] Offer page loaded over player");
                }
            });

            addContentView(overlay, overlayLp);
            mibetroOfferOverlay = overlay;
            mibetroOfferOpening = false;
            mibetroWebView.requestFocus();
            mibetroHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (mibetroWebView != null) mibetroWebView.loadOfferUrl(offerUrl);
                }
            }, 750);
            Log.i(TAG, "[MIBETRO PLAYER] Offer WebView shown over player");
        } catch (Exception e) {
            mibetroOfferOpening = false;
            Log.e(TAG, "[MIBETRO PLAYER] Failed showing offer WebView: " + e.getMessage(), e);
            writeMibetroCooldownMs(MIBETRO_DISMISS_COOLDOWN_MS,
                    MIBETRO_COOLDOWN_KIND_DISMISS);
            schedulePlayerMibetroRetry(MIBETRO_DISMISS_COOLDOWN_MS);
        }
    }

    /**
     * A hint message from AdWebView wins. Otherwise it shows a loading text, a countdown, or the
     * hold instruction. For example, 3,500 ms after load, 6,500 ms remain, and 6,500 / 1000 + 1
     * gives "Please wait 7 seconds".
     */
    private void updatePlayerMibetroCloseHint() {
        if (mibetroOfferHint == null) return;
        try {
            String nativeMessage = AdWebView.getLastHintMessage();
            if (nativeMessage != null && !nativeMessage.trim().isEmpty()) {
                mibetroOfferHint.setText(nativeMessage);
                return;
            }
        } catch (Exception ignored) {}
        long now = System.currentTimeMillis();
        if (mibetroPageLoadedAt <= 0) {
            mibetroOfferHint.setText("Offer is still loading. Once loaded, wait 10 seconds then hold BACK "
                    + "for 3 seconds to close.");
            return;
        }
        long remainingDelayMs = Math.max(0, 10000L - (now - mibetroPageLoadedAt));
        if (remainingDelayMs > 0) {
            mibetroOfferHint.setText("Please wait " + ((remainingDelayMs / 1000) + 1)
                    + " seconds, then hold BACK for 3 seconds to close the offer.");
        } else {
            mibetroOfferHint.setText("Hold BACK for 3 seconds to close this offer.");
        }
    }

    private void hidePlayerMibetroOffer() {
        // Captured before the reset below. Any page load at all counts here, not the full 10 s.
        boolean shownLongEnough = mibetroPageLoadedAt > 0;
        try { AdWebView.clearAllCallbacks(); } catch (Exception ignored) {}
        try {
            if (mibetroOfferOverlay != null && mibetroOfferOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) mibetroOfferOverlay.getParent()).removeView(mibetroOfferOverlay);
            }
        } catch (Exception ignored) {}
        try {
            if (mibetroWebView != null) {
                mibetroWebView.stopLoading();
                mibetroWebView.destroy();
            }
        } catch (Exception ignored) {}
        mibetroOfferOverlay = null;
        mibetroWebView = null;
        mibetroOfferHint = null;
        mibetroOfferOpening = false;
        mibetroPageLoadedAt = 0;
        mibetroActivityBackDownMs = 0;
        // BACK is ignored for 5 s after any close. For example, a close at time t suppresses BACK
        // until t + 5,000 ms.
        mibetroSuppressBackUntilMs = System.currentTimeMillis() + MIBETRO_POST_CLOSE_BACK_SUPPRESS_MS;
        // A loaded offer grants the one-hour open cooldown and cancels retries. An offer closed
        // before loading gets a 60 s dismiss cooldown and a new retry.
        if (shownLongEnough) {
            writeMibetroCooldownMs(MIBETRO_OPEN_COOLDOWN_MS,
                    MIBETRO_COOLDOWN_KIND_OPEN);
            cancelPlayerMibetroRetry();
            Log.i(TAG, "[MIBETRO PLAYER] Offer closed after display; 1 hour cooldown granted");
        } else {
            writeMibetroCooldownMs(MIBETRO_DISMISS_COOLDOWN_MS,
                    MIBETRO_COOLDOWN_KIND_DISMISS);
            schedulePlayerMibetroRetry(MIBETRO_DISMISS_COOLDOWN_MS);
            Log.i(TAG, "[MIBETRO PLAYER] Offer closed before display; will ask again in 1 minute");
        }
        Log.i(TAG, "[MIBETRO PLAYER] Offer overlay closed");
    }

    private boolean shouldSuppressMibetroBack(KeyEvent event) {
        // True only for BACK events before the deadline set on close. Other keys pass.
        return event != null
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && System.currentTimeMillis() < mibetroSuppressBackUntilMs;
    }

    private boolean handleMibetroOverlayKeyEvent(KeyEvent event) {
        // While the offer is shown, every event goes to its WebView and is consumed. A close needs
        // the page loaded for at least 10 s and BACK held for at least 3 s. For example, with the
        // page loaded at 0, a down at 12,000 and an up at 15,500 give a 3,500 ms hold and close
        // it, while an up at 14,000 only updates the hint.
        if (mibetroOfferOverlay != null) {
            if (mibetroWebView != null) {
                mibetroWebView.dispatchKeyEvent(event);
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                long now = System.currentTimeMillis();
                // Closing needs the page loaded for 10 s and BACK held for 3 s.
                boolean canClose = mibetroPageLoadedAt > 0
                        && now - mibetroPageLoadedAt >= 10000L;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (mibetroActivityBackDownMs == 0) mibetroActivityBackDownMs = now;
                    updatePlayerMibetroCloseHint();
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    long heldMs = mibetroActivityBackDownMs > 0 ? now - mibetroActivityBackDownMs : 0;
                    mibetroActivityBackDownMs = 0;
                    if (canClose && heldMs >= 3000L) {
                        Log.i(TAG, "[MIBETRO PLAYER] Activity fallback close after hold-BACK");
                        hidePlayerMibetroOffer();
                    } else {
                        updatePlayerMibetroCloseHint();
                    }
                }
            }
            return true;
        }
        // With no prompt this returns false, leaving the event to normal handling. With the prompt
        // shown, non-down events are consumed.
        if (mibetroPromptOverlay == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return mibetroPromptOverlay != null;
        }
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            setMibetroPromptFocus(0);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            setMibetroPromptFocus(1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            // performClick runs the listeners set in showPlayerMibetroPrompt, so Enter and touch
            // take the same path.
            if (mibetroPromptFocusIndex == 0 && mibetroPromptOpenButton != null) {
                mibetroPromptOpenButton.performClick();
            } else if (mibetroPromptDismissButton != null) {
                mibetroPromptDismissButton.performClick();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissPlayerMibetroPrompt();
            return true;
        }
        // Every other key is consumed while the prompt is up, so nothing reaches the player or the
        // menu.
        return true;
    }

    // --------- Multi-stream (side by side, PiP, close stream) ---------

    private void setupMultiStream(FrameLayout videoContainer, FrameLayout chatContainer, String url1, String url2) {
        // Replaces the single player view with multistreamRoot > splitLayout > two FrameLayouts,
        // each holding a PlayerView, then builds both players, focuses the left one, and adds the
        // menu and the hint. Exceptions are only logged, which can leave a partial layout.
        try {
            // Multi-stream: always hide chat (no chat for multistream)
            if (chatContainer != null) chatContainer.setVisibility(View.GONE);
            videoContainer.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

            // Create split layout with two containers side by side
            multistreamRoot = new FrameLayout(this);
            multistreamRoot.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            splitLayout = new LinearLayout(this);
            splitLayout.setOrientation(LinearLayout.HORIZONTAL);
            splitLayout.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            leftContainer = new FrameLayout(this);
            rightContainer = new FrameLayout(this);
            // One LayoutParams object is shared by both containers here. setLayoutMode later gives
            // each container its own.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            leftContainer.setLayoutParams(lp);
            rightContainer.setLayoutParams(lp);

            // Create a PlayerView for each container - same as main player
            playerViewLeft = new PlayerView(this);
            playerViewRight = new PlayerView(this);
            playerViewLeft.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            playerViewRight.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            playerViewLeft.setUseController(true);
            playerViewRight.setUseController(true);
            playerViewLeft.setKeepScreenOn(true);
            playerViewRight.setKeepScreenOn(true);
            playerViewLeft.setKeepContentOnPlayerReset(true);
            playerViewRight.setKeepContentOnPlayerReset(true);

            leftContainer.addView(playerViewLeft);
            rightContainer.addView(playerViewRight);
            splitLayout.addView(leftContainer);
            splitLayout.addView(rightContainer);

            // Removes the onCreate PlayerView and the status overlay from the video container, so
            // multi-stream shows no "Stream Loading" text.
            videoContainer.removeAllViews();
            multistreamRoot.addView(splitLayout);
            videoContainer.addView(multistreamRoot);

            // Build both players using the same method as main player
            playerLeft = buildPlayerForUrl(url1, playerViewLeft);
            playerRight = buildPlayerForUrl(url2, playerViewRight);
            maybeSchedulePlayerMibetroPrompt(url1, false);

            // The left player starts with full volume and the right one muted.
            setFocusedPlayer(0);
            setupOptionsMenu();
            optionsEnabled = true;
            showMultistreamHint();
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup multi stream: " + e.getMessage(), e);
        }
    }

    /**
     * Only one hint exists at a time: a new call removes the previous view first. A timer removes
     * whichever hint the field holds 20 s later.
     */
    private void showMultistreamHint() {
        try {
            if (multistreamRoot == null) return;

            // Remove existing hint if it exists
            if (multistreamHint != null) {
                multistreamRoot.removeView(multistreamHint);
            }

            // Create the hint
            multistreamHint = new TextView(this);
            multistreamHint.setText("Press UP (twice if needed) to open multi-stream options");
            multistreamHint.setTextSize(18);
            multistreamHint.setTextColor(Color.WHITE);
            multistreamHint.setBackgroundColor(Color.argb(180, 0, 0, 0));
            multistreamHint.setPadding(20, 12, 20, 12);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.setMargins(0, 0, 0, 30);
            multistreamRoot.addView(multistreamHint, lp);

            // Remove after 20 seconds
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    if (multistreamRoot != null && multistreamHint != null) {
                        multistreamRoot.removeView(multistreamHint);
                        multistreamHint = null;
                    }
                } catch (Exception ignored) {}
            }, 20000);
        } catch (Exception e) {
            Log.w(TAG, "Failed to show multistream hint: " + e.getMessage());
        }
    }

    /**
     * The six rows map to case 0 through 5 in applyOptionSelection. The overlay starts hidden in
     * the top-left corner with 20 px margins, with row 0 highlighted.
     */
    private void setupOptionsMenu() {
        optionsOverlay = new FrameLayout(this);
        FrameLayout.LayoutParams optionsLp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionsLp.gravity = Gravity.TOP | Gravity.LEFT;
        optionsLp.setMargins(20, 20, 0, 0);
        optionsOverlay.setLayoutParams(optionsLp);
        optionsOverlay.setBackgroundColor(Color.argb(200, 0, 0, 0));

        optionsList = new LinearLayout(this);
        optionsList.setOrientation(LinearLayout.VERTICAL);
        optionsList.setPadding(20, 20, 20, 20);
        optionsOverlay.addView(optionsList);

        optionViews = new ArrayList<>();
        String[] items = {
                "Side by side",
                "Left fullscreen (Right PiP)",
                "Right fullscreen (Left PiP)",
                "Close left stream",
                "Close right stream",
                "Close menu"
        };
        for (String item : items) {
            TextView tv = new TextView(this);
            tv.setText(item);
            tv.setTextSize(18);
            tv.setTextColor(Color.WHITE);
            tv.setPadding(10, 10, 10, 10);
            optionViews.add(tv);
            optionsList.addView(tv);
        }

        optionsOverlay.setVisibility(View.GONE);
        optionsVisible = false;
        optionIndex = 0;
        updateOptionsHighlight();

        // Add options overlay to multistreamRoot instead of videoContainer
        if (multistreamRoot != null) {
            // Added after splitLayout, so the menu draws above both players.
            multistreamRoot.addView(optionsOverlay);
        }
    }

    /**
     * Does nothing once closeStream has disabled the menu. While the menu is open, both
     * PlayerViews have their controllers turned off, so D-pad presses do not bring up playback
     * controls.
     */
    private void toggleOptionsMenu() {
        if (!optionsEnabled || optionsOverlay == null) return;
        optionsVisible = !optionsVisible;
        optionsOverlay.setVisibility(optionsVisible ? View.VISIBLE : View.GONE);
        updateOptionsHighlight();
        if (playerViewLeft != null && playerViewRight != null) {
            if (optionsVisible) {
                playerViewLeft.hideController();
                playerViewRight.hideController();
                playerViewLeft.setUseController(false);
                playerViewRight.setUseController(false);
            } else {
                playerViewLeft.setUseController(true);
                playerViewRight.setUseController(true);
            }
        }
    }

    private void updateOptionsHighlight() {
        if (optionViews == null) return;
        for (int i = 0; i < optionViews.size(); i++) {
            TextView tv = optionViews.get(i);
            if (i == optionIndex) {
                // The highlighted row gets translucent purple (alpha 200) and the others a
                // transparent background.
                tv.setBackgroundColor(Color.argb(200, 0x66, 0x33, 0x99));
            } else {
                tv.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void applyOptionSelection() {
        // Rows 0 to 2 pick a layout, rows 3 and 4 close a stream, and row 5 closes the menu.
        switch (optionIndex) {
            case 0:
                setLayoutMode("split");
                break;
            case 1:
                setLayoutMode("left_pip");
                break;
            case 2:
                setLayoutMode("right_pip");
                break;
            case 3:
                closeStream(0);
                break;
            case 4:
                closeStream(1);
                break;
            case 5:
                toggleOptionsMenu();
                break;
        }
    }

    private void setLayoutMode(String mode) {
        // Every call clears multistreamRoot and rebuilds it from scratch. optionsOverlay is added
        // back last each time so it stays on top.
        layoutMode = mode;
        if (multistreamRoot == null) return;
        multistreamRoot.removeAllViews();

        if ("split".equals(mode)) {
            // Both containers may still sit inside an earlier "full" frame. Android views can have
            // only one parent, and addView on an attached view throws, so they are detached first.
            ensureContainerDetached(leftContainer);
            ensureContainerDetached(rightContainer);
            splitLayout.removeAllViews();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            if (leftContainer != null) leftContainer.setLayoutParams(lp);
            if (rightContainer != null) rightContainer.setLayoutParams(lp);
            splitLayout.addView(leftContainer);
            splitLayout.addView(rightContainer);
            multistreamRoot.addView(splitLayout);
            multistreamRoot.addView(optionsOverlay);
            // Split mode keeps the previous audio focus. The PiP modes below move focus to the
            // full-screen stream.
            setFocusedPlayer(focusedPlayerIndex);
            return;
        }

        FrameLayout full = new FrameLayout(this);
        full.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // In "left_pip" the left stream fills the screen and the right one is the inset; any other
        // non-split mode does the opposite.
        FrameLayout mainContainer = "left_pip".equals(mode) ? leftContainer : rightContainer;
        FrameLayout pipContainer = "left_pip".equals(mode) ? rightContainer : leftContainer;

        ensureContainerDetached(mainContainer);
        ensureContainerDetached(pipContainer);

        full.addView(mainContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The inset is 35% of each display dimension. For example, 1920×1080 gives 672×378, placed
        // top-right with 20 px margins.
        int pipW = (int) (dm.widthPixels * 0.35f);
        int pipH = (int) (dm.heightPixels * 0.35f);
        FrameLayout.LayoutParams pipLp = new FrameLayout.LayoutParams(pipW, pipH);
        pipLp.gravity = Gravity.TOP | Gravity.RIGHT;
        pipLp.setMargins(0, 20, 20, 0);
        full.addView(pipContainer, pipLp);

        multistreamRoot.addView(full);
        multistreamRoot.addView(optionsOverlay);
        setFocusedPlayer("left_pip".equals(mode) ? 0 : 1);
    }

    private void closeStream(int index) {
        // Index 0 closes the left stream and 1 the right. The field is nulled after release so
        // later volume and focus calls skip it.
        if (index == 0) {
            safeReleasePlayer(playerLeft, playerViewLeft, leftContainer);
            playerLeft = null;
        } else if (index == 1) {
            safeReleasePlayer(playerRight, playerViewRight, rightContainer);
            playerRight = null;
        }

        // The menu is disabled for good, so the remaining stream cannot be closed or rearranged
        // afterwards.
        optionsEnabled = false;
        optionsVisible = false;
        if (optionsOverlay != null) {
            optionsOverlay.setVisibility(View.GONE);
        }

        // The surviving stream is shown full-screen and gets audio focus. With both gone, the
        // right container is shown empty and focus is not changed.
        if (playerLeft != null) {
            showSingleStream(leftContainer);
            setFocusedPlayer(0);
        } else {
            showSingleStream(rightContainer);
            if (playerRight != null) {
                setFocusedPlayer(1);
            }
        }
    }

    /**
     * Removing a container from its current parent lets it be added elsewhere without the "child
     * already has a parent" exception.
     */
    private void ensureContainerDetached(FrameLayout container) {
        if (container == null) return;
        if (container.getParent() instanceof ViewGroup) {
            ((ViewGroup) container.getParent()).removeView(container);
        }
    }

    /**
     * The view is detached from the player before stop, clear and release. The container is hidden
     * and taken out of the tree. Any exception is logged and ends the remaining steps.
     */
    private void safeReleasePlayer(ExoPlayer target, PlayerView view, FrameLayout container) {
        try {
            if (view != null) {
                view.setPlayer(null);
                view.setUseController(false);
            }
            if (target != null) {
                target.stop();
                target.clearMediaItems();
                target.release();
            }
            if (container != null) {
                container.setVisibility(View.GONE);
                ensureContainerDetached(container);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to release player safely: " + e.getMessage());
        }
    }

    /** Remove PiP and show one stream full-screen (e.g. after user closes a stream). */
    private void showSingleStream(FrameLayout container) {
        // The container becomes the only child of multistreamRoot. The menu is not added back,
        // matching closeStream disabling it.
        try {
            if (multistreamRoot == null || container == null) return;
            ensureContainerDetached(container);
            multistreamRoot.removeAllViews();
            FrameLayout.LayoutParams full = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(full);
            container.setVisibility(View.VISIBLE);
            multistreamRoot.addView(container, full);
            // Do NOT add optionsOverlay - multistream options should not show in single stream mode
        } catch (Exception e) {
            Log.w(TAG, "Failed to show single stream: " + e.getMessage());
        }
    }

    /**
     * Uses the same load control, header rules and data-source wrapping as the main player, but
     * adds no state listener. These players therefore have no overlay text, no offline timer and
     * no error recovery. Passing false keeps isLiveStream and controller use unchanged.
     */
    private ExoPlayer buildPlayerForUrl(String url, PlayerView view) {
        // Same LoadControl as main player
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 120000, 3000, 7000)
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        view.setPlayer(player);

        // Use same header logic as main player
        Map<String, String> headers = buildHeadersForUrl(url);
        HttpDataSource.Factory upstream = tryBuildOkHttpFactory(headers);
        if (upstream == null) {
            upstream = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(30000)
                    .setUserAgent(headers.get("User-Agent"))
                    .setDefaultRequestProperties(headers);
            Log.i(TAG, "Playback HTTP stack: DefaultHttpDataSource allowCrossProtocolRedirects=true");
        }
        DataSource.Factory dataSourceFactory = wrapForPlayback(upstream, url);
        beginPlayback(player, view, url, dataSourceFactory, upstream, false);
        return player;
    }

    /**
     * Mirrors the single-stream header steps from onCreate, plus STREAM_SKIP_DEFAULT_REFERER. That
     * flag, when "1", wins over the custom defaults and sends only the browser User-Agent and
     * Accept; intent overrides and stripRefootyReferer still apply afterwards.
     */
    private Map<String, String> buildHeadersForUrl(String url) {
        Map<String, String> headers = new HashMap<>();
        boolean isEmbedStream = isNeminatorPlaylistUrl(url)
                || (url != null && url.contains(SDPUPPY_HOST));
        boolean skipDefaultReferer = "1".equals(getIntent().getStringExtra("STREAM_SKIP_DEFAULT_REFERER"));
        boolean useCustomHeaders = url != null && (isEmbedStream
                || looksLikeSourceTwoUrl(url)
                || intentRequestsSourceTwoHeaders()
                || url.contains("rr.strmd.top")
                || url.contains("secure")
                || url.contains("playlist.m3u8")
                || url.toLowerCase().contains(".m3u8")
                || url.contains("a1xs.vip")
                || url.contains("a1x1"));

        if (skipDefaultReferer) {
            headers.put("User-Agent", BROWSER_USER_AGENT);
            headers.put("Accept", "*/*");
        } else if (useCustomHeaders) {
            applyDefaultPlaybackHeaders(headers, url);
        } else {
            headers.put("User-Agent", "ExoPlayer");
            headers.put("Accept", "*/*");
        }

        applyIntentHeaderOverrides(headers, url);
        headers.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        headers.put("Connection", "keep-alive");
        stripRefootyReferer(headers, url);
        return headers;
    }

    /** Default playlist headers (before optional {@link #applyIntentHeaderOverrides}). */
    private void applyDefaultPlaybackHeaders(Map<String, String> headers, String url) {
        boolean usesSourceTwoEmbed = intentRequestsSourceTwoHeaders()
                || looksLikeSourceTwoUrl(url);

        headers.put("User-Agent", BROWSER_USER_AGENT);
        if (looksLikeStreamfreeUrl(url)) {
            headers.put("Accept", "*/*");
            Log.d(TAG, "Source One: embed headers come from the intent, not embedsports");
        } else if (looksLikeCdnLiveTvUrl(url)) {
            headers.put("Accept", "*/*");
            Log.d(TAG, "CDN Live TV headers: browser UA, no referer");
        } else if (looksLikeRefootyUrl(url)) {
            // The Sec-Fetch-* headers added here are sent only on requests to that host. The
            // OkHttp interceptor filters them out for every other URL.
            headers.put("User-Agent", REFOOTY_USER_AGENT);
            headers.put("Accept", "*/*");
            headers.put("Origin", REFOOTY_ORIGIN);
            headers.remove("Referer");
            headers.put("Sec-Fetch-Dest", "video");
            headers.put("Sec-Fetch-Mode", "cors");
            headers.put("Sec-Fetch-Site", "same-site");
            Log.d(TAG, "Refooty highlight headers: Origin only, no Referer");
        } else {
            if (usesSourceTwoEmbed) {
                headers.put("Referer", SOURCE_TWO_REFERER);
                headers.put("Origin", SOURCE_TWO_ORIGIN);
                Log.d(TAG, "Default Source Two headers: " + SOURCE_TWO_REFERER);
            } else if (!looksLikeVipPlayback(url)) {
                headers.put("Referer", EMBED_REFERER);
                headers.put("Origin", EMBED_ORIGIN);
                Log.d(TAG, "Default playlist headers: " + EMBED_REFERER);
            }
            headers.put("Accept", "*/*");
        }
    }

    private DataSource.Factory wrapForPlayback(HttpDataSource.Factory upstream, String url) {
        // Layers apply from the inside out: PngTsUnwrappingDataSource wraps the HTTP factory, then
        // SfPlaylistDataSource wraps the result. A URL matching both checks gets both, and a URL
        // matching neither gets the HTTP factory itself.
        DataSource.Factory source = upstream;
        if (looksLikeRefootyUrl(url)) {
            Log.d(TAG, "Refooty: wrapping data source to strip PNG-disguised MPEG-TS segments");
            source = new PngTsUnwrappingDataSource.Factory(upstream);
        }
        if (looksLikeStreamfreeUrl(url)) {
            Log.i(TAG, "Source One: swap the decoy image link for the video link");
            source = new SfPlaylistDataSource.Factory(source);
        }
        return source;
    }

    private static boolean looksLikeStreamfreeUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.contains("strmfree.") || lower.contains("streamfree.");
    }

    private void beginPlayback(
            ExoPlayer target,
            PlayerView view,
            String playbackStreamUrl,
            DataSource.Factory dataSourceFactory,
            HttpDataSource.Factory upstreamFactory,
            boolean updateDefaultLayout) {
        // Only logs whether cleartext HTTP is allowed. Redirects from https to http fail to load
        // when it is not.
        boolean cleartextPermitted = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
        Log.i(TAG, "Cleartext traffic permitted=" + cleartextPermitted);
        if (!cleartextPermitted) {
            Log.e(TAG, "Cleartext is blocked. Provider redirects from https to http will not play.");
        }
        // Probing runs on a daemon thread named "stream-probe", and the result returns to the UI
        // thread. The destroy check there drops the start if the activity closed meanwhile. All
        // other URLs start directly with no probe.
        if (upstreamFactory != null && shouldProbeContent(playbackStreamUrl)) {
            Log.i(TAG, "Probing stream before MediaSource: " + playbackStreamUrl);
            Thread probeThread = new Thread(() -> {
                StreamProbe probe = probeStream(upstreamFactory, playbackStreamUrl);
                runOnUiThread(() -> {
                    if (isDestroying || isFinishing()) return;
                    applyPlayback(target, view, playbackStreamUrl, dataSourceFactory,
                            probe, true, updateDefaultLayout);
                });
            }, "stream-probe");
            probeThread.setDaemon(true);
            probeThread.start();
            return;
        }
        applyPlayback(target, view, playbackStreamUrl, dataSourceFactory,
                null, false, updateDefaultLayout);
    }

    /**
     * Chooses the URL and the source type. After a successful probe it uses the probe's final URL
     * and HLS flag; after a failed probe, or with no probe, it uses isHlsUrl on the original URL.
     * A probe's MPEG-TS flag only changes the log line, since non-HLS always uses
     * ProgressiveMediaSource, which detects the container itself.
     */
    private void applyPlayback(
            ExoPlayer target,
            PlayerView view,
            String sessionStreamUrl,
            DataSource.Factory dataSourceFactory,
            StreamProbe probe,
            boolean probed,
            boolean updateDefaultLayout) {
        if (target == null || dataSourceFactory == null || isDestroying || isFinishing()) return;

        String playbackUrl = sessionStreamUrl;
        boolean useHlsMediaSource;
        if (probe != null && probe.playbackUrl != null && !probe.playbackUrl.isEmpty()) {
            playbackUrl = probe.playbackUrl;
            useHlsMediaSource = probe.hls;
            Log.i(TAG, "Stream probe status=" + probe.status
                    + " finalScheme=" + probe.scheme
                    + " contentType=" + probe.contentType
                    + " hls=" + probe.hls
                    + " mpegTs=" + probe.mpegTs
                    + " finalUrl=" + playbackUrl);
        } else if (probed) {
            useHlsMediaSource = isHlsUrl(sessionStreamUrl);
            Log.w(TAG, "Stream probe failed; falling back to URL detection hls="
                    + useHlsMediaSource + " url=" + sessionStreamUrl);
        } else {
            useHlsMediaSource = isHlsUrl(sessionStreamUrl);
        }

        if (playbackUrl != null && playbackUrl.contains("/vip/xtreme_media")) {
            Log.e(TAG, "Playback URL points at /vip/xtreme_media. Live video should stay on the provider: "
                    + playbackUrl);
        }

        if (updateDefaultLayout) {
            isLiveStream = useHlsMediaSource;
            // For the main player the controller is enabled only for HLS, so progressive streams
            // such as the intro show no controls.
            if (view != null) view.setUseController(useHlsMediaSource);
        }

        // The 15 s offline timer is restarted on every start, and before the empty-URL check, so a
        // missing URL still ends on the offline text.
        if (offlineHandler != null && offlineRunnable != null) {
            offlineHandler.removeCallbacks(offlineRunnable);
            offlineHandler.postDelayed(offlineRunnable, 15000L);
        }

        if (playbackUrl == null || playbackUrl.isEmpty()) {
            Log.e(TAG, "No playback URL");
            return;
        }

        // A maximum speed of 1.02 means that catching up one second of live delay takes about 50 s
        // of playback.
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(playbackUrl))
                .setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                        // Cap the live catch-up speed.
                        .setMaxPlaybackSpeed(1.02f)
                        .build())
                .build();

        BaseMediaSource mediaSource;
        if (useHlsMediaSource) {
            Log.i(TAG, "Creating HlsMediaSource playbackUrl=" + playbackUrl);
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // A listener is added on every HLS start for this player. The first 8 loads log at
            // info level and later ones at debug.
            final int[] hlsLoadCount = {0};
            target.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onLoadStarted(EventTime eventTime, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                    if (isDestroying) return;
                    Uri uri = loadEventInfo != null ? loadEventInfo.uri : null;
                    String uriText = uri != null ? uri.toString() : "";
                    if (uriText.contains("/vip/xtreme_media")) {
                        Log.e(TAG, "Unexpected /vip/xtreme_media during playback: " + uriText);
                    }
                    hlsLoadCount[0]++;
                    // Progress text is the host plus " video" for paths ending ".ts" or "
                    // playlist" for paths containing ".m3u8". It is "opening" when the URI or host
                    // is missing.
                    String host = uri != null && uri.getHost() != null ? uri.getHost() : "opening";
                    String path = uri != null && uri.getPath() != null ? uri.getPath().toLowerCase() : "";
                    String progress = host;
                    if (path.endsWith(".ts")) {
                        progress = progress + " video";
                    } else if (path.contains(".m3u8")) {
                        progress = progress + " playlist";
                    }
                    playbackStatus = progress;
                    if (statusOverlay != null) {
                        String status = "Stream Loading\n" + progress;
                        // The text is posted to the overlay's message queue rather than set
                        // directly from the callback.
                        statusOverlay.post(() -> statusOverlay.setText(status));
                    }
                    if (hlsLoadCount[0] <= 8) {
                        Log.i(TAG, "HlsMediaSource load " + uriText);
                    } else {
                        Log.d(TAG, "HlsMediaSource load " + uriText);
                    }
                }
            });
        } else {
            if (probe != null && probe.mpegTs) {
                Log.i(TAG, "Creating ProgressiveMediaSource (TS extractor) playbackUrl=" + playbackUrl);
            } else {
                Log.i(TAG, "Creating ProgressiveMediaSource playbackUrl=" + playbackUrl);
            }
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // The intro closes itself 19.5 s after it starts, whatever the player's state.
            if (sessionStreamUrl != null && sessionStreamUrl.contains("intro_kivy.mp4")) {
                new Handler(Looper.getMainLooper()).postDelayed(this::finish, 19500);
            }
        }

        try {
            // Errors thrown while starting are only logged. Errors reported later arrive through
            // onPlayerError on the main player.
            target.setMediaSource(mediaSource);
            target.prepare();
            target.play();
        } catch (Exception startEx) {
            Log.e(TAG, "Failed to start playback: " + startEx.getMessage(), startEx);
        }
    }

    /**
     * URL-only guess used when no probe result exists: ".m3u8" in any case, the two VIP
     * substrings, playlist embeds, or the playlist host path.
     */
    private boolean isHlsUrl(String url) {
        if (url == null) return false;
        return url.toLowerCase().contains(".m3u8") || url.contains("a1xs.vip") || url.contains("a1x1")
                || isNeminatorPlaylistUrl(url) || url.contains("playlist-host.example/playlist");
    }

    /**
     * Inspect the redirect chain before handing the URL to ExoPlayer and sniff the body
     * to decide between HLS and progressive playback.
     */
    private StreamProbe probeStream(HttpDataSource.Factory factory, String startUrl) {
        // Follows up to 5 redirect hops by hand. The first non-redirect response has up to 512
        // bytes of its body sniffed. Null is returned on any failure, a refused redirect, or a
        // sixth hop, and applyPlayback then falls back to the URL guess.
        String requestUrl = startUrl;
        for (int hop = 0; hop < 5; hop++) {
            // Checked on each hop so a player closing mid-chain stops probing.
            if (isDestroying) return null;
            HttpDataSource ds = null;
            try {
                ds = factory.createDataSource();
                ds.open(new DataSpec.Builder()
                        .setUri(Uri.parse(requestUrl))
                        .setHttpMethod(DataSpec.HTTP_METHOD_GET)
                        .setFlags(DataSpec.FLAG_ALLOW_GZIP)
                        .build());

                // getUri gives the URI after any redirects the data source followed itself, so
                // finalUrl can differ from requestUrl.
                int status = ds.getResponseCode();
                Uri finalUri = ds.getUri();
                String finalUrl = finalUri != null ? finalUri.toString() : requestUrl;
                String finalScheme = finalUri != null && finalUri.getScheme() != null
                        ? finalUri.getScheme() : "";
                Map<String, List<String>> responseHeaders = ds.getResponseHeaders();
                String contentType = firstHeader(responseHeaders, "Content-Type");
                String location = firstHeader(responseHeaders, "Location");

                Log.i(TAG, "Stream probe HTTP " + status + " request=" + requestUrl
                        + " finalScheme=" + finalScheme
                        + " contentType=" + contentType
                        + (location != null ? " Location=" + location : "")
                        + " finalUrl=" + finalUrl);

                // Handles a 3xx that comes back as a normal response. A thrown 3xx is handled in
                // the InvalidResponseCodeException catch below.
                if (status >= 300 && status < 400) {
                    if (location == null || location.trim().isEmpty()) {
                        Log.e(TAG, "Stream probe redirect " + status + " with no Location");
                        return null;
                    }
                    // A relative Location such as "../next" is resolved against the URL just
                    // opened.
                    String nextUrl = resolveRedirect(finalUrl, location.trim());
                    // Only http(s) targets are followed, and a Location pointing back to the same
                    // URL ends the probe instead of looping.
                    if (!isHttpUrl(nextUrl) || nextUrl.equals(requestUrl)) {
                        Log.e(TAG, "Stream probe refused redirect to " + nextUrl);
                        return null;
                    }
                    Log.i(TAG, "Stream probe following " + status + " toScheme="
                            + Uri.parse(nextUrl).getScheme() + " url=" + nextUrl);
                    requestUrl = nextUrl;
                    // Closed before the next hop and nulled so the finally block does not close it
                    // again.
                    if (ds != null) {
                        try { ds.close(); } catch (Exception ignored) {}
                        ds = null;
                    }
                    continue;
                }

                byte[] probeHead = new byte[512];
                int probeLen = 0;
                // Reads until 512 bytes, end of input or a read error. A short or failed read
                // still sniffs whatever arrived.
                while (probeLen < probeHead.length) {
                    try {
                        int read = ds.read(probeHead, probeLen, probeHead.length - probeLen);
                        if (read == C.RESULT_END_OF_INPUT || read < 0) break;
                        probeLen += read;
                    } catch (Exception readEx) {
                        Log.w(TAG, "Stream probe body read stopped after " + probeLen
                                + " bytes: " + readEx.getMessage());
                        break;
                    }
                }

                boolean hls = bodyStartsWithExtM3u(probeHead, probeLen);
                // 0x47 is the MPEG-TS sync byte.
                boolean mpegTs = probeLen > 0 && (probeHead[0] & 0xFF) == 0x47;
                String type = contentType != null ? contentType.toLowerCase() : "";
                // Content type is consulted only when the body is undecided. For example,
                // "application/vnd.apple.mpegurl" contains "mpegurl" and means HLS, while
                // "video/mp2t" means MPEG-TS.
                if (!hls && !mpegTs) {
                    if (type.contains("mpegurl")) {
                        hls = true;
                    } else if (type.contains("mp2t")) {
                        mpegTs = true;
                    } else {
                        Log.i(TAG, "Stream probe body did not decide; treating as progressive");
                    }
                }
                Log.i(TAG, "Stream probe body head=" + describeHead(probeHead, probeLen)
                        + " hls=" + hls + " mpegTs=" + mpegTs + " bytes=" + probeLen);

                String requestScheme = Uri.parse(requestUrl).getScheme();
                if (requestScheme != null && !requestScheme.equalsIgnoreCase(finalScheme)) {
                    Log.i(TAG, "Stream probe crossed protocol " + requestScheme + " -> " + finalScheme);
                }

                return new StreamProbe(
                        finalUrl, hls, mpegTs, status, contentType, finalScheme);
            } catch (HttpDataSource.InvalidResponseCodeException e) {
                // Non-2xx responses arrive here as exceptions. A 3xx with a usable Location is
                // followed, resolved against requestUrl because no final URL is known. Any other
                // status ends the probe with null.
                String location = firstHeader(e.headerFields, "Location");
                Log.i(TAG, "Stream probe HTTP " + e.responseCode + " request=" + requestUrl
                        + (location != null ? " Location=" + location : ""));
                if (e.responseCode >= 300 && e.responseCode < 400
                        && location != null && !location.trim().isEmpty()) {
                    String nextUrl = resolveRedirect(requestUrl, location.trim());
                    if (isHttpUrl(nextUrl) && !nextUrl.equals(requestUrl)) {
                        Log.i(TAG, "Stream probe following " + e.responseCode + " toScheme="
                                + Uri.parse(nextUrl).getScheme() + " url=" + nextUrl);
                        requestUrl = nextUrl;
                        continue;
                    }
                }
                Log.e(TAG, "Stream probe failed HTTP " + e.responseCode + " for " + requestUrl);
                return null;
            } catch (Exception probeEx) {
                Log.e(TAG, "Stream probe failed for " + requestUrl + ": " + probeEx.getMessage(), probeEx);
                return null;
            } finally {
                // Runs on every exit, including continue, so each hop's data source is closed.
                if (ds != null) {
                    try { ds.close(); } catch (Exception ignored) {}
                }
            }
        }
        Log.e(TAG, "Stream probe exceeded redirects for " + startUrl);
        return null;
    }

    private static boolean isHttpUrl(String url) {
        if (url == null) return false;
        String scheme = Uri.parse(url).getScheme();
        return scheme != null
                && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    private static String resolveRedirect(String fromUrl, String location) {
        try {
            return new URL(new URL(fromUrl), location).toString();
        } catch (Exception ignored) {
            return location;
        }
    }

    /**
     * The name match ignores case, and null keys (the status line in HttpURLConnection header
     * maps) are skipped. The result is the first value of the first matching entry whose first
     * value is non-null and non-empty.
     */
    private static String firstHeader(Map<String, List<String>> headers, String name) {
        if (headers == null || name == null) return null;
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() == null || !entry.getKey().equalsIgnoreCase(name)) continue;
            List<String> values = entry.getValue();
            if (values == null || values.isEmpty() || values.get(0) == null || values.get(0).isEmpty()) {
                continue;
            }
            return values.get(0);
        }
        return null;
    }

    private static boolean bodyStartsWithExtM3u(byte[] bytes, int len) {
        // Skips an optional UTF-8 BOM and leading whitespace, then requires the exact,
        // case-sensitive bytes "#EXTM3U". For example, "\n#EXTM3U\n" passes, while "#extm3u"
        // fails, and so does a body with fewer than 7 bytes left after skipping.
        int offset = 0;
        // Skip a UTF-8 byte order mark
        if (len >= 3
                && (bytes[0] & 0xFF) == 0xEF
                && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF) {
            offset = 3;
        }
        while (offset < len) {
            byte b = bytes[offset];
            if (b != ' ' && b != '\n' && b != '\r' && b != '\t') break;
            offset++;
        }
        String marker = "#EXTM3U";
        if (len - offset < marker.length()) return false;
        for (int i = 0; i < marker.length(); i++) {
            if (bytes[offset + i] != (byte) marker.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Looks at the first 80 bytes. Any byte outside printable ASCII, other than tab, LF and CR,
     * gives a summary such as "binary first=0x47 bytes=512". Otherwise it returns the text with CR
     * and LF shown as \r and \n.
     */
    private static String describeHead(byte[] bytes, int len) {
        if (len <= 0) return "(empty)";
        int printable = Math.min(len, 80);
        for (int i = 0; i < printable; i++) {
            int c = bytes[i] & 0xFF;
            if (c == 9 || c == 10 || c == 13) continue;
            if (c < 32 || c > 126) {
                return String.format("binary first=0x%02X bytes=%d", bytes[0] & 0xFF, len);
            }
        }
        return new String(bytes, 0, printable, StandardCharsets.US_ASCII)
                .replace("\r", "\\r")
                .replace("\n", "\\n");
    }

    /** Adds an OkHttp network interceptor (via reflection) that logs response codes and redirects. */
    private void attachPlaybackRedirectLogger(Object builder, Class<?> builderClass) {
        // Adds a network interceptor built with a dynamic proxy, so no OkHttp types are needed at
        // compile time. OkHttp runs network interceptors for each hop, so every redirect's status
        // and Location is logged. Failures here are logged and leave the client usable.
        try {
            Class<?> interceptorClass = Class.forName("okhttp3.Interceptor");
            Class<?> chainClass = Class.forName("okhttp3.Interceptor$Chain");
            Class<?> requestClass = Class.forName("okhttp3.Request");
            Object interceptor = Proxy.newProxyInstance(
                    interceptorClass.getClassLoader(),
                    new Class[] { interceptorClass },
                    (proxy, method, args) -> {
                        String name = method.getName();
                        // The proxy answers toString, hashCode and equals itself, using identity
                        // for the last two, and returns null for any call that is not a
                        // one-argument intercept.
                        if ("toString".equals(name)) return "PlaybackRedirectLogger";
                        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                        if ("equals".equals(name)) return args != null && args.length > 0 && proxy == args[0];
                        if (!"intercept".equals(name) || args == null || args.length != 1
                                || !chainClass.isInstance(args[0])) {
                            return null;
                        }
                        Object chain = args[0];
                        Object request = chainClass.getMethod("request").invoke(chain);
                        Object response;
                        try {
                            response = chainClass.getMethod("proceed", requestClass).invoke(chain, request);
                        } catch (InvocationTargetException e) {
                            Throwable cause = e.getCause() != null ? e.getCause() : e;
                            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                            if (cause instanceof IOException) throw (IOException) cause;
                            if (cause instanceof Error) throw (Error) cause;
                            throw new RuntimeException(cause);
                        }
                        // Logging errors are swallowed so a logging problem never replaces a good
                        // response.
                        try {
                            int code = (int) response.getClass().getMethod("code").invoke(response);
                            Object url = requestClass.getMethod("url").invoke(request);
                            String location = (String) response.getClass()
                                    .getMethod("header", String.class)
                                    .invoke(response, "Location");
                            if (code >= 300 && code < 400) {
                                Log.i(TAG, "Playback HTTP " + code + " " + url
                                        + (location != null && !location.isEmpty() ? " Location=" + location : ""));
                            } else {
                                Log.d(TAG, "Playback HTTP " + code + " " + url);
                            }
                        } catch (Throwable logEx) {
                            Log.w(TAG, "Playback HTTP log failed: " + logEx.getMessage());
                        }
                        return response;
                    });
            builderClass.getMethod("addNetworkInterceptor", interceptorClass).invoke(builder, interceptor);
        } catch (Throwable e) {
            Log.w(TAG, "Failed to attach playback redirect logger", e);
        }
    }

    /** Builds an OkHttpDataSource.Factory through reflection; null when OkHttp is unavailable. */
    private HttpDataSource.Factory tryBuildOkHttpFactory(final Map<String, String> requestHeaders) {
        // Builds an OkHttpClient with redirects enabled, a header-forcing application interceptor
        // and the redirect logger, then wraps it in Media3's OkHttpDataSource.Factory, all by
        // reflection. Any failure along the way returns null, and callers then build a
        // DefaultHttpDataSource.
        try {
            Class.forName("okhttp3.OkHttpClient");
            Class<?> builderClass = Class.forName("okhttp3.OkHttpClient$Builder");
            Object builder = builderClass.getConstructor().newInstance();
            boolean followRedirectsApplied = false;
            try {
                builderClass.getMethod("followRedirects", boolean.class).invoke(builder, true);
                followRedirectsApplied = true;
            } catch (Throwable ignored) {}
            boolean followSslRedirectsApplied = false;
            try {
                builderClass.getMethod("followSslRedirects", boolean.class).invoke(builder, true);
                followSslRedirectsApplied = true;
            } catch (Throwable ignored) {}
            Log.i(TAG, "Playback HTTP stack: OkHttp followRedirects=" + followRedirectsApplied
                    + " followSslRedirects=" + followSslRedirectsApplied);

            try {
                Class<?> interceptorIface = Class.forName("okhttp3.Interceptor");
                Class<?> chainIface = Class.forName("okhttp3.Interceptor$Chain");
                // Snapshot taken at build time, so later changes to the caller's map do not reach
                // the interceptor.
                final Map<String, String> headersCopy = new HashMap<>(requestHeaders);
                Object interceptor = Proxy.newProxyInstance(
                        interceptorIface.getClassLoader(),
                        new Class[]{interceptorIface},
                        (proxy, method, args) -> {
                            try {
                                if ("intercept".equals(method.getName()) && args != null && args.length == 1
                                        && chainIface.isInstance(args[0])) {
                                    Object chain = args[0];
                                    Object request = chainIface.getMethod("request").invoke(chain);
                                    Class<?> requestClass = Class.forName("okhttp3.Request");
                                    // While the activity is closing, requests pass through
                                    // unchanged.
                                    if (isDestroying) {
                                        // While the player closes, loads in flight go on unchanged.
                                        return chainIface.getMethod("proceed", requestClass).invoke(chain, request);
                                    }
                                    Object newBuilder = requestClass.getMethod("newBuilder").invoke(request);

                                    Class<?> requestBuilderClass = Class.forName("okhttp3.Request$Builder");
                                    Object url = requestClass.getMethod("url").invoke(request);
                                    String pathLower = (url != null ? url.toString() : "").toLowerCase();
                                    boolean refootyHost = pathLower.contains("refooty.com");
                                    for (Map.Entry<String, String> h : headersCopy.entrySet()) {
                                        try {
                                            String key = h.getKey();
                                            // Sec-Fetch-* headers are only sent to refooty.
                                            if (refootyHost || key == null || !key.toLowerCase().startsWith("sec-fetch-")) {
                                                requestBuilderClass.getMethod("header", String.class, String.class)
                                                        .invoke(newBuilder, key, h.getValue());
                                            }
                                        } catch (Throwable ignored) {}
                                    }
                                    Object newRequest = requestBuilderClass.getMethod("build").invoke(newBuilder);

                                    return chainIface.getMethod("proceed", requestClass).invoke(chain, newRequest);
                                } else {
                                    // Object methods are answered locally so the proxy can be
                                    // stored and compared by OkHttp. Any other method returns
                                    // null.
                                    String name = method.getName();
                                    if ("toString".equals(name)) return "PlaybackHeaderInterceptor";
                                    if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                                    if ("equals".equals(name)) return args != null && args.length > 0 && proxy == args[0];
                                    return null;
                                }
                            } catch (Exception e) {
                                if (!isDestroying && e.getMessage() != null && !e.getMessage().isEmpty()) {
                                    Log.w(TAG, "Error in OkHttp interceptor: " + e.getMessage());
                                }
                                // The request's own failure goes back to OkHttp; calling the proxy
                                // again would retry it without end.
                                throw e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                            }
                        }
                );
                // Added as an application interceptor, which OkHttp runs once per call before
                // redirects and before the network interceptor added next.
                builderClass.getMethod("addInterceptor", interceptorIface).invoke(builder, interceptor);
            } catch (Throwable interceptorFail) {
                Log.w(TAG, "Failed to attach OkHttp interceptor for header forcing/logging", interceptorFail);
            }
            attachPlaybackRedirectLogger(builder, builderClass);

            Object okClient = builderClass.getMethod("build").invoke(builder);

            Class<?> okDsFactoryClass = Class.forName("androidx.media3.datasource.okhttp.OkHttpDataSource$Factory");
            Constructor<?> okHttpCtorCall = null;
            Constructor<?> okHttpCtorClient = null;
            // The Call.Factory constructor is tried first and the OkHttpClient one only if it is
            // missing. If neither exists, the method falls through to return null.
            try {
                okHttpCtorCall = okDsFactoryClass.getConstructor(Class.forName("okhttp3.Call$Factory"));
            } catch (Throwable ignored) { /* try fallback */ }
            if (okHttpCtorCall == null) {
                try {
                    okHttpCtorClient = okDsFactoryClass.getConstructor(Class.forName("okhttp3.OkHttpClient"));
                } catch (Throwable ignored) { }
            }
            if (okHttpCtorCall != null) {
                Object okFactory = okHttpCtorCall.newInstance(okClient);
                // Each setter sits in its own try, so one that is missing does not stop the rest
                // from being applied.
                try { okDsFactoryClass.getMethod("setUserAgent", String.class).invoke(okFactory, requestHeaders.get("User-Agent")); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setConnectTimeoutMs", int.class).invoke(okFactory, 15000); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setReadTimeoutMs", int.class).invoke(okFactory, 30000); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setAllowCrossProtocolRedirects", boolean.class).invoke(okFactory, true); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setDefaultRequestProperties", Map.class).invoke(okFactory, requestHeaders); } catch (Throwable ignored) {}
                return (HttpDataSource.Factory) okFactory;
            } else if (okHttpCtorClient != null) {
                Object okFactory = okHttpCtorClient.newInstance(okClient);
                try { okDsFactoryClass.getMethod("setUserAgent", String.class).invoke(okFactory, requestHeaders.get("User-Agent")); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setConnectTimeoutMs", int.class).invoke(okFactory, 15000); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setReadTimeoutMs", int.class).invoke(okFactory, 30000); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setAllowCrossProtocolRedirects", boolean.class).invoke(okFactory, true); } catch (Throwable ignored) {}
                try { okDsFactoryClass.getMethod("setDefaultRequestProperties", Map.class).invoke(okFactory, requestHeaders); } catch (Throwable ignored) {}
                return (HttpDataSource.Factory) okFactory;
            } else {
                Log.w(TAG, "OkHttpDataSource.Factory constructor not found (Call.Factory or OkHttpClient)");
            }
        } catch (Throwable t) {
            Log.w(TAG, "OkHttpDataSource not available, using DefaultHttpDataSource", t);
        }
        return null;
    }

    /**
     * Gives the chosen player full volume and mutes the other. Any index other than 0 or 1 mutes
     * both. The chosen container gets a translucent purple background.
     */
    private void setFocusedPlayer(int index) {
        focusedPlayerIndex = index;
        if (playerLeft != null) {
            playerLeft.setVolume(index == 0 ? 1.0f : 0.0f);
        }
        if (playerRight != null) {
            playerRight.setVolume(index == 1 ? 1.0f : 0.0f);
        }
        if (leftContainer != null && rightContainer != null) {
            int highlight = Color.argb(120, 102, 51, 153);
            leftContainer.setBackgroundColor(index == 0 ? highlight : Color.TRANSPARENT);
            rightContainer.setBackgroundColor(index == 1 ? highlight : Color.TRANSPARENT);
        }
    }

    /**
     * Uses the same extra test as onCreate, without the multi-stream and local-file overrides. An
     * exception counts as enabled.
     */
    private boolean isStreamChatEnabled() {
        try {
            String streamChatEnabledStr = getIntent().getStringExtra("STREAM_CHAT_ENABLED");
            return streamChatEnabledStr == null || "true".equals(streamChatEnabledStr.toLowerCase());
        } catch (Exception e) {
            Log.w(TAG, "Failed to check stream chat setting, defaulting to enabled");
            return true;
        }
    }
    
    /**
     * Generate a stream room ID from the stream title
     * Format: stream_<cleaned_title>
     */
    private String generateStreamRoomId(String url, String streamTitle) {
        try {
            // Use stream title if available, otherwise fall back to hash of URL
            if (streamTitle != null && !streamTitle.trim().isEmpty()) {
                // Clean the stream title: remove special chars and spaces, convert to lowercase
                String cleanedTitle = streamTitle.trim()
                    .replaceAll("[^a-zA-Z0-9\\s]", "") // Remove special characters
                    .replaceAll("\\s+", "_") // Replace spaces with underscores
                    .toLowerCase();
                
                if (!cleanedTitle.isEmpty()) {
                    String roomId = "stream_" + cleanedTitle;
                    Log.d(TAG, "Generated room ID from stream title: " + roomId);
                    return roomId;
                }
            }
            
            // Fallback: use hash of URL if no title available
            Log.w(TAG, "No stream title available, using URL hash as fallback");
            int urlHash = Math.abs(url.hashCode());
            return "stream_" + urlHash;
        } catch (Exception e) {
            Log.w(TAG, "Failed to generate stream room ID, using default");
            return "stream_default";
        }
    }

    /**
     * Report "Watching Stream" (and the title) to the API for any stream except the intro.
     */
    private void reportWatchingIfLiveStream(String streamUrl, String streamTitle) {
        // Reports for any non-null, non-intro URL, whether live or not. A blank title leaves the
        // previously set title in place. The ping runs on its own thread.
        if (streamUrl == null || streamUrl.contains("intro_kivy.mp4")) return;
        try {
            APIClient.setCurrentActivity("Watching Stream");
            if (streamTitle != null && !streamTitle.trim().isEmpty()) {
                APIClient.setStreamTitle(streamTitle);
            }
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        APIClient.sendImmediatePing();
                    } catch (Exception e) {
                        Log.w(TAG, "Watching Stream ping failed: " + e.getMessage());
                    }
                }
            }).start();
            Log.i(TAG, "Reported Watching Stream to API: " + streamTitle);
        } catch (Exception e) {
            Log.w(TAG, "Failed reporting Watching Stream: " + e.getMessage());
        }
    }
    
    /**
     * The receiver and the polling runnable are both created in onCreate and both removed in
     * onDestroy.
     */
    private BroadcastReceiver updateRequiredReceiver;
    private Handler updateCheckHandler;
    private Runnable updateCheckRunnable;

    /**
     * Listens for APIClient.ACTION_UPDATE_REQUIRED and closes the player when it arrives. A failed
     * registration is only logged, and the 15 s polling still covers the case.
     */
    private void registerUpdateRequiredReceiver() {
        try {
            updateRequiredReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    Log.w(TAG, "UPDATE_REQUIRED broadcast — closing player");
                    exitBecauseUpdateRequired();
                }
            };
            IntentFilter filter = new IntentFilter(APIClient.ACTION_UPDATE_REQUIRED);
            registerReceiver(updateRequiredReceiver, filter);
        } catch (Exception e) {
            Log.w(TAG, "Failed to register update receiver: " + e.getMessage());
        }
    }

    /**
     * The runnable re-posts itself every 15 s until the activity is finishing or destroying, or an
     * update is required.
     */
    private void startUpdateRequiredPolling() {
        updateCheckHandler = new Handler(Looper.getMainLooper());
        updateCheckRunnable = new Runnable() {
            @Override public void run() {
                if (isDestroying || isFinishing()) return;
                if (APIClient.isUpdateRequired()) {
                    exitBecauseUpdateRequired();
                    return;
                }
                updateCheckHandler.postDelayed(this, 15000);
            }
        };
        updateCheckHandler.postDelayed(updateCheckRunnable, 15000);
    }

    private void exitBecauseUpdateRequired() {
        // The activity is set to "Update Required" with an empty title, all players are stopped,
        // and finish() runs. Release happens in onDestroy.
        try {
            APIClient.setCurrentActivity("Update Required");
            APIClient.setStreamTitle("");
        } catch (Exception ignored) {}
        try {
            if (player != null) player.stop();
            if (playerLeft != null) playerLeft.stop();
            if (playerRight != null) playerRight.stop();
        } catch (Exception ignored) {}
        finish();
    }

    /**
     * Setup playback for local recording files
     */
    private void setupLocalRecordingPlayback(FrameLayout videoContainer, String filePath) {
        // Adds a second PlayerView after the onCreate view and status overlay, so it draws above
        // both. mainPlayerView and its controller listener now follow this new view.
        Log.d(TAG, "Setting up local recording playback: " + filePath);
        
        // Ensure no chat container is visible for local recordings
        if (rootLayout != null && rootLayout.getChildCount() > 1) {
            // Hide any existing chat container
            View chatContainer = rootLayout.getChildAt(1);
            if (chatContainer != null) {
                chatContainer.setVisibility(View.GONE);
                Log.d(TAG, "Chat container hidden for local recording playback");
            }
        } else {
            Log.d(TAG, "No chat container present for local recording (as expected)");
        }
        
        // Create PlayerView
        PlayerView playerView = new PlayerView(this);
        playerView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        playerView.setUseController(true);
        playerView.setKeepScreenOn(true);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setControllerShowTimeoutMs(3000);
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
            controllerVisible = (visibility == View.VISIBLE);
        });
        mainPlayerView = playerView;
        videoContainer.addView(playerView);
        
        // Create LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15000, 120000, 3000, 7000)
                .setTargetBufferBytes(C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        
        // Create Player
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .build();
        playerView.setPlayer(player);
        
        // Local recordings: headers are used for HTTP segment URLs.
        Map<String, String> requestHeaders = new HashMap<>();
        applyDefaultPlaybackHeaders(requestHeaders, filePath);
        applyIntentHeaderOverrides(requestHeaders, filePath);
        requestHeaders.put("Accept-Language", "en-GB,en-US;q=0.9,en;q=0.8");
        requestHeaders.put("Connection", "keep-alive");
        stripRefootyReferer(requestHeaders, filePath);

        // OkHttp handles HTTP(S) segments; DefaultDataSource routes file:// to FileDataSource.
        HttpDataSource.Factory upstreamFactory = tryBuildOkHttpFactory(requestHeaders);
        if (upstreamFactory == null) {
            upstreamFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(30000)
                    .setUserAgent(requestHeaders.get("User-Agent"))
                    .setDefaultRequestProperties(requestHeaders);
        }
        Log.d(TAG, "Local recording: using DefaultDataSource (file + HTTP with stream headers for segments)");
        // DefaultDataSource reads file, asset and content URIs locally and sends http(s) URIs to
        // the wrapped upstream factory, so a local playlist can reference remote segments.
        DefaultDataSource.Factory dataSourceFactory =
                new DefaultDataSource.Factory(this, wrapForPlayback(upstreamFactory, filePath));

        // Create MediaSource
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(filePath))
                .build();
        
        // Use appropriate MediaSource based on file type
        BaseMediaSource mediaSource;
        // ".m3u8" anywhere in the path, in any case, selects HLS. Everything else plays as a
        // progressive file.
        if (filePath != null && filePath.toLowerCase().contains(".m3u8")) {
            // HLS playlist — manifest may be a local file; segments can be http(s) with headers
            Log.d(TAG, "Local recording: HlsMediaSource (manifest from file, segments with proxy headers)");
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
            mediaSource = hlsFactory.createMediaSource(mediaItem);
        } else {
            // Regular file
            Log.d(TAG, "Local recording: ProgressiveMediaSource");
            ProgressiveMediaSource.Factory progressiveFactory = 
                    new ProgressiveMediaSource.Factory(dataSourceFactory);
            mediaSource = progressiveFactory.createMediaSource(mediaItem);
        }
        
        // Set source and prepare
        player.setMediaSource(mediaSource);
        player.prepare();
        player.play();
        
        // For local recordings, show controls but with auto-hide
        isLiveStream = false;
        
        // Add listener to show controls briefly when playback starts
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_READY && player.isPlaying()) {
                    // Show controls briefly when playback starts
                    playerView.showController();
                    Log.d(TAG, "Local recording: playback started, controls shown with auto-hide");
                    
                    // Remove this listener after showing controls once
                    player.removeListener(this);
                }
            }
        });
    }
}
