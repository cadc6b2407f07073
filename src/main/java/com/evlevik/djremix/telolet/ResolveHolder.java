package com.evlevik.djremix.telolet;

import android.content.pm.ResolveInfo;

/**
 * An activity that takes the model's intent, with the weight its choices in the history give it.
 */
class ResolveHolder
{
  final ResolveInfo resolveInfo;
  float weight;

  ResolveHolder(ActivityChooserModel model, ResolveInfo resolveInfo)
  {
    this.resolveInfo = resolveInfo;
  }
}
