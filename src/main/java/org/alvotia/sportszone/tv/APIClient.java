/*
 * Keeps a per-install identity and reports app state to a backend, turning the replies into
 * app-wide policy flags. The constructor strips the base URL, pins the app version to
 * app_version.txt, reads or creates user_config.ini with a random user id, then registers the
 * install on a background thread. Three ping paths (background sendPing, blocking
 * sendImmediatePing and syncVersionCheckAtStartup) post user id, version, public IP, activity,
 * stream title and VIP flag to /ping, and each one passes the reply to handlePingResponse. That
 * handler fills the static fields read by the getters, writes unread counts to the ini, and can
 * flag a forced update or, on ban or kick, shut the process down. The static paths depend on the
 * constructor having set base URL, context and user id; without it they fall back to defaults or
 * skip.
 */
package org.alvotia.sportszone.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class APIClient {
    private final Context context;
    private final String baseUrl;
    private final String currentVersion;
    /**
     * getStaticConfigFile and isVipUser hardcode this same name, so all of them must change
     * together to keep reading one file.
     */
    private final String configFileName = "user_config.ini";
    /**
     * Filled by readOrCreateIniFile before the install thread starts; registerInstall and sendPing
     * send this instance copy, while the static paths use staticUserId.
     */
    private String userId;

    // ===== static state shared with the ping methods =====
    private static String latestVersion;
    /**
     * Together with latestVersion and updateAppUrl this holds the last ping policy;
     * applyPingPolicy sets the four fields and every failed ping resets them, but adsEnabled and
     * unreadMessagesCount keep their last values.
     */
    private static String whatsNew = "";
    private static String welcomeMessage = "";
    private static String updateAppUrl;
    /**
     * Set only from the ads_enabled key of a handled ping reply, defaulting to false when the key
     * is absent.
     */
    public static boolean adsEnabled;
    /**
     * Sent as current_activity; the value "Watching Stream" gets special handling, since
     * scrubStaleWatchingActivity resets it to "Main Screen" when no player session is active.
     */
    private static String currentActivity = "";
    private static String streamTitle = "";
    /**
     * Compared against each reply's unread_messages so the ini file is rewritten only when the
     * count changes.
     */
    private static int unreadMessagesCount;
    public static boolean streamFinished = false;
    /**
     * Static copies of the constructor's values, used by the static ping, kick and file methods
     * that have no instance.
     */
    private static String staticUserId;
    private static String staticBaseUrl;
    private static Context staticContext;
    private static String staticCurrentVersion; // Store version statically as backup

    // ===== 426 Upgrade Required handling =====
    private static volatile boolean updateRequired = false;
    /**
     * Broadcast by enforceUpdateRequired with the package set to this app, so only receivers
     * inside the app get it.
     */
    public static final String ACTION_UPDATE_REQUIRED = "org.alvotia.sportszone.tv.UPDATE_REQUIRED";

    public APIClient(Context context, String baseUrl, String currentVersion) {
        this.context = context;
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.currentVersion = currentVersion;

        // Store in static fields for access from ping method
        staticBaseUrl = this.baseUrl;
        // Must be set before syncVersionFileIfNeeded below, which returns without writing while
        // staticContext is null.
        staticContext = context;
        
        // Store version statically if it's valid
        if (currentVersion != null && !currentVersion.trim().isEmpty()) {
            // A blank or null version leaves any earlier static version in place, so
            // getCurrentAppVersion may still resolve from memory or the file.
            staticCurrentVersion = currentVersion.trim();
            // Pin version file on disk so a stale/empty copy can't be picked up
            // by the fallback path in getCurrentAppVersion().
            syncVersionFileIfNeeded(staticCurrentVersion);
        }

        // Runs on the calling thread before the install thread starts, so userId is already set
        // when registerInstall reads it.
        readOrCreateIniFile();
        // Network calls run on a separate thread because Android rejects network access on the
        // main thread.
        new Thread(this::ensureInstallLoggedOnce).start();
    }

    // Get current app version from file or parameter
    public static String getCurrentAppVersion() {
        // First try the static version
        if (staticCurrentVersion != null && !staticCurrentVersion.trim().isEmpty()) {
            // The file is checked and, if needed, rewritten on every call that takes this branch,
            // so each ping does a small file read.
            String cleanVersion = staticCurrentVersion.trim();
            // make sure the on-disk fallback file matches the loaded version
            syncVersionFileIfNeeded(cleanVersion);
            Log.i("APIClient", "Using staticCurrentVersion: " + cleanVersion);
            return cleanVersion;
        }
        
        // Then try to read from app_version.txt file
        try {
            // Reached only when no version is held in memory, e.g. before any constructor or
            // updateAppVersion call in this process.
            if (staticContext != null) {
                File versionFile = new File(staticContext.getFilesDir(), "app_version.txt");
                Log.i("APIClient", "Looking for version file at: " + versionFile.getAbsolutePath());
                if (versionFile.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(versionFile));
                    String version = reader.readLine();
                    reader.close();
                    if (version != null && !version.trim().isEmpty()) {
                        // Caching here means later calls take the in-memory branch and stop
                        // reading the file.
                        staticCurrentVersion = version.trim(); // Cache it for next time
                        Log.i("APIClient", "Returning version from file (memory was empty): " + staticCurrentVersion);
                        return staticCurrentVersion;
                    }
                } else {
                    Log.w("APIClient", "Version file does not exist!");
                }
            } else {
                Log.w("APIClient", "staticContext is null!");
            }
        } catch (Exception e) {
            Log.e("APIClient", "Error getting app version: " + e.getMessage());
            e.printStackTrace();
        }
        
        // Return null instead of a hardcoded fallback version
        Log.w("APIClient", "Could not resolve app version - will retry later");
        // Callers treat null as "do not ping yet": sendPing, sendImmediatePing and
        // syncVersionCheckAtStartup all return early on it.
        return null;
    }

    // Keep <filesDir>/app_version.txt in sync with the given version; the file
    // is only rewritten when its content differs.
    private static void syncVersionFileIfNeeded(String version) {
        // Without a context there is no files directory to write to, and an empty version would
        // blank the fallback file.
        if (staticContext == null || version == null || version.isEmpty()) {
            return;
        }
        try {
            File versionFile = new File(staticContext.getFilesDir(), "app_version.txt");
            String existing = null;
            if (versionFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(versionFile));
                existing = reader.readLine();
                reader.close();
            }
            // Only the first line is compared, after trimming, so a file holding "1.2.0" plus a
            // newline matches "1.2.0" and is left alone.
            if (existing == null || !version.equals(existing.trim())) {
                // FileWriter without the append flag truncates, so the file ends up holding
                // exactly the version with no newline.
                BufferedWriter writer = new BufferedWriter(new FileWriter(versionFile));
                writer.write(version);
                writer.close();
                Log.i("APIClient", "Rewrote app_version.txt to: " + version);
            }
        } catch (Exception e) {
            Log.e("APIClient", "Error syncing app version file: " + e.getMessage());
        }
    }

    // Allow updating the current app version (e.g., after loading settings)
    public static void updateAppVersion(String version) {
        // Blank or null input is ignored, keeping whatever version was already in memory and on
        // disk.
        if (version != null && !version.trim().isEmpty()) {
            staticCurrentVersion = version.trim();
            Log.i("APIClient", "App version updated to: " + staticCurrentVersion);
            // Pin the on-disk fallback file to the new version as well.
            syncVersionFileIfNeeded(staticCurrentVersion);
        }
    }

    private File getConfigFile() {
        return new File(context.getFilesDir(), configFileName);
    }

    private static File getStaticConfigFile() {
        // Dereferences staticContext directly, so it throws if no APIClient has been constructed;
        // both callers catch that inside their own try blocks.
        return new File(staticContext.getFilesDir(), "user_config.ini");
    }

    /**
     * Parses the ini into flat "Section.key" entries, ensures a user id exists, then always
     * rewrites the file through writeIniFile, which normalises its layout.
     */
    private void readOrCreateIniFile() {
        File configFile = getConfigFile();
        HashMap<String, String> properties = new HashMap<>();

        try {
            if (configFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                String line;
                String currentSection = null;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A bracketed line switches the section; key lines that appear before any
                    // section header are skipped because currentSection is still null.
                    if (line.startsWith("[") && line.endsWith("]")) {
                        currentSection = line.substring(1, line.length() - 1);
                    } else if (line.contains("=") && currentSection != null) {
                        // The split limit of 2 keeps later '=' signs in the value, e.g. "token =
                        // a=b" gives key "token" and value "a=b".
                        String[] parts = line.split("=", 2);
                        properties.put(currentSection + "." + parts[0].trim(), parts[1].trim());
                    }
                }
                reader.close();
            }

            userId = properties.get("User.user_id");
            if (userId == null || userId.isEmpty()) {
                // A random UUID becomes the permanent id once written below; it is regenerated
                // only if the file is lost or its user_id is empty.
                userId = UUID.randomUUID().toString();
                properties.put("User.user_id", userId);
                Log.i("APIClient", "Generated new user_id: " + userId);
            }
            // Published statically so the static ping and ack-kick paths send the same id.
            staticUserId = userId;

            if (!properties.containsKey("Install.registered")) {
                properties.put("Install.registered", "true");
            }

            // The rewrite drops any sections other than User, Install, Messages and VIP, and
            // re-emits VIP verbatim.
            writeIniFile(properties);
        } catch (Exception e) {
            Log.e("APIClient", "Error reading/writing ini: ", e);
        }
    }

    /**
     * Writes a fixed layout from props and re-reads the current file first, so the [VIP] block
     * survives even though props never holds its keys.
     */
    private void writeIniFile(HashMap<String, String> props) {
        try {
            File configFile = getConfigFile();
            StringBuilder vipSection = new StringBuilder();
            
            // Preserve existing VIP section if it exists
            if (configFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                String line;
                boolean inVipSection = false;
                
                while ((line = reader.readLine()) != null) {
                    // Capture starts at the exact "[VIP]" header and continues until the next
                    // bracketed line, which ends the scan; lines before VIP are ignored here.
                    if (line.trim().equals("[VIP]")) {
                        inVipSection = true;
                        vipSection.append(line).append("\n");
                    } else if (inVipSection && !line.trim().startsWith("[")) {
                        vipSection.append(line).append("\n");
                    } else if (inVipSection && line.trim().startsWith("[")) {
                        // New section started, stop capturing VIP section
                        break;
                    }
                }
                reader.close();
            }
            
            // The file is truncated only after the VIP block has been read into memory; reversing
            // the order would lose that block.
            BufferedWriter writer = new BufferedWriter(new FileWriter(configFile, false));
            writer.write("[User]\n");
            writer.write("user_id = " + props.get("User.user_id") + "\n\n");
            writer.write("[Install]\n");
            writer.write("registered = true\n\n");
            writer.write("[Messages]\n");
            // Missing message keys fall back to false and 0, so a fresh install writes a valid
            // [Messages] section.
            writer.write("new_message = " + props.getOrDefault("Messages.new_message", "false") + "\n");
            writer.write("unread_count = " + props.getOrDefault("Messages.unread_count", "0") + "\n");
            
            // Preserve VIP section if it existed
            if (vipSection.length() > 0) {
                writer.write("\n");
                writer.write(vipSection.toString());
            }
            
            writer.close();
        } catch (Exception e) {
            Log.e("APIClient", "Error saving ini: ", e);
        }
    }

    /**
     * Static read-modify-write used by applyPingPolicy: it keeps the user id and other keys,
     * replaces the two message keys, and carries the [VIP] block through unchanged.
     */
    private static void updateMessageStatusInFile(boolean hasNewMessage, int unreadCount) {
        try {
            File configFile = getStaticConfigFile();
            HashMap<String, String> properties = new HashMap<>();
            // Preserve the [VIP] section verbatim
            StringBuilder preservedSections = new StringBuilder();
            
            // Read existing properties
            if (configFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(configFile));
                String line;
                String currentSection = null;
                boolean inPreservedSection = false;
                
                while ((line = reader.readLine()) != null) {
                    String trimmed = line.trim();
                    // VIP lines go only to preservedSections and never into properties;
                    // currentSection still names the previous section, but inPreservedSection
                    // routes VIP lines away first.
                    if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                        if (trimmed.equals("[VIP]")) {
                            preservedSections.append(line).append("\n");
                            inPreservedSection = true;
                        } else {
                            inPreservedSection = false;
                            currentSection = trimmed.substring(1, trimmed.length() - 1);
                        }
                    } else if (inPreservedSection) {
                        preservedSections.append(line).append("\n");
                    } else if (trimmed.contains("=") && currentSection != null) {
                        String[] parts = trimmed.split("=", 2);
                        String key = currentSection + "." + parts[0].trim();
                        properties.put(key, parts[1].trim());
                    }
                }
                reader.close();
            }
            
            // Update message status
            properties.put("Messages.new_message", String.valueOf(hasNewMessage));
            properties.put("Messages.unread_count", String.valueOf(unreadCount));
            
            // Write back to file
            writeStaticIniFile(properties, preservedSections.toString());
            Log.i("APIClient", "Updated message status in file: new_message=" + hasNewMessage + ", unread_count=" + unreadCount);
            
        } catch (Exception e) {
            Log.e("APIClient", "Error updating message status in file: ", e);
        }
    }

    /**
     * Emits the same layout as writeIniFile, so the two writers must change together or the file's
     * shape will differ depending on which path last wrote it.
     */
    private static void writeStaticIniFile(HashMap<String, String> props, String preservedSections) {
        try {
            File configFile = getStaticConfigFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(configFile, false));
            writer.write("[User]\n");
            writer.write("user_id = " + props.get("User.user_id") + "\n\n");
            writer.write("[Install]\n");
            writer.write("registered = true\n\n");
            writer.write("[Messages]\n");
            writer.write("new_message = " + props.getOrDefault("Messages.new_message", "false") + "\n");
            writer.write("unread_count = " + props.getOrDefault("Messages.unread_count", "0") + "\n");
            
            // Preserve the [VIP] section verbatim
            if (preservedSections != null && preservedSections.length() > 0) {
                writer.write("\n");
                writer.write(preservedSections);
            }
            
            writer.close();
        } catch (Exception e) {
            Log.e("APIClient", "Error saving ini: ", e);
        }
    }
    
    // Last fetched public IP, reused by the static ping methods
    private static volatile String cachedPublicIP = "";
    
    /**
     * Empty until getPublicIP succeeds once; the static pings send this value instead of making
     * their own lookup.
     */
    static String getCachedPublicIP() {
        return cachedPublicIP != null ? cachedPublicIP : "";
    }
    
    /**
     * Performs a blocking HTTPS request with 3-second connect and read timeouts and returns the
     * first response line; any failure returns "" and leaves the cache untouched.
     */
    private String getPublicIP() {
        try {
            URL url = new URL("https://api4.ipify.org");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String ip = in.readLine();
            in.close();
            Log.i("APIClient", "Fetched public IP: " + ip);
            // Only a non-blank result replaces the cache, so a failed or empty lookup keeps the
            // previous address for the static pings.
            if (ip != null && ip.trim().length() > 0) {
                cachedPublicIP = ip.trim();
            }
            return ip;
        } catch (Exception e) {
            Log.e("APIClient", "Public IP fetch error: ", e);
            return "";
        }
    }

    /**
     * Makes at most three attempts per construction and sleeps 2 seconds after each failure,
     * including the last, so the worst case is about 6 seconds plus three request timeouts.
     */
    private void ensureInstallLoggedOnce() {
        Log.i("APIClient", "Attempting to register install...");
        for (int i = 0; i < 3; i++) {
            if (registerInstall()) {
                Log.i("APIClient", "Install registration successful");
                break;
            }
            Log.w("APIClient", "Install attempt " + (i + 1) + " failed. Retrying...");
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignored) {}
        }
    }

    /**
     * Returns true only for status 200; for error statuses HttpURLConnection's getInputStream
     * throws, which lands in the catch and returns false.
     */
    public boolean registerInstall() {
        try {
            URL url = new URL(baseUrl + "/install");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);

            JSONObject json = new JSONObject();
            json.put("user_id", userId);
            // This call also refreshes cachedPublicIP as a side effect, which the static pings
            // reuse later.
            json.put("public_ip", getPublicIP());

            Log.i("APIClient", "Sending install payload: " + json.toString());

            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();

            int code = conn.getResponseCode();
            Log.i("APIClient", "Install response code: " + code);

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            conn.disconnect();

            Log.i("APIClient", "Install response body: " + response.toString());

            return code == 200;
        } catch (Exception e) {
            Log.e("APIClient", "registerInstall failed: ", e);
            return false;
        }
    }

    public void sendPing() {
        // Checked here and again inside the thread, because a quit can be requested between
        // scheduling and running.
        if (ReportService.appQuitRequested) {
            Log.i("APIClient", "sendPing skipped — app is quitting");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ReportService.appQuitRequested) {
                    Log.i("APIClient", "sendPing skipped — app is quitting");
                    return;
                }
                // Instead of pinging while backgrounded or left unattended, the app is shut down
                // through leaveAppBecauseBackground.
                if (ReportService.shouldQuitBecauseBackground()) {
                    Log.i("APIClient", "sendPing skipped — app is in the background");
                    leaveAppBecauseBackground("ping while backgrounded");
                    return;
                }
                if (ReportService.playerLeftUnattended()) {
                    Log.i("APIClient", "sendPing skipped — player left running with no input");
                    leaveAppBecauseBackground("player left running");
                    return;
                }
                long startTime = System.currentTimeMillis();
                try {
                    // Get version using the static method that looks in file
                    String version = getCurrentAppVersion();
                    
                    // Skip ping if we don't have a valid version
                    if (version == null) {
                        Log.w("APIClient", "[PING] Cannot send ping - no app version available! Will retry later.");
                        return;
                    }

                    // Scrubbing first means a stale "Watching Stream" becomes "Main Screen", and
                    // the next check then clears the title.
                    scrubStaleWatchingActivity();
                    if (!"Watching Stream".equals(currentActivity)) {
                        streamTitle = "";
                    }
                    Log.i("APIClient", "[PING] Starting ping attempt - version: " + version + ", URL: " + baseUrl + "/ping");
                    
                    // Add timeout to prevent hanging
                    URL url = new URL(baseUrl + "/ping");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    conn.setDoOutput(true);
                    
                    JSONObject json = new JSONObject();
                    json.put("user_id", userId);
                    json.put("version", version);
                    json.put("public_ip", getPublicIP());
                    json.put("ping_valid", true);
                    json.put("current_activity", currentActivity);
                    json.put("stream_title", streamTitle);
                    json.put("is_vip", isVipUser());
                    json.put("api_url", baseUrl.replace("http://", "").replace("https://", ""));
                    Log.i("APIClient", "[PING] Sending ping payload: " + json.toString());
                    OutputStream os = conn.getOutputStream();
                    os.write(json.toString().getBytes("UTF-8"));
                    os.close();
                    
                    int code = conn.getResponseCode();
                    long responseTime = System.currentTimeMillis() - startTime;
                    Log.i("APIClient", "[PING] Response received - code: " + code + ", duration: " + responseTime + "ms");
                    
                    // The handler returns true for 200 and for a tolerated 426; false covers bans,
                    // forced updates, other codes and unreadable replies.
                    if (handlePingResponse(conn, code)) {
                        Log.i("APIClient", "[PING] Ping completed successfully in " + (System.currentTimeMillis() - startTime) + "ms");
                    }
                    
                    conn.disconnect();
                    
                } catch (SocketTimeoutException e) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Log.e("APIClient", "[PING FAILED] Connection timeout after " + elapsedTime + "ms: " + e.getMessage());
                    latestVersion = null;
                    whatsNew = "";
                    welcomeMessage = "";
                    updateAppUrl = null;
                } catch (ConnectException e) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Log.e("APIClient", "[PING FAILED] Connection refused after " + elapsedTime + "ms: " + e.getMessage());
                    latestVersion = null;
                    whatsNew = "";
                    welcomeMessage = "";
                    updateAppUrl = null;
                } catch (IOException e) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Log.e("APIClient", "[PING FAILED] IO error after " + elapsedTime + "ms: " + e.getMessage());
                    latestVersion = null;
                    whatsNew = "";
                    welcomeMessage = "";
                    updateAppUrl = null;
                } catch (Exception e) {
                    long elapsedTime = System.currentTimeMillis() - startTime;
                    Log.e("APIClient", "[PING FAILED] Unexpected error after " + elapsedTime + "ms: ", e);
                    latestVersion = null;
                    whatsNew = "";
                    welcomeMessage = "";
                    updateAppUrl = null;
                }
            }
        }).start();
    }

    // ===== API getters/setters =====
    public static String getLatestVersion() {
        Log.i("APIClient", "getLatestVersion() called. Returning: " + latestVersion);
        return latestVersion;
    }

    public static String getWhatsNew() {
        Log.i("APIClient", "getWhatsNew() called. Returning: " + whatsNew);
        return whatsNew;
    }

    public static String getWelcomeMessage() {
        Log.i("APIClient", "getWelcomeMessage() called. Returning: " + welcomeMessage);
        return welcomeMessage;
    }

    public static String getUpdateAppUrl() {
        // A null or empty value, which is what any failed ping leaves, falls back to a built-in
        // download URL.
        String url = (updateAppUrl != null && !updateAppUrl.isEmpty()) ? updateAppUrl : "https://downloads.example/android/app.apk";
        Log.i("APIClient", "getUpdateAppUrl() called. Returning: " + url);
        return url;
    }
    
    /**
     * The flag is volatile, so a value written by a ping thread is visible to UI code reading it
     * on another thread.
     */
    public static boolean isUpdateRequired() {
        return updateRequired;
    }
    
    public static void clearUpdateRequired() {
        updateRequired = false;
    }

    /**
     * If we flagged "Watching Stream" but no player session is active, clear the
     * flag.
     */
    public static void scrubStaleWatchingActivity() {
        // Leaves the activity unchanged unless it is "Watching Stream" and neither player reports
        // an active session.
        try {
            if (!"Watching Stream".equals(currentActivity)) {
                return;
            }
            if (ExoPlayerActivity.isPlayerSessionActive()) {
                return;
            }
            // An exception from the YouTube check is swallowed and treated as "not active", so the
            // scrub still goes ahead.
            try {
                if (YouTubeEmbedActivity.isPlayerSessionActive()) {
                    return;
                }
            } catch (Exception ignored) {
            }

            Log.i("APIClient", "Scrubbing stale Watching Stream activity (player not active)");
            currentActivity = "Main Screen";
            streamTitle = "";
        } catch (Exception e) {
            Log.w("APIClient", "scrubStaleWatchingActivity: " + e.getMessage());
        }
    }

    /**
     * Marks the client as outdated and broadcasts ACTION_UPDATE_REQUIRED
     * within this app.
     */
    private static void enforceUpdateRequired() {
        // The flag and activity are set before the broadcast, so receivers that call
        // isUpdateRequired already see true.
        updateRequired = true;
        currentActivity = "Update Required";
        streamTitle = "";
        try {
            if (staticContext != null) {
                Intent kill = new Intent(ACTION_UPDATE_REQUIRED);
                kill.setPackage(staticContext.getPackageName());
                staticContext.sendBroadcast(kill);
            }
        } catch (Exception e) {
            Log.w("APIClient", "Failed broadcasting UPDATE_REQUIRED: " + e.getMessage());
        }
    }

    /** true when <filesDir>/testing_mode.txt is set — disables forced-update blocking. */
    private static boolean isTestingModeEnabled() {
        // Returns true only when the first line of testing_mode.txt is 1, true or yes, ignoring
        // case and surrounding spaces; a missing file, empty file or read error gives false.
        try {
            if (staticContext != null) {
                File flag = new File(staticContext.getFilesDir(), "testing_mode.txt");
                if (flag.exists()) {
                    BufferedReader reader = new BufferedReader(new FileReader(flag));
                    String value = reader.readLine();
                    reader.close();
                    if (value != null) {
                        String v = value.trim().toLowerCase();
                        return v.equals("1") || v.equals("true") || v.equals("yes");
                    }
                }
            }
        } catch (Exception e) {
            Log.w("APIClient", "isTestingModeEnabled: " + e.getMessage());
        }
        return false;
    }

    /**
     * Numeric dotted-version compare. Returns true if current is OLDER than latest.
     * Tolerates missing segments and suffixes (e.g. 1.5.2-rc1 -> 1.5.2).
     */
    private static boolean isVersionOlderThan(String current, String latest) {
        // Missing or blank versions count as older, which makes a 426 enforce the update.
        if (current == null || latest == null || current.trim().isEmpty() || latest.trim().isEmpty()) {
            return true; // unknown version -> enforce
        }
        try {
            int[] c = parseVersionParts(current.trim());
            int[] l = parseVersionParts(latest.trim());
            // Shorter versions are padded with zeros, e.g. "1.5" against "1.5.0" compares [1,5,0]
            // with [1,5,0] and returns false, while "1.5.2-rc1" against "1.10" stops at 5 < 10 and
            // returns true.
            int max = Math.max(c.length, l.length);
            for (int i = 0; i < max; i++) {
                int cp = i < c.length ? c[i] : 0;
                int lp = i < l.length ? l[i] : 0;
                if (cp < lp) return true;
                if (cp > lp) return false;
            }
            return false;
        } catch (Exception e) {
            // Reached, for example, when a segment's digits overflow int in Integer.parseInt; the
            // update is then enforced.
            return true; // unparseable version -> enforce
        }
    }

    private static int[] parseVersionParts(String version) {
        // The dot is escaped because split takes a regex, and trailing empty segments are dropped,
        // so "1.2." parses as [1,2].
        String[] raw = version.split("\\.");
        int[] parts = new int[raw.length];
        for (int i = 0; i < raw.length; i++) {
            StringBuilder digits = new StringBuilder();
            for (int j = 0; j < raw[i].length(); j++) {
                char ch = raw[i].charAt(j);
                if (Character.isDigit(ch)) {
                    digits.append(ch);
                } else {
                    break;
                }
            }
            // Only the leading digits of each segment count, so "2-rc1" gives 2 and "rc1" gives 0.
            parts[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits.toString());
        }
        return parts;
    }

    /**
     * Re-reads the ini on every call, which includes every ping. The first line in any section
     * that starts with vip_authenticated and has a value after '=' decides the result.
     */
    public static boolean isVipUser() {
        try {
            if (staticContext == null) return false;
            File configFile = new File(staticContext.getFilesDir(), "user_config.ini");
            if (!configFile.exists()) return false;
            
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().startsWith("vip_authenticated")) {
                    // Without a split limit only the text between the first and second '=' is read
                    // as the value.
                    String[] parts = line.split("=");
                    if (parts.length >= 2) {
                        String value = parts[1].trim().toLowerCase();
                        boolean isVip = value.equals("true") || value.equals("1") || value.equals("yes");
                        Log.i("APIClient", "VIP status check: " + isVip);
                        reader.close();
                        return isVip;
                    }
                }
            }
            reader.close();
        } catch (Exception e) {
            Log.e("APIClient", "Error checking VIP status: " + e.getMessage());
        }
        return false;
    }

    public static boolean getAdsEnabled() {
        Log.i("APIClient", "getAdsEnabled() called. Returning: " + adsEnabled);
        return adsEnabled;
    }

    public static void setCurrentActivity(String activity) {
        // Null is stored as "" so the JSON payload always carries a string.
        currentActivity = activity == null ? "" : activity;
        Log.i("APIClient", "setCurrentActivity() called with: " + currentActivity);
    }

    public static void setStreamTitle(String title) {
        streamTitle = title == null ? "" : title;
        Log.i("APIClient", "setStreamTitle() called with: " + streamTitle);
    }

    public static String getCurrentActivity() {
        return currentActivity;
    }

    public static String getStreamTitle() {
        return streamTitle;
    }
    
    public static void setStreamFinished(boolean finished) {
        streamFinished = finished;
        Log.i("APIClient", "setStreamFinished called: " + finished);
    }
    
    public static boolean getStreamFinished() {
        return streamFinished;
    }

    public static int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }

    /**
     * sendImmediatePing does its network call on the calling thread, so this must be called off
     * the main thread.
     */
    public static void forceRefreshUnreadCount() {
        Log.i("APIClient", "forceRefreshUnreadCount() called - forcing fresh ping");
        sendImmediatePing();
    }

    private static void applyPingPolicy(JSONObject json) {
        // A missing latest_version gives null, which makes isVersionOlderThan treat the client as
        // older on a 426.
        latestVersion = json.optString("latest_version", null);
        whatsNew = json.optString("whats_new", "");
        welcomeMessage = json.optString("welcome_message", "");
        updateAppUrl = json.optString("update_app_url", "https://downloads.example/android/app.apk");
        adsEnabled = json.optBoolean("ads_enabled", false);

        int unread = json.optInt("unread_messages", 0);
        // Only changes reach the file, e.g. a reply of 0 after a cached 3 writes new_message=false
        // and unread_count=0, while a repeated 3 writes nothing.
        if (unread != unreadMessagesCount) {
            unreadMessagesCount = unread;
            updateMessageStatusInFile(unread > 0, unread);
        }
    }

    /**
     * Acts only on a reply that contains kick_user set to true; handlePingResponse reaches this
     * only for status 200.
     */
    private static void enforceKickIfRequested(JSONObject json) {
        if (json == null || !json.optBoolean("kick_user", false)) {
            return;
        }

        Log.i("APIClient", "Kick command received on ping — acknowledging and closing app");
        // The acknowledgement has to go out before forceQuitApp, because that call ends the
        // process.
        ackKick();
        forceQuitApp("kick");
    }

    /**
     * Only the status code is read from the reply; without a stored user id nothing is sent, since
     * the server could not match the kick.
     */
    private static void ackKick() {
        try {
            String base = staticBaseUrl != null ? staticBaseUrl : "https://api.example";
            String uid = staticUserId;
            if (uid == null || uid.trim().isEmpty()) {
                Log.w("APIClient", "ack-kick skipped — no user id");
                return;
            }
            URL url = new URL(base + "/ack-kick");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setDoOutput(true);

            JSONObject json = new JSONObject();
            json.put("user_id", uid);
            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();
            Log.i("APIClient", "ack-kick response: " + conn.getResponseCode());
            conn.disconnect();
        } catch (Exception e) {
            Log.w("APIClient", "ack-kick failed: " + e.getMessage());
        }
    }

    /**
     * Clears the reported activity and force-quits the app because it is no
     * longer in the foreground.
     */
    public static void leaveAppBecauseBackground(String reason) {
        // Once a quit has been requested this returns at once, so repeated background pings do not
        // run the shutdown again.
        if (ReportService.appQuitRequested) {
            return;
        }
        Log.i("APIClient", "App not in foreground (" + reason + ") — stopping player and pings");
        try {
            setCurrentActivity("");
            setStreamTitle("");
        } catch (Exception ignored) {
        }
        forceQuitApp(reason);
    }

    /**
     * First marks the quit so every ping path returns early, then stops the service, and finally
     * finishes the player, removes the task and kills the process on the main thread.
     */
    private static void forceQuitApp(String reason) {
        Log.i("APIClient", "forceQuitApp: " + reason + " — stop service, remove task, kill process");

        try {
            ReportService.markQuitRequested(staticContext);
        } catch (Throwable e) {
            Log.w("APIClient", "markQuitRequested failed: " + e.getMessage());
        }

        try {
            ReportService.forceStop();
        } catch (Throwable e) {
            Log.w("APIClient", "forceStop failed: " + e.getMessage());
        }

        final Runnable finishNow = new Runnable() {
            @Override
            public void run() {
                try {
                    ExoPlayerActivity.finishActiveInstance();
                } catch (Throwable e) {
                    Log.w("APIClient", "finish ExoPlayer failed: " + e.getMessage());
                }

                try {
                    // The host activity is looked up by reflection through its static mActivity
                    // field; if the class or field is missing, the error is logged and the process
                    // is still killed.
                    Class<?> pythonActivity = Class.forName("org.obdanix.android.PythonActivity");
                    Object activity = pythonActivity.getField("mActivity").get(null);
                    if (activity instanceof Activity) {
                        Log.i("APIClient", "Removing app task for " + reason);
                        ((Activity) activity).finishAndRemoveTask();
                    }
                } catch (Throwable e) {
                    Log.w("APIClient", "finishAndRemoveTask failed: " + e.getMessage());
                }

                try {
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Throwable ignored) {
                }
                // System.exit serves as a second exit in case killProcess returns or throws.
                System.exit(0);
            }
        };

        // Finishing activities must happen on the main thread, so calls from ping threads post the
        // work instead of running it inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finishNow.run();
        } else {
            new Handler(Looper.getMainLooper()).post(finishNow);
        }
    }

    private static JSONObject readResponseJson(HttpURLConnection conn, int code) throws Exception {
        // Statuses of 400 and above are read from the error stream because getInputStream throws
        // for them.
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) {
            // A null stream or an empty body gives an empty object, so a 403 with no body is not
            // treated as a ban.
            return new JSONObject();
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        if (sb.length() == 0) {
            return new JSONObject();
        }
        // A body that is not JSON throws here; handlePingResponse catches it and returns false.
        return new JSONObject(sb.toString());
    }

    private static boolean handlePingResponse(HttpURLConnection conn, int code) {
        try {
            // A 403 quits only when status is exactly "user banned"; any other 403 just reports
            // failure and leaves the policy fields as they were.
            if (code == 403) {
                JSONObject resp = readResponseJson(conn, code);
                if ("user banned".equals(resp.optString("status"))) {
                    Log.i("APIClient", "User is banned: " + resp.optString("reason", "No reason provided"));
                    forceQuitApp("ban");
                }
                return false;
            } else if (code == 426) {
                JSONObject resp = readResponseJson(conn, code);
                // The policy is applied first so latestVersion holds the server's value before the
                // comparison below.
                applyPingPolicy(resp);

                String current = getCurrentAppVersion();
                Log.w("APIClient", "Update required - server rejected version. reported=" + current
                        + " latest=" + latestVersion);

                if (isTestingModeEnabled()) {
                    updateRequired = false;
                    Log.w("APIClient", "426 ignored — TESTING_MODE (keep reporting, no forced update)");
                    return true;
                }

                // Only enforce the update when the client is actually older than
                // the latest version reported by the server.
                if (isVersionOlderThan(current, latestVersion)) {
                    enforceUpdateRequired();
                    return false;
                }

                updateRequired = false;
                Log.w("APIClient", "426 but client is not older than latest — ignore gate, keep reporting");
                return true;
            } else if (code == 200) {
                JSONObject resp = readResponseJson(conn, code);
                applyPingPolicy(resp);
                // Any successful ping clears an earlier forced-update flag, e.g. after the app has
                // been updated.
                updateRequired = false;
                Log.i("APIClient", "Ping success: latestVersion=" + latestVersion + ", unread=" + unreadMessagesCount);
                // The kick check runs after the policy and unread count are stored, so those are
                // saved even if the app then quits.
                enforceKickIfRequested(resp);
                return true;
            } else {
                // Any other status clears the same four policy fields as a network failure.
                latestVersion = null;
                whatsNew = "";
                welcomeMessage = "";
                updateAppUrl = null;
                Log.w("APIClient", "Ping failed with response code: " + code);
            }
        } catch (Exception e) {
            Log.e("APIClient", "Error handling ping response: " + e.getMessage());
        }
        return false;
    }

    /**
     * Synchronous ping used at startup to run the version check before the
     * regular pings start.
     */
    public static boolean syncVersionCheckAtStartup() {
        // Blocks the calling thread for up to two 10-second timeouts and reports the fixed
        // activity "Main Screen" with an empty title, whatever the current state is.
        try {
            String base = staticBaseUrl != null ? staticBaseUrl : "https://api.example";
            String version = getCurrentAppVersion();
            if (version == null) {
                Log.w("APIClient", "syncVersionCheckAtStartup: no app version yet");
                return false;
            }
            // Falls back to "unknown" when no APIClient has set a user id yet.
            String uid = staticUserId != null ? staticUserId : "unknown";

            URL url = new URL(base + "/ping");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            JSONObject json = new JSONObject();
            json.put("user_id", uid);
            json.put("version", version);
            // Uses the cached IP, which is empty at startup until getPublicIP has succeeded once.
            json.put("public_ip", getCachedPublicIP());
            json.put("ping_valid", true);
            json.put("current_activity", "Main Screen");
            json.put("stream_title", "");
            json.put("is_vip", isVipUser());
            json.put("api_url", base.replace("http://", "").replace("https://", ""));

            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();

            int code = conn.getResponseCode();
            Log.i("APIClient", "syncVersionCheckAtStartup response: " + code + " for v=" + version);
            // The result comes straight from handlePingResponse, so false covers ban, forced
            // update, other statuses and parse errors alike.
            boolean ok = handlePingResponse(conn, code);
            conn.disconnect();
            return ok;
        } catch (Exception e) {
            Log.e("APIClient", "syncVersionCheckAtStartup failed: ", e);
            return false;
        }
    }

    /**
     * Runs on the calling thread with 3-second timeouts and does no IP lookup; unlike sendPing,
     * its failures are only logged and the policy fields are left as they were.
     */
    public static void sendImmediatePing() {
        if (ReportService.appQuitRequested) {
            Log.i("APIClient", "sendImmediatePing skipped — app is quitting");
            return;
        }
        try {
            Log.i("APIClient", "sendImmediatePing called with activity: " + currentActivity + ", stream: " + streamTitle);
            String base = staticBaseUrl != null ? staticBaseUrl : "https://api.example";
            String uid = staticUserId != null ? staticUserId : "unknown";
            String version = getCurrentAppVersion();

            // Skip immediate ping if we don't have a valid version
            if (version == null) {
                Log.w("APIClient", "Cannot send immediate ping - no app version available! Will retry later.");
                return;
            }

            URL url = new URL(base + "/ping");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);

            JSONObject json = new JSONObject();
            json.put("user_id", uid);
            json.put("version", version);
            json.put("public_ip", getCachedPublicIP());
            json.put("ping_valid", true);
            // Unlike sendPing, this path sends the activity and title as they are, without
            // scrubbing a stale "Watching Stream" first.
            json.put("current_activity", currentActivity);
            json.put("stream_title", streamTitle);
            json.put("is_vip", isVipUser());
            json.put("api_url", base.replace("http://", "").replace("https://", ""));

            Log.i("APIClient", "Sending immediate ping payload: " + json.toString());

            OutputStream os = conn.getOutputStream();
            os.write(json.toString().getBytes("UTF-8"));
            os.close();

            int code = conn.getResponseCode();
            Log.i("APIClient", "Immediate ping response code: " + code);
            handlePingResponse(conn, code);

            conn.disconnect();
        } catch (Exception e) {
            Log.e("APIClient", "sendImmediatePing failed: ", e);
        }
    }
}
