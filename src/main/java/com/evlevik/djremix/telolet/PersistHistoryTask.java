package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the model's history file (written by SaveHistoryTask) and puts its records before the
 * ones made since, then has the model re-sorted on the main thread. A missing file is no history.
 */
class PersistHistoryTask implements Runnable
{
  private final ActivityChooserModel model;

  PersistHistoryTask(ActivityChooserModel model)
  {
    this.model = model;
  }

  @Override
  public void run()
  {
    List<HistoricalRecord> records = new ArrayList<HistoricalRecord>();
    try {
      FileInputStream in = this.model.mContext.openFileInput(this.model.mHistoryFileName);
      try {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
          if ((event == XmlPullParser.START_TAG) && ("historical-record".equals(parser.getName())))
            records.add(new HistoricalRecord(ComponentName.unflattenFromString(parser.getAttributeValue(null, "activity")),
              Long.parseLong(parser.getAttributeValue(null, "time")), Float.parseFloat(parser.getAttributeValue(null, "weight"))));
        }
      } finally {
        in.close();
      }
    } catch (FileNotFoundException e) {
      return;
    } catch (IOException e) {
      Log.e(ActivityChooserModel.TAG, "Error reading history file " + this.model.mHistoryFileName, e);
      return;
    } catch (XmlPullParserException e) {
      Log.e(ActivityChooserModel.TAG, "Error reading history file " + this.model.mHistoryFileName, e);
      return;
    }
    // Merged here, before any save queued after this task can write the file.
    synchronized (this.model.mInstanceLock) {
      this.model.mHistoricalRecords.addAll(0, records);
    }
    this.model.mHandler.post(new Runnable()
    {
      @Override
      public void run()
      {
        PersistHistoryTask.this.model.sortActivities();
      }
    });
  }
}
