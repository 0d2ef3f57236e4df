package com.dalvilix.app.lockscreen.ios10.lib.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalvilix.app.lockscreen.ios10.R;
import com.dalvilix.app.lockscreen.ios10.main.MainApplication;
import com.dalvilix.app.lockscreen.ios10.main.model.Song;
import com.dalvilix.app.lockscreen.ios10.main.ui.ActivityLockScreen;
import com.dalvilix.app.lockscreen.ios10.main.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.Random;
import com.dalvilix.app.lockscreen.ios10.main.util.Constants;

/**
 * The service will create a music player instance needed for the locker.
 * The service will load all the scanned music files from the storage
 * to the playlist. When there is a track, the player will be prepared
 * with a random track but not started until playback is requested.
 * When the user plays a track this will create and update the
 * notification, which opens the lock screen when touched.
 */
public class MusicPlayerService extends Service {

    private static String TAG = "MusicPlayerService";

    private static Context mContext;

    private static NotificationManager notificationManager; //Notification manager to add our custom notification for music player

    private static int pausedAt = 0; //variable to track the paused at position.

    private static int songIndex = 0; //current song position in the play list

    public static String stabilisingTitle, stabilisingMessage; //notification title n message

    public static MediaPlayer mPlayer; //music player instance

    public static boolean autoPlay, isAlive;

    public static ArrayList<Song> songsList = new ArrayList<>(); //play list

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates and initialises the music player.
     * Loading the storage songs to the song list.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        mPlayer = new MediaPlayer();
        pausedAt = 0;

        stabilisingTitle = getString(R.string.app_name);
        stabilisingMessage = getString(R.string.notification_content_stable);

        new AsyncLoadMediaPlayList().execute();

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "onPrepared: Player prepared");
                MainApplication.songNowPlaying = songsList.get(songIndex); //setting the current song to the application level variable
                mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_READY));
            }
        });

        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                playNext();
            }
        });

        isAlive = true;
        autoPlay = false;

        Log.i(TAG, "Music player service started");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyPlayer();
        notificationManager.cancel(Constants.NOTIFICATION_ID_MUSIC);
        isAlive = false;
        Log.i(TAG, "Music player service stopped");
    }

    /**
     * To get the NOW PLAYING song instance
     *
     * @return current playing song
     */
    public static synchronized Song getSong() {
        return songsList.get(songIndex);
    }

    /**
     * Users playing the track or not?
     */
    public static boolean isPlaying() {
        return (mPlayer != null && mPlayer.isPlaying());
    }

    /**
     * This will reinitialise all the songs from the directory to the playlist.
     */
    public static void syncPlayList() {
        Log.i(TAG, "syncPlayList: Sync play list started");
        pausedAt = 0;
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            notificationManager.cancel(Constants.NOTIFICATION_ID_MUSIC);
            mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_PAUSE));
        }
        new AsyncLoadMediaPlayList().execute();
    }

    /**
     * Play n pause, helper method to achive this functionality.
     */
    public static void playPause() {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
                pausedAt = mPlayer.getCurrentPosition();
                if (PreferenceUtil.readBooleanFromSharedPreferences(mContext, PreferenceUtil.KEY_LOCKSCREEN_STABILISE))
                    createNotification(true);
                else notificationManager.cancel(Constants.NOTIFICATION_ID_MUSIC);
                Log.d(TAG, "Paused at: " + pausedAt);
                mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_PAUSE));
            } else {
                playIt(songIndex);
            }
        }
    }

    /**
     * This method will move to the next song in the play list.
     */
    public static void playNext() {
        pausedAt = 0;
        if (songIndex < (songsList.size() - 1)) {
            playIt(songIndex + 1);
            songIndex++;
        } else {
            playIt(0);
            songIndex = 0;
        }
    }

    /**
     * This method will move to the previous song in the play list.
     */
    public static void playPrevious() {
        pausedAt = 0;
        if (songIndex > 0) {
            playIt(songIndex - 1);
            songIndex--;
        } else {
            songIndex = Math.max(songsList.size() - 1, 0);
            playIt(songIndex);
        }
    }

    /**
     * Direct playing the song. 'Play Now'
     *
     * @param index Position to be played.
     */
    public static void playIt(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One thread at a time uses the shared player and list.
                synchronized (MusicPlayerService.class) {
                    try {
                        if (songsList.size() == 0) { //empty playlist
                            MainApplication.songNowPlaying = null;
                            mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_EMPTY));
                        } else {
                            mPlayer.reset();
                            mPlayer.setDataSource(songsList.get(index).getData());
                            mPlayer.prepare();
                            if (pausedAt > 0) mPlayer.seekTo(pausedAt);
                            Log.i(TAG, "playIt: Play started at " + pausedAt);
                            mPlayer.start();
                            MainApplication.songNowPlaying = songsList.get(index);
                            mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_PLAY));
                            createNotification(false); //create the player notification
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mContext.sendBroadcast(new Intent(Constants.INTENT_ACTION_MUSIC_PAUSE));
                    }
                }
            }
        }).start();
    }

    /**
     * Destroy the player set it to null.
     */
    public void destroyPlayer() {
        try {
            mPlayer.release();
            mPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the music player notification.
     * Single notification for the whole app.
     *
     * @param isStabilise true to show the stabilising notification instead of the now playing one
     */
    private static void createNotification(boolean isStabilise) {
        //pending intent for lockpager
        Intent intent = new Intent(mContext, ActivityLockScreen.class);
        intent.putExtra(Constants.KEY_INTENT_EXTRA_LOCK, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

        Bitmap bm = null;
        String title = "iOS10 Lock Screen - Touch to Lock";
        String content = "Now Playing - " + MainApplication.songNowPlaying.getTitle() + " by " + MainApplication.songNowPlaying.getArtist();
        int smallIconRes = R.drawable.app_notification_music_play;

        if (isStabilise) {
            bm = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);
            title = stabilisingTitle;
            content = stabilisingMessage;
            smallIconRes = R.drawable.app_notification_lock;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(title).setContentText(content).setLargeIcon(bm).setSmallIcon(smallIconRes);
        mBuilder.setContentIntent(pi);
        notificationManager.notify(Constants.NOTIFICATION_ID_MUSIC, mBuilder.getNotification());
    }

    private static class AsyncLoadMediaPlayList extends AsyncTask<Void, Void, Void> {

        /**
         * Load the play list.
         */
        @Override
        protected Void doInBackground(Void... params) {

            // Filled aside, so readers keep the old list until the new one is complete.
            ArrayList<Song> songs = new ArrayList<>();

            Log.i(TAG, "doInBackground: Preparing play list");

            ContentResolver musicResolver = mContext.getContentResolver();
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Cursor musicCursor = musicResolver.query(musicUri, null, null, null, null);

            if (musicCursor != null && musicCursor.moveToFirst()) {
                int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
                int artistColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                do {
                    String thisTitle = musicCursor.getString(titleColumn);
                    Log.i(TAG, "Song ** " + thisTitle + " ** added");
                    Song song = new Song(musicCursor.getLong(idColumn), thisTitle, musicCursor.getString(artistColumn));
                    song.setData(musicCursor.getString(pathColumn));
                    song.setDuration(musicCursor.getLong(durationColumn));
                    songs.add(song);
                } while (musicCursor.moveToNext());
            }
            if (musicCursor != null) musicCursor.close();

            synchronized (MusicPlayerService.class) {
                songsList = songs;

                Log.i(TAG, "doInBackground: Play list prepared");
                Log.i(TAG, "doInBackground: Total songs " + songsList.size());

                if (songsList.size() > 0) {
                    songIndex = new Random().nextInt((songsList.size() - 1) + 1); //random position in the play list
                    try {
                        mPlayer.reset();
                        mPlayer.setDataSource(songsList.get(songIndex).getData());
                        mPlayer.prepare();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(songsList.size() == 0) {
                    songIndex = 0;
                    MainApplication.songNowPlaying = null;
                }
            }

            return null;
        }
    }
}
