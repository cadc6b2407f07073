/*
 * Routes a load callback for one item back to Audio114721: a result is shown through showTrackInfo
 * with the stored item, and an error may record the failing file.
 */
package com.evlevik.djremix.telolet;

final class AudioLoadListenerAlt implements AudioCallback
{
    AudioLoadListenerAlt(Audio114721 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String audioFile, int errorCode) {
        // Only codes -3 and -1 set lastPageHtml; every other code keeps the previous value.
        switch (errorCode) {
            case -3:case -1:
                audio.lastPageHtml = audioFile;
                break;

            default:
                break;
        }
    }

    final Audio114721 audio;
    final AudioItem item;
}
