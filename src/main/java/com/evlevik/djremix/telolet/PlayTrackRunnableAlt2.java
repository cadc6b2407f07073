/*
 * Shows basic info for an item on Audio114721. It clears the pending item and task, keeps the
 * item's title and description, blanks artist, album, year and Shoutcast, scrolls to the top, and
 * then shows dialog 2.
 */
package com.evlevik.djremix.telolet;

final class PlayTrackRunnableAlt2 implements Runnable
{
    PlayTrackRunnableAlt2(Audio114721 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.gettingTrackItem = null;
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio114721 audio;
    final AudioItem item;
}
