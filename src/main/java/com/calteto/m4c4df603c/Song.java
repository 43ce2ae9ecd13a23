/*
 * Holds one track's display fields; the history list fills title, artist and artwork URL, leaving
 * bigImageUrl and time empty.
 */
package com.calteto.m4c4df603c;

public class Song {
    String title, artist, imageUrl, bigImageUrl, time;

    Song(String title, String artist, String imageUrl, String bigImageUrl, String time)
    {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }

}
