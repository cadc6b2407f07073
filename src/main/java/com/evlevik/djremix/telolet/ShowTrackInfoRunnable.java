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
        // Shows dialog 2 with only the item's title and description, clearing artist, album, year and
        // shoutcast left from an earlier track.
        activity.removeDialog(3);
        Audio114717.clearPendingTrackInfoItem(activity);
        Audio114717.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio114717.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
