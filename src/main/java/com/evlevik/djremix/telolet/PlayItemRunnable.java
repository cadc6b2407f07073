/*
 * Swaps dialog 3 for track info dialog 2. It first fills the info from the item and its load
 * result, scrolls to the top and marks the info as showing.
 */
package com.evlevik.djremix.telolet;

final class PlayItemRunnable implements Runnable
{
    PlayItemRunnable(Audio114721 audio, AudioItem audioItem, LoadResult loadResult) {
        this.audio = audio;
        item = audioItem;
        result = loadResult;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.setTrackInfo(item, result);
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio114721 audio;
    final AudioItem item;
    final LoadResult result;
}
