/*
 * Keeps one shared, sorted list of the activities that resolve an intent for each history file
 * name, and weighs them against a capped list of usage records. get() creates or reuses the model
 * and, on its first call, schedules PersistHistoryTask on a single background executor. Choosing
 * or promoting an activity appends a record, prunes the list, schedules SaveHistoryTask on the
 * same executor and re-sorts. Observers registered through DataSetObservable hear of each re-sort
 * and of a reset to a null intent. mInstanceLock guards the activity and record lists and the
 * history flags.
 */
package com.evlevik.djremix.telolet;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class ActivityChooserModel extends DataSetObservable
{
  static final String TAG = ActivityChooserModel.class.getSimpleName();
  private static final Object sRegistryLock = new Object();
  /**
   * Keyed by the name exactly as passed to get(), before ".xml" is appended, so "recent" and
   * "recent.xml" get two separate models.
   */
  private static final Map sDataModels = new HashMap();
  /**
   * One worker thread, so the history tasks of every model run one at a time in submission order.
   */
  private static final Executor sExecutor = Executors.newSingleThreadExecutor();
  final String mHistoryFileName;
  private ChooserListener mListener;
  private Intent mIntent;
  private ActivitySorter mSorter = new DefaultActivitySorter();
  /**
   * Cap on mHistoricalRecords; pruneHistory drops the oldest entries beyond it.
   */
  private int mHistorySize = 50;
  private boolean mCanReadHistory = true;
  private boolean mReadHistoryStarted = false;
  boolean mHistoryChanged = true;
  final Context mContext;
  final Object mInstanceLock = new Object();
  private final List mActivities = new ArrayList();
  final List mHistoricalRecords = new ArrayList();
  final Handler mHandler = new Handler();

  public static ActivityChooserModel get(Context context, String historyFileName)
  {
    synchronized (sRegistryLock)
    {
      ActivityChooserModel dataModel = (ActivityChooserModel)sDataModels.get(historyFileName);
      if (dataModel == null)
      {
        dataModel = new ActivityChooserModel(context, historyFileName);
        sDataModels.put(historyFileName, dataModel);
      }
      synchronized (dataModel.mInstanceLock)
      {
        // Schedules only when both flags are set. A new model starts with both true, so its first
        // get() marks the read as started, which addHistoricalRecord requires.
        if ((dataModel.mCanReadHistory) && (dataModel.mHistoryChanged))
        {
          dataModel.mCanReadHistory = false;
          dataModel.mReadHistoryStarted = true;
          // Neither history task runs for a null or empty file name.
          if (!TextUtils.isEmpty(dataModel.mHistoryFileName))
            sExecutor.execute(new PersistHistoryTask(dataModel));
        }
      }
      return dataModel;
    }
  }

  private ActivityChooserModel(Context context, String historyFileName)
  {
    // The registry entry keeps the application context rather than the caller's context.
    this.mContext = context.getApplicationContext();
    // Example: "share_history" becomes "share_history.xml"; a name already ending in .xml, or a
    // null or empty one, is kept as is.
    if ((!TextUtils.isEmpty(historyFileName)) && (!historyFileName.endsWith(".xml")))
      this.mHistoryFileName = (historyFileName + ".xml");
    else
      this.mHistoryFileName = historyFileName;
  }

  private boolean addHistoricalRecord(HistoricalRecord historicalRecord)
  {
    synchronized (this.mInstanceLock)
    {
      // ArrayList.add returns true, so the rest runs for every record.
      boolean added = mHistoricalRecords.add(historicalRecord);
      if (added)
      {
        this.mHistoryChanged = true;
        pruneHistory();
        synchronized (this.mInstanceLock)
        {
          // Cannot fire for a model obtained from get(), because the constructor is private and
          // get() marks the read as started when it creates the model.
          if (!this.mReadHistoryStarted)
            throw new IllegalStateException("No preceding call to #readHistoricalData");
          // True here, as it was set just above. Clearing it and setting mCanReadHistory lets
          // get() schedule again once mHistoryChanged is set anew.
          if (this.mHistoryChanged)
          {
            this.mHistoryChanged = false;
            this.mCanReadHistory = true;
            if (!TextUtils.isEmpty(this.mHistoryFileName))
              sExecutor.execute(new SaveHistoryTask(this));
          }
        }
        // Re-sorts after the save is queued, so the sorter sees the pruned list and observers are
        // told through notifyChanged.
        sortActivities();
      }
      return added;
    }
  }

  final void sortActivities()
  {
    synchronized (this.mInstanceLock)
    {
      // With no sorter or no activities there is no sort and no notification.
      if ((this.mSorter != null) && (!this.mActivities.isEmpty()))
      {
        // The sorter gets a read-only view of the records and reorders mActivities in place.
        this.mSorter.sort(this.mActivities, Collections.unmodifiableList(this.mHistoricalRecords));
        notifyChanged();
      }
    }
  }

  /**
   * Runs under mInstanceLock when called from addHistoricalRecord. Removes from the front, so the
   * oldest records go first: with 53 records and the cap of 50, three passes each remove index 0.
   */
  final void pruneHistory()
  {
    List historicalRecords = this.mHistoricalRecords;
    int oldSize = historicalRecords.size();
    int excess = oldSize - this.mHistorySize;
    if (excess > 0)
    {
      this.mHistoryChanged = true;
      for (int i = 0; i < excess; i++)
        historicalRecords.remove(0);
    }
  }

  public final int getActivityCount()
  {
    synchronized (this.mInstanceLock)
    {
      return this.mActivities.size();
    }
  }

  /**
   * Matches by reference, not equals, so only ResolveInfo objects handed out by this model are
   * found; anything else gives -1.
   */
  public final int getActivityIndex(ResolveInfo resolveInfo)
  {
    List activities = this.mActivities;
    int size = activities.size();
    for (int i = 0; i < size; i++)
      if (((ResolveHolder)activities.get(i)).resolveInfo == resolveInfo)
        return i;
    return -1;
  }

  public final ResolveInfo getActivity(int index)
  {
    synchronized (this.mInstanceLock)
    {
      return ((ResolveHolder)this.mActivities.get(index)).resolveInfo;
    }
  }

  public final void setIntent(Intent intent)
  {
    synchronized (this.mInstanceLock)
    {
      // Passing the same Intent instance again skips the reload, even if its extras or data
      // changed since.
      if (this.mIntent == intent)
        return;
      this.mIntent = intent;
      this.mActivities.clear();
      if (this.mIntent != null)
      {
        Context context = this.mContext;
        PackageManager packageManager = context.getPackageManager();
        // With flags 0, every matching activity is wrapped in a ResolveHolder in the order
        // returned, and the list is sorted afterwards.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(this.mIntent, 0);
        int i = resolveInfos.size();
        for (int j = 0; j < i; j++)
        {
          ResolveInfo resolveInfo = resolveInfos.get(j);
          this.mActivities.add(new ResolveHolder(this, resolveInfo));
        }
        // Notifies only through sortActivities, which stays silent if the query found nothing.
        sortActivities();
      }
      else
      {
        notifyChanged();
      }
    }
  }

  public final void setOnChooseActivityListener(ChooserListener chooserlistener)
  {
    this.mListener = chooserlistener;
  }

  public final Intent chooseActivity(int index)
  {
    ResolveHolder resolveholder = (ResolveHolder)this.mActivities.get(index);
    ComponentName componentname = new ComponentName(resolveholder.resolveInfo.activityInfo.packageName, resolveholder.resolveInfo.activityInfo.name);
    // Copies the current intent and pins it to the chosen component, leaving mIntent unchanged.
    Intent intent = new Intent(this.mIntent);
    intent.setComponent(componentname);
    if (this.mListener != null)
    {
      // A listener that returns true takes over: the caller gets null and no history record is
      // added.
      if (this.mListener.onChooseActivity())
    	  return null;
    }
    // A plain choice adds a record of weight 1.0.
    addHistoricalRecord(new HistoricalRecord(componentname, System.currentTimeMillis(), 1.0F));
    return intent;
  }

  public final ResolveInfo getDefaultActivity()
  {
    synchronized (this.mInstanceLock)
    {
      if (!this.mActivities.isEmpty())
        return ((ResolveHolder)this.mActivities.get(0)).resolveInfo;
      else
        return null;
    }
  }

  public final void setDefaultActivity(int index)
  {
    float weight = 1.0F;
    ResolveHolder newDefault = (ResolveHolder)this.mActivities.get(index);
    ResolveHolder oldDefault = (ResolveHolder)this.mActivities.get(0);
    if (oldDefault != null)
      weight = 5.0F + (oldDefault.weight - newDefault.weight);
    ComponentName name = new ComponentName(newDefault.resolveInfo.activityInfo.packageName, newDefault.resolveInfo.activityInfo.name);
    HistoricalRecord record = new HistoricalRecord(name, System.currentTimeMillis(), weight);
    addHistoricalRecord(record);
  }
}
