/*
 * Holds the same ordinal-to-case numbering as EnumSwitchMapsA for the playlist mode, playlist
 * status, player state and repeat mode enums. For example,
 * PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] is 3.
 */
package com.evlevik.djremix.telolet;

/**
 * Ordinal lookup tables for switches over the player enums.
 */
final class EnumSwitchMapsB
{
    /**
     * The arrays take their length from values(), so any ordinal fits. Unlisted constants read 0,
     * which no case uses.
     */
    static final int[] PLAYLIST_MODE = new int[PlaylistMode.values().length];
    static final int[] PLAYLIST_STATUS;
    static final int[] PLAYER_STATE;
    static final int[] REPEAT_MODE;

    static {
        // Each assignment has its own catch for NoSuchFieldError, so one missing constant leaves
        // only its slot at 0 and does not stop the static initialiser.
        try { PLAYLIST_MODE[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { PLAYLIST_MODE[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        PLAYLIST_STATUS = new int[PlaylistStatus.values().length];
        try { PLAYLIST_STATUS[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { PLAYLIST_STATUS[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { PLAYLIST_STATUS[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
        PLAYER_STATE = new int[PlayerState.values().length];
        try { PLAYER_STATE[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { PLAYER_STATE[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { PLAYER_STATE[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
        try { PLAYER_STATE[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError ignored) {}
        REPEAT_MODE = new int[RepeatMode.values().length];
        try { REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
    }
}
