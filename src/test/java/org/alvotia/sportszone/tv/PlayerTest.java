/*
 * Robolectric tests of the stream players against a local HTTP test server. They cover
 * ExoPlayerActivity for HLS, redirected, rewritten, wrapped, local and side-by-side streams, plus
 * its request headers, chat panel, session reporting, offline and error handling, and exit paths.
 * YouTubeEmbedActivity's session check and NativeTVPlayer are tested too. The server answers
 * through a replaceable reply function, serving by default the four test media files under any
 * folder, and records each request's path, headers and count. Private player fields are read by
 * reflection, and waits either poll real time with runUntil or advance the main looper's fake
 * clock.
 */
package org.alvotia.sportszone.tv;

import static org.alvotia.sportszone.tv.TestSupport.get;
import static org.alvotia.sportszone.tv.TestSupport.media;
import static org.alvotia.sportszone.tv.TestSupport.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.obdanix.android.NativeTVPlayer;
import org.obdanix.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Basenames the default reply serves: a playlist and its three segments.
     */
    private static final List<String> MEDIA = List.of("media.m3u8", "seg0.ts", "seg1.ts", "seg2.ts");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every opened controller, so tearDown can stop any player a test left running.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private TestSupport.Server server;

    @Before
    public void setUp() throws Exception {
        // Clears static state these classes keep across tests, such as the reported current
        // activity and the tracked session instance.
        TestSupport.resetStatics(APIClient.class, ReportService.class, ExoPlayerActivity.class,
                YouTubeEmbedActivity.class, PythonActivity.class);
        server = new TestSupport.Server();
        server.reply = (path, body) -> serveMedia(path);
        // Built with the test server's address, and the instance is not kept; later checks go
        // through APIClient's static methods and the requests the server sees.
        new APIClient(app, server.url(), "4.2.5");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // Takes down the players a test left open, so they stop before the server goes away.
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        server.close();
    }

    /** Serves the test media under any folder; refooty segments come wrapped in a PNG. */
    private Object[] serveMedia(String path) {
        // Only the last path segment picks the file, so the same media can be served under folders
        // that the player treats differently.
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            // Unknown names get 404, and a file that cannot be read gets 500.
            if (!MEDIA.contains(name)) return new Object[] {404, ""};
            byte[] bytes = media(name);
            return new Object[] {200, path.contains("refooty.com") && name.endsWith(".ts") ? pngWrapped(bytes) : bytes};
        } catch (Exception e) {
            return new Object[] {500, ""};
        }
    }

    /**
     * Puts a fixed image-file prefix before the untouched TS bytes, so playback from that route
     * works only if the player strips the prefix.
     */
    private static byte[] pngWrapped(byte[] ts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
        out.writeBytes(new byte[] {0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2, 0, 0, 0, 1, 2, 3, 4});
        out.writeBytes(new byte[] {0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42, 0x60, (byte) 0x82, (byte) 0xFF});
        out.writeBytes(ts);
        return out.toByteArray();
    }

    /**
     * Extras come as key, value pairs after the URL.
     */
    private Intent intent(String url, String... extras) {
        Intent intent = new Intent(app, ExoPlayerActivity.class).putExtra("STREAM_URL", url);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private ActivityController<ExoPlayerActivity> open(Intent intent) {
        ActivityController<ExoPlayerActivity> c = Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
        started.add(c);
        return c;
    }

    /**
     * Returns -1 when the field holds no player, and turns reflection failures into an
     * AssertionError so they fail the test from inside polling lambdas.
     */
    private static int state(ExoPlayerActivity a, String field) {
        try {
            ExoPlayer p = (ExoPlayer) get(a, field);
            return p == null ? -1 : p.getPlaybackState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Polls real time for up to 1500 ms.
     */
    private static boolean ready(ExoPlayerActivity a) throws InterruptedException {
        return runUntil(() -> state(a, "player") == Player.STATE_READY, 1500);
    }

    private static TextView overlay(ExoPlayerActivity a) {
        return a.getWindow().getDecorView().findViewWithTag("bufferingOverlay");
    }

    /**
     * Matches the exact message under the activity's log tag.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("ExoPlayerActivity").stream().anyMatch(l -> l.msg.equals(message));
    }

    private static void press(ExoPlayerActivity a, int keyCode) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /**
     * The overlay's first line reads Stream Loading before playback and is gone once the player is
     * ready. The playlist request carries the embed site's Referer with a trailing slash, segments
     * carry its Origin without one, and the User-Agent is browser-like. After BACK and destroy,
     * the reported current activity is the PREVIOUS_ACTIVITY extra.
     */
    @Test
    public void hlsStreamPlaysWithEmbedHeadersAndBackExits() throws Exception {
        ActivityController<ExoPlayerActivity> c = open(intent(server.url() + "/live/media.m3u8", "PREVIOUS_ACTIVITY", "Live TV"));
        ExoPlayerActivity a = c.get();
        assertEquals("Stream Loading", overlay(a).getText().toString().split("\n")[0]);
        assertTrue(ready(a));
        assertEquals(View.GONE, overlay(a).getVisibility());
        assertTrue(runUntil(() -> server.count("/live/seg0.ts") > 0, 500));
        assertEquals("https://embedsports.top/", server.headers.get("/live/media.m3u8").getFirst("Referer"));
        assertEquals("https://embedsports.top", server.headers.get("/live/seg0.ts").getFirst("Origin"));
        assertTrue(server.headers.get("/live/seg0.ts").getFirst("User-Agent").contains("Chrome/149"));

        press(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertEquals("Live TV", APIClient.getCurrentActivity());
    }

    /**
     * Dropping the end-list tag turns the playlist into a live one that the player keeps
     * reloading. The default handler catches exceptions from any thread and is restored in
     * finally. Playlist reloads seen after BACK show that the player was still working through the
     * shutdown window the test watches.
     */
    @Test
    public void backWhileALivePlaylistReloadsRaisesNoErrorOnAnyThread() throws Exception {
        String live = new String(media("media.m3u8"), StandardCharsets.UTF_8).replace("#EXT-X-ENDLIST\n", "");
        server.reply = (path, body) -> path.endsWith(".m3u8") ? new Object[] {200, live} : serveMedia(path);
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        try {
            ExoPlayerActivity a = open(intent(server.url() + "/live/media.m3u8")).get();
            assertTrue(ready(a));
            // The first BACK hides the live stream's controls; one after they are gone closes the player.
            assertTrue(runUntil(() -> {
                a.onBackPressed();
                return a.isFinishing();
            }, 300));
            long loads = server.count("/live/media.m3u8");
            boolean reloaded = runUntil(() -> server.count("/live/media.m3u8") > loads + 1, 1000);
            assertTrue(uncaught.toString(), uncaught.isEmpty());
            assertTrue(reloaded);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * The .ts URL answers with a 302 to a playlist. With STREAM_IS_VIP set, the player follows the
     * redirect, plays the segments as HLS, and sends no Referer for this route.
     */
    @Test
    public void vipTsIsProbedThroughRedirectsAndPlaysAsHls() throws Exception {
        server.reply = (path, body) -> path.equals("/vip/live.ts")
                ? new Object[] {302, "", Map.of("Location", server.url() + "/vip/media.m3u8")}
                : serveMedia(path);
        ExoPlayerActivity a = open(intent(server.url() + "/vip/live.ts", "STREAM_IS_VIP", "1")).get();
        assertTrue(ready(a));
        assertTrue(server.count("/vip/seg0.ts") > 0);
        assertNull(server.headers.get("/vip/media.m3u8").getFirst("Referer"));
    }

    @Test
    public void sourceOnePlaylistSegmentsAreFetchedFromTheRealTarget() throws Exception {
        String real = java.net.URLEncoder.encode(server.url() + "/real/", StandardCharsets.UTF_8);
        // Each segment line becomes a decoy image name whose fragment holds the URL-encoded real
        // address. For example, seg0.ts turns into decoy_seg0.png#sf= followed by the encoded
        // server /real/ prefix and seg0.ts. A dollar sign in the encoded text is escaped so that
        // replaceAll does not read it as a group reference.
        String playlist = new String(media("media.m3u8"), StandardCharsets.UTF_8)
                .replaceAll("(seg\\d)\\.ts", "decoy_$1.png#sf=" + real.replace("$", "\\$") + "$1.ts");
        server.reply = (path, body) -> path.endsWith("sf.m3u8") ? new Object[] {200, playlist} : serveMedia(path);
        ExoPlayerActivity a = open(intent(server.url() + "/strmfree.live/sf.m3u8")).get();
        assertTrue(ready(a));
        assertTrue(server.count("/real/seg0.ts") > 0);
        // No request may name a decoy, so the player must read the fragment rather than fetch the
        // listed name.
        assertTrue(server.requests.stream().noneMatch(r -> r.contains("decoy")));
    }

    /**
     * Segments of this route come wrapped, so reaching ready proves the wrapper is removed. The
     * expected headers are the route's Origin, no Referer, and a video fetch destination.
     */
    @Test
    public void refootyPngWrappedSegmentsAreUnwrapped() throws Exception {
        ExoPlayerActivity a = open(intent(server.url() + "/refooty.com/media.m3u8")).get();
        assertTrue(ready(a));
        assertTrue(server.count("/refooty.com/seg0.ts") > 0);
        assertEquals("https://refooty.com", server.headers.get("/refooty.com/seg0.ts").getFirst("Origin"));
        assertNull(server.headers.get("/refooty.com/seg0.ts").getFirst("Referer"));
        assertEquals("video", server.headers.get("/refooty.com/seg0.ts").getFirst("Sec-Fetch-Dest"));

        // A load resumed part way reads on from that point of the unwrapped segment.
        PngTsUnwrappingDataSource source = new PngTsUnwrappingDataSource(new DefaultHttpDataSource.Factory().createDataSource());
        byte[] ts = media("seg0.ts");
        // Position 100 counts in TS bytes, not wrapped ones: the returned length is the segment
        // length minus 100, and reading yields the TS data from byte 100 on.
        assertEquals(ts.length - 100, source.open(new DataSpec(Uri.parse(server.url() + "/refooty.com/seg0.ts"), 100, C.LENGTH_UNSET)));
        assertArrayEquals(Arrays.copyOfRange(ts, 100, ts.length), DataSourceUtil.readToEnd(source));
        source.close();
    }

    /**
     * Audio follows focus: left starts at volume 1 and right at 0, and moving focus right swaps
     * them. UP opens the options, and two DOWNs plus CENTER pick right_pip, which keeps audio on
     * the right and shrinks the left box below window width. One more DOWN and CENTER drops the
     * left player: its field turns null, its box is detached, the options close and the right
     * stream keeps playing.
     */
    @Test
    public void multiStreamPlaysSideBySideWithOptionsAndAudioFocus() throws Exception {
        ExoPlayerActivity a = open(intent(server.url() + "/left/media.m3u8",
                "STREAM_URL_2", server.url() + "/right/media.m3u8")).get();
        assertTrue(runUntil(() -> state(a, "playerLeft") == Player.STATE_READY
                && state(a, "playerRight") == Player.STATE_READY, 1500));
        ExoPlayer left = (ExoPlayer) get(a, "playerLeft");
        ExoPlayer right = (ExoPlayer) get(a, "playerRight");
        assertEquals(1f, left.getVolume(), 0);
        assertEquals(0f, right.getVolume(), 0);
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT); // the first key only wakes the controls
        press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(0f, left.getVolume(), 0);
        assertEquals(1f, right.getVolume(), 0);
        press(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(1f, left.getVolume(), 0);

        press(a, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue((Boolean) get(a, "optionsVisible"));
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("right_pip", get(a, "layoutMode"));
        assertEquals(1f, right.getVolume(), 0);
        assertEquals(0f, left.getVolume(), 0);
        View leftBox = (View) get(a, "leftContainer");
        assertTrue(leftBox.getLayoutParams().width < a.getWindow().getDecorView().getWidth());

        press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(get(a, "playerLeft"));
        assertNull(leftBox.getParent());
        assertFalse((Boolean) get(a, "optionsVisible"));
        assertEquals(Player.STATE_READY, right.getPlaybackState());
    }

    /**
     * The playlist is a local file whose segment lines are absolute URLs on the test server, so a
     * file playlist must still fetch HTTP segments; no chat view is built for it.
     */
    @Test
    public void localRecordingPlaysAFilePlaylistWithHttpSegments() throws Exception {
        File playlist = new File(app.getFilesDir(), "recording.m3u8");
        Files.write(playlist.toPath(), new String(media("media.m3u8"), StandardCharsets.UTF_8)
                .replaceAll("(seg\\d\\.ts)", server.url() + "/rec/$1").getBytes(StandardCharsets.UTF_8));
        ExoPlayerActivity a = open(intent("file://" + playlist.getAbsolutePath())).get();
        assertTrue(ready(a));
        assertTrue(server.count("/rec/seg0.ts") > 0);
        assertNull(get(a, "chatWebView"));
    }

    /**
     * Playback fails on the 404 URL, yet the session state follows the lifecycle alone. While
     * resumed, the session is active and a server report shows Watching Stream with the title. It
     * reads Main Screen while paused, Watching Stream again on resume, and the PREVIOUS_ACTIVITY
     * extra after destroy, which is also sent to the server.
     */
    @Test
    public void watchingIsReportedWhileResumedAndThePreviousScreenAfter() throws Exception {
        ActivityController<ExoPlayerActivity> c = open(intent(server.url() + "/none.mp4",
                "STREAM_TITLE", "Cup Final", "PREVIOUS_ACTIVITY", "Live TV"));
        assertTrue(ExoPlayerActivity.isPlayerSessionActive());
        assertTrue(runUntil(() -> server.requests.stream().anyMatch(r -> r.contains(
                "\"current_activity\":\"Watching Stream\",\"stream_title\":\"Cup Final\"")), 500));
        c.pause();
        assertFalse(ExoPlayerActivity.isPlayerSessionActive());
        assertEquals("Main Screen", APIClient.getCurrentActivity());
        c.resume();
        assertEquals("Watching Stream", APIClient.getCurrentActivity());
        c.get().finish();
        c.pause().stop().destroy();
        assertEquals("Live TV", APIClient.getCurrentActivity());
        assertTrue(runUntil(() -> server.requests.stream().anyMatch(r -> r.contains("\"current_activity\":\"Live TV\"")), 500));
    }

    /**
     * The WebView is the content frame's first child; the session check is true after setup and
     * false once paused.
     */
    @Test
    public void embedPageCountsAsAPlayerSessionOnlyWhileResumed() {
        ActivityController<YouTubeEmbedActivity> c = Robolectric.buildActivity(YouTubeEmbedActivity.class,
                new Intent(app, YouTubeEmbedActivity.class).putExtra("STREAM_URL", "https://www.youtube.com/embed/x"));
        started.add(c);
        c.setup();
        android.view.ViewGroup content = c.get().findViewById(android.R.id.content);
        assertEquals("https://www.youtube.com/embed/x",
                shadowOf((android.webkit.WebView) content.getChildAt(0)).getLastLoadedUrl());
        assertTrue(YouTubeEmbedActivity.isPlayerSessionActive());
        c.pause();
        assertFalse(YouTubeEmbedActivity.isPlayerSessionActive());
    }

    /** The chat page the player loaded, or null. */
    private static String chatPage(ExoPlayerActivity a) throws Exception {
        android.webkit.WebView chat = (android.webkit.WebView) get(a, "chatWebView");
        return chat == null || shadowOf(chat).getLastLoadDataWithBaseURL() == null ? null : shadowOf(chat).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Wakes the controls with CENTER only when they are hidden, so the UP press is not spent on
     * waking them.
     */
    private static void pressUp(ExoPlayerActivity a) throws Exception {
        if (!(Boolean) get(a, "controllerVisible")) press(a, KeyEvent.KEYCODE_DPAD_CENTER); // wakes the controls
        press(a, KeyEvent.KEYCODE_DPAD_UP);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(app.getFilesDir(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every request gets 404, so only the chat panel is under test. The room id is the title
     * lowercased, with spaces as underscores and punctuation dropped. The user id comes from the
     * ini's User section, and the name comes from the username file with its newline trimmed. A
     * second UP hides the panel again.
     */
    @Test
    public void upOpensAndClosesTheStreamChatForTheTitleRoom() throws Exception {
        write("user_config.ini", "[User]\nuser_id = u-1\n");
        write("chat_username.txt", "Ann\n");
        server.reply = (path, body) -> new Object[] {404, ""};
        ExoPlayerActivity a = open(intent(server.url() + "/live/media.m3u8", "STREAM_TITLE", "Cup Final: 2024!")).get();
        View chatBox = (View) ((View) get(a, "chatWebView")).getParent();
        assertEquals(View.GONE, chatBox.getVisibility());
        pressUp(a);
        assertEquals(View.VISIBLE, chatBox.getVisibility());
        String page = chatPage(a);
        assertTrue(page.contains("var roomId = 'stream_cup_final_2024';"));
        assertTrue(page.contains("var userId = 'u-1';"));
        assertTrue(page.contains("var username = 'Ann';"));
        assertTrue(page.contains("'wss://chat-host.example/ws/' + roomId + '?user_id=' + userId"));
        pressUp(a);
        assertEquals(View.GONE, chatBox.getVisibility());
    }

    /**
     * Cases run in turn, and the username file is deleted each time so one case cannot leak into
     * the next. The file wins over the ini's chat_username, while a blank file and an empty key
     * fall back to StreamUser. In both name and id, a single quote is backslash-escaped and < is
     * written as \x3c.
     */
    @Test
    public void chatUsernameFallsBackAndValuesAreEscaped() throws Exception {
        server.reply = (path, body) -> new Object[] {404, ""};
        String[][] cases = {
            // chat_username.txt, ini, expected page line
            {"O'Neil <b>", "[User]\nuser_id = it's\n", "var username = 'O\\'Neil \\x3cb>';\nvar userId = 'it\\'s';"},
            {null, "[User]\nuser_id = u\nchat_username = Bob\n", "var username = 'Bob';"},
            {"  ", "[User]\nuser_id = u\nchat_username =\n", "var username = 'StreamUser';"},
        };
        for (String[] c : cases) {
            new File(app.getFilesDir(), "chat_username.txt").delete();
            if (c[0] != null) write("chat_username.txt", c[0]);
            write("user_config.ini", c[1]);
            ActivityController<ExoPlayerActivity> player = open(intent(server.url() + "/live/media.m3u8"));
            pressUp(player.get());
            for (String line : c[2].split("\\n")) assertTrue(chatPage(player.get()), chatPage(player.get()).contains(line));
            player.pause().stop().destroy();
        }
    }

    /**
     * Chat is off for the string False and for two streams: neither player builds a chat view,
     * each root has one child, and UP leaves chatVisible false.
     */
    @Test
    public void noChatWhenDisabledOrForMultiStream() throws Exception {
        server.reply = (path, body) -> new Object[] {404, ""};
        ExoPlayerActivity disabled = open(intent(server.url() + "/live/media.m3u8", "STREAM_CHAT_ENABLED", "False")).get();
        ExoPlayerActivity multi = open(intent(server.url() + "/a/media.m3u8", "STREAM_URL_2", server.url() + "/b/media.m3u8")).get();
        for (ExoPlayerActivity a : List.of(disabled, multi)) {
            assertNull(get(a, "chatWebView"));
            assertEquals(1, ((android.view.ViewGroup) get(a, "rootLayout")).getChildCount());
        }
        pressUp(disabled);
        assertFalse((Boolean) get(disabled, "chatVisible"));
    }

    /**
     * The shadow media player needs media info registered for the exact data source, here 3000 ms
     * long, before it can prepare. play creates no player until the surface exists, so the test
     * fires the surface callbacks by hand, and one idle then reaches playing.
     */
    @Test
    public void nativePlayerStartsWhenPreparedTogglesAndStopsOnBack() throws Exception {
        android.app.Activity host = Robolectric.buildActivity(MyRemoteActivity.class).setup().get();
        String url = server.url() + "/live/seg0.ts";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        NativeTVPlayer view = new NativeTVPlayer(host);
        root.addView(view);
        view.play(url);
        assertNull(get(view, "player"));
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = (MediaPlayer) get(view, "player");
        assertTrue(player.isPlaying());
        // Exactly one request for the segment reaches the server.
        assertTrue(runUntil(() -> server.count("/live/seg0.ts") == 1, 300));

        // CENTER pauses and ENTER resumes. BACK removes the view and releases its player, after
        // which stop must still be callable.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(player.isPlaying());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(player.isPlaying());
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNull(view.getParent());
        assertNull(get(view, "player"));
        view.stop();
    }

    /**
     * Each row is a path, then the expected User-Agent fragment, Referer and Origin joined by a
     * bar with - for absent, then extras as pairs. A known route gets its site's Referer and
     * Origin, and intent extras override both. The wrapped-segment route keeps its own agent and
     * sends no Referer even when one is given, and a User-Agent extra replaces the default.
     */
    @Test
    public void headersFollowTheSourceAndTheIntentOverrides() throws Exception {
        String[][] cases = {
            // url path, extras..., expected "User-Agent|Referer|Origin" (null as "-")
            {"/plain/none.mp4", "ExoPlayer|-|-"},
            {"/romponalis/media.m3u8", "Chrome/149|https://hamis.romponalis.st/|https://hamis.romponalis.st"},
            {"/x/media.m3u8", "Chrome/149|https://ref.example/|https://origin.example",
                "STREAM_HEADER_REFERER", "https://ref.example/", "STREAM_HEADER_ORIGIN", "https://origin.example"},
            {"/refooty.com/none.mp4", "Edg/151|-|-", "STREAM_HEADER_REFERER", "https://ref.example/"},
            {"/ua/none.mp4", "TestAgent|-|-", "STREAM_HEADER_USER_AGENT", "TestAgent"},
        };
        for (String[] c : cases) {
            String[] extras = java.util.Arrays.copyOfRange(c, 2, c.length);
            ActivityController<ExoPlayerActivity> player = open(intent(server.url() + c[0], extras));
            // Waits for this path's first request before reading its headers.
            assertTrue(c[0], runUntil(() -> server.headers.containsKey(c[0]), 500));
            com.sun.net.httpserver.Headers h = server.headers.get(c[0]);
            String[] want = c[1].split("\\|");
            assertTrue(c[0] + " " + h.getFirst("User-Agent"), h.getFirst("User-Agent").contains(want[0]));
            assertEquals(c[0], want[1].equals("-") ? null : want[1], h.getFirst("Referer"));
            assertEquals(c[0], want[2].equals("-") ? null : want[2], h.getFirst("Origin"));
            player.pause().stop().destroy();
        }
    }

    /**
     * Each reply stalls for 3 s of real time and then returns 404, so the player never becomes
     * ready. On the looper clock the overlay still reads loading at 14 s and switches to the
     * offline message at 15 s.
     */
    @Test
    public void streamShowsOfflineAfterFifteenSecondsWithoutReady() throws Exception {
        server.reply = (path, body) -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
            }
            return new Object[] {404, ""};
        };
        ExoPlayerActivity a = open(intent(server.url() + "/slow/media.m3u8")).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_000));
        assertEquals("Stream Loading", overlay(a).getText().toString().split("\n")[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000));
        assertEquals("Stream Offline, Try Another Source!", overlay(a).getText().toString());
        assertEquals(View.VISIBLE, overlay(a).getVisibility());
    }

    @Test
    public void failedLoadsAreShownAndRetriedWithoutLooping() throws Exception {
        // A raw socket that accepts and closes every connection at once. Within 300 ms the player
        // must have connected at least once but fewer than 100 times, so it retries without a
        // tight loop.
        java.net.ServerSocket dropper = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        java.util.concurrent.atomic.AtomicInteger accepted = new java.util.concurrent.atomic.AtomicInteger();
        Thread closer = new Thread(() -> {
            try {
                while (true) {
                    dropper.accept().close();
                    accepted.incrementAndGet();
                }
            } catch (Exception ignored) {
            }
        });
        closer.setDaemon(true);
        closer.start();
        try {
            open(intent("http://127.0.0.1:" + dropper.getLocalPort() + "/live/media.m3u8"));
            // Waits the full 300 ms, as the condition never holds.
            runUntil(() -> false, 300);
            assertTrue(String.valueOf(accepted.get()), accepted.get() > 0 && accepted.get() < 100);
        } finally {
            dropper.close();
        }

        // A refused playlist is shown, and recovery prepares the stream again.
        server.reply = (path, body) -> new Object[] {404, ""};
        open(intent(server.url() + "/gone/media.m3u8"));
        assertTrue(runUntil(() -> logged("Playback error: ERROR_CODE_IO_BAD_HTTP_STATUS"), 1000));
        assertTrue(logged("Player idle — re-preparing stream"));
        long atError = server.count("/gone/media.m3u8");
        assertTrue(runUntil(() -> server.count("/gone/media.m3u8") > atError, 500));
    }

    /**
     * HOME may end in TestSupport.ExitCalled, which the test swallows; either way the quit flag is
     * set and the player is finishing.
     */
    @Test
    public void homeKeyInThePlayerLeavesTheApp() {
        ExoPlayerActivity a = open(intent(server.url() + "/none.mp4")).get();
        try {
            press(a, KeyEvent.KEYCODE_HOME);
        } catch (TestSupport.ExitCalled expected) {
        }
        assertTrue(ReportService.appQuitRequested);
        assertTrue(a.isFinishing());
    }

    /**
     * With the intro path, both BACK and onBackPressed are ignored, and the player finishes itself
     * by 19.5 s of looper time.
     */
    @Test
    public void introBlocksBackAndEndsItself() {
        ExoPlayerActivity a = open(intent(server.url() + "/intro_kivy.mp4")).get();
        press(a, KeyEvent.KEYCODE_BACK);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_500));
        assertTrue(a.isFinishing());
    }

    /**
     * Three ways to close the player. The static flag set before start finishes it at setup, and
     * the update broadcast to this package finishes a running player. A flag set after start is
     * seen within 15 s of looper time, leaving Update Required as the current activity.
     */
    @Test
    public void requiredUpdateKeepsThePlayerClosed() throws Exception {
        TestSupport.setStatic(APIClient.class, "updateRequired", true);
        assertTrue(open(intent(server.url() + "/none.mp4")).get().isFinishing());

        TestSupport.setStatic(APIClient.class, "updateRequired", false);
        ExoPlayerActivity byBroadcast = open(intent(server.url() + "/none.mp4")).get();
        app.sendBroadcast(new Intent(APIClient.ACTION_UPDATE_REQUIRED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(byBroadcast.isFinishing());

        ExoPlayerActivity byPoll = open(intent(server.url() + "/none.mp4")).get();
        TestSupport.setStatic(APIClient.class, "updateRequired", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(byPoll.isFinishing());
        assertEquals("Update Required", APIClient.getCurrentActivity());
    }
}
