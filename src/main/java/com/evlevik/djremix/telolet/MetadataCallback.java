/*
 * Turns the metadata task's result for one item into the track-info dialog: it closes dialog 3,
 * fills the activity's trackInfo fields, resets the scroll position, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.evlevik.djremix.telolet;

final class MetadataCallback
    implements TrackInfoListener
{

    final Audio114717 activity;

    final AudioItem item;

    MetadataCallback(Audio114717 audio114717, AudioItem audioitem)
    {
        activity = audio114717;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackInfo2 trackinfo2)
    {
        // Title and description always come from the item. Artist, album and year come from the
        // metadata, or are empty when it is null.
        activity.removeDialog(3);
        Audio114717.clearPendingTrackInfoItem(activity);
        activity.trackInfoTitle = item.getTitle();
        if (trackinfo2 != null)
        {
            activity.trackInfoArtist = trackinfo2.getArtist();
            activity.trackInfoAlbum = trackinfo2.getAlbum();
            activity.trackInfoYear = trackinfo2.getYear();
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared so a value from an earlier item does not carry over into this dialog.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio114717.resetTrackInfoScrollY(activity);
        activity.showingTrackInfo = true;
        // Cleared before showDialog, so CancelTaskListener finds no task to cancel once the
        // finished dialog is open.
        Audio114717.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
