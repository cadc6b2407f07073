/*
 * Holds four int tables that turn a constant's ordinal into a fixed case number, all filled once
 * during class initialisation.
 */
package com.evlevik.djremix.telolet;

/**
 * Lookup tables indexed by enum ordinal. Each listed constant gets a 1-based case number in the
 * order shown; any other constant stays 0. Example: if SHUFFLE has ordinal 1, the
 * PLAYLIST_MODE table gets 2 at index 1.
 */
final class EnumSwitchMaps
{
  /**
   * Each table is sized by values().length, so every ordinal has a slot.
   */
  static final int[] PLAYLIST_MODE = new int[PlaylistMode.values().length];
  static final int[] PLAYLIST_STATUS;
  static final int[] PLAYER_STATE;
  static final int[] REPEAT_MODE;
  
  static
  {
    // Each assignment is guarded on its own. If the named constant is missing at run time,
    // NoSuchFieldError is swallowed, that slot stays 0 and the remaining entries are still filled.
    try
    {
      PLAYLIST_MODE[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      PLAYLIST_MODE[PlaylistMode.SHUFFLE.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    // The three error statuses get 1 to 3; any other status maps to 0.
    PLAYLIST_STATUS = new int[PlaylistStatus.values().length];
    try
    {
      PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    // Example: if Playing has ordinal 2, PLAYER_STATE[2] is 3; a constant not listed here reads 0.
    PLAYER_STATE = new int[PlayerState.values().length];
    try
    {
      PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      PLAYER_STATE[PlayerState.Playing.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      PLAYER_STATE[PlayerState.Paused.ordinal()] = 4;
    }
    catch (NoSuchFieldError e)
    {
    }
    // OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
    REPEAT_MODE = new int[RepeatMode.values().length];
    try
    {
      REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
    }
    catch (NoSuchFieldError e)
    {
    }
    try
    {
      REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    }
    catch (NoSuchFieldError e)
    {
    }
  }
}
