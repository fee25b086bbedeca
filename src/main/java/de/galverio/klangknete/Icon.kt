/*
 * Lists six icon identifiers: sound, muted, reset, info, play, pause.
 */
package de.galverio.klangknete

enum class Icon {
    SOUND,
    MUTED,
    RESET,
    INFO,
    PLAY,
    PAUSE
}
