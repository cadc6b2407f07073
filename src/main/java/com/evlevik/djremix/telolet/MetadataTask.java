/*
 * Reads tag metadata from an asset file descriptor off the main thread and hands a TrackInfo2 to a
 * TrackInfoListener when done. doInBackground passes its parameter array to extractMetadata, which
 * opens the first descriptor in a MediaMetadataRetriever and builds title, artist, album, year,
 * duration and genre through MetadataBuilder. Cancelling drops the listener, so a late result is
 * not delivered.
 */
package com.evlevik.djremix.telolet;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataTask extends AsyncTask
    implements MetadataTaskListener
{
    /**
     * Cleared by onCancelled; onPostExecute checks it for null before delivering.
     */
    private TrackInfoListener listener;

    public MetadataTask(TrackInfoListener trackinfolistener)
    {
        listener = trackinfolistener;
    }

    /**
     * Only element 0 is read. A null first element or a runtime failure while reading yields
     * TrackInfo2.empty() instead of an exception, while an empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private static TrackInfo2 extractMetadata(AssetFileDescriptor aassetfiledescriptor[])
    {
        if (aassetfiledescriptor[0] != null)
        {
            MediaMetadataRetriever mediametadataretriever = new MediaMetadataRetriever();
            try
            {
                AssetFileDescriptor assetfiledescriptor = aassetfiledescriptor[0];
                // Offset and length limit reading to the asset's own range, for descriptors that
                // cover only part of their file.
                mediametadataretriever.setDataSource(assetfiledescriptor.getFileDescriptor(), assetfiledescriptor.getStartOffset(), assetfiledescriptor.getLength());
                // Falls back to the album artist when no artist is set
                return (new MetadataBuilder()).title(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) == null ? mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST) : mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)).album(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(mediametadataretriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
            }
            catch (IllegalArgumentException illegalargumentexception)
            {
                illegalargumentexception.printStackTrace();
            }
            catch (RuntimeException runtimeexception)
            {
                runtimeexception.printStackTrace();
            }
            finally
            {
                // Runs on the success and the failure paths, so the retriever is released before
                // the method returns.
                try
                {
                    mediametadataretriever.release();
                }
                catch (IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
            }
        }
        return TrackInfo2.empty();
    }

    protected final Object doInBackground(Object aobj[])
    {
        return extractMetadata((AssetFileDescriptor[])aobj);
    }

    protected final void onCancelled()
    {
        listener = null;
    }

    protected final void onPostExecute(Object obj)
    {
        TrackInfo2 trackinfo2 = (TrackInfo2)obj;
        if (!isCancelled() && listener != null)
        {
            listener.onMetadataLoaded(trackinfo2);
        }
    }
}
