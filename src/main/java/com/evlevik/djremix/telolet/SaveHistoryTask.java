/*
 * Writes a snapshot of ActivityChooserModel's history records as XML to its private history file,
 * one historical-record element per record, holding the activity's flattened component name, its
 * time and its weight.
 */
package com.evlevik.djremix.telolet;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the model's history records to its history file, oldest first.
 */
class SaveHistoryTask implements Runnable
{
  private final ActivityChooserModel model;

  SaveHistoryTask(ActivityChooserModel model)
  {
    this.model = model;
  }

  @Override
  public void run()
  {
    List<HistoricalRecord> records;
    synchronized (this.model.mInstanceLock) {
      // Copies the list under the model's lock, so other threads can change the records while the
      // slower file write runs without the lock.
      records = new ArrayList<HistoricalRecord>(this.model.mHistoricalRecords);
    }
    try {
      // Without the append flag each save replaces the whole file with this snapshot.
      FileOutputStream out = this.model.mContext.openFileOutput(this.model.mHistoryFileName, Context.MODE_PRIVATE);
      try {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "historical-records");
        for (HistoricalRecord record : records) {
          serializer.startTag(null, "historical-record");
          serializer.attribute(null, "activity", record.activity.flattenToString());
          serializer.attribute(null, "time", String.valueOf(record.time));
          serializer.attribute(null, "weight", String.valueOf(record.weight));
          serializer.endTag(null, "historical-record");
        }
        serializer.endTag(null, "historical-records");
        serializer.endDocument();
      } finally {
        // Closing in finally releases the stream even when the serializer throws.
        out.close();
      }
    } catch (IOException e) {
      // A failed write is only logged, leaving the records in memory as they are and possibly a
      // partly written file.
      Log.e(ActivityChooserModel.TAG, "Error writing history file " + this.model.mHistoryFileName, e);
    }
  }
}
