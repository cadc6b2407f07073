package com.evlevik.djremix.telolet;

import java.util.List;

/**
 * Orders the model's activities in place from its history records (oldest record first).
 */
interface ActivitySorter
{
  void sort(List<ResolveHolder> activities, List<HistoricalRecord> historicalRecords);
}
