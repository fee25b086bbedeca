package de.galverio.klangknete

/**
 * A new entry needs a case in the effect and priority mappings.
 */
enum class HapticPulse {
    BASS,
    MELODY,
    KICK,
    SNARE,
    HAT,

    /** Feedback for interface controls. */
    UI
}
