/*
 * Drives ActivityLockScreen under Robolectric to check its music panel against MusicPlayerService,
 * whose songs come from the MusicPlayerServiceTest.Songs store and whose embedded pictures come
 * from the Pictures shadow's path-keyed map. lock() builds the activity and picks, from the views
 * added to the window manager, the one holding the music layout; every lookup and click then goes
 * through that root. The service is created separately with buildService, so a test chooses
 * whether the lock opens before or after the player is ready. Main-looper work is drained by
 * settle(), and playback changes are polled with await until their condition holds. Static state
 * shared across tests is reset in setUp.
 */
package com.dalvilix.app.lockscreen.ios10.main.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerService;
import com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerServiceTest;
import com.dalvilix.app.lockscreen.ios10.lib.ui.Dispatcher;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import static com.dalvilix.app.lockscreen.ios10.lib.service.MusicPlayerServiceTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen's music panel, with songs from the host's media store and pictures embedded in the files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ActivityLockScreenMusicTest.Pictures.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityLockScreenMusicTest {

    /** The host's reader of song files: the picture embedded in each file, by path. */
    @Implements(MediaMetadataRetriever.class)
    public static class Pictures extends ShadowMediaMetadataRetriever {
        /**
         * One map for every retriever instance, keyed by file path; a path never put here yields
         * null, which the tests pair with the default album drawable. Being static, it is cleared
         * in setUp.
         */
        static final Map<String, byte[]> EMBEDDED = new HashMap<>();
        /**
         * Set per retriever by setDataSource; before that it is null, and HashMap looks up a null
         * key like any other, so getEmbeddedPicture still returns null.
         */
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Only records the path: nothing is read, so made-up paths such as /music/one.mp3
            // work.
            this.path = path;
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return EMBEDDED.get(path);
        }
    }

    private static final String PREF = "COM_AFD_APP_LOCKSCREEN_IOS10.PREF.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityLockScreen> controller;
    private Activity lock;
    private View root;

    @Before
    public void setUp() {
        MusicPlayerServiceTest.Songs.install();
        MusicPlayerService.isAlive = false; // left by an earlier test in this process
        // The static player is dropped too, so no player from an earlier test remains in the
        // field.
        MusicPlayerService.mPlayer = null;
        Pictures.EMBEDDED.clear();
        // Music player switched on (1); unlockPausesOrStopsTheMusic later writes 0 and expects the
        // panel to be GONE.
        PreferenceUtil.saveIntInSharedPreferences(app, PREF + "musicplayer", 1);
    }

    /** Buttons wait for the player; once ready the panel shows the song and the buttons play, skip and sync. */
    @Test
    public void panelShowsTheSongAndItsButtonsPlay() {
        lock();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutMusicPlayer).getVisibility());
        assertEquals("Loading songs…", text(R.id.textNotificationToast));
        // Building the lock only asked for the service through startService; Robolectric records
        // that intent but does not create the service, which is why the panel still shows the
        // loading toast until buildService below.
        assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        click(R.id.imageMusicNext);
        assertEquals("The music player is not ready yet", text(R.id.textNotificationToast));

        // The panel turns ready only after the service exists; settle delivers the resulting
        // main-looper work before the toast is read.
        Robolectric.buildService(MusicPlayerService.class).create();
        settle();
        assertEquals("Music player ready", text(R.id.textNotificationToast));
        assertEquals(MainApplication.songNowPlaying.getTitle(), text(R.id.textMusicSongName));
        assertEquals(MainApplication.songNowPlaying.getArtist(), text(R.id.textMusicArtist));
        assertEquals(MainApplication.songNowPlaying.getDuration(), text(R.id.textMusicSongLength));
        // No picture is registered for the current song, so the art falls back to the default
        // drawable.
        assertEquals(R.drawable.music_default_album, image(R.id.imageMusicArt));

        String before = MainApplication.songNowPlaying.getTitle();
        click(R.id.imageMusicNext);
        // Skipping is not finished when the click returns, so await polls until the player plays
        // again and the title differs from the one read before the click.
        await(() -> MusicPlayerService.isPlaying() && !before.equals(text(R.id.textMusicSongName)));
        click(R.id.imageMusicPlayPause);
        settle();
        assertFalse(MusicPlayerService.isPlaying());
        assertEquals(R.drawable.music_play, image(R.id.imageMusicPlayPause));

        // Adds a row (id, title, artist, path, duration in milliseconds, going by its values) to
        // the live store; the sync button must make the service reload, and the expected size of 4
        // includes this row.
        MusicPlayerServiceTest.Songs.rows.addRow(new Object[]{4, "Four", "Di", "/music/four.mp3", 1000L});
        click(R.id.imageMusicSync);
        settle();
        assertEquals("Updating the song list…", text(R.id.textNotificationToast));
        assertEquals(4, MusicPlayerService.songsList.size());
    }

    /** The song's picture shows, and with full-screen album art it becomes the wallpaper while playing. */
    @Test
    public void albumArtBecomesTheWallpaperWhilePlaying() throws Exception {
        // A 200×200 PNG of one flat colour, registered as the embedded picture of /music/one.mp3
        // only; the other songs have none.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFFC62828);
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Pictures.EMBEDDED.put("/music/one.mp3", png.toByteArray());
        // Full-screen album art on: the picture should replace the wallpaper while its song plays.
        PreferenceUtil.saveBooleanInSharedPreferences(app, PREF + "musicplayerfullscreenalbum", true);
        Robolectric.buildService(MusicPlayerService.class).create();
        settle();
        lock();
        SubsamplingScaleImageView wallpaper = root.findViewById(R.id.backgroundWallpaper);
        // Source width of the stored wallpaper before any album art, used later to show the
        // wallpaper has been put back.
        int wallpaperWidth = wallpaper.getSWidth();

        click(R.id.imageMusicPlayPause);
        await(MusicPlayerService::isPlaying);
        // Which song plays first is not fixed, so this skips at most twice, waiting after each
        // skip for a new title, until One is current.
        for (int i = 0; i < 2 && !"One".equals(text(R.id.textMusicSongName)); i++) {
            String was = text(R.id.textMusicSongName);
            click(R.id.imageMusicNext);
            await(() -> MusicPlayerService.isPlaying() && !was.equals(text(R.id.textMusicSongName)));
        }
        assertEquals("One", text(R.id.textMusicSongName));
        // Width 200 proves the decoded embedded picture is shown rather than the default art.
        assertEquals(200, ((BitmapDrawable) ((ImageView) root.findViewById(R.id.imageMusicArt)).getDrawable()).getBitmap().getWidth());
        Bitmap drawn = Bitmap.createBitmap(wallpaper.getWidth(), wallpaper.getHeight(), Bitmap.Config.ARGB_8888);
        wallpaper.draw(new Canvas(drawn)); // blurred picture edge to edge
        // The source is a single colour, so blurring leaves it unchanged, and exact equality at
        // two opposite corners shows it covers the whole view.
        assertEquals(0xFFC62828, drawn.getPixel(0, 0));
        assertEquals(0xFFC62828, drawn.getPixel(drawn.getWidth() - 1, drawn.getHeight() - 1));

        click(R.id.imageMusicPlayPause);
        settle();
        // Pausing restores the stored wallpaper: its source width matches the one recorded before
        // playback.
        assertEquals(wallpaperWidth, wallpaper.getSWidth());

        click(R.id.imageMusicNext);
        await(() -> MusicPlayerService.isPlaying() && "Two".equals(text(R.id.textMusicSongName)));
        // Two has no embedded picture, so even while it plays the stored wallpaper stays and the
        // art view shows the default.
        assertEquals(wallpaperWidth, wallpaper.getSWidth());
        assertEquals(R.drawable.music_default_album, image(R.id.imageMusicArt));
    }

    /** A store of one song: the player gets ready and plays it. */
    @Test
    public void oneSongIsPreparedAndPlays() {
        // A one-row cursor with the store's own columns replaces Songs.rows, so the player is
        // prepared with a single song.
        MatrixCursor one = new MatrixCursor(MusicPlayerServiceTest.Songs.rows.getColumnNames());
        one.addRow(new Object[]{1, "One", "Ann", "/music/one.mp3", 225000L});
        MusicPlayerServiceTest.Songs.rows = one;
        lock();
        Robolectric.buildService(MusicPlayerService.class).create();
        settle();
        assertEquals("Music player ready", text(R.id.textNotificationToast));
        click(R.id.imageMusicPlayPause);
        await(MusicPlayerService::isPlaying);
        assertEquals("One", text(R.id.textMusicSongName));
    }

    /** The play/pause button shows pause while the song plays, play once paused. */
    @Test
    public void playPauseButtonFollowsThePlayer() {
        Robolectric.buildService(MusicPlayerService.class).create();
        settle();
        lock();
        click(R.id.imageMusicPlayPause);
        // The icon is awaited together with playback, since it may change a little after the
        // player reports playing.
        await(() -> MusicPlayerService.isPlaying() && image(R.id.imageMusicPlayPause) == R.drawable.music_pause);
        click(R.id.imageMusicPlayPause);
        settle();
        assertEquals(R.drawable.music_play, image(R.id.imageMusicPlayPause));
    }

    /** On unlock the music pauses unless play-after-unlock is on; with the player disabled its service stops. */
    @Test
    public void unlockPausesOrStopsTheMusic() {
        // Default settings: unlocking while music plays pauses it.
        playing();
        unlock();
        assertFalse(MusicPlayerService.isPlaying());

        PreferenceUtil.saveBooleanInSharedPreferences(app, PREF + "musicplayerplayafterunlock", true);
        // Once isAlive is true, playing() skips building a second service and only opens a fresh
        // lock, the previous one having finished.
        playing();
        unlock();
        assertTrue(MusicPlayerService.isPlaying());

        // Player disabled (0): the next lock hides the panel and its unlock stops the service.
        PreferenceUtil.saveIntInSharedPreferences(app, PREF + "musicplayer", 0);
        lock();
        assertEquals(View.GONE, root.findViewById(R.id.layoutMusicPlayer).getVisibility());
        unlock();
        assertEquals(MusicPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** An incoming call takes the shown lock down (the lock service's call handler does this) and pauses the music. */
    @Test
    public void callPausesTheMusic() {
        playing();
        // Robolectric only records this activity start; the next line hands the recorded intent to
        // the lock already shown.
        Dispatcher.startLockScreenActivity(ActivityLockScreen.class, app, false);
        controller.newIntent(shadowOf(app).getNextStartedActivity()); // singleTask: the shown lock gets it
        settle();
        assertTrue(lock.isFinishing());
        assertFalse(MusicPlayerService.isPlaying());
    }

    /**
     * Creates the service only if none is alive, opens a new lock, presses play and waits until
     * the player is playing.
     */
    private void playing() {
        if (!MusicPlayerService.isAlive) Robolectric.buildService(MusicPlayerService.class).create();
        settle();
        lock();
        click(R.id.imageMusicPlayPause);
        await(MusicPlayerService::isPlaying);
    }

    /** The user drags the lock page aside (no PIN set). */
    private void unlock() {
        ((ViewPager) root.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        settle();
        assertTrue(lock.isFinishing());
    }

    private void lock() {
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        controller = Robolectric.buildActivity(ActivityLockScreen.class).setup();
        lock = controller.get();
        settle();
        // root becomes the last window view that contains the music layout; if none does, it keeps
        // the previous lock's view.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (view.findViewById(R.id.layoutMusicPlayer) != null) root = view;
    }

    private void click(int id) {
        root.findViewById(id).performClick();
    }

    private int image(int id) {
        // Resource id the drawable was inflated from, as recorded by Robolectric, so icons compare
        // directly with R.drawable constants.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void settle() {
        // Runs every main-looper task due now without moving the clock, so posts delayed into the
        // future stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
