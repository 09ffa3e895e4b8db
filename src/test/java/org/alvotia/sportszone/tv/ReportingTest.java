/*
 * Exercises the app's reporting layer (APIClient's install, ping and version calls, and
 * ReportService's lifecycle and quit timers) under Robolectric against a local TestSupport.Server
 * whose reply lambda each test swaps to script status codes and JSON bodies. Every test starts
 * from reset statics and a fresh server whose URL is published through the report.server.url
 * system property. Tests then check files in the app's files directory, shared preferences,
 * broadcasts and the requests the server recorded. Timed behaviour is advanced on the main
 * looper's clock, with real waits or runUntil polls where sends happen on other threads.
 */
package org.alvotia.sportszone.tv;

import static org.alvotia.sportszone.tv.TestSupport.exits;
import static org.alvotia.sportszone.tv.TestSupport.exitsWithin;
import static org.alvotia.sportszone.tv.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdanix.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

// The reporting classes are instrumented too, so that their System.currentTimeMillis follows the
// looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"org.alvotia.sportszone.tv.APIClient", "org.alvotia.sportszone.tv.ReportService"})
public class ReportingTest {
    // Shared by every helper: its files directory holds the ini and version files and its
    // preferences hold the persisted quit flag.
    private final Application app = RuntimeEnvironment.getApplication();
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // These classes keep state such as the running instance, the current version and
        // appQuitRequested in statics, which would otherwise leak from one test into the next.
        TestSupport.resetStatics(APIClient.class, ReportService.class, ExoPlayerActivity.class,
                YouTubeEmbedActivity.class, MibeTroCloser.class, PythonActivity.class);
        server = new TestSupport.Server();
        // Set after each new server is built so code reading the property targets this test's
        // server.
        System.setProperty("report.server.url", server.url());
    }

    @After
    public void tearDown() {
        // Closed after every test so each test gets its own server.
        server.close();
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }

    private void write(String name, String text) throws Exception {
        Files.write(file(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    // Wraps the checked exception so read can be called inside runUntil lambdas, as the ping test
    // does.
    private String read(String name) {
        try {
            return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    // Builds the pair every reply lambda returns: status code first, body second.
    private static Object[] ok(String json) {
        return new Object[] {200, json};
    }

    // Reads the quit flag as persisted in "ReportPrefs"; false when it was never written.
    private boolean quitPersisted() {
        return app.getSharedPreferences("ReportPrefs", Context.MODE_PRIVATE).getBoolean("appQuitRequested", false);
    }

    // create then startCommand with flags 0 and start id 1, so onStartCommand sees the given
    // intent.
    private ServiceController<ReportService> startService(Intent intent) {
        return Robolectric.buildService(ReportService.class, intent).create().startCommand(0, 1);
    }

    private Intent serviceIntent(String version) {
        Intent intent = new Intent(app, ReportService.class);
        // A null version leaves the APP_VERSION extra absent, which drives the missing-version
        // stop path.
        return version == null ? intent : intent.putExtra("APP_VERSION", version);
    }

    // The existing user_id "a=b" keeps its '=' intact, the [Other] section is dropped, [Install]
    // and [Messages] are inserted and [VIP] stays last. The first /install gets 500 and later ones
    // 200, so a second request proves a retry. With the ini deleted, a fresh 36-character id is
    // generated, sent on the third install, and the user is no longer VIP.
    @Test
    public void installPostsIniUserKeepsVipAndRetries() throws Exception {
        write("user_config.ini", "[User]\nuser_id = a=b\n\n[Other]\nx = 1\n\n[VIP]\nvip_authenticated = true\ncode = 42\n");
        // count includes the request being answered, so only the first /install fails.
        server.reply = (path, body) -> new Object[] {server.count("/install") == 1 ? 500 : 200, "{}"};
        new APIClient(app, server.url() + "/", "4.2.5");
        assertEquals("[User]\nuser_id = a=b\n\n[Install]\nregistered = true\n\n[Messages]\nnew_message = false\n"
                + "unread_count = 0\n\n[VIP]\nvip_authenticated = true\ncode = 42\n", read("user_config.ini"));
        assertEquals("4.2.5", read("app_version.txt"));
        assertTrue(APIClient.isVipUser());
        assertTrue(runUntil(() -> server.count("/install") == 2, 1000));
        assertTrue(server.last("/install").contains("\"user_id\":\"a=b\""));

        file("user_config.ini").delete();
        // The base URL here has no trailing slash, unlike the first call; both reach /install.
        new APIClient(app, server.url(), "4.2.5");
        String ini = read("user_config.ini");
        // (?s) lets .* span the remaining lines; the id must be 36 hex digits and dashes.
        assertTrue(ini, ini.matches("(?s)\\[User\\]\nuser_id = [0-9a-f-]{36}\n.*"));
        // The second line holds the id; stripping the prefix leaves the value to look for in the
        // request body.
        String userId = ini.split("\n")[1].substring("user_id = ".length());
        assertTrue(runUntil(() -> server.count("/install") == 3, 1000));
        assertTrue(server.last("/install").contains("\"user_id\":\"" + userId + "\""));
        assertFalse(APIClient.isVipUser());
    }

    // One ping goes out at once; after 115 s of looper time there is still one, and at 120 s the
    // second arrives.
    @Test
    public void serviceWithVersionPingsAtOnceThenEveryTwoMinutes() throws Exception {
        ServiceController<ReportService> service = startService(serviceIntent("4.2.5"));
        assertTrue(ReportService.isRunning());
        assertTrue(runUntil(() -> server.count("/ping") == 1, 500));
        assertTrue(server.last("/ping").contains("\"version\":\"4.2.5\""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(115));
        // Real time lets a ping sent off the looper thread land, so an early second ping would be
        // counted.
        Thread.sleep(300);
        assertEquals(1, server.count("/ping"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(runUntil(() -> server.count("/ping") == 2, 500));

        // A second service object is a duplicate and stops itself.
        ReportService duplicate = Robolectric.buildService(ReportService.class).create().get();
        // A second object built without a start command stops itself, and getInstance keeps the
        // first.
        assertTrue(shadowOf(duplicate).isStoppedBySelf());
        assertTrue(ReportService.getInstance() == service.get());

        // The STOP action arrives as start id 2 on the running instance.
        service.withIntent(new Intent(app, ReportService.class).setAction("STOP")).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceStopsOnPersistedQuitOrMissingVersion() throws Exception {
        ServiceController<ReportService> noVersion = startService(serviceIntent(null));
        assertTrue(shadowOf(noVersion.get()).isStoppedBySelf());
        // Destroyed first so the next start is not stopped merely as a duplicate.
        noVersion.destroy();

        // Writes the persisted flag that a starting service checks before pinging.
        ReportService.markQuitRequested(app);
        ServiceController<ReportService> quit = startService(serviceIntent("4.2.5"));
        assertTrue(shadowOf(quit.get()).isStoppedBySelf());
        // The condition never holds, so this only waits 50 ms for any stray ping before counting.
        runUntil(() -> false, 50);
        assertEquals(0, server.count("/ping"));
    }

    // Timeline: ping at 0 s; with the version gone, attempts at 120, 130 and 140 s send nothing.
    // The version returns at 145 s, the next attempt is due at 140 + 120 = 260 s, so at 258 s the
    // count is still 1 and at 260 s it reaches 2.
    @Test
    public void pingRetriesTwiceAfterTenSecondsThenWaitsTwoMinutes() throws Exception {
        startService(serviceIntent("4.2.5"));
        assertTrue(runUntil(() -> server.count("/ping") == 1, 500));
        // The version is lost before the next ping, due 2 minutes after the first: it fails at
        // 120 s, 130 s and 140 s, then waits 2 minutes.
        TestSupport.setStatic(APIClient.class, "staticCurrentVersion", null);
        file("app_version.txt").delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(145));
        APIClient.updateAppVersion("4.2.5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(113));
        Thread.sleep(300);
        assertEquals(1, server.count("/ping"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(runUntil(() -> server.count("/ping") == 2, 500));
    }

    // Each field of the ping reply reaches its getter, unread_messages also rewrites the
    // [Messages] section, and "yes" in [VIP] counts as VIP.
    @Test
    public void pingPolicyReachesGettersAndUnreadCountTheIni() throws Exception {
        write("user_config.ini", "[User]\nuser_id = u1\n\n[VIP]\nvip_authenticated = yes\n");
        server.reply = (path, body) -> ok("{\"latest_version\":\"4.3.0\",\"whats_new\":\"New\",\"welcome_message\":\"Hi\","
                + "\"update_app_url\":\"http://127.0.0.1/app.apk\",\"ads_enabled\":true,\"unread_messages\":3}");
        // sendPing returns before the reply is handled, so the results are polled.
        new APIClient(app, server.url(), "4.2.5").sendPing();
        // The count is set before the ping's thread rewrites the ini, so the test waits for both.
        String ini = "[User]\nuser_id = u1\n\n[Install]\nregistered = true\n\n[Messages]\nnew_message = true\n"
                + "unread_count = 3\n\n[VIP]\nvip_authenticated = yes\n";
        assertTrue(runUntil(() -> APIClient.getUnreadMessagesCount() == 3 && ini.equals(read("user_config.ini")), 500));
        assertEquals("4.3.0", APIClient.getLatestVersion());
        assertEquals("New", APIClient.getWhatsNew());
        assertEquals("Hi", APIClient.getWelcomeMessage());
        assertEquals("http://127.0.0.1/app.apk", APIClient.getUpdateAppUrl());
        assertTrue(APIClient.getAdsEnabled());
        assertTrue(server.last("/ping").contains("\"is_vip\":true"));

        // An unexpected status clears what the server said; the default URL comes back.
        server.reply = (path, body) -> new Object[] {500, ""};
        // The immediate ping finishes before returning, so the cleared values are checked without
        // polling.
        APIClient.sendImmediatePing();
        assertEquals(null, APIClient.getLatestVersion());
        assertEquals("", APIClient.getWhatsNew());
        // After a failed ping the update URL falls back to its built-in default.
        assertEquals("https://downloads.example/android/app.apk", APIClient.getUpdateAppUrl());
    }

    // A 426 with a newer latest_version makes the startup check return false, sets the flag,
    // broadcasts ACTION_UPDATE_REQUIRED to this package only and reports "Update Required".
    // testing_mode.txt bypasses this, as does a latest_version equal to the client's.
    @Test
    public void upgradeRequiredOnlyForAnOlderClientUnlessTesting() throws Exception {
        new APIClient(app, server.url(), "4.2.5");
        server.reply = (path, body) -> new Object[] {426, "{\"latest_version\":\"4.3.0\"}"};
        assertFalse(APIClient.syncVersionCheckAtStartup());
        assertTrue(APIClient.isUpdateRequired());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(APIClient.ACTION_UPDATE_REQUIRED, broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals("Update Required", APIClient.getCurrentActivity());

        // Cleared so the testing-mode case starts without the flag from the first case.
        APIClient.clearUpdateRequired();
        // Padding and a trailing newline around Yes are still accepted.
        write("testing_mode.txt", " Yes \n");
        assertTrue(APIClient.syncVersionCheckAtStartup());
        assertFalse(APIClient.isUpdateRequired());
        file("testing_mode.txt").delete();

        server.reply = (path, body) -> new Object[] {426, "{\"latest_version\":\"4.2.5\"}"};
        assertTrue(APIClient.syncVersionCheckAtStartup());
        assertFalse(APIClient.isUpdateRequired());
        // Only the first case broadcast; the testing-mode and equal-version cases sent nothing.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void versionComparisonIsNumericPerSegment() throws Exception {
        new APIClient(app, server.url(), "1.0");
        String[][] cases = {
            // current, latest, older?
            {"1.9", "1.10", "true"}, {"1.10", "1.9", "false"}, {"1.5.2-rc1", "1.5.2", "false"},
            {"1.5", "1.5.0", "false"}, {"1.5", "1.5.1", "true"}, {"beta.3", "0.3", "false"},
            {"2", "1.99.99", "false"}, {"99999999999", "1", "true"}, {"1.0", null, "true"},
        };
        for (String[] c : cases) {
            APIClient.updateAppVersion(c[0]);
            // Each row starts without the previous row's flag.
            APIClient.clearUpdateRequired();
            String body = c[1] == null ? "{}" : "{\"latest_version\":\"" + c[1] + "\"}";
            // body is captured per iteration, so every row's lambda serves its own latest_version.
            server.reply = (path, b) -> new Object[] {426, body};
            APIClient.syncVersionCheckAtStartup();
            assertEquals(c[0] + " vs " + c[1], Boolean.parseBoolean(c[2]), APIClient.isUpdateRequired());
        }
    }

    // A ban persists the quit, stops the service and finishes both the host and the player. Any
    // other 403 only drops that ping. A kick is acknowledged on /ack-kick with the user id before
    // the app exits.
    @Test
    public void banQuitsTheAppAndKickIsAcknowledgedFirst() throws Exception {
        write("user_config.ini", "[User]\nuser_id = u9\n");
        PythonActivity host = Robolectric.buildActivity(MyRemoteActivity.class).setup().get();
        server.reply = (path, body) -> ok("{\"unread_messages\":1}");
        startService(serviceIntent("4.2.5"));
        assertTrue(runUntil(() -> APIClient.getUnreadMessagesCount() == 1, 500));
        ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class,
                new Intent(app, ExoPlayerActivity.class).putExtra("STREAM_URL", server.url() + "/none.mp4")).setup().get();
        // The player reports watching twice, on create and on resume.
        assertTrue(runUntil(() -> server.count("/ping") == 3, 500));
        // The condition never holds; this only waits 20 ms so late work settles before the replies
        // change.
        runUntil(() -> false, 20);

        server.reply = (path, body) -> new Object[] {403, "{\"status\":\"user banned\",\"reason\":\"abuse\"}"};
        // Run on its own thread while exits(500) watches the test thread for the quit.
        new Thread(APIClient::sendImmediatePing).start();
        assertTrue(exits(500));
        assertTrue(quitPersisted());
        assertFalse(ReportService.isRunning());
        assertTrue(host.isFinishing());
        assertTrue(player.isFinishing());

        // A 403 for another reason only stops this ping.
        ReportService.appQuitRequested = false;
        server.reply = (path, body) -> new Object[] {403, "{\"status\":\"forbidden\"}"};
        new Thread(APIClient::sendImmediatePing).start();
        // The fourth ping was the ban; this is the fifth.
        assertTrue(runUntil(() -> server.count("/ping") == 5, 500));
        assertFalse(exits(50));

        server.reply = (path, body) -> ok(path.equals("/ping") ? "{\"kick_user\":true}" : "{}");
        new Thread(APIClient::sendImmediatePing).start();
        assertTrue(exits(500));
        assertEquals(1, server.count("/ack-kick"));
        assertTrue(server.last("/ack-kick").contains("\"user_id\":\"u9\""));
    }

    @Test
    public void startupCheckAndImmediatePingsReportTheScreen() throws Exception {
        new APIClient(app, server.url(), "4.2.5");
        server.reply = (path, body) -> ok("{\"unread_messages\":5}");
        APIClient.setCurrentActivity("Settings");
        assertTrue(APIClient.syncVersionCheckAtStartup());
        assertTrue(server.last("/ping").contains("\"current_activity\":\"Main Screen\""));

        APIClient.sendImmediatePing();
        assertTrue(server.last("/ping").contains("\"current_activity\":\"Settings\""));

        server.reply = (path, body) -> ok("{\"unread_messages\":7}");
        APIClient.forceRefreshUnreadCount();
        assertEquals(7, APIClient.getUnreadMessagesCount());

        // A stale "Watching Stream" with no player open is scrubbed before a ping.
        APIClient.setCurrentActivity("Watching Stream");
        APIClient.setStreamTitle("Final");
        new APIClient(app, server.url(), "4.2.5").sendPing();
        // Four pings: startup check, immediate ping, forced refresh and this one.
        assertTrue(runUntil(() -> server.count("/ping") == 4, 500));
        assertTrue(server.last("/ping").contains("\"current_activity\":\"Main Screen\",\"stream_title\":\"\""));
    }

    private ActivityController<MyRemoteActivity> hostOnScreen() {
        // Installed before the host is built so the watcher sees the host's lifecycle from the
        // start.
        ReportService.installBackgroundWatcher(app);
        return Robolectric.buildActivity(MyRemoteActivity.class).setup();
    }

    @Test
    public void fourSecondsInTheBackgroundLeaveTheApp() {
        ActivityController<MyRemoteActivity> host = hostOnScreen();
        host.pause().stop();
        assertFalse(exitsWithin(Duration.ofMillis(3900)));
        assertTrue(exitsWithin(Duration.ofMillis(200)));
        assertTrue(ReportService.appQuitRequested);
    }

    @Test
    public void advertHoldsTheBackgroundQuitForThreeMinutes() {
        ActivityController<MyRemoteActivity> host = hostOnScreen();
        // With an advert shown, stopping the host does not quit by 170 s but does by 190 s, which
        // places the hold at about three minutes.
        MibeTroCloser.prepare(host.get(), true);
        MibeTroCloser.onAdShown();
        host.pause().stop();
        assertFalse(exitsWithin(Duration.ofSeconds(170)));
        assertTrue(exitsWithin(Duration.ofSeconds(20)));
    }

    @Test
    public void playerLosingFocusLeavesTheAppButTheMenuStays() {
        ActivityController<MyRemoteActivity> host = hostOnScreen();
        ReportService.noteWindowFocus(false);
        assertFalse(exitsWithin(Duration.ofSeconds(10)));

        host.pause();
        Robolectric.buildActivity(YouTubeEmbedActivity.class).setup();
        ReportService.noteWindowFocus(false);
        ReportService.noteWindowFocus(true);
        assertFalse(exitsWithin(Duration.ofSeconds(10)));
        ReportService.noteWindowFocus(false);
        assertTrue(exitsWithin(Duration.ofSeconds(5)));
    }

    @Test
    public void tenMinutesIdleOrThreeHoursOfUnattendedPlayerLeaveTheApp() {
        hostOnScreen();
        ReportService.startInactivityTimer();
        assertFalse(exitsWithin(Duration.ofMinutes(9)));
        ReportService.resetInactivityTimer();
        // The check at minute 10 finds 1 minute idle; the next one, 10 minutes later, quits.
        assertFalse(exitsWithin(Duration.ofMinutes(2)));
        assertTrue(exitsWithin(Duration.ofMinutes(9)));

        ReportService.appQuitRequested = false;
        Robolectric.buildActivity(YouTubeEmbedActivity.class).setup();
        ReportService.startInactivityTimer();
        assertFalse(exitsWithin(Duration.ofMinutes(179)));
        assertTrue(exitsWithin(Duration.ofMinutes(2)));
    }
}
