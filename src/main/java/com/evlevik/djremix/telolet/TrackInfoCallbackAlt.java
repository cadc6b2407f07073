package com.evlevik.djremix.telolet;

/**
 * Swaps dialog 3 for dialog 2 once tags arrive. A null trackInfo blanks artist, album and year,
 * while title and description always come from the item.
 */
final class TrackInfoCallbackAlt implements TrackInfoListener
{
    TrackInfoCallbackAlt(Audio114721 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        audio.removeDialog(3);
        Audio114721.access$5000(audio);
        audio.trackInfoTitle = item.getTitle();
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
        Audio114721.access$4600(audio);
        audio.showingTrackInfo = true;
        Audio114721.access$5300(audio);
        audio.showDialog(2);
    }

    final Audio114721 audio;
    final AudioItem item;
}
