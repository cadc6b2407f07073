package com.evlevik.djremix.telolet;

final class ShowTrackInfoRunnable
    implements Runnable
{
    final Audio114717 activity;

    final AudioItem item;

    ShowTrackInfoRunnable(Audio114717 audio114717, AudioItem audioitem)
    {
        activity = audio114717;
        item = audioitem;
    }

    public final void run()
    {
        // Shows dialog 2 with only the item's title and location, clearing artist, album, year and
        // shoutcast left from an earlier track.
        activity.removeDialog(3);
        Audio114717.access$5000(activity);
        Audio114717.access$5300(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoLocation = item.getLocation();
        Audio114717.access$4600(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
