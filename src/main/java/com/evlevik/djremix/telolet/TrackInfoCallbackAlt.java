/*
 * Fills Audio114721's track info from loaded metadata and shows dialog 2 once dialog 3 is gone and
 * the pending item and task are cleared.
 */
package com.evlevik.djremix.telolet;

final class TrackInfoCallbackAlt implements TrackInfoListener
{
    TrackInfoCallbackAlt(Audio114721 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo2 trackInfo) {
        audio.removeDialog(3);
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.getTitle();
        // Missing metadata gives empty artist, album and year. The item always supplies the title
        // and description, and Shoutcast is always empty.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.getArtist();
            audio.trackInfoAlbum = trackInfo.getAlbum();
            audio.trackInfoYear = trackInfo.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoTask = null;
        audio.showDialog(2);
    }

    final Audio114721 audio;
    final AudioItem item;
}
