/*
 * Plays audio through one MediaPlayer and one song list, both static and shared by every caller.
 * Constructing an instance swaps in a new player and, with two or more songs, prepares a randomly
 * chosen one. The static play/pause, next and previous methods then act on that player and move
 * songIndex with wraparound. getCurrentSong reads the list at songIndex. getAlbumArt stands apart,
 * reading artwork for an album id from the media store.
 */
package com.dalvilix.app.lockscreen.ios10.main.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.dalvilix.app.lockscreen.ios10.main.model.Song;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class Mp3AndroidController {

    /**
     * Null after release() until a new controller is constructed; playOrPause does nothing while
     * it is null.
     */
    public static MediaPlayer mPlayer;

    /**
     * The list order defines which song next and previous move to.
     */
    public static ArrayList<Song> songsList = new ArrayList<>();
    private static int songIndex = 0;

    public Mp3AndroidController() {
        // Each construction replaces the shared static player, releasing the one before.
        if (mPlayer != null) mPlayer.release();
        mPlayer = new MediaPlayer();
        if (songsList.size() > 1) {
            Random rand = new Random();
            // Picks a random start index in [0, size-1]; for example, 5 songs give 0..4. With zero
            // or one song, songIndex keeps its previous value.
            songIndex = rand.nextInt((songsList.size() - 1) - 0 + 1) + 0;

            try {
                mPlayer.reset();
                // The song's data path is the player source; prepare() is synchronous, so on
                // success the player is ready to start when the constructor returns.
                mPlayer.setDataSource(songsList.get(songIndex).getData());
                mPlayer.prepare();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, since index 0 does not exist then.
     */
    public Song getCurrentSong() {
        return songsList.get(songIndex);
    }

    /**
     * A playing player is paused and any other state is started; with no player at all, nothing
     * happens.
     */
    public static void playOrPause() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            if (mPlayer != null) {
                mPlayer.pause();
            }
        } else {
            if (mPlayer != null) {
                mPlayer.start();
            }
        }
    }

    public static void playNext() {
        // Wraps to 0 after the last index; with 3 songs, index 2 goes to 0 and index 0 goes to 1.
        if (songIndex < (songsList.size() - 1)) {
            // songIndex is updated after playSongAt, so it still holds the old index during that
            // call.
            playSongAt(songIndex + 1);
            songIndex = songIndex + 1;
        } else {
            playSongAt(0);
            songIndex = 0;
        }
    }

    /**
     * Takes the same steps as playNext.
     */
    public static void playNextTrack() {
        if (songIndex < (songsList.size() - 1)) {
            playSongAt(songIndex + 1);
            songIndex = songIndex + 1;
        } else {
            playSongAt(0);
            songIndex = 0;
        }
    }

    /**
     * Moves to the previous song and wraps from 0 to the last index. With an empty list, songIndex
     * stays 0.
     */
    public static void playPrevious() {
        if (songIndex > 0) {
            playSongAt(songIndex - 1);
            songIndex = songIndex - 1;
        } else {
            // With 3 songs, index 0 wraps to index 2.
            playSongAt(songsList.size() - 1);
            songIndex = Math.max(songsList.size() - 1, 0);
        }
    }

    /**
     * Queries every external audio row with no projection, selection or sort order; a null cursor
     * or one with no rows skips straight to the close check.
     */
    public static void loadSongs(Context context) {
        ContentResolver musicResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

        if (musicCursor != null && musicCursor.moveToFirst()) {
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.TITLE);
            int idColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media._ID);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);

            do {
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null) musicCursor.close();
    }

    /**
     * Failures are printed and swallowed, so callers go on to update songIndex anyway.
     */
    public static void playSongAt(int songPosition) {
        try {
            mPlayer.reset();
            mPlayer.prepare();
            mPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Catching every exception makes a repeated call harmless: once mPlayer is null, the failing
     * call is caught and nothing changes.
     */
    public static void release() {
        try {
            mPlayer.release();
            mPlayer = null;
        } catch (Exception e) {
        }
    }

    /**
     * Returns the decoded artwork, or null when there is no descriptor, decoding yields nothing,
     * or any Exception or Error occurs, including unboxing a null album_id.
     */
    public static Bitmap getAlbumArt(Context context, Long album_id) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

            // Appends the id as the last path segment, so album 42 gives the artwork URI ending in
            // /42.
            Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");

            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                // Decodes with default options; a null result from decodeFileDescriptor is
                // returned unchanged.
                bm = BitmapFactory.decodeFileDescriptor(fd, null, options);
                pfd.close();
            }
        } catch (Error | Exception ignored) {
        }
        return bm;
    }


}
