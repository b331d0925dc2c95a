/*
 * Holds one song-history row; the constructor takes both image URLs before the time string.
 */
package com.melnetor.m469cdac01;

public class Song  {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _image;
        bigImageUrl = _bigImage;
    }
}
