package com.evlevik.djremix.telolet;

/**
 * Ordinal lookup tables for switches over the player enums.
 */
final class EnumSwitchMapsA
{
    /**
     * Each table maps an enum constant's ordinal to a switch case label starting at 1. Slots left
     * at 0 match no labelled case, so such a switch falls to its default. Sizing from values()
     * keeps every ordinal in range.
     */
    static final int[] $SwitchMap$com$evlevik$djremix$telolet$PlaybackOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$evlevik$djremix$telolet$FileErrorType;
    static final int[] $SwitchMap$com$evlevik$djremix$telolet$PlayerState;
    static final int[] $SwitchMap$com$evlevik$djremix$telolet$RepeatMode;

    static {
        // Each store catches NoSuchFieldError, so a constant missing from the enum at run time
        // leaves its slot at 0 and does not fail class initialisation.
        try { $SwitchMap$com$evlevik$djremix$telolet$PlaybackOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$PlaybackOrder[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        // Labels restart at 1 for every enum; the numbers mean something only to switches that
        // read this same table.
        $SwitchMap$com$evlevik$djremix$telolet$FileErrorType = new int[PlaylistStatus.values().length];
        try { $SwitchMap$com$evlevik$djremix$telolet$FileErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$FileErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$FileErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$evlevik$djremix$telolet$PlayerState = new int[PlayerState.values().length];
        try { $SwitchMap$com$evlevik$djremix$telolet$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError ignored) {}
        $SwitchMap$com$evlevik$djremix$telolet$RepeatMode = new int[RepeatMode.values().length];
        try { $SwitchMap$com$evlevik$djremix$telolet$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError ignored) {}
        try { $SwitchMap$com$evlevik$djremix$telolet$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError ignored) {}
    }
}
