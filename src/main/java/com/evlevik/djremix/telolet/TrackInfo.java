/*
 * Title, artist, album and genre start as empty strings rather than null, and items starts as an
 * empty list beside the given owner.
 */
package com.evlevik.djremix.telolet;

import java.util.ArrayList;
import java.util.List;

final class TrackInfo
{
    final ItemOwner owner;

    String title;

    String artist;

    String album;

    String genre;

    List items;

    TrackInfo(ItemOwner owner)
    {
        this.owner = owner;
        title = "";
        artist = "";
        album = "";
        genre = "";
        items = new ArrayList();
    }
}
