/*
 * Drives MusicPlayService under Robolectric by broadcasting action intents to it and checking both
 * the shadow MediaPlayer and the intents the service broadcasts back. setUp registers canned media
 * for the three paths, captures each player the service creates, records every reply broadcast in
 * arrival order, and only then creates the service. Each test sends commands through send, which
 * idles the main looper so the service has reacted before any assertion. Playback time is moved
 * forward by idling the looper for a duration, and last reads the newest recorded reply of a given
 * action.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
    /**
     * Every command sent and every reply recorded uses this prefix followed by a suffix such as
     * PLAY or PLAY_STATE.
     */
    private static final String ACTION = "com.solvito.zyyaoshi.tiku.action.";
    private static final String LOCAL = "/sdcard/lesson.mp3";
    private static final String HTTP = "http://localhost/lesson.mp3";
    private static final String HTTPS = "https://localhost/lesson.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<MusicPlayService> controller;
    /**
     * Overwritten by the create listener, so player and shadow always refer to the most recently
     * created MediaPlayer.
     */
    private MediaPlayer player;
    private ShadowMediaPlayer shadow;

    @Before
    public void setUp() {
        // MediaInfo takes the duration and the preparation delay, so each path is 60000 ms long.
        // Local and HTTP media prepare at once, while HTTPS needs 1000 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTPS), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            player = p;
            shadow = s;
        });
        IntentFilter filter = new IntentFilter(ACTION + "PLAY_STATE");
        filter.addAction(ACTION + "PLAY_UPDATE_PROGRESS");
        filter.addAction(ACTION + "CURRENT_MUSIC_CHANGED");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Only onCreate runs here, and the tests reach the service through broadcasts rather than
        // start commands.
        controller = Robolectric.buildService(MusicPlayService.class).create();
    }

    @Test
    public void playStartsLocalMediaAndHttpMediaOncePrepared() {
        play(LOCAL);
        assertTrue(player.isPlaying());
        // An empty path leaves the player stopped.
        play("");
        assertFalse(player.isPlaying());
        play(HTTP);
        Intent state = last("PLAY_STATE");
        assertEquals(1, state.getIntExtra("playState", 0));
        // The reported duration of 60000 comes from the media info registered in setUp.
        assertEquals(60000, state.getIntExtra("playduration", 0));
        assertTrue(player.isPlaying());
        // A secure stream takes a second to prepare: PLAY returns at once and playback starts after.
        play(HTTPS);
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(player.isPlaying());
    }

    @Test
    public void playFromAnalysisStartsAtStartMillis() {
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", HTTP).putExtra("fromanaly", true)
                .putExtra("playduration", 20000).putExtra("playstartmills", 30000));
        // The analysis extras make playback begin at playstartmills (30000) instead of 0, and the
        // PLAY_STATE reply then carries no duration.
        assertEquals(30000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertFalse(last("PLAY_STATE").hasExtra("playduration"));
    }

    @Test
    public void pauseThenResumeGoesOnFromTheSamePosition() {
        play(LOCAL);
        // Five seconds of playing followed by five seconds paused leaves the position at 5000,
        // because paused time does not advance it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send(new Intent(ACTION + "PAUSE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(player.isPlaying());
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void stopMakesTheNextPlayLoadTheSourceAgain() {
        play(LOCAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        send(new Intent(ACTION + "STOP"));
        send(new Intent(ACTION + "PLAY").putExtra("newmedia", false));
        assertTrue(player.isPlaying());
        // After STOP, the resume starts over from 0 rather than from the 5000 reached before.
        assertEquals(0, player.getCurrentPosition());
    }

    @Test
    public void seekIgnoresTargetsOutOfRangeOrUnbufferedAndResumesWhenPaused() {
        play(LOCAL);
        // Both -1 and 60000 (equal to the duration) are rejected, so valid targets lie from 0 up
        // to the duration, exclusive of it.
        seek(-1);
        seek(60000);
        assertEquals(0, player.getCurrentPosition());
        send(new Intent(ACTION + "PAUSE"));
        seek(20000);
        assertEquals(20000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        play(HTTP);
        // At 50% buffering, 30000 ms of the 60000 are loaded. A seek to 30000 is ignored, while
        // 29000 lies inside the buffered part and is accepted.
        buffered(50);
        seek(30000);
        assertEquals(0, player.getCurrentPosition());
        seek(29000);
        assertEquals(29000, player.getCurrentPosition());
    }

    @Test
    public void progressAndBufferingAreBroadcast() throws Exception {
        play(LOCAL);
        // Sleeps in real time rather than idling the looper, because progress reports need real
        // time to pass, and the following idle delivers whatever was posted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last("PLAY_UPDATE_PROGRESS").hasExtra("currentProgress"));
        buffered(40);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
    }

    @Test
    public void completionAndErrorBroadcastPlayState4() {
        play(LOCAL);
        // Idling 61 s runs past the 60 s track, which fires completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
        play(HTTP);
        // A reported error ends with the same state 4 as completion.
        shadow.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
    }

    @Test
    public void stopServiceEndsTheProgressThreadAndReleasesThePlayer() throws Exception {
        play(LOCAL);
        Thread.sleep(300);
        send(new Intent(ACTION + "PLAY_STOP_SERVICE"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // The private thread is read by reflection, and join waits at most 3 s before liveness is
        // checked.
        Thread thread = ReflectionHelpers.getField(controller.get(), "workThread");
        thread.join(3000);
        assertFalse(thread.isAlive());
        // END is the shadow state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
    }

    private void play(String path) {
        send(new Intent(ACTION + "PLAY").putExtra("newmediapath", path));
    }

    private void seek(int millis) {
        send(new Intent(ACTION + "SEEKTO").putExtra("currentProgress", millis));
    }

    // The host's player has no network: a test reports how much is buffered.
    private void buffered(int percent) {
        // Reads the listener the service registered, through the player's hidden field, and calls
        // it directly.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, percent);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every recorded intent so that the newest match wins, and returns null when none has
     * arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((ACTION + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
