/*
 * A full-size layout that plays one video URL on a SurfaceView and takes remote-style keys. play()
 * registers a surface callback, and only when the surface exists does it build a MediaPlayer,
 * prepare it asynchronously and start it on the prepared event. The player field is the shared
 * state: null means nothing is playing, and stop() releases it and sets it back to null. The back
 * key, a destroyed surface or a setup failure all route through stop(), and the back key also
 * removes the view from its parent. The constructor must receive an Activity, since the context is
 * cast and later used as the data-source context.
 */
package org.obdanix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NativeTVPlayer extends FrameLayout {
    private SurfaceView surfaceView;
    private MediaPlayer player;
    private Activity activity;

    public NativeTVPlayer(Context ctx) {
        super(ctx);
        // Throws ClassCastException when the context is not an Activity.
        this.activity = (Activity) ctx;

        // Surface setup
        surfaceView = new SurfaceView(ctx);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        surfaceView.setLayoutParams(lp);

        // Overlay mode
        surfaceView.setZOrderOnTop(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

        // Set a solid black background for the surface while loading/playing
        surfaceView.setBackgroundColor(Color.BLACK);

        addView(surfaceView);

        // Focus setup for key handling
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The listener only receives keys while this view has focus, which is why it is made
        // focusable and requests focus. Only ACTION_DOWN is handled, so the matching ACTION_UP
        // returns false.
        setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Log.i("NativeTVPlayer", "\ud83d\udd19 Back key pressed");
                    // Releasing first means a later surfaceDestroyed call to stop() finds player
                    // null and does nothing.
                    stop();
                    ((ViewGroup) getParent()).removeView(this);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                           keyCode == KeyEvent.KEYCODE_ENTER) {
                    Log.i("NativeTVPlayer", "\u23ef\ufe0f Toggle play/pause requested");
                    // player is null before surfaceCreated has run and after stop(), so the key is
                    // consumed without any effect then.
                    if (player != null) {
                        if (player.isPlaying()) {
                            player.pause();
                        } else {
                            player.start();
                        }
                    }
                    return true;
                }
            }
            return false;
        });
        setFocusable(true);
        requestFocus();
    }

    // Starts playback once the surface has been created
    public void play(final String videoUrl) {
        // Setup waits for surfaceCreated because setDisplay needs a live surface holder.
        Log.i("NativeTVPlayer", "\ud83c\udfaf Starting play() with URL: " + videoUrl);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("NativeTVPlayer", "\ud83d\udfe2 surfaceCreated triggered");
                try {
                    // === Optional pre-stream connectivity check, off the main thread ===
                    new Thread(() -> {
                        try {
                            java.net.URL url = new java.net.URL(videoUrl);
                            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(3000);
                            conn.connect();
                            Log.i("NativeTVPlayer", "\ud83c\udf10 Stream reachable \u2014 Response: " + conn.getResponseCode());
                        } catch (Exception e) {
                            Log.e("NativeTVPlayer", "\u274c Pre-stream connectivity check failed", e);
                        }
                    }).start();

                    // === MediaPlayer setup ===
                    Log.i("NativeTVPlayer", "\u2699\ufe0f Initializing MediaPlayer...");
                    // Assigned to the field at once so that, if a later step throws, the catch's
                    // stop() releases this partly configured instance.
                    player = new MediaPlayer();
                    Log.i("NativeTVPlayer", "\u2705 MediaPlayer instance created");

                    Log.i("NativeTVPlayer", "\ud83c\udfaf Setting data source...");
                    player.setDataSource(activity, Uri.parse(videoUrl));
                    Log.i("NativeTVPlayer", "\u2705 Data source set");

                    player.setDisplay(holder);
                    Log.i("NativeTVPlayer", "\ud83d\uddbc\ufe0f Display surface set");

                    player.setLooping(false);
                    player.setVolume(0.6f, 0.6f);
                    Log.i("NativeTVPlayer", "\ud83d\udd09 Volume configured");

                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    Log.i("NativeTVPlayer", "\ud83c\udfa7 Audio stream type set");
                    // Passing null clears any preferred output device, leaving routing to the
                    // system default.
                    player.setPreferredDevice(null);
                    Log.i("NativeTVPlayer", "\u2699\ufe0f setPreferredDevice(null) invoked for software fallback");

                    // prepareAsync returns immediately, and playback starts only here once
                    // preparation completes.
                    player.setOnPreparedListener(mp -> {
                        Log.i("NativeTVPlayer", "\u2705 MediaPlayer prepared \u2014 starting playback");
                        mp.start();
                    });

                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // report completion.
                    player.setOnErrorListener((mp, what, extra) -> {
                        Log.e("NativeTVPlayer", "\u274c MediaPlayer error \u2014 what=" + what + ", extra=" + extra);
                        return true;
                    });

                    player.setOnInfoListener((mp, what, extra) -> {
                        Log.i("NativeTVPlayer", "\u2139\ufe0f onInfo: what=" + what + ", extra=" + extra);
                        return false;
                    });

                    Log.i("NativeTVPlayer", "\ud83d\ude80 Calling prepareAsync()");
                    player.prepareAsync();

                } catch (Exception e) {
                    Log.e("NativeTVPlayer", "\u274c Exception in surfaceCreated/play()", e);
                    e.printStackTrace();
                    // No half-set-up player is kept.
                    stop();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.i("NativeTVPlayer", "\ud83d\udcd0 surfaceChanged");
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.i("NativeTVPlayer", "\ud83e\uddf9 surfaceDestroyed \u2014 stopping player");
                // The display surface is gone, so the player is stopped and released along with
                // it.
                stop();
            }
        });

        // Raises this view above its siblings in the parent and requests a redraw.
        bringToFront();
        invalidate();
    }

    /**
     * Can be called any number of times. Once player is null, later calls do nothing.
     */
    public void stop() {
        if (player != null) {
            try {
                Log.i("NativeTVPlayer", "\u23f9\ufe0f Stopping MediaPlayer");
                // MediaPlayer.stop throws IllegalStateException in states such as idle or error,
                // which is caught and logged here.
                player.stop();
            } catch (Exception e) {
                Log.e("NativeTVPlayer", "\u26a0\ufe0f Exception during stop()", e);
                e.printStackTrace();
            } finally {
                // Release even when stop() fails (e.g. in the error state)
                player.release();
                player = null;
            }
        }
    }
}
