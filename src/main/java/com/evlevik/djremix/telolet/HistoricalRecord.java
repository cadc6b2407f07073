package com.evlevik.djremix.telolet;

import android.content.ComponentName;

/**
 * One choice of an activity: which one, when (ms since the epoch) and how much it counts.
 */
class HistoricalRecord
{
  final ComponentName activity;
  final long time;
  final float weight;

  HistoricalRecord(ComponentName activity, long time, float weight)
  {
    this.activity = activity;
    this.time = time;
    this.weight = weight;
  }
}
