package de.galverio.klangknete

/** Voice state published to [SynthEngine]. */
data class VoiceInput(
    val x: Float,
    val y: Float,
    val energy: Float = 1f,
    val instrument: Instrument? = null,
    val triggerId: Long = 0,
    val tiltX: Float = 0f,
    val tiltY: Float = 0f,
)
