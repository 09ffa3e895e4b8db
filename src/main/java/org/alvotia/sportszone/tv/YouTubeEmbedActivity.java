/*
 * Shows the page from the STREAM_URL extra in a full-window WebView and lets other code ask
 * whether such a page is on screen now. Lifecycle callbacks flip two volatile flags, and a static
 * field tracks the latest instance; isPlayerSessionActive combines all three.
 */
package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen player for an embed page given as STREAM_URL. While it is started and resumed it
 * counts as a player session, like ExoPlayerActivity.
 */
public class YouTubeEmbedActivity extends Activity {
    /**
     * Cleared only when the destroyed activity is still the one stored, so destroying an older
     * instance leaves a newer one tracked.
     */
    private static volatile YouTubeEmbedActivity activeInstance;
    private volatile boolean activityStarted = false;
    private volatile boolean activityResumed = false;

    public static boolean isPlayerSessionActive() {
        // One read of the static field keeps every check on the same instance, even if onDestroy
        // clears the field meanwhile.
        YouTubeEmbedActivity instance = activeInstance;
        return instance != null
                && !instance.isFinishing()
                && instance.activityStarted
                && instance.activityResumed;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the embedded player start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        setContentView(webView);
        String url = getIntent().getStringExtra("STREAM_URL");
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override protected void onStart() {
        activityStarted = true;
        super.onStart();
    }

    @Override protected void onResume() {
        activityResumed = true;
        super.onResume();
    }

    @Override protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override protected void onStop() {
        activityStarted = false;
        activityResumed = false;
        super.onStop();
    }

    @Override protected void onDestroy() {
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }
}
