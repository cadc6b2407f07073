package com.evlevik.djremix.telolet;

/**
 * Lookup tables indexed by enum ordinal. Each listed constant gets a 1-based case number in the
 * order shown; any other constant stays 0. Example: if SHUFFLE has ordinal 1, the PlayOrder table
 * gets 2 at index 1.
 */
final class EnumSwitchMaps
{
  static final int[] $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayOrder = new int[PlaylistMode.values().length];
  static final int[] $SWITCH_TABLE$com$evlevik$djremix$telolet$ErrorType;
  static final int[] $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayerState;
  static final int[] $SWITCH_TABLE$com$evlevik$djremix$telolet$RepeatMode;
  
  static
  {
    // Each NoSuchFieldError is swallowed, so a constant missing at run time leaves its slot at 0
    // instead of failing class initialisation.
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    // The array is sized to the enum's current value count before it is filled.
    $SWITCH_TABLE$com$evlevik$djremix$telolet$ErrorType = new int[PlaylistStatus.values().length];
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayerState = new int[PlayerState.values().length];
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayerState[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayerState[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayerState[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$PlayerState[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    $SWITCH_TABLE$com$evlevik$djremix$telolet$RepeatMode = new int[RepeatMode.values().length];
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      $SWITCH_TABLE$com$evlevik$djremix$telolet$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
