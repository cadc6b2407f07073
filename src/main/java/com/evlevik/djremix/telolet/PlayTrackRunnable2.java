/*
 * Shows track info for an item without loaded metadata. It removes dialog 3, drops any pending
 * item and task, takes only the title and description from the item, empties the other fields,
 * resets the scroll and shows dialog 2.
 */
package com.evlevik.djremix.telolet;

final class PlayTrackRunnable2 implements Runnable
{
    PlayTrackRunnable2(Audio114718 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio114718.clearPendingTrackInfoItem(audio);
        Audio114718.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        Audio114718.resetTrackInfoScrollY(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio114718 audio;
    final AudioItem item;
}
