/*
 * Tests MusicPlayerService with a test media-store provider, Songs, and Robolectric's shadow
 * MediaPlayer. Songs.install runs AsyncTasks inline, serves three audio rows and gives every data
 * source a 60-second length. setUp also records the last word of each music.* broadcast into
 * actions. Tests start the service, press playPause, playNext and playPrevious or call
 * syncPlayList, then wait with await. await polls while idling the main looper, because playback
 * runs on the service's own thread. Results are read from the service's statics, from
 * MainApplication.songNowPlaying and from the text of notification 56984.
 */
package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.Song;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music service, with songs listed by the host's media store and played by its MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {

    /** The host's media store: its audio rows (id, title, artist, path, duration). */
    public static class Songs extends ContentProvider {
        /**
         * The cursor every query returns, the same object each time. Tests replace it before start
         * to change what the store holds.
         */
        public static MatrixCursor rows;
        /** Counted down when the store is read; the read waits for {@code release}. */
        public static CountDownLatch queried, release;

        /** Gives the host three songs, a media store and a player that knows them. */
        public static void install() {
            // AsyncTasks now run on the calling thread, so the store read finishes within the call
            // that starts it; only theSongIsStillReadWhileTheStoreIsReadAgain swaps in a new
            // thread.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Latches start at zero, so query neither blocks nor waits until a test replaces them.
            queried = new CountDownLatch(0);
            release = new CountDownLatch(0);
            rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION});
            rows.addRow(new Object[]{1, "One", "Ann", "/music/one.mp3", 225000L});
            rows.addRow(new Object[]{2, "Two", "Bob", "/music/two.mp3", 61000L});
            rows.addRow(new Object[]{3, "Three", "Cy", "/music/three.mp3", 3900000L});
            // Registered under MediaStore.AUTHORITY so that media-store queries made by the
            // service reach this provider.
            Robolectric.buildContentProvider(Songs.class).create(MediaStore.AUTHORITY);
            // Each source reports a 60000 ms length and a preparation delay of 0, so prepare
            // completes at once.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        }

        /**
         * Ignores the URI, projection, selection and order. It signals queried, then blocks until
         * release opens; an interrupt turns into an AssertionError.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            queried.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return rows;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Suffixes of the music broadcasts in arrival order, such as "ready" or "pause".
     */
    private final List<String> actions = new ArrayList<>();
    private ServiceController<MusicPlayerService> service;

    @Before
    public void setUp() {
        Songs.install();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ready", "play", "pause", "empty"}) filter.addAction("com.dalvilix.app.lockscreen.ios10.music." + action);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last '.':
                // "com.dalvilix.app.lockscreen.ios10.music.ready" becomes "ready".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @Test
    public void loadsTheStoreAndPreparesARandomSong() {
        start();
        List<String> shown = new ArrayList<>();
        for (Song song : MusicPlayerService.songsList) shown.add(song.getTitle() + " " + song.getArtist() + " " + song.getData() + " " + song.getDuration());
        // Songs are listed in store order, with durations turned from milliseconds into minutes
        // and seconds without an hour field: 225000 becomes 3:45, 61000 becomes 1:01 and 3900000
        // becomes 65:00.
        assertEquals(List.of("One Ann /music/one.mp3 3:45", "Two Bob /music/two.mp3 1:01", "Three Cy /music/three.mp3 65:00"), shown);
        assertEquals(List.of("ready"), actions);
        // The prepared song is picked at random, so the test only requires that it is one of the
        // list.
        assertTrue(MusicPlayerService.songsList.contains(MainApplication.songNowPlaying));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(MusicPlayerService.mPlayer).getState());
        assertEquals(DataSource.toDataSource(MainApplication.songNowPlaying.getData()), shadowOf(MusicPlayerService.mPlayer).getDataSource());
    }

    /** Play/pause with its notification (or the stabiliser's), next and previous wrapping at both ends. */
    @Test
    public void buttonsPlayThroughThePlayer() {
        start();
        int first = MusicPlayerService.songsList.indexOf(MainApplication.songNowPlaying);
        play(); // with the "Now Playing - title by artist" notification

        // Pressing playPause again while playing pauses playback; with the stabiliser preference
        // off, the notification is removed.
        MusicPlayerService.playPause();
        settle();
        assertFalse(MusicPlayerService.isPlaying());
        assertEquals("pause", last());
        assertNull(notificationText());

        // With the stabiliser on, a pause leaves a notification showing the stable text instead of
        // removing it.
        PreferenceUtil.saveBooleanInSharedPreferences(app, "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.lockscreenstabilise", true);
        play();
        MusicPlayerService.playPause();
        settle();
        assertEquals(app.getString(R.string.notification_content_stable), notificationText());

        for (int step = 1; step <= 3; step++) {
            MusicPlayerService.playNext();
            // Next wraps past the end: with first = 2, step 1 gives (2 + 1) % 3 = 0. Three steps
            // come back to the first song.
            Song next = MusicPlayerService.songsList.get((first + step) % 3);
            await(() -> MusicPlayerService.isPlaying() && playing(next));
            assertEquals(DataSource.toDataSource(next.getData()), shadowOf(MusicPlayerService.mPlayer).getDataSource());
        }
        for (int step = 1; step <= 3; step++) {
            MusicPlayerService.playPrevious();
            // Adding 3 keeps the index from going negative: with first = 0, step 1 gives (0 + 3 -
            // 1) % 3 = 2.
            Song previous = MusicPlayerService.songsList.get((first + 3 - step) % 3);
            await(() -> MusicPlayerService.isPlaying() && playing(previous));
        }
    }

    @Test
    public void theSongIsStillReadWhileTheStoreIsReadAgain() throws Exception {
        start();
        Song song = MusicPlayerService.getSong();
        // Latches with a count of one make the next query signal and then block until released.
        Songs.queried = new CountDownLatch(1);
        Songs.release = new CountDownLatch(1);
        // Runs the reload on a new thread, so syncPlayList returns while the query is still
        // blocked.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        MusicPlayerService.syncPlayList();
        Songs.queried.await();
        // While the store is being read, getSong still returns the very same Song object.
        assertSame(song, MusicPlayerService.getSong());
        Songs.release.countDown();
        // After release, the rebuilt list yields a different Song object, and it still holds all
        // three rows.
        await(() -> MusicPlayerService.getSong() != song);
        assertEquals(3, MusicPlayerService.songsList.size());
    }

    @Test
    public void emptyStoreBroadcastsEmpty() {
        // A cursor with only an _ID column and no rows, which is an empty store.
        Songs.rows = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID});
        start();
        MusicPlayerService.playPause();
        await(() -> actions.contains("empty"));
        assertNull(MainApplication.songNowPlaying);
        assertFalse(actions.contains("ready"));
    }

    @Test
    public void stoppingReleasesThePlayer() {
        start();
        play();
        service.destroy();
        assertNull(MusicPlayerService.mPlayer);
        assertFalse(MusicPlayerService.isAlive);
        assertNull(notificationText());
    }

    /**
     * Creates the service and idles the main looper so work posted during create runs before
     * isAlive is checked.
     */
    private void start() {
        service = Robolectric.buildService(MusicPlayerService.class).create();
        settle();
        assertTrue(MusicPlayerService.isAlive);
    }

    private void play() {
        MusicPlayerService.playPause();
        // Waits until the player runs and the notification names the current song.
        await(() -> MusicPlayerService.isPlaying() && playing(MainApplication.songNowPlaying));
    }

    private boolean playing(Song song) {
        // For the song One by Ann, the expected text is "Now Playing - One by Ann".
        return ("Now Playing - " + song.getTitle() + " by " + song.getArtist()).equals(notificationText());
    }

    private String last() {
        return actions.get(actions.size() - 1);
    }

    private String notificationText() {
        // Null when the notification manager holds nothing under id 56984.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(56984);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service plays on a thread of its own: waits for it, letting the main looper run. */
    public static void await(BooleanSupplier done) {
        // Up to 500 rounds of 10 ms, about five seconds. The final idle and assertion make a
        // timeout fail the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
        settle();
        assertTrue(done.getAsBoolean());
    }
}
