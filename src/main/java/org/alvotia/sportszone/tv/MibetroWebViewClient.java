package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient for the Mibetro offer page.
 *
 * <p>{@code http://}, {@code https://} and {@code about:blank} navigations proceed inside the
 * WebView. For other schemes the client first looks for an http(s) equivalent
 * ({@code browser_fallback_url} of an {@code intent:} URI, or a Play Store HTTPS mirror for
 * {@code market://}) and loads it in the WebView; otherwise it tries to open the URL with an
 * external {@link Intent}.
 *
 * <p>{@link #onPageFinished(WebView, String)} enables key interception on an {@link AdWebView}
 * and notifies {@link AdWebView} that the page finished loading.
 */
public class MibetroWebViewClient extends WebViewClient {

    private static final String TAG = "MibetroWebViewClient";

    /**
     * Null gives false, so callers can pass unparsed extras or query values straight in. The
     * prefix test ignores case.
     */
    private static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Log.i(TAG, "Offer page started: " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.i(TAG, "Offer page finished: " + url);

        // Enable inline UI overlays for the ad/interstitial page.
        if (view instanceof AdWebView) {
            ((AdWebView) view).enableKeyInterception();
        }

        // Runs on every finished page, whether or not the view is an AdWebView.
        AdWebView.notifyPageFinished();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request or URL returns false, so the WebView loads it normally.
        if (request != null && request.getUrl() != null) {
            return handleUrl(view, request.getUrl().toString());
        }
        return false;
    }

    /**
     * @deprecated on API 24+, but still invoked on older devices and some paths.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrl(view, url);
    }

    /**
     * @return {@code true} to abort the WebView load (we handled it); {@code false}
     *     to let the WebView load inside DOM
     */
    public static boolean handleUrl(WebView view, String url) {
        // A null or empty URL is consumed (true), so the WebView never tries to load it.
        if (url == null || url.isEmpty()) {
            return true;
        }

        // about:blank must match the whole string, ignoring case. Every URL past this point uses a
        // non-web scheme.
        if (isHttpUrl(url) || "about:blank".equalsIgnoreCase(url)) {
            Log.i(TAG, "In-WebView navigation: " + url);
            return false;
        }

        // Non-web schemes can't be loaded by the WebView; prefer an http(s) equivalent.
        String fallback = extractBrowserFallbackUrl(url);
        if (isHttpUrl(fallback)) {
            Log.i(TAG, "Loading intent browser_fallback_url in WebView: " + fallback);
            try {
                view.loadUrl(fallback);
            } catch (Exception e) {
                Log.e(TAG, "Failed loading fallback URL: " + e.getMessage());
            }
            return true;
        }

        // Reached only when no http(s) fallback was found.
        if (url.toLowerCase().startsWith("market://")) {
            String playHttp = marketToPlayStoreHttp(url);
            if (isHttpUrl(playHttp)) {
                Log.i(TAG, "Loading Play Store http mirror in WebView: " + playHttp);
                try {
                    view.loadUrl(playHttp);
                } catch (Exception e) {
                    Log.e(TAG, "Failed loading Play Store mirror: " + e.getMessage());
                }
                return true;
            }
        }

        // Returns true whether or not the launch worked, so the current page stays loaded.
        if (tryStartExternal(view.getContext(), url)) {
            Log.i(TAG, "Opened external target for offer click: " + url);
        } else {
            Log.w(TAG, "Could not open non-http offer URL (kept overlay alive): " + url);
        }
        return true;
    }

    /**
     * Parse an http(s) {@code browser_fallback_url} (or http(s) intent data) from a URL so it
     * can be navigated in the WebView.
     */
    private static String extractBrowserFallbackUrl(String url) {
        try {
            // The prefix test is case-sensitive. An upper-case "INTENT:" skips intent parsing and
            // only gets the query-parameter check below.
            if (url.startsWith("intent:")) {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    String fb = intent.getStringExtra("browser_fallback_url");
                    if (isHttpUrl(fb)) {
                        return fb;
                    }
                    // Order of preference: the fallback extra, then http(s) data, then data whose
                    // scheme is http or https.
                    Uri data = intent.getData();
                    if (data != null && isHttpUrl(data.toString())) {
                        return data.toString();
                    }
                    String scheme = intent.getScheme();
                    if (("http".equals(scheme) || "https".equals(scheme)) && data != null) {
                        return data.toString();
                    }
                }
            }
            // Also reached for intent: URLs where nothing above matched. Any parse exception ends
            // in null.
            Uri parsed = Uri.parse(url);
            String fb = parsed.getQueryParameter("browser_fallback_url");
            if (isHttpUrl(fb)) {
                return fb;
            }
        } catch (Exception e) {
            Log.w(TAG, "extractBrowserFallbackUrl failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * e.g. market://details?id=com.pkg → https://play.google.com/store/apps/details?id=com.pkg
     *
     * <p>Uses the {@code id} query parameter if present, otherwise scans the encoded
     * scheme-specific part for {@code id=}.
     */
    private static String marketToPlayStoreHttp(String url) {
        try {
            Uri u = Uri.parse(url);
            String id = u.getQueryParameter("id");
            if (id != null && !id.isEmpty()) {
                return "https://play.google.com/store/apps/details?id=" + Uri.encode(id);
            }
            String encoded = u.getEncodedSchemeSpecificPart();
            if (encoded != null && encoded.contains("id=")) {
                // The raw text after the first "id=" up to any '&' is used as is, without
                // re-encoding. For example, "details?id=a.b&x=1" gives "a.b".
                String rest = encoded.substring(encoded.indexOf("id=") + 3);
                int amp = rest.indexOf('&');
                if (amp >= 0) {
                    rest = rest.substring(0, amp);
                }
                if (!rest.isEmpty()) {
                    return "https://play.google.com/store/apps/details?id=" + rest;
                }
            }
        } catch (Exception e) {
        }
        // Any exception or missing id gives null, so the caller goes on to an external launch.
        return null;
    }

    /** Open non-HTTP schemes (intent:, market:, etc.) outside the WebView. */
    private static boolean tryStartExternal(Context context, String url) {
        if (context == null || url == null) {
            return false;
        }
        try {
            Intent intent;
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            if (intent == null) {
                return false;
            }
            // The component and selector are cleared, and BROWSABLE is required. The system then
            // resolves the intent only to activities that declare themselves browsable.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // ActivityNotFoundException and other failures are caught below and give false.
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "startActivity failed for " + url + ": " + e.getMessage());
        }
        return false;
    }
}
