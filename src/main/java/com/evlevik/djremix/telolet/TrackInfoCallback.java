/*
 * Receives loaded metadata for an item and shows it. It removes dialog 3, clears the pending item,
 * fills the track info fields, resets the scroll to the top and clears the task before it shows
 * dialog 2.
 */
package com.evlevik.djremix.telolet;

final class TrackInfoCallback implements TrackInfoListener
{
    TrackInfoCallback(Audio114718 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo2 trackInfo) {
        audio.removeDialog(3);
        Audio114718.clearPendingTrackInfoItem(audio);
        audio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year empty. The title and description always come
        // from the item, and the Shoutcast field is always emptied.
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
        Audio114718.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        Audio114718.clearTrackInfoTask(audio);
        audio.showDialog(2);
    }

    final Audio114718 audio;
    final AudioItem item;
}
