package com.evlevik.djremix.telolet;

/**
 * Asked by ActivityChooserModel.chooseActivity; returning true means the listener starts the
 * activity itself and the choice is not recorded.
 */
interface ChooserListener
{
  boolean onChooseActivity();
}
