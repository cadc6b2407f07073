/*
 * Routes a load callback for one item back to Audio114718: a result goes to postTrackInfo together
 * with the item, and an error may record the failing file.
 */
package com.evlevik.djremix.telolet;

final class AudioLoadListener implements AudioCallback
{
    AudioLoadListener(Audio114718 a, AudioItem b) {
        audio = a;
        item = b;
    }

    @Override
    public final void onResult(LoadResult result) {
        Audio114718.postTrackInfo(audio, item, result);
    }

    @Override
    public final void onError(String audioFile, int errorCode) {
        // Only codes -3 and -1 set lastBad7Html; any other code keeps the previous value.
        switch (errorCode) {
            case -3:case -1:
                audio.lastBad7Html = audioFile;
                break;

            default:
                break;
        }
    }

    final Audio114718 audio;
    final AudioItem item;
}
