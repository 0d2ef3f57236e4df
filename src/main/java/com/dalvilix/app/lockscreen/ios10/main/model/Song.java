/*
 * Describes one audio track: id, title and artist are fixed by the constructor, while the file
 * path and formatted duration stay null until their setters run. Mp3AndroidController uses getData
 * as the player source.
 */
package com.dalvilix.app.lockscreen.ios10.main.model;

import java.util.concurrent.TimeUnit;

public class Song {

    private long songId;
    private String songTitle;
    private String songArtist;

    private String songData;
    private String songDuration;

    public Song(long songID, String songTitle, String songArtist) {
        this.songId = songID;
        this.songTitle = songTitle;
        this.songArtist = songArtist;
    }

    public long getId() {
        return songId;
    }

    public String getTitle() {
        return songTitle;
    }

    public String getArtist() {
        return songArtist;
    }

    public String getData() {
        return songData;
    }

    public String getDuration() {
        return songDuration;
    }

    /**
     * Formats milliseconds as minutes:seconds with zero-padded seconds; 185000 ms gives 3:05, and
     * 3725000 ms gives 62:05 because minutes are never split into hours.
     */
    public void setDuration(long duration) {
        songDuration = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(duration)) + ":"
                + String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
    }

    public void setData(String data) {
        songData = data;
    }
}
