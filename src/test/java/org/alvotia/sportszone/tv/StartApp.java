package org.alvotia.sportszone.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app as the host does, under Robolectric, and prints what it shows and reports. Not a
 * test: run it by name (README), with -Dreport.server.url, -Dstream.url, -Dstream.title and
 * -Drun.seconds (looper time).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String[] STATES = {"?", "IDLE", "BUFFERING", "READY", "ENDED"};

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MyRemoteActivity.class).setup();
        Robolectric.buildService(ReportService.class,
                new Intent(app, ReportService.class).putExtra("APP_VERSION", "4.2.5")).create().startCommand(0, 1);
        ExoPlayerActivity player = Robolectric.buildActivity(ExoPlayerActivity.class, new Intent(app, ExoPlayerActivity.class)
                .putExtra("STREAM_URL", System.getProperty("stream.url"))
                .putExtra("STREAM_TITLE", System.getProperty("stream.title", ""))).setup().get();
        TextView status = player.getWindow().getDecorView().findViewWithTag("bufferingOverlay");
        String shown = "";
        int logged = 0;
        long steps = Long.parseLong(System.getProperty("run.seconds", "150")) * 10;
        for (long i = 0; i < steps && !player.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
            ExoPlayer exo = (ExoPlayer) TestSupport.get(player, "player");
            String now = "status: " + status.getText().toString().replace('\n', ' ')
                    + (status.isShown() ? "" : " (hidden)") + " | state: " + (exo == null ? "-" : STATES[exo.getPlaybackState()]);
            if (!now.equals(shown)) System.out.println("[" + i / 10 + " s] " + (shown = now));
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("APIClient");
            for (; logged < logs.size(); logged++) {
                String msg = logs.get(logged).msg;
                if (msg.toLowerCase().contains("response") || msg.contains("Ping success")
                        || msg.contains("Update required") || msg.contains("banned") || msg.contains("Kick")) {
                    System.out.println("[" + i / 10 + " s] " + msg);
                }
            }
        }
    }
}
