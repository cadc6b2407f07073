package com.evlevik.djremix.telolet;

import android.content.ComponentName;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Weighs each activity by the records that name it, the newest counting fully and each older one
 * 0.95 times the next newer, and puts the heaviest first. Equal weights keep the resolver's order.
 */
class DefaultActivitySorter implements ActivitySorter
{
  private static final float WEIGHT_DECAY = 0.95F;

  @Override
  public void sort(List<ResolveHolder> activities, List<HistoricalRecord> historicalRecords)
  {
    Map<ComponentName, ResolveHolder> byName = new HashMap<ComponentName, ResolveHolder>();
    for (ResolveHolder activity : activities) {
      activity.weight = 0.0F;
      byName.put(new ComponentName(activity.resolveInfo.activityInfo.packageName, activity.resolveInfo.activityInfo.name), activity);
    }
    float decay = 1.0F;
    for (int i = historicalRecords.size() - 1; i >= 0; i--) {
      HistoricalRecord record = historicalRecords.get(i);
      ResolveHolder activity = byName.get(record.activity);
      if (activity != null)
        activity.weight += record.weight * decay;
      decay *= WEIGHT_DECAY;
    }
    Collections.sort(activities, new Comparator<ResolveHolder>()
    {
      @Override
      public int compare(ResolveHolder a, ResolveHolder b)
      {
        return Float.compare(b.weight, a.weight);
      }
    });
  }
}
